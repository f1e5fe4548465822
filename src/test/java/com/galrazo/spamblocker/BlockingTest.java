/*
 * Robolectric tests of blocking: entering and picking filter numbers, how filters match, and how
 * the service ends or lets through calls and stores or blocks SMS, with the blocked entries listed
 * in the pages. The helpers share the activity field: open launches and selects a drawer entry,
 * and page, rows, row and text then read that screen; PhoneInfoTest reuses them through a
 * BlockingTest instance. Loaders and service work finish later, so checks go through waitFor,
 * which polls with sleeps and main-looper idles. Filters and settings are read back from
 * BlockRepository's content URIs, so assertions test what was stored and not only what is shown.
 */
package com.galrazo.spamblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.blockservice.BlockRepository;
import com.galrazo.messenger.MessagesActivity;
import com.galrazo.navigation.TabFragment;
import com.galrazo.smsutil.NotificationHelper;
import com.galrazo.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BlockingTest {
    /**
     * SPAMMER and FRIEND differ only in the last digit, so a prefix wildcard such as "+1650*"
     * matches both and only exact entries tell them apart.
     */
    static final String SPAMMER = "+16502530000";
    static final String FRIEND = "+16502530001";
    /**
     * Set by open or directly by a test; page and ring read it, so one of these must come first.
     */
    public MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StartApp.installStandIns();
    }

    @After
    public void tearDown() {
        StartApp.stopStandIns();
    }

    /**
     * Polls at most 500 times, 10 ms apart, about five seconds in all, idling the main looper each
     * round so results posted from background work are delivered; if the condition is still false,
     * the final assert fails.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Drawer entries used here are 0 for calls, 1 for SMS and 2 for phone information; the idle
     * lets the entry's pages attach.
     */
    public void open(int drawerEntry) throws Exception {
        activity = StartApp.<MainActivity>launch(null).get();
        activity.drawerFragment.setSelectedPosition(drawerEntry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moving the pager first makes the wanted page attached; the first fragment of the class that
     * has a view is then returned.
     */
    public <T extends Fragment> T page(Class<T> pageClass, int pageIndex) {
        TabFragment.mViewPager.setCurrentItem(pageIndex);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page != null && page.getClass() == pageClass && page.getView() != null
                    && (!(page instanceof BlockSettingsFragment) || ((BlockSettingsFragment) page).blackList == (pageIndex == 1))) {
                return pageClass.cast(page);
            }
        }
        // No matching attached page fails with the class name and index.
        throw new AssertionError(pageClass.getSimpleName() + " " + pageIndex);
    }

    static void addTyped(BlockSettingsFragment filters, String number) {
        filters.numberInput.setText(number);
        // The click goes through the button's own listener, which does nothing while the button is
        // disabled.
        filters.addButton.performClick();
    }

    public static int rows(ListView list) {
        // A list with no adapter yet counts as zero rows, so waitFor can poll before the loader
        // has set one.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    public static View row(ListView list, int position) {
        // Builds a fresh row view without a recycled one, so its text reflects the current data
        // even if the list has not been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the filter column of the black or white list for one type, sorted by filter and
     * joined with single spaces, or "" when there are none; the tests use type 1 for call filters
     * and type 2 for SMS filters.
     */
    static String filters(boolean black, int type) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(BlockRepository.uriFor(black),
                new String[] {"filter"}, "type=" + type, null, "filter");
        StringBuilder text = new StringBuilder();
        while (cursor.moveToNext()) {
            text.append(text.length() > 0 ? " " : "").append(cursor.getString(0));
        }
        cursor.close();
        return text.toString();
    }

    /**
     * Checks the rows, unchecks one of them again, and picks the action item, as a user does in
     * the list's action mode.
     */
    public static void actOnChecked(ListView list, int itemId, int[] checked, int unchecked) {
        for (int position : checked) {
            list.setItemChecked(position, true);
        }
        // Checking {0, 1, 2} and then unchecking 1 leaves rows 0 and 2 checked for the action.
        list.setItemChecked(unchecked, false);
        // The list's private multi-choice wrapper and its open action mode are read by reflection,
        // so the item click takes the same path as a tap in the action bar; the mode exists only
        // once a row has been checked.
        AbsListView.MultiChoiceModeListener wrapper = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        wrapper.onActionItemClicked(mode, new RoboMenuItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void ring(String number) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and then going idle plays an incoming call that ends, with the number given on
        // the ringing state.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
    }

    public static void addContact(String name, String number) {
        // A single row carries both name and number, which the contact picker and the contact
        // check both find.
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
    }

    @Test
    public void typedNumbersAreNormalisedAddedAndCheckedOnesDeleted() throws Exception {
        open(0);
        CallsBlockFragment black = page(CallsBlockFragment.class, 1);
        // With the input empty the button is disabled, so the click that follows adds nothing,
        // which the three filters below confirm.
        assertFalse(black.addButton.isEnabled());
        black.addButton.performClick();
        // Typed numbers are stored normalised: "(650) 253-0000" is stored as "+16502530000".
        addTyped(black, "(650) 253-0000");
        addTyped(black, "+7495*");
        addTyped(black, "+1650253000-");
        // Adding clears the input, which disables the button again.
        assertFalse(black.addButton.isEnabled());
        // Sorted by filter, "+1650253000-" comes first because '-' sorts before '0'.
        assertEquals("+1650253000- +16502530000 +7495*", filters(true, 1));
        assertEquals("", filters(false, 1));
        assertEquals("", filters(true, 2));

        ListView list = black.getListView();
        waitFor(() -> rows(list) == 3);
        // Rows 0 and 2 are deleted; the survivor is "+7495*", the second number added, so the list
        // shows the filters in the order they were added.
        actOnChecked(list, R.id.delete, new int[] {0, 1, 2}, 1);
        waitFor(() -> rows(list) == 1);
        assertEquals("+7495*", filters(true, 1));
    }

    @Test
    public void numbersArePickedFromContactsCallLogAndInbox() throws Exception {
        addContact("Ann", FRIEND);
        addContact("Bob", "+16502530002");
        addContact("Cid", "+16502530003");
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, SPAMMER);
        call.put(CallLog.Calls.DATE, 1L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        open(1);
        SmsBlockFragment white = page(SmsBlockFragment.class, 0);

        white.numberInput.performClick();
        // Tapping the number field opens a source chooser whose items 1, 2 and 3 are contacts, the
        // call log and the SMS inbox.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a dialog fragment found under the tag "FilterDialog".
        NumberPickerDialog contacts = (NumberPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("FilterDialog");
        waitFor(() -> contacts.listView.getCount() == 3);
        // Ann and Cid, rows 0 and 2, are added as white-list SMS filters; Bob, unchecked again, is
        // not.
        actOnChecked(contacts.listView, R.id.add_item, new int[] {0, 1, 2}, 1);
        assertEquals("+16502530001 +16502530003", filters(false, 2));

        // The call log, then the SMS inbox.
        ContentValues sms = new ContentValues();
        sms.put("address", "+16502530004");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
        // The call log holds only the SPAMMER call and the inbox only the message from
        // "+16502530004", so each picker lists one number and adds it.
        for (int source = 2; source <= 3; source++) {
            white.numberInput.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
            shadowOf(Looper.getMainLooper()).idle();
            NumberPickerDialog picker = (NumberPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("FilterDialog");
            waitFor(() -> picker.listView.getCount() == 1);
            actOnChecked(picker.listView, R.id.add_item, new int[] {0}, 1);
        }
        assertEquals("+16502530000 +16502530001 +16502530003 +16502530004", filters(false, 2));
    }

    @Test
    public void aBlackListedCallIsEndedLoggedAndListedNewestFirst() throws Exception {
        // An entry with a fixed older date is stored before launch, to check both the order of the
        // list and how the date is shown.
        ContentValues older = new ContentValues();
        older.put("phone", FRIEND);
        older.put("date", "2020-01-02 10:00:00");
        RuntimeEnvironment.getApplication().getContentResolver().insert(BlockRepository.CALLS_URI, older);
        open(0);
        CallsBlockFragment black = page(CallsBlockFragment.class, 1);
        addTyped(black, SPAMMER);

        // The black list is not enabled yet, so this ring is not logged and the list holds only
        // the older entry.
        ring(SPAMMER);
        BlockedCallsFragment blocked = page(BlockedCallsFragment.class, 2);
        waitFor(() -> rows(blocked.getListView()) == 1);

        ((CheckBox) black.getView().findViewById(R.id.enabled)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Enabling is stored as the string "true" under calls_black_enabled.
        assertEquals("true", BlockRepository.readSetting(activity.getContentResolver(), "calls_black_enabled"));
        ring(SPAMMER);
        // A number on no list is not logged, so the list grows to two rows.
        ring("+16502530005");
        ListView list = blocked.getListView();
        waitFor(() -> rows(list) == 2);
        // Newest first: the SPAMMER call is row 0, and the older entry, dated 2020-01-02, shows as
        // "02.01.2020".
        assertEquals(SPAMMER, text(row(list, 0), R.id.blockedNumber));
        assertEquals("02.01.2020", text(row(list, 1), R.id.date));

        // Only row 0, the SPAMMER call, is deleted; in the remaining row column 1 holds the phone.
        actOnChecked(list, R.id.delete, new int[] {0, 1}, 1);
        waitFor(() -> rows(list) == 1);
        assertEquals(FRIEND, ((Cursor) list.getAdapter().getItem(0)).getString(1));

        // A stopped service no longer ends or logs calls.
        StartApp.service.onDestroy();
        ring(SPAMMER);
        shadowOf(Looper.getMainLooper()).idle();
        Cursor calls = activity.getContentResolver().query(BlockRepository.CALLS_URI, null, "phone=?", new String[] {SPAMMER}, null);
        // The earlier SPAMMER entry was deleted, so any row found here would have come from this
        // ring.
        assertEquals(0, calls.getCount());
        calls.close();
    }

    @Test
    public void aRecreatedSettingsPageKeepsItsSetting() throws Exception {
        // The controller is kept so the activity can be recreated; with no entry selected, the
        // calls entry is shown.
        ActivityController<MainActivity> controller = StartApp.launch(null);
        activity = controller.get();
        ((CheckBox) page(CallsBlockFragment.class, 1).getView().findViewById(R.id.enabled)).setChecked(true);
        // Recreation rebuilds the activity and its fragments, so page must search the new fragment
        // manager and the box must get its state back.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox enabled = page(CallsBlockFragment.class, 1).getView().findViewById(R.id.enabled);
        assertTrue(enabled.isChecked());
        enabled.setChecked(false);
        // Unchecking after recreation still stores "false", so the rebuilt page's listener is
        // hooked up.
        assertEquals("false", BlockRepository.readSetting(activity.getContentResolver(), "calls_black_enabled"));
    }

    @Test
    public void anEntryOfAnotherMonthOnTodaysDayShowsItsDate() throws Exception {
        Calendar otherMonth = Calendar.getInstance();
        // July and January both have 31 days, so the day of the month stays today's.
        otherMonth.set(Calendar.MONTH, otherMonth.get(Calendar.MONTH) < Calendar.JULY ? Calendar.JULY : Calendar.JANUARY);
        ContentValues call = new ContentValues();
        call.put("phone", FRIEND);
        // Stored in the repository's own DATE_FORMAT, the format the list reads the date from.
        call.put("date", BlockRepository.DATE_FORMAT.format(otherMonth.getTime()));
        RuntimeEnvironment.getApplication().getContentResolver().insert(BlockRepository.CALLS_URI, call);
        open(0);
        ListView list = page(BlockedCallsFragment.class, 2).getListView();
        waitFor(() -> rows(list) == 1);
        // The row must show the full date in dd.MM.yyyy, not treat the entry as today's.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(otherMonth.getTime()),
                text(row(list, 0), R.id.date));
    }

    @Test
    public void theWhiteListAndContactsLetABlackListedCallerThrough() throws Exception {
        addContact("Ann", FRIEND);
        open(0);
        CallsBlockFragment black = page(CallsBlockFragment.class, 1);
        // "+1650*" black-lists both SPAMMER and FRIEND.
        addTyped(black, "+1650*");
        ((CheckBox) black.getView().findViewById(R.id.enabled)).setChecked(true);
        CallsBlockFragment white = page(CallsBlockFragment.class, 0);
        addTyped(white, SPAMMER);
        CheckBox whiteEnabled = white.getView().findViewById(R.id.enabled);
        CheckBox acceptContacts = white.getView().findViewById(R.id.keepContacts);
        // Accepting contacts is on by default.
        assertTrue(acceptContacts.isChecked());

        // White list off: both are blocked.
        ring(SPAMMER);
        ring(FRIEND);
        assertEquals(2, blockedCalls());

        // With the white list on, SPAMMER passes as white-listed and FRIEND as a contact, so the
        // count stays at 2.
        whiteEnabled.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ring(SPAMMER);
        ring(FRIEND);
        assertEquals(2, blockedCalls());

        // With contacts no longer accepted, only FRIEND is blocked again, making 3.
        acceptContacts.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", BlockRepository.readSetting(activity.getContentResolver(), "calls_accept_enabled"));
        ring(SPAMMER);
        ring(FRIEND);
        assertEquals(3, blockedCalls());
    }

    static int blockedCalls() {
        // Counts every logged call, whatever its number.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(BlockRepository.CALLS_URI,
                new String[] {"phone"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void filtersMatchByTypeWithWildcardsAndContactsCountAsWhiteListed() {
        Context context = RuntimeEnvironment.getApplication();
        BlockRepository black = new BlockRepository(context);
        black.useBlackList = true;
        // '-' stands for exactly one character and '*' for any tail: "+1650253000-" matches the
        // 12-character "+16502530009" but not the 13-character "+165025300099", and "+7495*"
        // matches "+74951234567".
        BlockRepository.addFilter(context, "+1650253000-", 1, true);
        BlockRepository.addFilter(context, "+7495*", 2, true);
        assertTrue(black.isListed("+16502530009", 1, false));
        assertFalse(black.isListed("+165025300099", 1, false));
        // A filter only matches lookups of its own type, so the type 1 filter does not match a
        // type 2 lookup.
        assertFalse(black.isListed("+16502530009", 2, false));
        assertTrue(black.isListed("+74951234567", 2, false));

        // useBlackList is left as constructed, and none of the filters added above match the
        // numbers checked below.
        BlockRepository white = new BlockRepository(context);
        addContact("Ann", "(650) 253-0001");
        // The contact stored as "(650) 253-0001" matches "650 253 0001" despite the different
        // formatting, but only when the third argument lets contacts count.
        assertTrue(white.isListed("650 253 0001", 1, true));
        assertFalse(white.isListed("650 253 0001", 1, false));
        assertFalse(white.isListed("650 253 0002", 1, true));
    }

    /**
     * A GSM SMS-DELIVER PDU with a UCS-2 body, as the radio hands it over.
     */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no service centre
        out.write(0x04); // SMS-DELIVER, no more messages
        // The leading '+' is dropped because the 0x91 type byte marks the number as international.
        String digits = from.substring(1);
        out.write(digits.length());
        out.write(0x91); // international number
        // Digits go two per byte with the second one in the high nibble, padded with F:
        // "16502530000" becomes "16502530000F" and its first pair "16" the byte 0x61.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0); // protocol
        out.write(0x08); // UCS-2
        out.write(new byte[] {0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // UCS-2 takes two bytes per character, so "Win a " gives a body length of 12.
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * Each part becomes its own PDU in one intent, which the receiver joins in order, so "Win a "
     * and "prize" arrive as "Win a prize".
     */
    static void receiveSms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i]);
        }
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", pdus);
        // "3gpp" marks the PDUs as GSM ones, the layout pdu builds.
        sms.putExtra("format", "3gpp");
        // Sent as an ordered broadcast, the way SMS_RECEIVED reaches receivers on a device.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int inboxCount() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] {"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void aBlackListedSmsIsBlockedAndAnotherLandsInTheInboxWithANotification() throws Exception {
        // The app is made default so it stores received messages in the inbox itself; the last
        // test shows nothing is stored otherwise.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Notifications are only expected here, with NotificationHelper.enabled set.
        NotificationHelper.enabled = true;
        open(1);
        SmsBlockFragment black = page(SmsBlockFragment.class, 1);
        addTyped(black, SPAMMER);
        ((CheckBox) black.getView().findViewById(R.id.enabled)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();

        // The black-listed message is logged as one joined text and never reaches the inbox.
        receiveSms(SPAMMER, "Win a ", "prize");
        BlockedSmsFragment blocked = page(BlockedSmsFragment.class, 2);
        ListView list = blocked.getListView();
        waitFor(() -> rows(list) == 1);
        assertEquals("Win a prize", text(row(list, 0), R.id.smsText));
        assertEquals(0, inboxCount());

        // FRIEND is on no list, so the message is stored and a notification with id 123 is posted.
        receiveSms(FRIEND, "Hello");
        assertEquals(1, inboxCount());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(123);
        assertNotNull(notification);

        // A tap on the notification opens the conversation with the sender.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // Relaunching with the notification's saved intent makes the activity open
        // MessagesActivity for the sender, as with an smsto link.
        MainActivity opened = StartApp.<MainActivity>launch(tapped).get();
        Intent conversation = shadowOf(opened).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(FRIEND, conversation.getStringExtra("address"));
    }

    @Test
    public void anSmsIsNotStoredWhileAnotherAppIsTheDefault() throws Exception {
        open(1);
        receiveSms(FRIEND, "Hello");
        // With another app as default, nothing is written to the inbox even for an unlisted
        // sender.
        assertEquals(0, inboxCount());
    }
}
