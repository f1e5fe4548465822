/*
 * Receiver that only writes the action of each intent it gets to the debug log.
 */
package com.galrazo.blockservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("", intent.getAction());
	}

}
