/*
 * Handles the system's incoming-SMS broadcast. It decodes the PDUs and joins their parts into one
 * message per sender, then decides for each sender whether to let the message through. A sender on
 * the black list who is not let through by the white list gets the message logged in the black
 * repository and the broadcast aborted. Any other message is written to the inbox through
 * MessageUtils, but only while this app is the default SMS app. The two repositories are static
 * and shared by every receiver instance, and each is read only when its flag is on.
 */
package com.galrazo.blockservice;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.galrazo.smsutil.MessageUtils;
import com.galrazo.smsutil.SmsInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Blocks and logs incoming SMS from black-listed senders by the rule CallBlocker applies to calls.
 * While this app is the default SMS app, any other SMS is stored in the inbox and notified.
 */
public class SmsReceiver extends BroadcastReceiver {
	/**
	 * Static, so one pair of lists serves every receiver instance the system creates for a
	 * broadcast; whiteRepository is queried only when whiteEnabled is true.
	 */
	public static BlockRepository whiteRepository;
	public static BlockRepository blackRepository;
	/**
	 * These flags pick which lists apply. acceptContacts goes to the white-list lookup only, so a
	 * contact can count as white-listed but never as black-listed.
	 */
	public boolean blackEnabled, whiteEnabled, acceptContacts;

	@TargetApi(19)
	@Override
	public void onReceive(Context context, Intent intent) {
		if(!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()))
			return;

		Bundle extras = intent.getExtras();
		// With no extras or no pdus array, the broadcast is left untouched.
		Object[] pdus = extras == null ? null : (Object[])extras.get("pdus");
		if(pdus == null)
			return;

		// The parts of a long message come from one sender and are joined in order
		Map<String, SmsInfo> messages = new LinkedHashMap<String, SmsInfo>();
		for(Object pdu : pdus) {
			// The format extra names the PDU encoding. A PDU that gives null is skipped, and the
			// other parts are still read.
			SmsMessage message = SmsMessage.createFromPdu((byte[])pdu, extras.getString("format"));
			if(message == null)
				continue;
			String from = message.getOriginatingAddress();
			SmsInfo info = messages.get(from);
			// Header fields come from a sender's first part only; later parts from that address
			// only add their body. For example, parts A1, B1, A2 give A → A1+A2 and B → B1, in
			// first-seen order.
			if(info == null) {
				info = new SmsInfo();
				info.date = message.getTimestampMillis();
				info.protocol = message.getProtocolIdentifier();
				info.replyPathPresent = message.isReplyPathPresent();
				info.serviceCenter = message.getServiceCenterAddress();
				info.status = message.getStatus();
				messages.put(from, info);
			}
			info.buffer.append(message.getMessageBody());
		}

		// getDefaultSmsPackage needs API 19, hence the TargetApi annotation. When this app is not
		// the default, it does not store what it lets through.
		boolean isDefaultApp = context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
		for(Map.Entry<String, SmsInfo> entry : messages.entrySet()) {
			String from = entry.getKey();
			String text = entry.getValue().buffer.toString();
			// White-listed senders are let through; otherwise only black-listed senders are blocked
			if((whiteEnabled && whiteRepository.isListed(from, 2, acceptContacts))
				|| !blackEnabled || !blackRepository.isListed(from, 2, false)) {
				// Storing is limited to the default SMS app, which is the app that writes received
				// messages to the provider.
				if(isDefaultApp)
					MessageUtils.insertInboxSms(context, from, text, entry.getValue());
			} else {
				blackRepository.logSms(from, text);
				// Aborting keeps later receivers from seeing the broadcast, and this works only
				// for an ordered broadcast.
				abortBroadcast();
			}
		}
	}
}
