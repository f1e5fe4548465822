/*
 * Runs the multi-select action mode on the conversation list. Its single delete action removes
 * every SMS in each checked thread, and the mode's title shows the count of checked rows.
 */
package com.galrazo.messenger;

import android.database.Cursor;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.galrazo.spamblocker.R;

class ConversationSelectionListener implements AbsListView.MultiChoiceModeListener {
    
    final ConversationListFragment fragment;
    
    ConversationSelectionListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.delete:
            // The array can also hold positions whose value is false, so each entry is checked
            // before use.
            SparseBooleanArray ids = fragment.getListView().getCheckedItemPositions();
            for (int i = 0; i < ids.size(); i++) {
                if (!ids.valueAt(i)) {
                    continue;
                }
                int key = ids.keyAt(i);
                Cursor cursor = (Cursor) fragment.adapter.getItem(key);
                // Column 0 is _id, the thread id in the conversations projection, so all SMS rows
                // of that thread are deleted.
                fragment.getActivity().getContentResolver().delete(Uri.parse("content://sms/"),
                        "thread_id=" + cursor.getString(0), null);
            }
            
            // Finishing the mode ends the selection once all checked threads have been processed.
            mode.finish();
            return true;
        default:
            return false;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        fragment.getActivity().getMenuInflater().inflate(R.menu.delete_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Unchecking the last row closes the mode. Otherwise the title becomes, for example, "3
        // selected".
        if (fragment.getListView().getCheckedItemCount() == 0) {
            mode.finish();
        } else {
            mode.setTitle(fragment.getListView().getCheckedItemCount() + " "
                    + fragment.getResources().getString(R.string.selected));
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
       // Returning false means the menu is left unchanged when the mode is prepared.
       return false;
    }
}
