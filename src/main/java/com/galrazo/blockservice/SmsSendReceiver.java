/*
 * Receives the sent-result broadcast for an outgoing message and records the outcome in the SMS
 * provider. The sms_id extra picks the row, and the result code set for the broadcast picks the
 * new message type.
 */
package com.galrazo.blockservice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony.Sms;

import com.galrazo.smsutil.MessageUtils;

/**
 * Moves a sent message from the outbox to sent, or to failed when the radio reports an error.
 */
public class SmsSendReceiver extends BroadcastReceiver {

	@TargetApi(19)
	@Override
	public void onReceive(Context context, Intent intent) {
		if(!"android.provider.Telephony.SMS_SEND".equals(intent.getAction()))
			return;

		// A missing sms_id reads as -1, so the broadcast is ignored.
		long smsId = intent.getLongExtra("sms_id", -1);
		if(smsId < 0)
			return;

		ContentValues values = new ContentValues();
		// Any result other than RESULT_OK, such as RESULT_ERROR_GENERIC_FAILURE, marks the message
		// failed.
		values.put(Sms.TYPE, getResultCode() == Activity.RESULT_OK ? Sms.MESSAGE_TYPE_SENT : Sms.MESSAGE_TYPE_FAILED);
		MessageUtils.updateSms(context, smsId, values);
	}
}
