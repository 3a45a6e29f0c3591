/*
 * Exposes fifteen SQLite tables, reached through a DatabaseHelper, via Android's ContentProvider
 * API under one authority. Every entry point first turns the URI into a match code with
 * getMatchCode: codes 0–14 address a whole table, and codes 15–29 address rows of the same table
 * whose id column equals the URI's last path segment. Writes to the settings table increment a
 * counter in system settings through notifySettingsChanged. call() adds a counter increment and
 * setting get/put on top of query, insert, delete and bulkInsert.
 */
package com.telmerex.flocker.common.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public final class LockscreenProvidercnhk extends ContentProvider {
	/**
	 * Shared by all instances; it is filled once in the static block and only read afterwards.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final String AUTHORITY = "com.qigame.lock.cnhk";

    /**
     * The array index is the match code for the whole-table URI, and index plus 15 is the code for
     * the single-row URI, so reordering or inserting names shifts every code used in the switch
     * statements below.
     */
    private static final String[] tableNames = new String[] { "res", "role", "scene", "scenery", "ad", "app",
            "feedback", "element", "message", "city", "saying", "qrcode_history", "settings", "popapp", "newpopapp",};

	static {
		// Codes 0–14 match the bare table name, one per entry of tableNames.
		uriMatcher.addURI(AUTHORITY, tableNames[0], 0);
		uriMatcher.addURI(AUTHORITY, tableNames[1], 1);
		uriMatcher.addURI(AUTHORITY, tableNames[2], 2);
		uriMatcher.addURI(AUTHORITY, tableNames[3], 3);
		uriMatcher.addURI(AUTHORITY, tableNames[4], 4);
		uriMatcher.addURI(AUTHORITY, tableNames[5], 5);
		uriMatcher.addURI(AUTHORITY, tableNames[6], 6);
		uriMatcher.addURI(AUTHORITY, tableNames[7], 7);
		uriMatcher.addURI(AUTHORITY, tableNames[8], 8);
		uriMatcher.addURI(AUTHORITY, tableNames[9], 9);
		uriMatcher.addURI(AUTHORITY, tableNames[10], 10);
        uriMatcher.addURI(AUTHORITY, tableNames[11], 11);
        uriMatcher.addURI(AUTHORITY, tableNames[12], 12);
        uriMatcher.addURI(AUTHORITY, tableNames[13], 13);
        uriMatcher.addURI(AUTHORITY, tableNames[14], 14);
		// Row codes are the table index plus 15, so "scene/7" gives 17. "#" accepts only a digit
		// segment, while "*" accepts any single segment.
		uriMatcher.addURI(AUTHORITY, tableNames[0] + "/#", 15);
		uriMatcher.addURI(AUTHORITY, tableNames[1] + "/*", 16);
		uriMatcher.addURI(AUTHORITY, tableNames[2] + "/#", 17);
		uriMatcher.addURI(AUTHORITY, tableNames[3] + "/#", 18);
		uriMatcher.addURI(AUTHORITY, tableNames[4] + "/#", 19);
		uriMatcher.addURI(AUTHORITY, tableNames[5] + "/#", 20);
		uriMatcher.addURI(AUTHORITY, tableNames[6] + "/#", 21);
		uriMatcher.addURI(AUTHORITY, tableNames[7] + "/#", 22);
		uriMatcher.addURI(AUTHORITY, tableNames[8] + "/#", 23);
		uriMatcher.addURI(AUTHORITY, tableNames[9] + "/#", 24);
		uriMatcher.addURI(AUTHORITY, tableNames[10] + "/#", 25);
		uriMatcher.addURI(AUTHORITY, tableNames[11] + "/*", 26);
		uriMatcher.addURI(AUTHORITY, tableNames[12] + "/*", 27);
        uriMatcher.addURI(AUTHORITY, tableNames[13] + "/*", 28);
        uriMatcher.addURI(AUTHORITY, tableNames[14] + "/*", 29);
	}

	/**
	 * Rejects UriMatcher.NO_MATCH (-1) and anything at or above 30 with IllegalArgumentException,
	 * so callers can index tableNames without another check.
	 */
	private static int getMatchCode(Uri p_uri) {
		int code = uriMatcher.match(p_uri);
		if (code < 0 || code >= tableNames.length * 2) {
			throw new IllegalArgumentException("Unknown URI: " + p_uri);
		}
		return code;
	}

	/**
	 * Created in onCreate, and every read and write in this provider goes through it.
	 */
	private DatabaseHelper dbHelper;

    /**
     * For the settings collection (code 12), treats each entry as an upsert when it has "value"
     * and as a delete by name when it does not, and counts the entries that took effect.
     */
    @Override
    public final int bulkInsert(Uri paramUri, ContentValues[] pContentValues) {
        int inserted = 0;
        int code = getMatchCode(paramUri);
        if (12 == code) {
            ContentResolver cr = getContext().getContentResolver();
            for (ContentValues value : pContentValues) {
                if (value.containsKey("value")) {
                    if (null != insert(paramUri, value)) {
                        inserted++;
                        // Observers of that one setting hear about the change, keyed by the
                        // entry's "name".
                        cr.notifyChange(Uri.withAppendedPath(paramUri, value.getAsString("name")), null);
                    }
                } else {
                    if (delete(Uri.withAppendedPath(ProviderUris.SETTINGS_URI, value.getAsString("name")), null, null) > 0) {
                        inserted++;
                    }
                }
            }
            // Runs once per batch in addition to the per-row bump that insert already does for
            // code 12, so the counter can rise by more than one for a batch.
            if (inserted > 0) {
                notifySettingsChanged();
                // notify upper layer too
                cr.notifyChange(paramUri, null);
            }
        } else {
            // The default implementation calls insert once per entry.
            inserted = super.bulkInsert(paramUri, pContentValues);
        }
        return inserted;
    }

    /**
     * "increase" runs increaseField with the caller's extras and reports its success under
     * "result".
     */
    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        // "increase", "getSetting" and "putSetting" are answered. Every other method returns null.
        if ("increase".equals(method)) {
            Bundle out = new Bundle();
            out.putBoolean("result", increaseField(extras));
            return out;
        } else if ("getSetting".equals(method)) {
            // arg names the setting; the answer holds no "value" when there is none.
            Bundle out = new Bundle();
            // Only the first row is read, so duplicate names would return just one value.
            Cursor cursor = query(Uri.withAppendedPath(ProviderUris.SETTINGS_URI, arg), new String[] { "value" }, null,
                    null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    out.putString("value", cursor.getString(0));
                }
                cursor.close();
            }
            return out;
        } else if ("putSetting".equals(method)) {
            // Goes through bulkInsert, so an entry without a value deletes the setting.
            ContentValues value = new ContentValues();
            value.put("name", arg);
            if (null != extras && extras.containsKey("value")) {
                value.put("value", extras.getString("value"));
            }
            Bundle out = new Bundle();
            // The result is true when the setting was written or, without a value, when at least
            // one row was deleted.
            out.putBoolean("result", bulkInsert(ProviderUris.SETTINGS_URI, new ContentValues[] { value }) > 0);
            return out;
        }
        return null;
    }

    /**
     * Deletes from a whole table using the caller's selection, or from the rows whose id column
     * matches the last path segment, and returns the number of rows removed. Failures are logged
     * and give 0.
     */
    @Override
    public final int delete(Uri paramUri, String selection, String[] selectionArgs) {
        int num = 0;
        int code = getMatchCode(paramUri);

        String where = selection;

        String tableName;
        SQLiteDatabase dbHandle = dbHelper.getWritableDatabase();
        // Collection URI: the selection is used unchanged, so a null selection deletes every row
        // of the table.
        if (code < tableNames.length) {
            tableName = tableNames[code];
            try {
                num = dbHandle.delete(tableName, where, selectionArgs);
                if (12 == code && num > 0) {
                    notifySettingsChanged();
                }
            } catch (Exception e) {
                Log.d("FLocker.Database", "delete from " + tableName + " where " + where + " " + selectionArgs
                        + " failed: ", e);
            }
        } else {
            // Subtracting the table count recovers the table index, e.g. code 22 gives 7, the
            // "element" table.
            tableName = tableNames[code - tableNames.length];
            String tableIdCol = "_id";
            boolean bNeedQuote = false;

            // Codes not listed (15, 18, 20, 25, 28) keep "_id" as the key column. Codes 16, 26 and
            // 27 match any segment and therefore need a quoted string literal.
            switch (code) {
            case 16:
                tableIdCol = "name";
                bNeedQuote = true;
                break;
            case 17:
                tableIdCol = "scene_id";
                break;
            case 19:
                tableIdCol = "ad_id";
                break;
            case 21:
                tableIdCol = "msg_id";
                break;
            case 22:
                tableIdCol = "obj_id";
                break;
            case 23:
                tableIdCol = "msg_id";
                break;
            case 24:
                tableIdCol = "code";
                break;
            case 26:
                tableIdCol = "text";
                bNeedQuote = true;
                break;
            case 27:
                tableIdCol = "name";
                bNeedQuote = true;
                break;
            case 29:
                tableIdCol = "app_id";
                break;
            default:
                break;
            }

            // Example: "role/bob" gives name = 'bob', and "res/5" gives _id = 5.
            if (TextUtils.isEmpty(where)) {
                if (bNeedQuote) {
                    where = tableIdCol + " = " + DatabaseUtils.sqlEscapeString(paramUri.getLastPathSegment());
                } else {
                    where = tableIdCol + " = " + idLiteral(paramUri.getLastPathSegment());
                }
            } else {
                // A caller's selection is kept and the id condition is appended with AND.
                if (bNeedQuote) {
                    where += " AND " + tableIdCol + " = " + DatabaseUtils.sqlEscapeString(paramUri.getLastPathSegment());
                } else {
                    where += " AND " + tableIdCol + " = " + idLiteral(paramUri.getLastPathSegment());
                }
            }

            try {
                num = dbHandle.delete(tableName, where, selectionArgs);
                // Code 27 is a single settings row, so deleting it changes the settings version
                // just as code 12 does.
                if (27 == code && num > 0) {
                    notifySettingsChanged();
                }
            } catch (Exception e) {
                Log.d("FLocker.Database", "delete from " + tableName + " where " + where + " " + selectionArgs
                        + " failed: ", e);
            }
        }
        return num;
    }

	/**
	 * Only the whole "role" collection has a MIME type. Every other URI, including the ones this
	 * provider accepts elsewhere, makes it throw.
	 */
	@Override
	public final String getType(Uri paramUri) {
		switch (uriMatcher.match(paramUri)) {
		default:
			throw new IllegalArgumentException("Unknown URI: " + paramUri);
		case 1:
			return "vnd.android.cursor.dir/com.telmerex.flocker.provider.role";
		}
	}

	/**
	 * Inserts into the table for the match code and returns the URI with the new row id appended.
	 * When the values ask for it, a failed insert falls back to an update keyed by one column.
	 * Returns null when both fail.
	 */
	@Override
	public final Uri insert(Uri paramUri, ContentValues pContentValues) {
		Uri outUri = null;
		int code = getMatchCode(paramUri);
		boolean update_on_failure = false;
		String update_key = null;
		String update_value = null;
		// The control keys are removed so they are not written as columns. update_value is read
		// from the same values before the insert uses them.
		if (pContentValues.containsKey("update_on_insert_failure")) {
			update_on_failure = pContentValues.getAsBoolean("update_on_insert_failure");
			pContentValues.remove("update_on_insert_failure");
			update_key = pContentValues.getAsString("update_on_insert_failure_key");
			update_value = pContentValues.getAsString(update_key);
			pContentValues.remove("update_on_insert_failure_key");
		}
        SQLiteDatabase dbHandle = this.dbHelper.getWritableDatabase();
        if (dbHandle != null) {
            String tableName = tableNames[code];
            try {
                // "_id" is the null-column hack, so an empty ContentValues still inserts a row.
                // SQLiteDatabase.insert reports a constraint failure as -1 rather than throwing,
                // so this path reaches the fallback too.
                long rowid = dbHandle.insert(tableName, "_id", pContentValues);
                if (rowid > 0L) {
                    if (12 == code) {
                        notifySettingsChanged();
                    }
                    return paramUri.buildUpon().appendPath(String.valueOf(rowid)).build();
                }
            } catch (Exception e) {
                Log.d("FLocker.Database", "insert into " + tableName + " failed: ", e);
            }

            // Example: with key "name" and values {name: "x", value: "1"}, a duplicate insert
            // becomes UPDATE … SET name='x', value='1' WHERE name='x'.
            if (update_on_failure && !TextUtils.isEmpty(update_key) && !TextUtils.isEmpty(update_value)) {
                try {
                    if (dbHandle.update(tableName, pContentValues, update_key + "=?",
                            new String[] { update_value }) > 0) {
                        if (12 == code) {
                            notifySettingsChanged();
                        }
                        // The returned URI ends with the key value rather than a row id.
                        outUri = paramUri.buildUpon().appendPath(update_value).build();
                    }
                } catch (Exception e) {
                    Log.d("FLocker.Database", "update " + tableName + " failed: ", e);
                }
            }
        }

		return outUri;
	}

	/**
	 * Only builds the helper; the database itself is opened lazily by the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public final boolean onCreate() {
		this.dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Returns rows from a whole table, or from the rows whose id column matches the last path
	 * segment, using the same column rules as delete. Returns null when the query throws.
	 */
	@Override
	public final Cursor query(Uri paramUri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int code = getMatchCode(paramUri);
		Cursor outCursor = null;
		String where = selection;
		String tableName;
		boolean bNeedQuote = false;
		SQLiteDatabase dbHandle = this.dbHelper.getReadableDatabase();
		// The MatrixCursor has the requested columns (or "_id") and no rows; the 1 is only its
		// initial capacity.
		if (dbHandle == null) {
			outCursor = new MatrixCursor(projection == null ? new String[] { "_id" } : projection, 1);
		} else {

			if (code < tableNames.length) {
				tableName = tableNames[code];
				// Whole-table queries default to ascending "_id", so results come back in
				// insertion order unless the caller sorts.
				String orderBy = TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder;
				try {
					outCursor = dbHandle.query(tableName, projection, where, selectionArgs, null, null, orderBy);
				} catch (Exception e) {
					Log.d("FLocker.Database", "select from " + tableName + " where " + where + " " + selectionArgs
							+ " failed: ", e);
				}
			} else {
                tableName = tableNames[code - tableNames.length];
                String tableIdCol = "_id";
                switch (code) {
                case 16:
                    tableIdCol = "name";
                    bNeedQuote = true;
                    break;
                case 17:
                    tableIdCol = "scene_id";
                    break;
                case 19:
                    tableIdCol = "ad_id";
                    break;
                case 21:
                    tableIdCol = "msg_id";
                    break;
                case 22:
                    tableIdCol = "obj_id";
                    break;
                case 23:
                    tableIdCol = "msg_id";
                    break;
                case 24:
                    tableIdCol = "code";
                    break;
                case 26:
                    tableIdCol = "text";
                    bNeedQuote = true;
                    break;
                case 27:
                    tableIdCol = "name";
                    bNeedQuote = true;
                    break;
                case 29:
                    tableIdCol = "app_id";
                    break;
                }

                if (TextUtils.isEmpty(where)) {
                    if (bNeedQuote) {
                        where = tableIdCol + " = " + DatabaseUtils.sqlEscapeString(paramUri.getLastPathSegment());
                    } else {
                        where = tableIdCol + " = " + idLiteral(paramUri.getLastPathSegment());
                    }
                } else {
                    if (bNeedQuote) {
                        where += " AND " + tableIdCol + " = " + DatabaseUtils.sqlEscapeString(paramUri.getLastPathSegment());
                    } else {
                        where += " AND " + tableIdCol + " = " + idLiteral(paramUri.getLastPathSegment());
                    }

                }
                try {
                    // Row queries pass sortOrder through as given, so null leaves the order to
                    // SQLite.
                    outCursor = dbHandle.query(tableName, projection, where, selectionArgs, null, null, sortOrder);
                } catch (Exception e) {
                    Log.d("FLocker.Database", "update " + tableName + " where " + where + " " + selectionArgs
                            + " failed: ", e);
                }
			}
			if (null != outCursor) {
				// Ties the cursor to this URI, so a notifyChange on it, like those in bulkInsert,
				// tells the cursor's observers to reload.
				outCursor.setNotificationUri(getContext().getContentResolver(), paramUri);
            }
		}
		return outCursor;
    }

    /**
     * Reads the counter, treating an absent one as 0, and writes back one more: 4 becomes 5. It is
     * synchronized so two writes in this process cannot read the same value and lose an increment.
     */
    private synchronized void notifySettingsChanged() {
        long value = Settings.System.getLong(getContext().getContentResolver(), "flocker_settings_version", 0);

        value++;
        Settings.System.putLong(getContext().getContentResolver(), "flocker_settings_version", value);
    }

    /**
     * Updates a whole table or the rows matching the URI's id column, with the same key rules as
     * delete, and returns the number of changed rows. Failures are logged and give 0.
     */
    @Override
    public final int update(Uri paramUri, ContentValues pContentValues, String selection, String[] selectionArgs) {
        int num = 0;
        int code = getMatchCode(paramUri);
        String tableName;
        String where = selection;
        boolean bNeedQuote = false;

        SQLiteDatabase dbHandle = this.dbHelper.getWritableDatabase();
        if (code < tableNames.length) {
            tableName = tableNames[code];
            try {
                num = dbHandle.update(tableName, pContentValues, where, selectionArgs);
                if (12 == code && num > 0) {
                    notifySettingsChanged();
                }
            } catch (Exception e) {
                Log.d("FLocker.Database", "update " + tableName + " where " + where + " " + selectionArgs
                        + " failed: ", e);
            }
        } else {
            tableName = tableNames[code - tableNames.length];
            String tableIdCol = "_id";
            switch (code) {
            case 16:
                tableIdCol = "name";
                bNeedQuote = true;
                break;
            case 17:
                tableIdCol = "scene_id";
                break;
            case 19:
                tableIdCol = "ad_id";
                break;
            case 21:
                tableIdCol = "msg_id";
                break;
            case 22:
                tableIdCol = "obj_id";
                break;
            case 23:
                tableIdCol = "msg_id";
                break;
            case 24:
                tableIdCol = "code";
                break;
            case 25:
                // For "saying/#" with no values, the call means "count one more use" and adds 1 to
                // NUM of that row instead of running a normal update.
                if (null == pContentValues || pContentValues.size() == 0) {
                    try {
                        // The "#" pattern guarantees the segment is digits, so it can be appended
                        // as a number.
                        dbHandle.execSQL("UPDATE saying SET NUM=NUM+1 WHERE _id=" + paramUri.getLastPathSegment());
                        // Reports 1 even if no row has that _id, because execSQL returns no count.
                        // An exception leaves 0.
                        num = 1;
                    } catch (Exception ignored) {
                    }
                    return num;
                }
                // With values present, code 25 falls through to an ordinary update keyed by "_id".
                break;
            case 26:
                tableIdCol = "text";
                bNeedQuote = true;
                break;
            case 27:
                tableIdCol = "name";
                bNeedQuote = true;
                break;
            case 29:
                tableIdCol = "app_id";
                break;
            }
            // Same WHERE construction as query and delete, e.g. "ad/3" gives ad_id = 3.
            if (TextUtils.isEmpty(where)) {
                if (bNeedQuote) {
                    where = tableIdCol + " = " + DatabaseUtils.sqlEscapeString(paramUri.getLastPathSegment());
                } else {
                    where = tableIdCol + " = " + idLiteral(paramUri.getLastPathSegment());
                }
            } else {
                if (bNeedQuote) {
                    where += " AND " + tableIdCol + " = " + DatabaseUtils.sqlEscapeString(paramUri.getLastPathSegment());
                } else {
                    where += " AND " + tableIdCol + " = " + idLiteral(paramUri.getLastPathSegment());
                }
            }

            try {
                num = dbHandle.update(tableName, pContentValues, where, selectionArgs);
                // Only the single-setting URI (code 27) bumps the version here. Code 12 is handled
                // in the collection branch above.
                if (27 == code && num > 0) {
                    notifySettingsChanged();
                }
            } catch (Exception e) {
                Log.d("FLocker.Database", "update " + tableName + " where " + where + " " + selectionArgs
                        + " failed: ", e);
            }
        }
        return num;
    }

    /**
     * Adds "increment" to "field" in every row of "table", since the statement has no WHERE
     * clause. Example: table "saying", field "num", increment 2 runs UPDATE "saying" SET
     * "num"="num"+2.
     */
    private boolean increaseField(Bundle extras) {
        boolean ok = false;

        SQLiteDatabase dbHandle = dbHelper.getWritableDatabase();
        try {
            String field = quoteIdentifier(extras.getString("field"));
            // A missing "increment" reads as 0 through Bundle.getInt, so the statement still runs
            // and leaves the values as they were.
            dbHandle.execSQL("UPDATE " + quoteIdentifier(extras.getString("table")) + " SET " + field + "="
                    + field + "+" + extras.getInt("increment"));
            ok = true;
        } catch (Exception e) {
            // Null extras, a missing table or field name, or an SQL error all end here, and the
            // method returns false.
            Log.e("FLocker.Database", "Excution of method increase failed", e);
        }
        return ok;
    }

    /**
     * Wraps the name in double quotes and doubles any inner ones, so a"b becomes "a""b" and is
     * read as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Digit-only segments stay bare numbers, e.g. 42; any other segment becomes a quoted string
     * such as 'abc'.
     */
    private static String idLiteral(String segment) {
        return TextUtils.isDigitsOnly(segment) ? segment : DatabaseUtils.sqlEscapeString(segment);
    }
}
