/*
 * Handles the yes button of a dialog by starting the system dialog that changes the default SMS
 * app to this package. It uses request code 1 so MainActivity can recognise the answer.
 */
package com.galrazo.spamblocker;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;

/**
 * Asks the system to make this app the default SMS app. The answer comes back to
 * MainActivity.onActivityResult.
 */
class DefaultSmsYesListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DefaultSmsYesListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @TargetApi(19)
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        activity.startActivityForResult(intent, 1);
    }
}
