/*
 * Posts and cancels the single new-message notification. Both use id 123, so each new message
 * replaces the previous one and cancel removes it. The static enabled flag silences
 * showNotification for the whole process.
 */
package com.galrazo.smsutil;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.galrazo.spamblocker.MainActivity;
import com.galrazo.spamblocker.R;

public class NotificationHelper {
	public static boolean enabled = true;
	
	public static void cancelNotification(Context context) {
		NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.cancel(123);
	}
	
	@TargetApi(16)
	public static void showNotification(Context context, String from, String text) {
		if(!enabled)
			return;
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(from)
				.setContentText(text)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
	
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.setAction(Intent.ACTION_SENDTO);
		resultIntent.setData(Uri.fromParts("smsto", from, null));
		// Tapping opens MainActivity with SENDTO and an smsto: URI for the sender;
		// FLAG_CANCEL_CURRENT drops any matching earlier pending intent before this one is
		// created.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager notifyMgr = 
		        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notifyMgr.notify(123, builder.build());
	}
}
