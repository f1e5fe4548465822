/*
 * Wraps the spam provider's tables behind static and instance helpers. Settings are read and
 * replaced by name, filters are stored per list in normalized form, and blocked calls and messages
 * are logged with a formatted timestamp. Each instance is tied to one list through useBlackList,
 * which both currentUri and the final filter query in isListed read, so a caller that checks both
 * lists keeps one instance per list. isListed normalizes the number, may look it up among contacts
 * for the white list only, and then matches it against wildcard filters of the given type.
 */
package com.galrazo.blockservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.Toast;

import com.galrazo.smsutil.PhoneNumberUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BlockRepository
{
	public static final Uri BLACK_URI = Uri.parse("content://com.galrazo.spamblocker.spamprovider/black");
	public static final Uri WHITE_URI = Uri.parse("content://com.galrazo.spamblocker.spamprovider/white");
	public static final Uri SETTINGS_URI = Uri.parse("content://com.galrazo.spamblocker.spamprovider/settings");
	public static final Uri CALLS_URI = Uri.parse("content://com.galrazo.spamblocker.spamprovider/calls");
	public static final Uri SMS_URI = Uri.parse("content://com.galrazo.spamblocker.spamprovider/sms");
	/**
	 * DateFormatUtils.parseAndFormat parses logged dates with this same object, so changing the
	 * pattern changes which stored dates can be read back; it uses the default locale and time
	 * zone.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Context context;
	private ContentResolver resolver;
	/**
	 * When true, currentUri and isListed read the black table and isListed skips the contacts
	 * lookup; logCall and logSms ignore it.
	 */
	public boolean useBlackList = false;// En esta clase se usa "black" para registrar las llamads bloqueadas
	
    public BlockRepository(Context context) {
    	this.context = context;
    	this.resolver = this.context.getContentResolver();
    }
    
    public static Uri uriFor(boolean isBlack) {
    	return isBlack ? BLACK_URI : WHITE_URI;
    }
    
    /**
     * Returns the value column of the first row with this name, or null when no row matches or the
     * query gives no cursor; callers treat null as "use the default".
     */
    public static String readSetting(ContentResolver resolver, String name) {
    	String result = null;
		String[] projection = new String[] {"value"};
		String where = "name=?";
		String[] whereArgs = new String[] { name };
		
		Cursor cursor = resolver.query(SETTINGS_URI, projection, where, whereArgs, null);
		if(cursor != null && cursor.moveToFirst())
			result = cursor.getString(0);
		
		if(cursor != null)
			cursor.close();
		
		return result;
    }
    
    /**
     * Delete followed by insert keeps at most one row per name, so the first row readSetting finds
     * is always the latest value written here.
     */
    public static void writeSetting(ContentResolver resolver, String name, String value) {
    	resolver.delete(SETTINGS_URI, "name=?", new String[] { name });
		
		ContentValues values = new ContentValues(2);
		values.put("name", name);
		values.put("value", value);
		resolver.insert(SETTINGS_URI, values);
    }
    
    /**
     * The filter is normalized like the numbers isListed compares, and any equal filter of the
     * same type is deleted first, so adding the same filter twice leaves one row; a wildcard
     * filter that cannot be parsed is stored as given.
     */
    public static void addFilter(Context context, String filter, int type, boolean isBlack) {
		filter = PhoneNumberUtils.normalizeNumber(context, filter);
		context.getContentResolver().delete(BlockRepository.uriFor(isBlack), "filter=? AND type=?", new String[]{filter, String.valueOf(type)});
		
		ContentValues values = new ContentValues(2);
		values.put("filter", filter);
		values.put("type", type);
		context.getContentResolver().insert(BlockRepository.uriFor(isBlack), values);
    }
    
    public Uri currentUri() {
    	return useBlackList ? BLACK_URI : WHITE_URI;
    }
    
    /**
     * The number is stored as received, not normalized, next to the current local time in
     * DATE_FORMAT text.
     */
    public void logCall(String phone) {
		ContentValues values = new ContentValues(1);
		values.put("phone", phone);
		values.put("date", DATE_FORMAT.format(Calendar.getInstance().getTime()));
		resolver.insert(CALLS_URI, values);
    }
    
    public void logSms(String phone, String smsText) {
		ContentValues values = new ContentValues(2);
		values.put("phone", phone);
		values.put("sms_text", smsText);
		values.put("date", DATE_FORMAT.format(Calendar.getInstance().getTime()));
		resolver.insert(SMS_URI, values);
    }
    
    /**
     * Returns true when the number is among the contacts (white list with includeContacts only) or
     * matches a stored filter of this type in the current list; the number is normalized once up
     * front so both checks compare the same form.
     */
    public boolean isListed(String number, int type, boolean includeContacts) {
    	number = PhoneNumberUtils.normalizeNumber(context, number);
    	if(!useBlackList && includeContacts) {
	    	Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	    	String[] projection = new String[] { Phone.DISPLAY_NAME, Phone.NORMALIZED_NUMBER };
	    	Cursor cursor = null;
	    	try {
		    	// First pass: contacts whose normalized number ends with the given number; the
		    	// leading % lets a stored international form match a shorter input.
		    	cursor = resolver.query(uri, projection, Phone.NORMALIZED_NUMBER + " LIKE ?", new String[] { "%" + number }, null);
		    	if(cursor == null || !cursor.moveToFirst()) {
		    		if(cursor != null)
		    			cursor.close();
		    		// Fallback on the raw number column using the last six characters, for example
		    		// +34600111222 gives 111222; Math.max keeps numbers shorter than six whole.
		    		String last6 = number.substring(Math.max(0, number.length() - 6));
			    	cursor = resolver.query(uri, projection, Phone.NUMBER + " LIKE ?", new String[] { "%" + last6 }, null);
		    	}
	    	} catch(Exception ex) {
	    		// A failed query is shown to the user, and the method carries on with whatever
	    		// cursor it holds, then goes on to the filter lookup.
	    		Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
	    	}
	    	
	    	if(cursor != null && cursor.moveToFirst()) {
	    		do {
	    			// The LIKE hits are loose, so each candidate is normalized the same way and
	    			// kept only on exact equality; a contact that only shares the last six digits
	    			// does not count.
	    			String normalized = PhoneNumberUtils.normalizeNumber(context, cursor.getString(1));
	    			if(normalized != null && normalized.equals(number)) {
	    				cursor.close();
	    				return true;
	    			}
	    		} while(cursor.moveToNext());
	    	}
	    	if(cursor != null)
	    		cursor.close();
    	}
    	
    	String[] projection = new String[] { "filter" };
    	// Filters use '*' for any run of characters and '-' for a single character
    	String where = "type=" + type + " AND ? LIKE replace(replace(filter, '*', '%'), '-', '_')";
    	// LIMIT rides in through the sort-order argument, so at most one row comes back and only
    	// its presence is checked.
    	String order = "filter LIMIT 1";
    	Cursor cursor = resolver.query(currentUri(), projection, where, new String[] { String.valueOf(number) }, order);
    	boolean res = false;
    	if(cursor != null) {
    		res = cursor.moveToFirst();
	    	cursor.close();
    	}
    	
    	return res;
    }
}
