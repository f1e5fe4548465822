/*
 * Stand-in for the phone's own providers: SMS/MMS threads, contacts and the call log, which only a
 * phone has. One SQLite database serves just the URIs and columns that the app reads and writes;
 * StartApp and the tests register it under the phone's authorities. It answers only from what
 * was written to it.
 */
package com.galrazo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneProvider extends ContentProvider {
    private static final Uri MESSAGES_CHANGED = Uri.parse("content://mms-sms/");
    private SQLiteDatabase database;

    /**
     * Registers a new, empty provider under the phone's authorities.
     */
    public static PhoneProvider install() {
        PhoneProvider provider = Robolectric.setupContentProvider(PhoneProvider.class, "sms");
        for (String authority : new String[] {"mms-sms", "com.android.contacts", "call_log"}) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, body TEXT, date INTEGER, date_sent INTEGER, type INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, protocol INTEGER, reply_path_present INTEGER, service_center TEXT)");
        database.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT UNIQUE)");
        database.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
        database.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data1 TEXT,"
                + " data4 TEXT, photo_thumb_uri TEXT)");
        database.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, date INTEGER)");
        // The view gives only _id, recipient_ids, snippet and date, which is fewer columns than
        // the phone's conversations.
        database.execSQL("CREATE VIEW conversations AS SELECT _id, recipient_ids,"
                + " (SELECT body FROM sms WHERE thread_id = threads._id ORDER BY date DESC, _id DESC LIMIT 1) AS snippet,"
                + " (SELECT MAX(date) FROM sms WHERE thread_id = threads._id) AS date FROM threads");
        return true;
    }

    private static String table(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        switch (uri.getAuthority()) {
            case "sms":
                return "sms";
            case "mms-sms":
                return first.equals("conversations") ? "conversations" : "canonical_addresses";
            case "call_log":
                return "calls";
            default:
                return "phones";
        }
    }

    /**
     * The rows a URI names, as a condition joined to the caller's selection; args collects the
     * condition's arguments ahead of the caller's.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        String condition = null;
        if (uri.getAuthority().equals("sms") && segments.size() == 1) {
            if (segments.get(0).equals("inbox")) {
                condition = "type=1";
            } else if (segments.get(0).equals("outbox")) {
                condition = "type=4";
            } else {
                condition = "_id=" + Long.parseLong(segments.get(0));
            }
        } else if (uri.getAuthority().equals("com.android.contacts") && segments.size() == 2) {
            if (segments.get(0).equals("phone_lookup")) {
                // A lookup matches only rows whose data1 or data4 equals the number exactly,
                // unlike the contacts provider, which compares numbers loosely.
                condition = "data1=? OR data4=?";
                args.add(segments.get(1));
                args.add(segments.get(1));
            } else if (segments.get(0).equals("contacts")) {
                condition = "_id=" + Long.parseLong(segments.get(1));
            }
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (condition == null) {
            return selection;
        }
        return selection == null ? condition : "(" + condition + ") AND (" + selection + ")";
    }

    private Uri changed(Uri uri) {
        String table = table(uri);
        return table.equals("sms") || table.equals("conversations") ? MESSAGES_CHANGED
                : Uri.parse("content://" + uri.getAuthority());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getAuthority().equals("mms-sms") && uri.getPath().equals("/threadID")) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {threadId(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        String table = table(uri);
        if (sortOrder == null && (table.equals("conversations") || table.equals("calls"))) {
            sortOrder = "date DESC";
        }
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        Cursor cursor = database.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), changed(uri));
        return cursor;
    }

    /**
     * The thread of exactly these recipients, created with their canonical addresses if new.
     */
    private long threadId(List<String> recipients) {
        List<Long> ids = new ArrayList<Long>();
        for (String address : recipients) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            ids.add(findOrInsert("canonical_addresses", "address", address, values));
        }
        ids.sort(null);
        String recipientIds = TextUtils.join(" ", ids);
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        return findOrInsert("threads", "recipient_ids", recipientIds, values);
    }

    private long findOrInsert(String table, String column, String value, ContentValues values) {
        Cursor cursor = database.query(table, new String[] {"_id"}, column + "=?", new String[] {value}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return database.insert(table, null, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String table = table(uri);
        ContentValues values = new ContentValues(initialValues);
        if (table.equals("sms")) {
            String box = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
            if (!values.containsKey("type")) {
                // Every URI but outbox gives type 1 here, sent and draft included, where the
                // phone's SMS provider gives sent 2 and draft 3.
                values.put("type", box.equals("outbox") ? 4 : 1);
            }
            if (!values.containsKey("date")) {
                values.put("date", System.currentTimeMillis());
            }
            if (!values.containsKey("thread_id") || values.getAsLong("thread_id") < 0) {
                values.put("thread_id", threadId(Arrays.asList(values.getAsString("address").split(", "))));
            }
        } else if (table.equals("phones") && !values.containsKey("data4")) {
            // The normalized number is E.164 in the SIM's country.
            TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            values.put("data4", PhoneNumberUtils.formatNumberToE164(values.getAsString("data1"),
                    telephony.getSimCountryIso().toUpperCase()));
        }
        long id = database.insert(table, null, values);
        getContext().getContentResolver().notifyChange(changed(uri), null);
        return ContentUris.withAppendedId(table.equals("sms") ? Uri.parse("content://sms") : uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        int count = database.update(table(uri), values, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(changed(uri), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        int count = database.delete(table(uri), where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(changed(uri), null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike the phone's providers, which give a MIME type for the
        // URIs they serve.
        return null;
    }
}
