/*
 * Builds the joke database by copying a prebuilt SQLite file from the app assets into the app's
 * database folder, then adding joke rows from further asset database files. CreateDatabase lets
 * SQLiteOpenHelper create the file, closes it, and has copyDatabase overwrite it and merge each
 * extra file. onUpgrade runs through SQLiteOpenHelper's version check; for each asset it copies
 * the file to the scratch file NewDB.db3 and then has updateDatabase read from it, so each copy
 * must come before its read. Every copied file and every row read advances currentProgress, which
 * is shown in the owning activity's progress dialog.
 */
package ch.wiget.jokes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content never comes from SQL statements in onCreate; the assets supply it, and DATABASE_VERSION
 * decides when onUpgrade brings in new rows.
 */
public class WitzeDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = WitzeDatabaseHelper.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * The folder where SQLiteOpenHelper keeps DATABASE_NAME, taken from the context in the
	 * constructor. The asset copies and checkDatabase rely on it.
	 */
	private final String DATABASE_PATH;
	private static final String DATABASE_NAME = "jokes.db3";
    private static final int    DATABASE_VERSION = 18;
	/**
	 * These three add up to the progress dialog maximum: 2765 + 28 + 2 = 2795, one step per copied
	 * file, category row and joke row.
	 */
	private static final int MAX_JOKES = 2765;
	private static final int MAX_CATEGORIES = 28;
	private static final int MAX_DB_FILES = 2;
	/**
	 * Stored schema version below which onUpgrade adds the category sort column and rewrites
	 * existing category rows.
	 */
	private static final int DB_CATEGORY_SORT = 15;
	private Context myContext;
	private SQLiteDatabase myDatabase = null;
	private WitzeActivity activity;
	/**
	 * Running step count shared by all copy, merge and update steps; CreateDatabase and onUpgrade
	 * reset it to 0.
	 */
	private int currentProgress = 0;
	private static final int DB_INDEX_ERROR_VERSION = 0; 
	
	public WitzeDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.myContext = context;
		// getParent drops the file name, and the separator is appended so that plain concatenation
		// works, e.g. ".../databases/" + "jokes.db3".
		DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + File.separator;
		// The classes are compared exactly, so any other context, including a subclass of
		// WitzeActivity, leaves activity null.
		if (context.getClass() == WitzeActivity.class)
			activity = (WitzeActivity) context;
		else
			activity = null;
	}
	
	/**
	 * Left empty because the real file is copied over the one SQLiteOpenHelper creates.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	} 

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		activity.progressDialog.setMax(MAX_JOKES + MAX_CATEGORIES + MAX_DB_FILES);
		currentProgress = 0;
		activity.progressDialog.setProgress(currentProgress);
		activity.progressDialog.show();

		if (myDatabase != null)
			myDatabase.close();

		if (oldVersion < DB_INDEX_ERROR_VERSION) {
			try {
				replaceDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (oldVersion < DB_CATEGORY_SORT) {
			// Aeltere Versionen kennen die Spalte "sortierung" noch nicht
			db.execSQL("alter table kategorie add column sortierung integer;");
			// Id 0 copies the main asset and ids 1 and 2 copy jokes_1.db3 and jokes_2.db3, each
			// into NewDB.db3 before it is read. Passing true also overwrites existing categories,
			// giving them the new sort values. A failing step is printed and the loop goes on with
			// the next id.
			for (int dbId = 0; dbId <= MAX_DB_FILES; dbId++) {
				try {
					copyAdditionalDatabase(dbId);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					updateDatabase(db, dbId, true);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Passing false keeps existing category rows as they are, so only missing categories
			// and jokes are added.
			for (int dbId = 0; dbId <= MAX_DB_FILES; dbId++) {
				try {
					copyAdditionalDatabase(dbId);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					updateDatabase(db, dbId, false);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// Nachladen einer neuen Datenbank
	public void CreateDatabase() throws IOException {
		
		activity.progressDialog.setMax(MAX_JOKES + MAX_CATEGORIES + MAX_DB_FILES);
		currentProgress = 0;
		activity.progressDialog.setProgress(currentProgress);
		activity.progressDialog.show();

		// Datenbank manuell anlegen lassen (ueber onCreate) und wieder schliessen, bevor die Datei
		// ueberschrieben wird
		this.getReadableDatabase();
		// Closing releases the helper's connection, so the freshly created file can be overwritten
		// by copyDatabase.
		this.close();
		
		try {
			// The IOException becomes an Error, so the caller gets an unchecked failure instead of
			// the declared exception.
			copyDatabase();
		} catch (IOException e) {
			throw new Error("Fehler beim Kopieren der Datenbank");
		}
		
	}
	
	public void replaceDatabase() throws Exception {

		// Datenbank loeschen
		boolean dbExist = myContext.deleteDatabase(DATABASE_NAME);
        
		try {
			// An Error thrown by the inner copy is not an Exception, so it passes this catch and
			// propagates to the caller.
			dbExist = checkDatabase();
			if (!dbExist) {
				try {
					copyDatabase();
				} catch (IOException e) {
					throw new Error("Fehler beim Kopieren der DB bei replaceDatabase");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Pruefe ob die Datenbank-Datei existiert
	public boolean checkDatabase() {
		SQLiteDatabase checkDB = null;
		try {
			String databasePath = DATABASE_PATH + DATABASE_NAME;
			// A missing or unreadable file makes the open throw SQLiteException, which is
			// swallowed, so checkDatabase returns false instead of failing.
			checkDB = SQLiteDatabase.openDatabase(databasePath, null,
					SQLiteDatabase.OPEN_READONLY);
			
		} catch (SQLiteException e) {
			
		}
		if (checkDB != null)
			checkDB.close();
		return (checkDB == null) ? false : true;
	}

	// Kopiere eine vorgefertigte Datenbank aus dem Asset-Ordner
	private void copyDatabase() throws IOException {
		
        InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
        String outFileName = DATABASE_PATH + DATABASE_NAME;
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the stream, which ends the loop; each pass writes only the
        // bytes actually read, up to 1024.
        while ((length = myInput.read(buffer)) > 0) {
                  myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();

        // One progress step counts the whole main file.
        currentProgress++;
        activity.progressDialog.setProgress(currentProgress);

        // Ergaenze Datenbank um Witz-Datenbanken
        for (int dbID = 1; dbID <= MAX_DB_FILES; dbID++) {
        	copyAdditionalDatabase(dbID);
        	mergeDatabase(dbID);
        }
        
	}

	// Kopiere eine weitere DB aus dem Asset-Ordner
	private void copyAdditionalDatabase(int id) throws IOException {
		
        InputStream myInput;
        
        // Id 0 stands for the main asset, so onUpgrade can also read new rows from jokes.db3
        // itself.
        if (id > 0)
        	myInput = myContext.getAssets().open("jokes_" + id + ".db3");
        else
        	myInput = myContext.getAssets().open(DATABASE_NAME);
        
        // The fixed scratch name means every copy replaces the previous one.
        String outFileName = DATABASE_PATH + "NewDB.db3";
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
                  myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();

        currentProgress++;
        activity.progressDialog.setProgress(currentProgress);

	}

	// Uebernimm alle Witze der kopierten Zusatz-DB in die vorhandene Datenbank
	private void mergeDatabase(int id) throws SQLException {

        // Verbindung zu vorhandener Datenbank
    	SQLiteDatabase Jokes = SQLiteDatabase.openDatabase(
				DATABASE_PATH + DATABASE_NAME, null,
				SQLiteDatabase.OPEN_READWRITE);

    	// Verbindung zur neuen Datenbank
    	SQLiteDatabase newJokes = SQLiteDatabase.openDatabase(
    			DATABASE_PATH + "NewDB" + ".db3", null,
    	                                  SQLiteDatabase.OPEN_READONLY);

        Cursor newJoke = newJokes.query("Witze", new String[] { "_id", "kategorie", "witz"},
        		null, null, null, null, "_id");

        // One ContentValues object is reused and cleared after each row.
        ContentValues values = new ContentValues();
    	
        newJoke.moveToFirst();
        
    	do {
            if (newJoke != null) {
            	long _id = newJoke.getLong(0);
            	long category = newJoke.getLong(1);
            	String joke = newJoke.getString(2);

            	values.put("_id", _id);
            	values.put("kategorie", category);
            	values.put("witz", joke);

            	// SQLiteDatabase.insert returns -1 instead of throwing when the row conflicts, for
            	// example on a duplicate _id, so such jokes are skipped quietly.
            	Jokes.insert("Witze", null, values);
                values.clear();

            }

            currentProgress++;
            // The dialog is refreshed only when the count reaches a multiple of 50, e.g. 50, 100
            // or 150; steps in between only raise the counter.
            if (currentProgress % 50 == 0) {
            	activity.progressDialog.setProgress(currentProgress);
            }

    	} while (newJoke.moveToNext());
        
    	Jokes.close();
    	newJokes.close();
    	newJoke.close();
		
	}
	
	// Ergaenze Datenbank um Updates aus der kopierten DB mit dem Index id
	// updateCategory: vorhandene Kategorien werden mit den neuen Werten ueberschrieben
	private void updateDatabase(SQLiteDatabase db, int id, boolean updateCategory) throws SQLException {

        // Verbindung zur neuen Datenbank
    	SQLiteDatabase newJokes = SQLiteDatabase.openDatabase(
    			DATABASE_PATH + "NewDB" + ".db3", null,
    	                                  SQLiteDatabase.OPEN_READONLY);

	    ContentValues values = new ContentValues();

    	// Categories are read only from the main asset, id 0; the extra files supply jokes only.
    	if (id == 0) {
    		// Kopiere neue Kategorien - nur aus der Haupt-Datenbank
    	    Cursor newCategory = newJokes.query("Kategorie",
    	    		new String[] {"_id", "kategorie", "sortierung" },
    				null, null, null, null, "_id");
    	    
    	    newCategory.moveToFirst();
    	    
    	    do {
    	        if (newCategory != null) {
    	        	
    	        	long _id = newCategory.getLong(0);
    	        	String category = newCategory.getString(1);
    	        	long sort = newCategory.getLong(2);
    	            
    	            // Pruefe ob die Kategorie schon in der Ursprungsdatenbank vorhanden ist
    	            Cursor oldCategory = db.query("Kategorie",
    	            		new String[] {"_id", "kategorie", "gesehen", "sortierung"},
    	            		"_id=?", new String[] {String.valueOf(_id)}, null, null, "_id");

    	            // A new category starts with gesehen 0 and takes its name and sort value from
    	            // the asset.
    	            if (oldCategory.getCount() == 0) {
    	            	// Kategorie noch nicht vorhanden
    	            	values.put("_id", _id);
    	            	values.put("kategorie", category);
    	            	values.put("gesehen", 0);
    	            	values.put("sortierung", sort);

    	            	db.insert("Kategorie", null, values);
    	                values.clear();
    	            } 
    	            else if (updateCategory) {
    	            	oldCategory.moveToFirst();
    	            	// Index 2 is gesehen in this query's column order, so the user's viewed
    	            	// count survives while name and sort value are replaced.
    	            	long viewed = oldCategory.getLong(2);
    	            	values.put("_id", _id);
    	            	values.put("kategorie", category);
    	            	values.put("gesehen", viewed); // Restore the old values
    	            	values.put("sortierung", sort);

    	            	// Update the existing category
    	            	db.update("kategorie", values, "_id=?", new String[] { String.valueOf(_id) } );
    	                values.clear();
    	            }
    	            oldCategory.close();
    	            	            
    	            currentProgress++;
	                // Categories are few, so the dialog is updated on every category row.
	                activity.progressDialog.setProgress(currentProgress);

    	        }
    	    	
    	    } while (newCategory.moveToNext());

    	    newCategory.close();
    	} 
    	
        Cursor newJoke = newJokes.query("Witze", new String[] { "_id", "kategorie", "witz"},
        		null, null, null, null, "_id");
    	
        newJoke.moveToFirst();
        
    	do {
            if (newJoke != null) {
            	long _id = newJoke.getLong(0);
            	long category = newJoke.getLong(1);
            	String joke = newJoke.getString(2);

	            Cursor oldJoke = db.query("Witze", 
						new String[] { "_id", "kategorie", "witz", "gesehen" },
	                    "_id=?", new String[] {String.valueOf(_id)} , null, null, "_id");

	            // Jokes whose _id already exists keep their stored text, category and gesehen
	            // value; only missing ids are inserted.
	            if (! (oldJoke.getCount() > 0)) {
            		// Aktualisiere die bestehende Datenbank mit dem neuen Datensatz
	            	values.put("_id", _id);
	            	values.put("kategorie", category);
	            	values.put("witz", joke);
	            	// da wir nur neue Datensaetze anlegen, muss nicht "gesehen" "hochgezaehlt" werden
	            	db.insert("Witze", null, values);
        	    } 
	            oldJoke.close();

	            currentProgress++;
	            if (currentProgress % 50 == 0) {
	            	activity.progressDialog.setProgress(currentProgress);
	            }
            }
            
    	} while (newJoke.moveToNext());
    	
    	// Only the cursor and the scratch database are closed here; db belongs to
    	// SQLiteOpenHelper, which passed it in.
    	newJoke.close();
    	newJokes.close();
	}	
	
}
