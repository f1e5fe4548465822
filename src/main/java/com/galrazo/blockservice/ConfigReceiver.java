/*
 * Applies on/off changes carried by the "BlockService" broadcast directly to the running service's
 * call blocker and SMS receiver. The list flags change only when both IsBlackList and Active are
 * present. Contact acceptance changes on its own whenever AcceptContacts is present. The changes
 * are kept in memory only.
 */
package com.galrazo.blockservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConfigReceiver extends BroadcastReceiver {
	final BlockService service;
	
	ConfigReceiver(BlockService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    	// The registration filter in BlockService admits only this action, so this check repeats
    	// it.
    	if(!intent.getAction().equals("BlockService"))
    		return;
    	
    	// Without Type nothing changes; Type values other than 1 and 2 fall through both switches
    	// untouched.
    	if(!intent.hasExtra("Type"))
    		return;
    	
    	// Type 1 configures call filtering, type 2 SMS filtering
    	int type = intent.getIntExtra("Type", 0);
    	
    	// For example Type=2, IsBlackList=false, Active=true turns on SMS white-list filtering.
    	if(intent.hasExtra("IsBlackList") && intent.hasExtra("Active")) {
	    	boolean isBlackList = intent.getBooleanExtra("IsBlackList", false);
	    	boolean active = intent.getBooleanExtra("Active", false);
	    	
	    	switch(type) {
	    	case 1:
	    		if(isBlackList)
	    			service.callBlocker.callBlackEnabled = active;
	    		else
	    			service.callBlocker.callWhiteEnabled = active;
	    		break;
	    	case 2:
	    		if(isBlackList)
	    			service.smsReceiver.blackEnabled = active;
	    		else
	    			service.smsReceiver.whiteEnabled = active;
	    		break;
	    	}
    	}
    	
    	if(intent.hasExtra("AcceptContacts")) {
	    	boolean acceptContacts = intent.getBooleanExtra("AcceptContacts", true);
	    	switch(type) {
	    	case 1:
    			service.callBlocker.callAcceptContacts = acceptContacts;
	    		break;
	    	case 2:
                service.smsReceiver.acceptContacts = acceptContacts;
	    		break;
	    	}
    	}
	}

}
