/*
 * Content provider over the SQLite database built by SpamDbHelper. The URI path names the table,
 * so .../black reaches the black table. Query, insert, delete and bulkInsert pass straight to
 * SQLite and turn failures into null or zero results. Insert and delete notify observers of the
 * URI, and query cursors watch that URI for such changes.
 */
package com.galrazo.blockservice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DataBaseProvider extends ContentProvider {
	private SQLiteDatabase database;
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if(values.length == 0)
			return 0;
		
		// getPath starts with "/", so for /black this gives black.
		String tableName = uri.getPath().substring(1);
		// All rows go in one transaction that is committed only after the loop; an exception ends
		// it uncommitted, which rolls back the rows already written, and the base bulkInsert then
		// inserts each row through insert.
		database.beginTransaction();
		
		try {
			for(ContentValues value : values)
				database.insert(tableName, null, value);
		} catch(Exception ex) {
			database.endTransaction();
			return super.bulkInsert(uri, values);
		}
		
		
		database.setTransactionSuccessful();
		database.endTransaction();
		
		return values.length;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName = uri.getPath().substring(1);
		int deleted = 0;
		try {
			deleted = database.delete(tableName, selection, selectionArgs);
		} catch(Exception ex) {
			// On failure zero is returned and no change is notified.
			return deleted;
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return deleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = uri.getPath().substring(1);
		// SQLite gets its own copy of the caller's values.
		ContentValues safeValues = new ContentValues(values);
		long id = 0;
		try {
			id = database.insert(tableName, null, safeValues);
		} catch(Exception ex) {
			// Id es cero
		}
		Uri result = null;
		// SQLite returns -1 on failure and the catch leaves 0, so only a positive row id yields a
		// URI such as .../calls/7, and only then are observers told.
		if(id > 0) {
			result = ContentUris.withAppendedId(uri, id);
			getContext().getContentResolver().notifyChange(result, null);
		}
		
		return result;
	}

	@Override
	public boolean onCreate() {
		SpamDbHelper helper = new SpamDbHelper(getContext());
		database = helper.getWritableDatabase();
		// Opened once, writable, and kept for the provider's lifetime.
		return database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String tableName = uri.getPath().substring(1);
		Cursor result = null;
		try {
			result = database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
		} catch(Exception ex) {
			// A failed query returns null instead of throwing; callers such as readSetting check
			// for null.
			return result;
		}
		result.setNotificationUri(getContext().getContentResolver(), uri);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
