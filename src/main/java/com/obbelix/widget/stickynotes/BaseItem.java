package com.obbelix.widget.stickynotes;

/**
 * A row of the "prefs" table of myDB: a note (is_dummy 0) or a folder (is_dummy 1). The id is the
 * row's creationdate; folderId is the creationdate of the folder holding it, -1 for the main
 * screen and -2 for the trash.
 */
public abstract class BaseItem {

	public long id = -1;
	public long folderId = -1;
	public String password;
	public int widgetId;
	public long lastModified;
	public long order;
}
