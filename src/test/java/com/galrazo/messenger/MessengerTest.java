/*
 * Robolectric tests that drive the messenger screens through the SMS provider, the SmsManager
 * shadow and the dialogs. setUp prepares the app through StartApp, clears the last send the shadow
 * recorded and saves Ann as a contact. Each test seeds messages with receive or MessageUtils,
 * launches MainActivity and then MessagesActivity through open, and checks list rows, provider
 * rows and the parameters handed to the radio. Helpers from BlockingTest read rows and their text,
 * wait for asynchronously loaded lists and run an action on checked items.
 */
package com.galrazo.messenger;

import static com.galrazo.spamblocker.BlockingTest.actOnChecked;
import static com.galrazo.spamblocker.BlockingTest.addContact;
import static com.galrazo.spamblocker.BlockingTest.row;
import static com.galrazo.spamblocker.BlockingTest.rows;
import static com.galrazo.spamblocker.BlockingTest.text;
import static com.galrazo.spamblocker.BlockingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrazo.smsutil.DateFormatUtils;
import com.galrazo.smsutil.MessageUtils;
import com.galrazo.spamblocker.MainActivity;
import com.galrazo.spamblocker.R;
import com.galrazo.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    /**
     * Only ANN is saved as a contact, so the other two numbers show up raw.
     */
    static final String ANN = "+16502530001";
    static final String BOB = "+16502530002";
    static final String SPAMMER = "+16502530000";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StartApp.installStandIns();
        // Cleared so that each test's null checks see only its own sends.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        addContact("Ann", ANN);
    }

    @After
    public void tearDown() {
        StartApp.stopStandIns();
    }

    /**
     * Writes straight into the inbox without going through SmsReceiver. The unread counts below
     * show that such rows start unread.
     */
    void receive(String from, String text, long date) {
        ContentValues sms = new ContentValues();
        sms.put("address", from);
        sms.put("body", text);
        sms.put("date", date);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
    }

    /**
     * MainActivity is launched first so the intent passes through a real activity. The shadow
     * records the intent instead of starting it, and the recorded intent is then launched on its
     * own.
     */
    MessagesActivity open(Intent intent) throws Exception {
        MainActivity main = StartApp.<MainActivity>launch(null).get();
        main.startActivity(intent);
        Intent started = shadowOf(main).getNextStartedActivity();
        return StartApp.<MessagesActivity>launch(started).get();
    }

    MessagesActivity openConversation(String address) throws Exception {
        Intent intent = new Intent(app, MessagesActivity.class);
        intent.putExtra("address", address);
        // Cast to int because MessagesActivity reads thread_id with getIntExtra.
        intent.putExtra("thread_id", (int) MessageUtils.getThreadId(app, address));
        return open(intent);
    }

    Cursor sms(String selection) {
        // The column order is fixed (address 0, body 1, type 2, status 3, read 4) and rows come in
        // insert order by _id; the tests read cells by these indices.
        return app.getContentResolver().query(Uri.parse("content://sms"),
                new String[] {"address", "body", "type", "status", "read"}, selection, null, "_id");
    }

    @Test
    public void theConversationListShowsOpensDeletesAndStartsConversations() throws Exception {
        // A message to two addresses forms a group thread. At 3000 it is the newest, so it lists
        // first.
        MessageUtils.insertOutboxSms(app, ANN + ", " + BOB, "To you both", 3000, MessageUtils.getThreadId(app, ANN + ", " + BOB));
        receive(ANN, "Hello\nthere", 2000);
        receive(SPAMMER, "Win", 1000);
        MainActivity main = StartApp.<MainActivity>launch(null).get();
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer position 3 shows the conversation list.
        drawer.performItemClick(null, 3, 3);
        // Idling the main looper runs the fragment transaction that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        ConversationListFragment fragment = (ConversationListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = fragment.getListView();
        waitFor(() -> rows(list) == 3);

        View group = row(list, 0);
        // The group name joins ANN's contact name with BOB's raw number.
        assertEquals("Ann, " + BOB, text(group, R.id.contactName));
        assertEquals(R.drawable.group_photo_black,
                shadowOf(((ImageView) group.findViewById(R.id.picture)).getDrawable()).getCreatedFromResId());
        View ann = row(list, 1);
        assertEquals("Ann", text(ann, R.id.contactName));
        // The newline in the body shows as a space in the preview.
        assertEquals("Hello there", text(ann, R.id.shortText));
        assertEquals("(1)", text(ann, R.id.unreadCount));
        assertEquals(DateFormatUtils.formatMillis(2000, false), text(ann, R.id.date));
        assertEquals(R.drawable.contact_photo_black,
                shadowOf(((ImageView) ann.findViewById(R.id.picture)).getDrawable()).getCreatedFromResId());
        assertEquals(SPAMMER, text(row(list, 2), R.id.contactName));

        // Tapping a thread opens it with the address and the int thread id that MessagesActivity
        // expects.
        list.performItemClick(ann, 1, list.getAdapter().getItemId(1));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ANN, opened.getStringExtra("address"));
        assertEquals(MessageUtils.getThreadId(app, ANN), opened.getIntExtra("thread_id", -1));

        // With all three threads checked, the delete leaves only the middle one, Ann's.
        actOnChecked(list, R.id.delete, new int[] {0, 1, 2}, 1);
        waitFor(() -> rows(list) == 1);
        assertEquals("Ann", text(row(list, 0), R.id.contactName));

        // The add-message menu item opens MessagesActivity without an address, that is, a new
        // conversation.
        shadowOf(main).clickMenuItem(R.id.add_message_item);
        Intent newMessage = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), newMessage.getComponent().getClassName());
        assertNull(newMessage.getStringExtra("address"));
    }

    @Test
    public void aConversationShowsItsMessagesAndMarksThemRead() throws Exception {
        receive(ANN, "Hi", 1000);
        // Given -1 as its thread id, the sent message still lands in ANN's thread, as the two rows
        // below show.
        MessageUtils.insertOutboxSms(app, ANN, "Yo", 2000, -1);
        receive(BOB, "Not here", 1500);
        MessagesActivity conversation = openConversation(ANN);

        assertEquals("Ann", conversation.getTitle().toString());
        assertEquals(View.GONE, conversation.findViewById(R.id.receiversLayer).getVisibility());
        ListView list = conversation.messageList;
        // BOB's message belongs to another thread, so it is not listed.
        assertEquals(2, rows(list));
        // Rows are oldest first; view type 0 is the received layout and 1 the sent one.
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(1, list.getAdapter().getItemViewType(1));
        assertEquals("Hi", text(row(list, 0), R.id.messageText));
        assertEquals(DateFormatUtils.formatMillis(2000, true), text(row(list, 1), R.id.date));
        // Opening the thread marked ANN's messages read, while BOB's stays unread.
        assertEquals(0, MessageUtils.countUnreadSms(app.getContentResolver(), String.valueOf(conversation.threadId)));
        assertEquals(1, MessageUtils.countUnreadSms(app.getContentResolver(),
                String.valueOf(MessageUtils.getThreadId(app, BOB))));
    }

    @Test
    public void aMessageToTheThreadIsSentAndItsResultsRecorded() throws Exception {
        MessagesActivity conversation = openConversation(ANN);
        // An empty field sends nothing to the radio.
        conversation.messageInput.setText("");
        conversation.findViewById(R.id.sendButton).performClick();
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        assertNull(radio.getLastSentMultipartTextMessageParams());

        conversation.messageInput.setText("Hello");
        conversation.findViewById(R.id.sendButton).performClick();
        ShadowSmsManager.TextMultipartParams sent = radio.getLastSentMultipartTextMessageParams();
        assertEquals(ANN, sent.getDestinationAddress());
        assertEquals("Hello", sent.getParts().get(0));
        // The field is cleared after a send, and the message stays in the outbox until the sent
        // report arrives.
        assertEquals("", conversation.messageInput.getText().toString());
        waitFor(() -> rows(conversation.messageList) == 1);
        Cursor cursor = sms(null);
        cursor.moveToFirst();
        assertEquals(Telephony.Sms.MESSAGE_TYPE_OUTBOX, cursor.getInt(2));

        // Sending the PendingIntents with a result code plays the radio's sent and delivery
        // reports to the app's receivers.
        sent.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        sent.getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        cursor = sms(null);
        cursor.moveToFirst();
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, cursor.getInt(2));
        // The delivery report updates the status column and shows a toast.
        assertEquals(700, cursor.getInt(3));
        assertEquals("SMS delivered", ShadowToast.getTextOfLatestToast());

        conversation.messageInput.setText("Again");
        conversation.findViewById(R.id.sendButton).performClick();
        // A generic failure turns the newest message's type to failed.
        radio.getLastSentMultipartTextMessageParams().getSentIntents().get(0)
                .send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        cursor = sms(null);
        cursor.moveToLast();
        assertEquals(Telephony.Sms.MESSAGE_TYPE_FAILED, cursor.getInt(2));
    }

    @Test
    public void aNewConversationIsSentToThePickedRecipients() throws Exception {
        addContact("Bob", BOB);
        MessagesActivity conversation = open(new Intent(app, MessagesActivity.class));
        // The recipient row stays visible while no address is known.
        assertEquals(View.VISIBLE, conversation.findViewById(R.id.receiversLayer).getVisibility());
        conversation.messageInput.setText("Hello");
        conversation.findViewById(R.id.sendButton).performClick();
        // Without recipients, the send button sends nothing.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        conversation.recipientPicker.performClick();
        // Item 1 of the source menu opens the contact picker, a NumberPickerDialog tagged
        // FilterDialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        com.galrazo.spamblocker.NumberPickerDialog picker = (com.galrazo.spamblocker.NumberPickerDialog)
                conversation.getSupportFragmentManager().findFragmentByTag("FilterDialog");
        ListView contacts = picker.getDialog().findViewById(R.id.dialogList);
        waitFor(() -> contacts.getCount() == 2);
        // Both contacts are checked and added, and the picker writes them back joined by ", ".
        actOnChecked(contacts, R.id.add_item, new int[] {0, 1}, 2);
        assertEquals(ANN + ", " + BOB, conversation.recipientPicker.getRecipientsString());

        // Sending to two recipients stores one row per address, the last one for BOB, and both
        // rows join the group thread. The activity then switches to conversation mode: the
        // recipient row is hidden and the picker is cleared.
        conversation.findViewById(R.id.sendButton).performClick();
        Cursor cursor = sms(null);
        assertEquals(2, cursor.getCount());
        cursor.moveToLast();
        assertEquals(BOB, cursor.getString(0));
        assertEquals(BOB, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(ANN + ", " + BOB, conversation.recipientAddresses);
        assertEquals(2, sms("thread_id=" + MessageUtils.getThreadId(app, ANN + ", " + BOB)).getCount());
        waitFor(() -> rows(conversation.messageList) == 2);
        assertEquals(View.GONE, conversation.findViewById(R.id.receiversLayer).getVisibility());
        assertEquals("", conversation.recipientPicker.getText().toString());
    }

    /**
     * Taps a message row the way a user would and returns the dialog the tap opened.
     */
    AlertDialog tap(MessagesActivity conversation, int position) {
        ListView list = conversation.messageList;
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void linksInAMessageOfferTheirActions() throws Exception {
        // Three messages: one with a bare web domain, one with a number, and one with two links.
        receive(ANN, "See example.com", 1000);
        receive(ANN, "Call " + BOB + " now", 2000);
        receive(ANN, "www.one.com or www.two.com", 3000);
        MessagesActivity conversation = openConversation(ANN);

        // Item 0 of the web actions opens the link, with the scheme and www added to the bare
        // domain.
        shadowOf(tap(conversation, 0)).clickOnItem(0);
        Intent view = shadowOf(conversation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.com", view.getDataString());
        // Item 2 copies that same URL to the clipboard.
        shadowOf(tap(conversation, 0)).clickOnItem(2);
        ClipboardManager clipboard = (ClipboardManager) conversation.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://www.example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AlertDialog numberActions = tap(conversation, 1);
        // A number gets five actions. Item 1 starts a conversation with that number and finishes
        // this activity.
        assertEquals(5, numberActions.getListView().getCount());
        shadowOf(numberActions).clickOnItem(1);
        Intent message = shadowOf(conversation).getNextStartedActivity();
        assertEquals(BOB, message.getStringExtra("address"));
        assertTrue(conversation.isFinishing());

        // When a message has two links, the user is first asked which one. Picking the second
        // opens that link's own three-item action dialog.
        AlertDialog choices = tap(conversation, 2);
        assertEquals(2, choices.getListView().getCount());
        shadowOf(choices).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("www.two.com", conversation.link);
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    @Test
    public void checkedMessagesAreDeleted() throws Exception {
        receive(ANN, "One", 1000);
        receive(ANN, "Two", 2000);
        receive(ANN, "Three", 3000);
        MessagesActivity conversation = openConversation(ANN);

        // With rows 0 to 2 checked, the delete leaves only the middle message in the provider.
        actOnChecked(conversation.messageList, R.id.delete, new int[] {0, 1, 2}, 1);
        waitFor(() -> rows(conversation.messageList) == 1);
        Cursor cursor = sms(null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Two", cursor.getString(1));
    }
}
