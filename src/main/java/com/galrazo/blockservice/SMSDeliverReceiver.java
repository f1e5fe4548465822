/*
 * Handles the delivery report for a sent message. It marks the message row named by the sms_id
 * extra with status 700 through MessageUtils.updateSms, then shows a toast for the result code.
 */
package com.galrazo.blockservice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galrazo.smsutil.MessageUtils;

public class SMSDeliverReceiver extends BroadcastReceiver {

	@TargetApi(19)
	@Override
	public void onReceive(Context context, Intent intent) {
		if(!intent.getAction().equals("android.provider.Telephony.SMS_DELIVER"))
			return;
		
		long smsId = intent.getLongExtra("sms_id", -1);
		// An intent without sms_id reads as -1 and is ignored, so a negative id is never updated.
		if(smsId < 0)
			return;
		
		ContentValues values = new ContentValues();
		values.put("status", 700);
		MessageUtils.updateSms(context, smsId, values);
		
		// The status is written before the result is checked, so both outcomes set it; codes other
		// than OK and CANCELED show no toast.
		switch(getResultCode()) {
		case Activity.RESULT_OK:
			Toast.makeText(context, "SMS delivered", Toast.LENGTH_SHORT).show();
			break;
		case Activity.RESULT_CANCELED:
			Toast.makeText(context, "SMS not delivered", Toast.LENGTH_SHORT).show();
			break;
		}
	}

}
