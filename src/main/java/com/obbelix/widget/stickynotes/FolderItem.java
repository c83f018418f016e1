/*
 * The folder form of BaseItem, built as a new folder in a parent, from known values, or from a
 * cursor row whose name may be blank.
 */
package com.obbelix.widget.stickynotes;

import android.database.Cursor;

import java.util.Date;

/**
 * A folder row. Its name is kept in notetext; itemCount is the number of rows whose folderid is
 * this folder's id (the "itemcount" column of NoteDatabase's queries).
 */
public class FolderItem extends BaseItem {

	public String name;
	public int itemCount;

	/** A new folder inside parentId, named defaultName until the user names it. */
	public FolderItem(long parentId, String defaultName) {
		folderId = parentId;
		name = defaultName;
		// A new folder has no id yet (BaseItem's -1) and is stamped with the current time.
		lastModified = new Date().getTime();
	}

	public FolderItem(String name, long id, long folderId, long lastModified, int itemCount, long order) {
		this.name = name;
		this.id = id;
		this.folderId = folderId;
		this.lastModified = lastModified;
		this.itemCount = itemCount;
		this.order = order;
	}

	/** Reads the row at position pos; an empty name reads as defaultName. */
	public FolderItem(Cursor cursor, int pos, String defaultName) {
		readRow(cursor, pos);
		name = cursor.getString(cursor.getColumnIndex("notetext"));
		if (name == null || name.isEmpty()) {
			name = defaultName;
		}
		// itemcount is present only in queries that compute it; getColumnIndex gives -1 otherwise,
		// and itemCount then stays 0.
		int count = cursor.getColumnIndex("itemcount");
		if (count >= 0) {
			itemCount = cursor.getInt(count);
		}
	}
}
