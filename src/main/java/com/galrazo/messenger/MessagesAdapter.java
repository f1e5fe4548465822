/*
 * Cursor adapter for a conversation's messages that uses two row layouts, one for received and one
 * for sent messages. getItemViewType picks the layout from the row's type column, and
 * getViewTypeCount declares two types. ListView therefore recycles a row only into a row of the
 * same type, and getView inflates the matching layout only when nothing is recycled.
 */
package com.galrazo.messenger;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrazo.spamblocker.R;

public class MessagesAdapter extends SimpleCursorAdapter {

    Context context;
    String[] columnNames;
    int[] viewIds;
    LayoutInflater inflater;
    
    public MessagesAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
            int flags) {
        super(context, layout, c, from, to, flags);
        
        this.context = context;
        this.columnNames = from;
        this.viewIds = to;
        
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        int msgType = cursor.getInt(cursor.getColumnIndex("type"));

        // Inbox rows are type 0; every other SMS type, such as sent or outbox, is type 1.
        return (msgType == Sms.MESSAGE_TYPE_INBOX ? 0 : 1);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        
        // A recycled view already has the right layout, because ListView only passes back views of
        // the same type.
        if (view == null) {
            switch (getItemViewType(position)) {
            case 0:
                // Inflated without a parent, so the layout's root layout params are not applied.
                view = inflater.inflate(R.layout.inbox_messages_item, null);
                break;

            case 1:
                view = inflater.inflate(R.layout.outbox_messages_item, null);
                break;
            }
        }
    
        
        // The base getView reuses the view passed in and binds the from and to columns into it.
        return super.getView(position, view, parent);
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of values getItemViewType can return.
        return 2;
    }
}
