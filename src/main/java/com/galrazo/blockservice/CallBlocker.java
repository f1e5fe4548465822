/*
 * Listens for the phone ringing and hangs up incoming calls whose number is on the black list,
 * unless the white list is on and lets the number through. The constructor registers the listener
 * for call-state changes. It also looks up the hidden getITelephony method once by reflection and
 * keeps it for endCall. The flags and repositories are public fields that the owner fills in after
 * construction.
 */
package com.galrazo.blockservice;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class CallBlocker extends PhoneStateListener {
	public boolean callAcceptContacts, callBlackEnabled, callWhiteEnabled;
	public BlockRepository whiteRepository;
	public BlockRepository blackRepository;
	private TelephonyManager telephonyManager;
	/**
	 * Stays null if the lookup fails; endCall then throws inside its try, the exception is caught,
	 * and the call is not ended.
	 */
	private Method telephonyMethod;
	
	public CallBlocker(Context context) {
		super();
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
		try {
			// The method is looked up on the manager's runtime class, and setAccessible allows a
			// non-public method to be invoked.
			Class<?> c = Class.forName(telephonyManager.getClass().getName());
			telephonyMethod = c.getDeclaredMethod("getITelephony");
			telephonyMethod.setAccessible(true);
		} catch(Exception ex) {
			// No puedo obtener el método getITelephony
		}
			
		// Registra nuestro interés en saber si el teléfono suena
		telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public void endCall() {
		try {
			ITelephony iTelephony = (ITelephony)telephonyMethod.invoke(telephonyManager);
			if(iTelephony != null)
				iTelephony.endCall();
		} catch(Exception ex) {
			// Si hay error nos quedamos sin poder finalizar la llamada
		}
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		switch(state) {
		case TelephonyManager.CALL_STATE_RINGING:
			// Whitelisted numbers are let through; otherwise only blacklisted numbers are hung up
			if((callWhiteEnabled && whiteRepository.isListed(incomingNumber, 1, callAcceptContacts)) 
				|| !callBlackEnabled || !blackRepository.isListed(incomingNumber, 1, false))
				break;
			// Reached only when the black list is on, the number is in it, and the white check did
			// not pass. For example, with both lists on, a number found in both is let through.
			// The call is ended first, then logged as received.
			endCall();
			blackRepository.logCall(incomingNumber);
			break;
		}
	}
}
