/*
 * Builds every table from one name-and-columns list when the database is first created, and keeps
 * schema version 1, which has no migration step.
 */
package com.telmerex.flocker.common.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the provider's database and creates the tables it serves. Each table has an _id key; the
 * item key that the provider looks a row up by is UNIQUE, so that a duplicate insert fails.
 */
final class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "flocker.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which changes nothing, and onCreate only
	 * runs for a new database file, so a table added to TABLES would not reach existing installs.
	 */
	private static final int DATABASE_VERSION = 1;

	/** Each table's name and the columns that follow its _id. */
	private static final String[][] TABLES = new String[][] {
		{ "res", "" },
		{ "role", ", name TEXT UNIQUE" },
		{ "scene", ", scene_id INTEGER UNIQUE" },
		{ "scenery", "" },
		{ "ad", ", ad_id INTEGER UNIQUE" },
		{ "app", "" },
		{ "feedback", ", msg_id INTEGER UNIQUE" },
		{ "element", ", obj_id INTEGER UNIQUE" },
		{ "message", ", msg_id INTEGER UNIQUE" },
		{ "city", ", code INTEGER UNIQUE" },
		{ "saying", ", NUM INTEGER DEFAULT 0" },
		{ "qrcode_history", ", text TEXT UNIQUE" },
		{ "settings", ", name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT" },
		{ "popapp", "" },
		{ "newpopapp", ", app_id TEXT UNIQUE" },
	};

	DatabaseHelper(Context context) {
		// The null cursor factory gives the default cursors, and the file is only opened on the
		// first getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String[] table : TABLES) {
			// Each suffix brings its own leading comma, so settings becomes "CREATE TABLE settings
			// (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value
			// TEXT)".
			db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT" + table[1] + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only version, so there is nothing to upgrade from.
	}
}
