/*
 * Runs the delete action mode of a cursor-backed list. It shows the checked count and records the
 * live mode on the fragment while the mode lasts. On the delete action it removes each checked row
 * from the fragment's content URI by its _id.
 */
package com.galrazo.spamblocker;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

class DeleteModeCallback implements AbsListView.MultiChoiceModeListener {

    final CursorListFragment fragment;

    DeleteModeCallback(final CursorListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Unchecking the last row ends the mode, which also clears fragment.actionMode in
        // onDestroyActionMode.
        if (fragment.getListView().getCheckedItemCount() == 0) {
            mode.finish();
        } else {
            mode.setTitle(fragment.getListView().getCheckedItemCount() + " " +
                    fragment.getResources().getString(R.string.selected));
        }
    }
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // This gives the fragment a handle on the running mode until onDestroyActionMode resets it
        // to null.
        fragment.actionMode = mode;
        MenuInflater inflater = fragment.getActivity().getMenuInflater();
        inflater.inflate(R.menu.delete_menu, menu);

        return true;
    }
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.delete:
                ListView list = fragment.getListView();
                FragmentActivity activity = fragment.getActivity();
                SparseBooleanArray positions = list.getCheckedItemPositions();
                for (int i = 0; i < positions.size(); i++) {
                    // unchecked positions stay in the array with a false value
                    if (!positions.valueAt(i)) {
                        continue;
                    }
                    int position = positions.keyAt(i);
                    // The adapter item is its cursor placed on that row. Column 0, which is _id in
                    // every projection shown here, builds the where clause, for example "_id=42".
                    Cursor cursor = (Cursor) fragment.adapter.getItem(position);
                    activity.getContentResolver().delete(fragment.contentUri,
                            String.format("_id=%d", cursor.getInt(0)), null);
                }
                // The mode closes once, after all deletes. Any other menu item leaves the mode
                // open and returns false.
                mode.finish();
                result = true;
                break;
            default:
        }
        return result;
    }
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        fragment.actionMode = null;
    }
}
