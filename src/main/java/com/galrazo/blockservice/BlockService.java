/*
 * Long-lived service that wires the blocking parts together when it is created. It builds one
 * repository per list and loads each on/off flag from stored settings, with a default when a flag
 * is unset. It then hands the repositories and flags to the call listener and the SMS receivers.
 * ConfigReceiver later changes those same flags in memory on this instance without writing
 * settings, and onDestroy stops the call listener and unregisters every receiver that was created.
 */
package com.galrazo.blockservice;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class BlockService extends Service {
	/**
	 * The settings broadcast is taken only from apps that hold this permission, which the
	 * manifest keeps to apps signed as this one.
	 */
	public static final String CONFIG_PERMISSION = "com.galrazo.spamblocker.permission.CONFIGURE";
	/**
	 * Package-private so ConfigReceiver can set flags on these exact instances.
	 */
	SmsReceiver smsReceiver;
	CallBlocker callBlocker;
	BroadcastReceiver configReceiver;
	SMSDeliverReceiver smsDeliverReceiver;
	SmsSendReceiver smsSendReceiver;
	BlockRepository whiteRepository;
	BlockRepository blackRepository;
	
	/**
	 * An unset setting gives defaultValue; any stored text other than "true" (case ignored) reads
	 * as false.
	 */
	private boolean readBooleanSetting(ContentResolver resolver, String name, boolean defaultValue) {
		String result = BlockRepository.readSetting(resolver, name);
		if(result != null)
			return Boolean.parseBoolean(result);
		else
			return defaultValue;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Used only as a started service; null refuses binding.
		return null;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onCreate() {
		super.onCreate();
		
		whiteRepository = new BlockRepository(this);
		blackRepository = new BlockRepository(this);
		// Both repositories share this context; only this one reads the black table.
		blackRepository.useBlackList = true;
		
		// Assigned on the class, so every SmsReceiver instance sees these two repositories.
		SmsReceiver.whiteRepository = whiteRepository;
		SmsReceiver.blackRepository = blackRepository;
		ContentResolver resolver = getContentResolver();
		smsReceiver = new SmsReceiver();
		smsReceiver.blackEnabled = readBooleanSetting(resolver, "sms_black_enabled", false);
		smsReceiver.whiteEnabled = readBooleanSetting(resolver, "sms_white_enabled", false);
		// By default list filtering stays off and contacts are accepted until a stored setting
		// says otherwise.
		smsReceiver.acceptContacts = readBooleanSetting(resolver, "sms_accept_enabled", true);

		callBlocker = new CallBlocker(this);
		callBlocker.whiteRepository = whiteRepository;
		callBlocker.blackRepository = blackRepository;
		callBlocker.callBlackEnabled = readBooleanSetting(resolver, "calls_black_enabled", false);
		callBlocker.callWhiteEnabled = readBooleanSetting(resolver, "calls_white_enabled", false);
		callBlocker.callAcceptContacts = readBooleanSetting(resolver, "calls_accept_enabled", true);
		
		IntentFilter configReceiverFilter = new IntentFilter();
		configReceiverFilter.addAction("BlockService");
		configReceiver = new ConfigReceiver(this);
    	// Only broadcasts from senders holding CONFIG_PERMISSION reach this receiver.
    	registerReceiver(configReceiver, configReceiverFilter, CONFIG_PERMISSION, null);
		
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// The deliver and send receivers exist only on KitKat and later; on older releases their
		// fields stay null and onDestroy skips them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			IntentFilter deliverFilter = new IntentFilter("android.provider.Telephony.SMS_DELIVER");
			smsDeliverReceiver = new SMSDeliverReceiver();
			registerReceiver(smsDeliverReceiver, deliverFilter);
			
			IntentFilter sendFilter = new IntentFilter("android.provider.Telephony.SMS_SEND");
			smsSendReceiver = new SmsSendReceiver();
			registerReceiver(smsSendReceiver, sendFilter);
		}
		
		// High priority places this receiver ahead of lower-priority receivers when SMS_RECEIVED
		// is delivered in order.
		filter.setPriority(1000);
		registerReceiver(smsReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

    	// LISTEN_NONE detaches the listener that the CallBlocker constructor registered; the null
    	// checks cover an onCreate that did not finish.
    	if(callBlocker != null)
    		((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(callBlocker, PhoneStateListener.LISTEN_NONE);
    	if(configReceiver != null)
    		unregisterReceiver(configReceiver);
		if(smsReceiver != null)
			unregisterReceiver(smsReceiver);
		if(smsSendReceiver != null)
			unregisterReceiver(smsSendReceiver);
		if(smsDeliverReceiver != null)
			unregisterReceiver(smsDeliverReceiver);
	}
}
