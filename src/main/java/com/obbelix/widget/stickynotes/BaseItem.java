/*
 * Base of note and folder rows read from a cursor; readRow fills the columns they share, and
 * subclasses read their own columns afterwards.
 */
package com.obbelix.widget.stickynotes;

import android.database.Cursor;

/**
 * A row of the "prefs" table of myDB: a note (is_dummy 0) or a folder (is_dummy 1). The id is the
 * row's creationdate; folderId is the creationdate of the folder holding it, -1 for the main
 * screen and -2 for the trash.
 */
public abstract class BaseItem {

	/**
	 * Both ids start at -1, so an item not read from a row has id -1 and counts as being on the
	 * main screen.
	 */
	public long id = -1;
	public long folderId = -1;
	public String password;
	public int widgetId;
	public long lastModified;
	public long order;

	/** Moves to the row at position pos and reads the columns that notes and folders share. */
	void readRow(Cursor c, int pos) {
		// Seeks first, so every read below comes from row pos; pos must be a valid row of the
		// cursor.
		c.moveToPosition(pos);
		id = c.getLong(c.getColumnIndex("creationdate"));
		folderId = c.getLong(c.getColumnIndex("folderid"));
		password = c.getString(c.getColumnIndex("ljnvdlijn"));
		widgetId = c.getInt(c.getColumnIndex("widgetid"));
		lastModified = c.getLong(c.getColumnIndex("lastmodified"));
		order = c.getLong(c.getColumnIndex("orderby"));
	}
}
