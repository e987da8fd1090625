/*
 * Starts the launcher activity once under Robolectric, then prints the installed database's path
 * and version, its Kategorie and Witze row counts, and the progress dialog's maximum.
 */
package ch.wiget.jokes;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Starts the launcher activity under Robolectric and shows what it installed: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// setup() runs onCreate, so the database is installed before the next lines open it.
		WitzeActivity activity = Robolectric.buildActivity(WitzeActivity.class).setup().get();
		File file = activity.getDatabasePath("jokes.db3");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		System.out.println("Datenbank " + file + ", Version " + db.getVersion() + ": "
				+ DatabaseUtils.queryNumEntries(db, "Kategorie") + " Kategorien, "
				+ DatabaseUtils.queryNumEntries(db, "Witze") + " Witze; Fortschrittsbalken bis "
				+ activity.progressDialog.getMax());
		db.close();
	}
}
