package com.galrazo.messenger;

import android.database.Cursor;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.galrazo.spamblocker.R;

class MessageSelectionListener implements AbsListView.MultiChoiceModeListener {
    
    final MessagesActivity activity;
    
    MessageSelectionListener(MessagesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.delete:
            StringBuilder sb = new StringBuilder();
            // Unchecked positions stay in the array with a false value, so each entry's value
            // decides.
            SparseBooleanArray ids = activity.messageList.getCheckedItemPositions();
            // The bound stops one short of the end. For checked positions 2, 5 and 7, the ids at 2
            // and 5 are batched here and 7 is handled below.
            for (int i = 0; i < ids.size() - 1; i++) {
                // unchecked positions stay in the array with a false value
                if (!ids.valueAt(i)) {
                    continue;
                }
                int key = ids.keyAt(i);
                Cursor cursor = (Cursor) activity.messageAdapter.getItem(key);
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // Column 0 is the message _id, appended as a bare number so the IN list reads "4,
                // 9".
                sb.append(cursor.getInt(0));
            }

            // The batched delete runs only when at least one id was collected.
            if (sb.length() > 0) {
                activity.getContentResolver().delete(Uri.parse("content://sms/"), "_id IN (" + sb.toString() + ")",
                        null);
            }
            // The final array entry is deleted on its own, addressed by an id-specific uri rather
            // than a selection.
            if (ids.valueAt(ids.size() - 1)) {
                int key = ids.keyAt(ids.size() - 1);
                Cursor cursor = (Cursor) activity.messageAdapter.getItem(key);
                activity.getContentResolver().delete(Uri.parse("content://sms/" + cursor.getInt(0)), null, null);
            }
            mode.finish();
            return true;
        default:
            return false;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        activity.getMenuInflater().inflate(R.menu.delete_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Unchecking the last message closes the mode. Otherwise the title shows the count, such
        // as "2 selected".
        if (activity.messageList.getCheckedItemCount() == 0) {
            mode.finish();
        } else {
            mode.setTitle(activity.messageList.getCheckedItemCount() + " "
                    + activity.getResources().getString(R.string.selected));
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false leaves the menu unchanged on prepare.
        return false;
    }
}
