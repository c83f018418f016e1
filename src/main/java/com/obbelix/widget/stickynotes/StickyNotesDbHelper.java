/*
 * Opens the oldest app's stickynotes.db at version 1 and creates its three tables on first open.
 * getInstance hands out one shared helper and replaces it only when a different application
 * context arrives. The upgrade callback does nothing, so the schema stays as created.
 */
package com.obbelix.widget.stickynotes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The oldest version's database: "prefs" (one row per note, keyed to its widget by widgetid, 0 when
 * it has no widget), "res" (the holder and background id ranges of the built-in pack and each
 * installed theme pack) and "pen" (a row while the pen extension is installed).
 */
public class StickyNotesDbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "stickynotes.db";
	private static final int DB_VERSION = 1;
	private static StickyNotesDbHelper instance;
	private final Context appContext;

	/** One helper for the application (a new one when the application is a new one). */
	public static synchronized StickyNotesDbHelper getInstance(Context context) {
		// Compared by reference: a different application object gets a fresh helper instead of one
		// bound to the old context.
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new StickyNotesDbHelper(context.getApplicationContext());
		return instance;
	}

	private StickyNotesDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Already the application context, kept for the identity check in getInstance.
		appContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps _id values from being reused after deletes; widgetid, textlines and
		// noteangle default to 0.
		db.execSQL("CREATE TABLE prefs (_id INTEGER PRIMARY KEY AUTOINCREMENT, widgetid INTEGER DEFAULT 0, notetext TEXT, "
				+ "textcolor INTEGER, textalign INTEGER, textsize INTEGER, textlines INTEGER DEFAULT 0, themebg TEXT, "
				+ "checkedbg TEXT, themeholder TEXT, checkedholder TEXT, noteangle INTEGER DEFAULT 0, penpath BLOB, "
				+ "pencolor INTEGER, penthikness INTEGER, layoutsufix TEXT)");
		// Each row stores from/to id bounds for holders and backgrounds, keyed by themepack.
		db.execSQL("CREATE TABLE res (_id INTEGER PRIMARY KEY AUTOINCREMENT, themepack TEXT, holderfrom INTEGER, "
				+ "holderto INTEGER, bgfrom INTEGER, bgto INTEGER)");
		db.execSQL("CREATE TABLE pen (_id INTEGER PRIMARY KEY AUTOINCREMENT, pen INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
