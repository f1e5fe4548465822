/*
 * Handles a tap on a contact row in the number picker. In modal multi-select mode the tap only
 * checks the row. Otherwise the row's phone number goes to each selection listener and the dialog
 * closes.
 */
package com.galrazo.spamblocker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Map;

class ContactItemClickListener implements AdapterView.OnItemClickListener {
    final NumberPickerDialog dialog;
    ContactItemClickListener(NumberPickerDialog numberPickerDialog) {
        this.dialog = numberPickerDialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (dialog.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE_MODAL) {
            dialog.listView.setItemChecked(position, true);
        } else {
            Map<String, Object> item = dialog.contacts.get(position);
            if (item != null) {
                String phoneNumber = item.get("phone").toString();
                for (NumberSelectionListener listener : dialog.selectionListeners) {
                    listener.onNumberChosen(phoneNumber);
                }
            }
            // The dialog is dismissed even when the tapped position holds a null entry in
            // contacts.
            dialog.dismiss();
        }
    }
}
