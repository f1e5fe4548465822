/*
 * Handles a dialog button press. If the dialog's stop-asking checkbox exists and is checked, it
 * stores "true" under the activity's dontAskAppKey; otherwise nothing is written.
 */
package com.galrazo.spamblocker;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.galrazo.blockservice.BlockRepository;

class DontAskClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DontAskClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CheckBox stopAsking = (CheckBox) activity.dialogView.findViewById(R.id.stopAsking);
        // The null check covers a dialog layout that has no stop-asking checkbox.
        if (stopAsking != null && stopAsking.isChecked()) {
            BlockRepository.writeSetting(activity.getContentResolver(),
                    activity.dontAskAppKey, Boolean.toString(true));
        }
    }
}
