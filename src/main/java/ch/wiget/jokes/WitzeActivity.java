package ch.wiget.jokes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import java.io.IOException;

public class WitzeActivity extends Activity {

	// WitzeDatabaseHelper zeigt hier den Fortschritt beim Anlegen und Aktualisieren der Datenbank
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		WitzeDatabaseHelper dbHelper = new WitzeDatabaseHelper(this);
		// Beim ersten Start die Datenbank aus den Assets installieren
		if (!dbHelper.checkDatabase()) {
			try {
				dbHelper.CreateDatabase();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Oeffnen ruft bei einer aelteren Datenbank onUpgrade auf
		dbHelper.getWritableDatabase();
		dbHelper.close();

		progressDialog.dismiss();
	}
}
