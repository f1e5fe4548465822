/*
 * Shows one SMS thread and lets the user pick recipients when none are given. onCreate reads the
 * address and thread_id extras and hides the recipient row when an address is present. It then
 * wires the list to MessagesAdapter, with this activity as view binder for dates and separate
 * listener objects for taps, multi-select and the send button. refreshMessages resolves the thread
 * id when it is -1, marks the thread read and swaps in a fresh cursor. The listener classes work
 * through this activity's package-private fields and methods, so those fields are shared state.
 */
package com.galrazo.messenger;

import android.app.AlertDialog;
import android.database.Cursor;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.smsutil.DateFormatUtils;
import com.galrazo.smsutil.MessageUtils;
import com.galrazo.spamblocker.R;

/**
 * One conversation: its messages, and the field and button to send another. Without an "address"
 * extra it starts a new conversation, whose recipients are picked first.
 */
public class MessagesActivity extends ActionBarActivity implements SimpleCursorAdapter.ViewBinder {
    /**
     * Every query and update goes to the whole SMS table and is narrowed by thread_id.
     */
    private static final Uri SMS_URI = Uri.parse("content://sms");

    /**
     * openLink sets link before showing its dialog, so LinkActionListener acts on the link the
     * user tapped.
     */
    String link;
    String[] links;
    MessagesAdapter messageAdapter;
    ListView messageList;
    RecipientPicker recipientPicker;
    /**
     * The conversation's addresses joined by ", ", or null while the recipients are being picked.
     */
    String recipientAddresses;
    EditText messageInput;
    /**
     * Holds -1 until the thread is known; refreshMessages then asks MessageUtils for the id from
     * recipientAddresses.
     */
    long threadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);

        recipientAddresses = getIntent().getStringExtra("address");
        // Read with getIntExtra, so callers must put thread_id as an int; a long extra would read
        // as -1.
        threadId = getIntent().getIntExtra("thread_id", -1);

        recipientPicker = (RecipientPicker) findViewById(R.id.recipientPicker);
        recipientPicker.setFragmentManager(getSupportFragmentManager());
        messageInput = (EditText) findViewById(R.id.messageInput);
        // With an address given, the title shows the contact names when MessageUtils finds them,
        // and otherwise the raw addresses.
        if (recipientAddresses != null) {
            findViewById(R.id.receiversLayer).setVisibility(View.GONE);
            String names = MessageUtils.getContactNames(getContentResolver(), recipientAddresses);
            setTitle(names != null ? names : recipientAddresses);
        }

        // Received and sent messages take their own row layouts in the adapter, which requeries
        // on each change, so sends and deletes show at once.
        messageAdapter = new MessagesAdapter(this, R.layout.inbox_messages_item, null,
                new String[] {"body", "date"}, new int[] {R.id.messageText, R.id.date},
                CursorAdapter.FLAG_AUTO_REQUERY);
        messageAdapter.setViewBinder(this);
        messageList = (ListView) findViewById(R.id.messageList);
        messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener(new LinkItemClickListener(this));
        // A long press starts multi-select, whose action mode MessageSelectionListener drives.
        messageList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        messageList.setMultiChoiceModeListener(new MessageSelectionListener(this));

        findViewById(R.id.sendButton).setOnClickListener(new SendButtonListener(this));
        refreshMessages();
    }

    /**
     * Reloads the thread's messages, oldest first, and marks them read.
     */
    void refreshMessages() {
        // The id is resolved once. A later refresh reuses it unless it is still -1.
        if (threadId == -1) {
            threadId = MessageUtils.getThreadId(this, recipientAddresses);
        }
        String[] threadArgs = new String[] { String.valueOf(threadId) };
        // Marked read before the query, so the change does not requery the cursor just loaded.
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Only unread rows of this thread are touched, so an already read thread causes no write.
        getContentResolver().update(SMS_URI, read, "thread_id=? AND read=0", threadArgs);

        // _id comes first and the body at column 2, as the listeners read them.
        Cursor cursor = getContentResolver().query(SMS_URI, new String[] {"_id", "date", "body", "type"},
                "thread_id=?", threadArgs, "date");
        // changeCursor closes the previous cursor, so nothing may keep using the old one after
        // this call.
        messageAdapter.changeCursor(cursor);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Only the date view is formatted here. Returning false lets SimpleCursorAdapter bind the
        // body as plain text.
        if (view.getId() != R.id.date) {
            return false;
        }
        ((TextView) view).setText(DateFormatUtils.formatMillis(cursor.getLong(columnIndex), true));
        return true;
    }

    /**
     * Offers the actions for a web link or a number; LinkActionListener runs the chosen one.
     */
    void openLink(String link) {
        this.link = link;
        // Anything that does not match as a web URL is offered the number actions.
        boolean webUrl = Patterns.WEB_URL.matcher(link).matches();
        new AlertDialog.Builder(this)
                .setTitle(link)
                .setItems(webUrl ? R.array.web_link_actions : R.array.number_link_actions,
                        new LinkActionListener(this))
                .show();
    }

    /**
     * Used when a message holds several links; LinkChoiceListener receives the index of the one
     * picked.
     */
    void showLinkChoices(String[] links) {
        new AlertDialog.Builder(this).setItems(links, new LinkChoiceListener(this)).show();
    }
}
