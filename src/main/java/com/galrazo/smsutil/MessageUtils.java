/*
 * Static helpers over the platform SMS and contacts providers. They find conversation thread ids
 * from recipient lists, write inbox and outbox rows, update message rows, count outbox and unread
 * messages, and resolve addresses to contact names. Recipient lists travel as one string joined by
 * ", ", which getThreadId, insertOutboxSms and getContactNames all split the same way. Most
 * lookups that fail return -1, 0 or null rather than throwing.
 */
package com.galrazo.smsutil;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Sms.Inbox;
import android.provider.Telephony.Sms.Outbox;
import android.util.Pair;

public class MessageUtils {
	/**
	 * Queried with one recipient parameter per address to get a conversation thread id.
	 */
	private static final Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");

	public static long getThreadId(Context context, String to) {
		if(to == null)
			return -1;
		
		// For example "A, B" becomes two recipients; a null list gives -1 without a query.
		String[] dests = to.split(", ");
		return getThreadId(context, dests);
	}
	
	@TargetApi(19)
	public static long insertOutboxSms(Context context, String address, String text, long sentDate, long threadId) {
		Uri outboxUri = Outbox.CONTENT_URI;
		
		// A negative threadId means unknown, so it is looked up from the addresses; that lookup
		// can itself give -1.
		if(threadId < 0)
			threadId = getThreadId(context, address.split(", "));
		
		ContentValues values = new ContentValues();
		values.put(Sms.THREAD_ID, threadId);
		values.put(Sms.ADDRESS, address);
		values.put(Sms.BODY, text);
		values.put(Sms.DATE, sentDate);
		Uri saved = context.getContentResolver().insert(outboxUri, values);
		// parseId reads the trailing number of the returned URI, which is the new row's id.
		long id = ContentUris.parseId(saved);
		
		return id;
	}
	
	public static long getThreadId(Context context, String[] dests) {
		Uri.Builder uriBuilder = THREAD_ID_URI.buildUpon();
		// One recipient parameter per address, so the set of addresses decides the thread.
		for (String dest : dests)
			uriBuilder.appendQueryParameter("recipient", dest);

		Uri uri = uriBuilder.build();
		Cursor cursor = context.getContentResolver().query(
				uri, new String[]{"_id"}, null, null, null);

		// The finally block closes the cursor even when the id is returned from inside the try.
		try {
			if (cursor != null && cursor.moveToFirst())
				return cursor.getLong(0);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return -1;
	}
	
	/**
	 * Resolves an id in the canonical-addresses table to its address; a query error and a missing
	 * row both give null.
	 */
	public static String getAddressById(ContentResolver resolver, String recipientId) {
		Uri uri = Uri.parse("content://mms-sms/canonical-addresses");
		String[] projection = new String[]{"_id","address"};
		String selection = "_id=?";
		String[] selectionArgs = new String[] { recipientId };
		String result = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, projection, selection, selectionArgs, null);
		} catch(Exception ex) {
			cursor = null;
		}
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getString(1);
			cursor.close();
		} else {
			result = null;
			if(cursor != null)
				cursor.close();
		}
		
		return result;
	}
	
	@TargetApi(19)
	public static void updateSms(Context context, long id, ContentValues update) {
		// Updates the platform SMS row with this _id; the delivery receiver uses it to set the
		// status.
		context.getContentResolver().update(Sms.CONTENT_URI, update, "_id=?", new String[] { String.valueOf(id) });
	}
	
	@TargetApi(16)
	public static void notifyNewMessage(Context context, String from, String text) {
		NotificationHelper.showNotification(context, from, text);
	}
	
	@TargetApi(19)
	public static void insertInboxSms(Context context, String from, String text, SmsInfo smsInfo) {
		ContentValues values = new ContentValues();
		values.put(Inbox.ADDRESS, from);
		values.put(Inbox.BODY, text);
		values.put(Inbox.DATE_SENT, smsInfo.date);
		values.put(Inbox.PROTOCOL, smsInfo.protocol);
		// The reply-path flag is stored as the text "1" or "0".
		values.put(Inbox.REPLY_PATH_PRESENT, smsInfo.replyPathPresent ? "1" : "0");
		values.put(Inbox.SERVICE_CENTER, smsInfo.serviceCenter);
		context.getContentResolver().insert(Inbox.CONTENT_URI, values);
		
		notifyNewMessage(context, from, text);
	}
	
	@TargetApi(19)
	public static int countOutboxMessages(Context context, String[] dests) {
		Uri outboxUri = Outbox.CONTENT_URI;
		// If no thread is found, -1 is bound as the thread id in the selection below.
		long threadId = MessageUtils.getThreadId(context, dests);
		
		// COUNT yields a single row, so the first row holds the whole count; no row or a failed
		// query gives 0.
		String[] projection = { "COUNT(_id)" };
		String selection = "thread_id=?";
		String[] selectionArgs = new String[] { String.valueOf(threadId) };
		Cursor cursor = null;
		int count;
		try {
			cursor = context.getContentResolver().query(outboxUri, projection, selection, selectionArgs, null);
		} catch(Exception ex) {
			cursor = null;
		}
		if(cursor != null && cursor.moveToFirst()) {
			count = cursor.getInt(0);
			cursor.close();
		} else {
			count = 0;
			if(cursor != null)
				cursor.close();
		}
		
		return count;
	}
	
	/**
	 * Returns null for a null, empty or "-1" number and when the query gives no cursor; a cursor
	 * without a match still gives a pair with id -1 and a null name, which getContactNames skips.
	 */
	public static Pair<Integer, String> lookupContactName(ContentResolver resolver, String number) {
        Cursor cursor = null;
        String contactName = null;
        int contactId = -1;
        
        if (number == null || number.isEmpty() || number.equals("-1")) {
            return null;
        }
        
        Uri uri = Uri.withAppendedPath(
                PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        
        cursor = resolver.query(uri, new String[]{Phone._ID, Phone.DISPLAY_NAME}, null, null, null);
        
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactId = cursor.getInt(cursor.getColumnIndex(Phone._ID));
                contactName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }

            return new Pair<Integer, String>(contactId, contactName);
        }
        
        return null;
    }
	
	/**
	 * Joins the names of the addresses that resolve to contacts: for "A, B" where only B is a
	 * contact the result is B's name alone, and when none resolve it is null.
	 */
	public static String getContactNames(ContentResolver resolver, String addresses) {
		if(addresses == null || addresses.isEmpty() || addresses.equals("-1"))
			return null;
		
		StringBuilder builder = new StringBuilder();
		for(String address : addresses.split(", ")) {
			Pair<Integer, String> contact = lookupContactName(resolver, address);
			if(contact == null || contact.second == null)
				continue;
			
			if(builder.length() > 0)
				builder.append(", ");
			builder.append(contact.second);
		}
		
		return builder.length() > 0 ? builder.toString() : null;
	}
	
	public static int countUnreadSms(ContentResolver resolver, String threadId) {
		Uri uri = Uri.parse("content://sms");
		String[] projection = new String[]{"COUNT(_id)"};
		// Counts rows in the thread whose read flag is anything other than 1.
		String selection = "thread_id=? AND read != 1";
		String[] selectionArgs = new String[] { threadId };
		int result = 0;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, projection, selection, selectionArgs, null);
		} catch(Exception ex) {
			cursor = null;
		}
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getInt(0);
			cursor.close();
		} else {
			result = 0;
			if(cursor != null)
				cursor.close();
		}
		
		return result;
	}
}
