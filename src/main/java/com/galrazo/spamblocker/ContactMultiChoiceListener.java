/*
 * Runs the picker's multi-select action mode. It shows the checked count as the title, and the add
 * action sends every checked contact's number to the dialog's selection listeners as one batch.
 * The dismissPending flag links the callbacks. When the mode ends because the last item was
 * unchecked, the dialog stays open; any other end of the mode also dismisses the dialog.
 */
package com.galrazo.spamblocker;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.Map;
import java.util.Vector;

class ContactMultiChoiceListener implements AbsListView.MultiChoiceModeListener {
    final NumberPickerDialog dialog;
    /**
     * This is true only while the mode is finishing because no item is checked any more.
     * onDestroyActionMode reads it.
     */
    private boolean dismissPending;

    ContactMultiChoiceListener(NumberPickerDialog numberPickerDialog) {
        this.dialog = numberPickerDialog;
        dismissPending = false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Unchecking the last item ends the action mode but leaves the dialog open.
        if (dialog.listView.getCheckedItemCount() == 0) {
            dismissPending = true;
            mode.finish();
        } else {
            dismissPending = false;
            // For example, three checked rows give the title "3 " followed by the selected string
            // resource.
            mode.setTitle(dialog.listView.getCheckedItemCount() + " " +
                    dialog.getResources().getString(R.string.selected));
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = dialog.getActivity().getMenuInflater();
        inflater.inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.add_item:
                SparseBooleanArray positions = dialog.listView.getCheckedItemPositions();
                Vector<String> numbers = new Vector<String>();
                for (int i = 0; i < positions.size(); i++) {
                    // unchecked positions stay in the array with a false value
                    if (!positions.valueAt(i)) {
                        continue;
                    }
                    int position = positions.keyAt(i);
                    Map<String, Object> contact = dialog.contacts.get(position);
                    if (contact != null) {
                        // Positions whose entry is null are skipped, so numbers can be shorter
                        // than the checked count.
                        numbers.add(contact.get("phone").toString());
                    }
                }
                for (NumberSelectionListener listener : dialog.selectionListeners) {
                    listener.onNumbersChosen(numbers);
                }
                // Cleared so that onDestroyActionMode, which finish triggers, closes the dialog
                // after the batch is delivered.
                dismissPending = false;
                mode.finish();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        try {
            // The dialog is dismissed on any end of the mode except the empty-selection case. Any
            // exception thrown by dismiss is ignored.
            if (!dismissPending && dialog.isVisible()) {
                dialog.dismiss();
            }
        } catch (Exception ex) {}
    }
}
