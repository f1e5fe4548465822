/*
 * Creates the five tables the provider serves: white and black hold filters with a type, calls and
 * sms log blocked items with dates, and settings holds name/value pairs.
 */
package com.galrazo.blockservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class SpamDbHelper extends SQLiteOpenHelper implements BaseColumns {
	public SpamDbHelper(Context context) {
		// onUpgrade leaves existing tables as they are, so schema changes made in onCreate reach
		// only new databases.
		super(context, "spamblocker.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE white (_id INTEGER PRIMARY KEY AUTOINCREMENT, filter TEXT, type INTEGER);");
		database.execSQL("CREATE TABLE black (_id INTEGER PRIMARY KEY AUTOINCREMENT, filter TEXT, type INTEGER);");
		// Dates arrive as yyyy-MM-dd HH:mm:ss text, which sorts in time order as plain text.
		database.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, date datetime);");
		database.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, sms_text TEXT, date datetime);");
		database.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}
}
