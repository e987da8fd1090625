/*
 * Checks what starting WitzeActivity does to jokes.db3 under Robolectric. A first start installs
 * all three asset databases and leaves the dialog closed. A later start keeps what the user
 * changed. replaceDatabase restores a fresh install. Starting over a version 14 or 16 database
 * upgrades it to 18. The tests share one handle, db, which open() replaces and closeDatabase()
 * closes after each test. Helpers that write the file close and null it before the activity
 * starts, so the database helper is the only one holding it.
 */
package ch.wiget.jokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WitzeActivityTest {

	// jokes.db3 holds 4 categories and jokes 1 to 5, jokes_1.db3 jokes 6 to 8, jokes_2.db3 jokes 9 to 11
	private static final long ALL_JOKES = 11;
	private static final long ALL_CATEGORIES = 4;

	/**
	 * The application context opens jokes.db3 in the same database directory that the activity's
	 * helper writes to.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private SQLiteDatabase db;

	@After
	public void closeDatabase() {
		if (db != null)
			db.close();
	}

	private WitzeActivity start() {
		return Robolectric.buildActivity(WitzeActivity.class).setup().get();
	}

	/**
	 * Any earlier handle is closed first, so only one stays open and closeDatabase() releases the
	 * last one.
	 */
	private SQLiteDatabase open() {
		if (db != null)
			db.close();
		db = context.openOrCreateDatabase("jokes.db3", Context.MODE_PRIVATE, null);
		return db;
	}

	private String value(String sql) {
		return DatabaseUtils.stringForQuery(db, sql, null);
	}

	/**
	 * Marks joke 1 as seen three times, deletes the last joke from each asset file (5, 8 and 11),
	 * and sets category 2 to 4. Later tests then have distinct values to find kept or reset.
	 */
	private void seeAndDeleteJokes() {
		open().execSQL("update Witze set gesehen = 3 where _id = 1");
		db.execSQL("delete from Witze where _id in (5, 8, 11)");
		db.execSQL("update Kategorie set gesehen = 4 where _id = 2");
		db.close();
		db = null;
	}

	@Test
	public void firstStartInstallsAllThreeAssetDatabasesWithProgressDialog() {
		WitzeActivity activity = start();

		assertSame(activity.progressDialog, ShadowDialog.getLatestDialog());
		assertEquals(2795, activity.progressDialog.getMax());
		assertFalse(activity.progressDialog.isShowing());
		open();
		assertEquals(18, db.getVersion());
		assertEquals(ALL_CATEGORIES, DatabaseUtils.queryNumEntries(db, "Kategorie"));
		assertEquals(ALL_JOKES, DatabaseUtils.queryNumEntries(db, "Witze"));
		assertEquals("0", value("select sum(gesehen) from Witze"));
		assertEquals("Fritzchen, warum kommst du zu spät? - Auf dem Schild stand: Schule, langsam fahren.",
				value("select witz from Witze where _id = 7"));
	}

	@Test
	public void laterStartKeepsInstalledDatabase() {
		start();
		seeAndDeleteJokes();

		start();

		open();
		// With three jokes deleted, 11 - 3 = 8 remain, which shows the second start did not
		// reinstall.
		assertEquals(ALL_JOKES - 3, DatabaseUtils.queryNumEntries(db, "Witze"));
		assertEquals("3", value("select gesehen from Witze where _id = 1"));
		assertEquals("4", value("select gesehen from Kategorie where _id = 2"));
	}

	@Test
	public void replaceDatabaseInstallsItAfresh() {
		WitzeActivity activity = start();
		seeAndDeleteJokes();

		try {
			// A checked exception from replaceDatabase becomes an AssertionError, so the test
			// fails and shows the cause.
			new WitzeDatabaseHelper(activity).replaceDatabase();
		} catch (Exception e) {
			throw new AssertionError(e);
		}

		open();
		assertEquals(ALL_JOKES, DatabaseUtils.queryNumEntries(db, "Witze"));
		assertEquals("0", value("select sum(gesehen) from Witze"));
		assertEquals("0", value("select sum(gesehen) from Kategorie"));
	}

	// Installs a database of an older version: category 1 and joke 1 under other texts, both seen
	private void installOldDatabase(int version, String categoryColumns, String category) {
		open().execSQL("create table Kategorie (" + categoryColumns + ")");
		db.execSQL("create table Witze (_id integer primary key, kategorie integer, witz text, gesehen integer)");
		db.execSQL("insert into Kategorie values (" + category + ")");
		db.execSQL("insert into Witze values (1, 1, 'Alter Witz', 2)");
		db.setVersion(version);
		db.close();
		db = null;
	}

	// After an upgrade: category 1 as expected, new category 4, joke 1 as it was, all new jokes added
	private void assertUpgraded(String category1) {
		open();
		assertEquals(18, db.getVersion());
		// Joining kategorie, gesehen and sortierung with '|' compares all three columns of one
		// category as a single string.
		assertEquals(category1, value("select kategorie || '|' || gesehen || '|' || sortierung from Kategorie where _id = 1"));
		assertEquals("Computer|0|3", value("select kategorie || '|' || gesehen || '|' || sortierung from Kategorie where _id = 4"));
		assertEquals("Alter Witz|2", value("select witz || '|' || gesehen from Witze where _id = 1"));
		assertEquals(ALL_CATEGORIES, DatabaseUtils.queryNumEntries(db, "Kategorie"));
		assertEquals(ALL_JOKES, DatabaseUtils.queryNumEntries(db, "Witze"));
	}

	@Test
	public void upgradeFrom14AddsSortingRenamesCategoriesAndKeepsWhatWasSeen() {
		// Version 14 has no sortierung column. The expected 'Tiere|7|2' shows that the upgrade
		// adds the column, renames the category and keeps the seen count of 7.
		installOldDatabase(14, "_id integer primary key, kategorie text, gesehen integer", "1, 'Tierwitze', 7");
		start();
		assertUpgraded("Tiere|7|2");
	}

	@Test
	public void upgradeFrom16OnlyAddsNewCategoriesAndJokes() {
		// Version 16 already has sortierung, so category 1 is expected unchanged as
		// 'Tierwitze|7|9'.
		installOldDatabase(16, "_id integer primary key, kategorie text, gesehen integer, sortierung integer",
				"1, 'Tierwitze', 7, 9");
		start();
		assertUpgraded("Tierwitze|7|9");
	}
}
