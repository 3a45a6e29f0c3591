/*
 * Robolectric tests that drive the provider through the application's ContentResolver. They check
 * how a path picks a whole table or one row by its key column, and how insert falls back to
 * update. They also cover what bulkInsert and the call methods do to settings and counters. Small
 * helpers build table URIs, build one-column ContentValues holding text and read one column back
 * as strings, so each test states only its rows and the expected values. Row ids start at 1 in
 * each test.
 */
package com.telmerex.flocker.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reaches the provider as the app does: through the application's ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class LockscreenProvidercnhkTest {
	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static Uri uri(String path) {
		return Uri.parse("content://com.qigame.lock.cnhk/" + path);
	}

	private static ContentValues values(String column, Object value) {
		ContentValues values = new ContentValues();
		// Every value is stored as its string form, so code 30 is sent as "30" and read back as
		// "30".
		values.put(column, String.valueOf(value));
		return values;
	}

	private Uri insert(String table, String column, Object value) {
		return resolver.insert(uri(table), values(column, value));
	}

	/** The given column of every row that the URI reads, in cursor order. */
	private List<String> read(String path, String column, String selection, String sortOrder) {
		List<String> out = new ArrayList<>();
		try (Cursor cursor = resolver.query(uri(path), null, selection, null, sortOrder)) {
			while (cursor.moveToNext()) {
				out.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
			}
		}
		return out;
	}

	@Test
	public void readsWholeTableByIdUnlessSortOrderGiven() {
		insert("city", "code", 30);
		insert("city", "code", 10);
		insert("city", "code", 20);
		// With no sort order, rows come back in _id order, so the insertion order 30, 10, 20 is
		// kept.
		assertEquals(List.of("30", "10", "20"), read("city", "code", null, null));
		assertEquals(List.of("10", "20", "30"), read("city", "code", null, "code ASC"));
	}

	@Test
	public void readsOneItemByItsKeyColumn() {
		insert("city", "code", 10);
		insert("city", "code", 20);
		// The segment 20 is matched against code, not _id: code 20 is the second row inserted, so
		// the answer is _id 2.
		assertEquals(List.of("2"), read("city/20", "_id", null, null));
		insert("role", "name", "it's");
		insert("role", "name", "hero");
		// A key holding an apostrophe still finds its row, so the key does not break the query's
		// quoting.
		assertEquals(List.of("1"), read("role/it's", "_id", null, null));
		// A given selection must hold as well as the key, so hero, which fails name = 'other',
		// yields no rows.
		assertEquals(List.of(), read("role/hero", "_id", "name = 'other'", null));
	}

	@Test
	public void insertAnswersRowUriOrUpdatesOnFailure() {
		// A successful insert answers the table URI followed by the new _id.
		assertEquals(uri("city/1"), insert("city", "code", 10));
		assertEquals(uri("city/2"), insert("city", "code", 20));
		// A duplicate key fails; with the flag it updates the row holding that key instead.
		assertNull(insert("city", "code", 10));
		ContentValues again = values("code", 10);
		again.put("_id", 7);
		again.put("update_on_insert_failure", true);
		again.put("update_on_insert_failure_key", "code");
		// The update sets the row whose code is 10, including its _id of 7, and the answer ends in
		// the key value 10 rather than the _id.
		assertEquals(uri("city/10"), resolver.insert(uri("city"), again));
		assertEquals(List.of("7"), read("city/10", "_id", null, null));
		// Still two rows: the fallback changed row 1 instead of adding a third.
		assertEquals(2, read("city", "_id", null, null).size());
		// A column that the table lacks makes the insert answer null.
		assertNull(insert("city", "no_such_column", 1));
	}

	@Test
	public void updatesBySelectionOrItemAndCountsSayings() {
		insert("city", "code", 10);
		insert("city", "code", 20);
		assertEquals(1, resolver.update(uri("city"), values("code", 11), "code = ?", new String[] { "10" }));
		assertEquals(1, resolver.update(uri("city/20"), values("code", 21), null, null));
		assertEquals(List.of("11", "21"), read("city", "code", null, null));

		insert("saying", "NUM", 5);
		insert("saying", "NUM", 0);
		// An update on a saying item with empty values adds 1 to NUM instead of writing columns:
		// row 2 goes from 0 to 1 to 2, and row 1 stays 5.
		resolver.update(uri("saying/2"), new ContentValues(), null, null);
		resolver.update(uri("saying/2"), new ContentValues(), null, null);
		assertEquals(List.of("5", "2"), read("saying", "NUM", null, null));
	}

	@Test
	public void deletesBySelectionOrItem() {
		insert("qrcode_history", "text", "a");
		insert("qrcode_history", "text", "b");
		insert("qrcode_history", "text", "c");
		assertEquals(1, resolver.delete(uri("qrcode_history"), "text = ?", new String[] { "a" }));
		assertEquals(1, resolver.delete(uri("qrcode_history/c"), null, null));
		// The key b and the selection _id = 3 must both hold; b has _id 2, so nothing is deleted.
		assertEquals(0, resolver.delete(uri("qrcode_history/b"), "_id = 3", null));
		assertEquals(List.of("b"), read("qrcode_history", "text", null, null));
	}

	@Test
	public void bulkInsertUpsertsAndDeletesSettings() {
		ContentValues old = values("name", "gone");
		old.put("value", "x");
		resolver.insert(ProviderUris.SETTINGS_URI, old);
		ContentValues keep = values("name", "kept");
		keep.put("value", "1");
		resolver.insert(ProviderUris.SETTINGS_URI, keep);
		// Read before the batch, so the test can show that bulkInsert raised it; 0 is the fallback
		// when the setting is absent.
		long version = Settings.System.getLong(resolver, "flocker_settings_version", 0);

		ContentValues changed = values("name", "kept");
		changed.put("value", "2");
		ContentValues added = values("name", "new");
		added.put("value", "3");
		// Rows with a value upsert by name (kept becomes 2, new is added); rows without one delete
		// that name. Gone is removed and absent matches nothing, which fits a count of 3.
		ContentValues[] batch = { changed, added, values("name", "gone"), values("name", "absent") };
		assertEquals(3, resolver.bulkInsert(ProviderUris.SETTINGS_URI, batch));

		assertEquals(List.of("kept", "new"), read("settings", "name", null, "name"));
		assertEquals(List.of("2"), read("settings/kept", "value", null, null));
		assertTrue(Settings.System.getLong(resolver, "flocker_settings_version", 0) > version);
		// Observers of SETTINGS_URI are notified too, which Robolectric's shadow resolver records.
		assertTrue(shadowOf(resolver).getNotifiedUris().stream()
				.anyMatch(notified -> ProviderUris.SETTINGS_URI.equals(notified.uri)));
	}

	@Test
	public void bulkInsertOnOtherTablesInsertsEachRow() {
		// Other tables take one plain insert per row, and the count is the number of rows
		// inserted.
		assertEquals(2, resolver.bulkInsert(uri("city"), new ContentValues[] { values("code", 1), values("code", 2) }));
		assertEquals(List.of("1", "2"), read("city", "code", null, null));
	}

	@Test
	public void callIncreaseAddsToEveryRowAndRefusesBadExtras() {
		insert("saying", "NUM", 1);
		insert("saying", "NUM", 5);
		Bundle extras = new Bundle();
		extras.putString("table", "saying");
		extras.putString("field", "NUM");
		extras.putInt("increment", 3);
		// increase adds increment to field in every row of table, so 1 and 5 become 4 and 8.
		assertTrue(resolver.call(uri("saying"), "increase", null, extras).getBoolean("result"));
		assertEquals(List.of("4", "8"), read("saying", "NUM", null, null));

		extras.remove("table");
		// A missing table extra, or no extras at all, makes the call answer result false rather
		// than throw.
		assertFalse(resolver.call(uri("saying"), "increase", null, extras).getBoolean("result"));
		assertFalse(resolver.call(uri("saying"), "increase", null, null).getBoolean("result"));
	}

	private Bundle putSetting(String name, String value) {
		Bundle extras = new Bundle();
		// Leaving value out of the extras makes putSetting delete the named setting.
		if (null != value) {
			extras.putString("value", value);
		}
		return resolver.call(ProviderUris.SETTINGS_URI, "putSetting", name, extras);
	}

	private Bundle getSetting(String name) {
		return resolver.call(ProviderUris.SETTINGS_URI, "getSetting", name, null);
	}

	@Test
	public void callPutsAndGetsSettings() {
		assertTrue(putSetting("theme", "dark").getBoolean("result"));
		assertTrue(putSetting("sound", "on").getBoolean("result"));
		// Writing theme again replaces its value, because the settings name column is declared ON
		// CONFLICT REPLACE.
		assertTrue(putSetting("theme", "light").getBoolean("result"));
		assertEquals("light", getSetting("theme").getString("value"));
		assertEquals("on", getSetting("sound").getString("value"));

		assertTrue(putSetting("sound", null).getBoolean("result"));
		assertFalse(getSetting("sound").containsKey("value"));
		// Deleting a setting that is already gone answers false.
		assertFalse(putSetting("sound", null).getBoolean("result"));
	}

	@Test
	public void readsNewPopAppByAppId() {
		insert("newpopapp", "app_id", 42);
		insert("newpopapp", "app_id", "com.example");
		// app_id is a TEXT column, so 42 and com.example are both found by their text form.
		assertEquals(List.of("1"), read("newpopapp/42", "_id", null, null));
		assertEquals(List.of("2"), read("newpopapp/com.example", "_id", null, null));
	}

	@Test
	public void typesRoleTableAndRefusesUnknownUris() {
		// A table URI types as a cursor.dir MIME, while a path no table matches makes the provider
		// throw IllegalArgumentException.
		assertEquals("vnd.android.cursor.dir/com.telmerex.flocker.provider.role", resolver.getType(uri("role")));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(uri("nothing"), null, null, null, null));
	}
}
