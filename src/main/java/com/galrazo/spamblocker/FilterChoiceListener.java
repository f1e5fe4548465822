/*
 * Handles the choice made in the phone number source menu. Choice 0 switches the field to manual
 * entry by showing the keyboard. Choices 1 to 3 open a number picker over contact phone numbers,
 * the call log or the SMS inbox. Each picker is built once, stored in the edit field's
 * filterDialogs list at index which-1 and reused on later picks, with a NumberSelectionRelay
 * attached to pass the chosen numbers on.
 */
package com.galrazo.spamblocker;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.ArrayList;

class FilterChoiceListener implements DialogInterface.OnClickListener {
    final PhoneNumberEdit phoneNumberEdit;

    FilterChoiceListener(PhoneNumberEdit phoneNumberEdit) {
        this.phoneNumberEdit = phoneNumberEdit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list is created lazily with three null slots, so get and set at index which-1 work
        // before any picker exists.
        if (phoneNumberEdit.filterDialogs == null) {
            phoneNumberEdit.filterDialogs = new ArrayList<>();
            for (int i = 0; i < 3; i++)
                phoneNumberEdit.filterDialogs.add(null);
        }

        // The source menu is closed before any picker or the keyboard appears.
        dialog.dismiss();

        switch (which) {
            case 0:
                phoneNumberEdit.showKeyboard();
                break;
            case 1:
            case 2:
            case 3:
                // For example, picking the call log (which 2) uses slot 1; a second pick finds the
                // slot filled and shows the same dialog again.
                if (phoneNumberEdit.filterDialogs.get(which-1) == null) {
                    NumberPickerDialog numberPickerDialog;
                    if (which == 1) {
                        // Contacts are sorted by display name, while the call log and inbox pass a
                        // null sort order and get the provider's default.
                        numberPickerDialog = NumberPickerDialog.newInstance(
                                phoneNumberEdit.getResources().getString(R.string.contactList),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[]{BaseColumns._ID,
                                        ContactsContract.Contacts.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                                ContactsContract.Contacts.DISPLAY_NAME,
                                phoneNumberEdit.pickerEnabled);
                    } else if (which == 2) {
                        numberPickerDialog = NumberPickerDialog.newInstance(
                                phoneNumberEdit.getResources().getString(R.string.callLog),
                                CallLog.Calls.CONTENT_URI,
                                new String[]{ BaseColumns._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER },
                                null, phoneNumberEdit.pickerEnabled);
                    } else
                    {
                        // All three projections keep the same column order, row id, then a name
                        // column, then the number, which the picker's list relies on when it skips
                        // column 0.
                        numberPickerDialog = NumberPickerDialog.newInstance(
                                phoneNumberEdit.getResources().getString(R.string.messageLog),
                                Uri.parse("content://sms/inbox"),
                                new String[]{BaseColumns._ID, "person", "address"}, null,
                                phoneNumberEdit.pickerEnabled);
                    }

                    numberPickerDialog.addSelectionListener(new NumberSelectionRelay(this));
                    phoneNumberEdit.filterDialogs.set(which - 1, numberPickerDialog);
                }
                // The fragment manager is non-null here because PhoneNumberEdit only opens the
                // source menu after it has been set.
                phoneNumberEdit.filterDialogs.get(which - 1).show(phoneNumberEdit.fragmentManager, "FilterDialog");
                break;
        }

    }
}
