/*
 * Stores notes and folders in one SQLite table, where is_dummy tells them apart and creationdate
 * is the item id that all callers use. Parent links live in folderid, with -1 for the main screen
 * and -2 for the trash, so moving, trashing and restoring are all updates of that one column.
 * Reads return cursors built on the shared SELECT, which adds each row's child count; writes build
 * ContentValues from itemValues plus noteValues or folderValues. Most writes then call
 * refreshWidget, which rebuilds any bound home-screen widget from the stored row. Importing takes
 * two steps: findDuplicates on the foreign cursor, then importItems with that list.
 */
package com.obbelix.widget.stickynotes;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The 5.x notes database "myDB", table "prefs", one row per note or folder. Version 4 is what
 * ActivityLauncher's import accepts, so an exported file imports again.
 */
public class NoteDatabase extends SQLiteOpenHelper {

	/**
	 * Columns copied by importItems; _id is absent so imported rows get new row keys, and widgetid
	 * is listed but skipped there.
	 */
	private static final String[] COLUMNS = {"creationdate", "is_dummy", "lastmodified", "textfont", "notealpha",
			"folderid", "orderby", "ljnvdlijn", "notetext", "textsize", "textcolor", "textalign", "bg", "holder",
			"noteangle", "imagedata", "penthikness", "pencolor", "lastusedtool", "datedeleted", "datereminder", "widgetid"};
	/** Every row with the number of rows inside it (only folders hold any). */
	private static final String SELECT = "SELECT p.*, (SELECT COUNT(*) FROM prefs c WHERE c.folderid = p.creationdate) AS itemcount FROM prefs p WHERE ";

	/**
	 * Built lazily by getInstance from the application context, so holding it never keeps an
	 * activity alive.
	 */
	static NoteDatabase instance;
	private final Context context;

	private NoteDatabase(Context context) {
		super(context, "myDB", null, 4);
		this.context = context;
	}

	/**
	 * Synchronized so that threads racing on the first call still share one helper.
	 */
	public static synchronized NoteDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new NoteDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// creationdate carries the item id that every lookup and update in this class uses; _id is
		// only SQLite's row key and is not read here.
		db.execSQL("CREATE TABLE prefs (_id INTEGER PRIMARY KEY, creationdate INTEGER, is_dummy INTEGER, lastmodified INTEGER, "
				+ "textfont INTEGER, notealpha INTEGER, folderid INTEGER, orderby INTEGER, ljnvdlijn TEXT, notetext TEXT, textsize INTEGER, "
				+ "textcolor INTEGER, textalign INTEGER, bg INTEGER, holder INTEGER, noteangle INTEGER, imagedata BLOB, penthikness INTEGER, "
				+ "pencolor INTEGER, lastusedtool INTEGER, datedeleted INTEGER DEFAULT 0, datereminder INTEGER DEFAULT 0, widgetid INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The items of a folder (-1 the main screen, -2 the trash), newest order first. */
	public Cursor queryFolderItems(long fid) {
		// SELECT ends in WHERE, so each query appends its own condition; here the folder id is
		// bound, e.g. -2 lists the trash.
		return getReadableDatabase().rawQuery(SELECT + "folderid = ? ORDER BY orderby DESC", new String[]{String.valueOf(fid)});
	}

	/** Folders outside the trash; selection and args narrow them further. */
	public Cursor queryFolders(String selection, String[] args) {
		// selection is pasted right after the fixed condition, so it must be empty or start with "
		// AND ", and args must match its ? marks (null when it has none).
		return getReadableDatabase().rawQuery(SELECT + "is_dummy = 1 AND folderid != -2" + selection + " ORDER BY orderby DESC", args);
	}

	/** The row bound to a widget; isDummy 0 for a note widget, 1 for a folder widget. */
	public Cursor getWidgetCursor(int widgetId, int isDummy) {
		return getReadableDatabase().rawQuery(SELECT + "widgetid = ? AND is_dummy = ?", new String[]{String.valueOf(widgetId), String.valueOf(isDummy)});
	}

	public Cursor getNoteByWidget(int widgetId, int isDummy) {
		return getWidgetCursor(widgetId, isDummy);
	}

	public Cursor queryWidgetFolder(int widgetId, int isDummy) {
		return getWidgetCursor(widgetId, isDummy);
	}

	public Cursor getNoteById(long id) {
		return getReadableDatabase().rawQuery(SELECT + "creationdate = ?", new String[]{String.valueOf(id)});
	}

	/** The note or folder with this id, or null. */
	public BaseItem getItem(String id) {
		// Long.parseLong throws NumberFormatException for a non-numeric id.
		Cursor cursor = getNoteById(Long.parseLong(id));
		BaseItem item = null;
		if (cursor.moveToFirst()) {
			// is_dummy decides which type is built: 0 gives a Note, any other value a FolderItem.
			if (cursor.getInt(cursor.getColumnIndex("is_dummy")) == 0) {
				item = new Note(cursor, 0, context);
			} else {
				item = new FolderItem(cursor, 0, context.getString(R.string.folder_name));
			}
		}
		cursor.close();
		return item;
	}

	public int countItems() {
		return count("SELECT COUNT(*) FROM prefs", null);
	}

	public int getTrashCount() {
		return count("SELECT COUNT(*) FROM prefs WHERE folderid = -2", null);
	}

	private int count(String sql, String[] args) {
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		// An empty result counts as 0.
		int n = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return n;
	}

	/** A fresh id: the current time, or one past the highest id if that is later. */
	private long newId() {
		// MAX is NULL on an empty table and getLong reads that as 0, so the first id is the
		// current time.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(creationdate) FROM prefs", null);
		long max = cursor.moveToFirst() ? cursor.getLong(0) : 0;
		cursor.close();
		// Keeps ids strictly increasing, even for two inserts in one millisecond or a clock set
		// back: with now 1000 and max 1500 the id is 1501; with max 500 it is 1000.
		return Math.max(new Date().getTime(), max + 1);
	}

	/** The columns that notes and folders share; isDummy is 0 for a note, 1 for a folder. */
	private ContentValues itemValues(BaseItem item, int isDummy) {
		// creationdate is left out: insertItem adds it, and updates use it in their WHERE clause
		// instead.
		ContentValues values = new ContentValues();
		values.put("is_dummy", isDummy);
		values.put("lastmodified", item.lastModified);
		values.put("folderid", item.folderId);
		values.put("orderby", item.order);
		values.put("ljnvdlijn", item.password);
		values.put("widgetid", item.widgetId);
		return values;
	}

	private ContentValues noteValues(Note note) {
		ContentValues values = itemValues(note, 0);
		values.put("textfont", note.font);
		values.put("notealpha", note.transparency);
		values.put("notetext", note.text);
		values.put("textsize", note.textSize);
		values.put("textcolor", note.textColor);
		values.put("textalign", note.textAlign);
		values.put("bg", note.background);
		values.put("holder", note.holder);
		values.put("noteangle", note.angle);
		// Only drawingBytes is written; drawingData never reaches the database.
		values.put("imagedata", note.drawingBytes);
		values.put("penthikness", note.penSize);
		values.put("pencolor", note.penColor);
		values.put("lastusedtool", note.tool);
		return values;
	}

	private ContentValues folderValues(FolderItem folder) {
		ContentValues values = itemValues(folder, 1);
		// A folder's name shares the notetext column with a note's text.
		values.put("notetext", folder.name);
		return values;
	}

	/** Inserts a new note or folder; it gets its id and a first place in its folder. */
	public void insertItem(BaseItem item) {
		// id, order and lastModified take the same value; since listings sort by orderby DESC, the
		// new item comes first in its folder.
		item.id = newId();
		item.order = item.id;
		item.lastModified = item.id;
		// Any item that is not a Note must be a FolderItem, or the cast throws ClassCastException.
		ContentValues values = item instanceof Note ? noteValues((Note) item) : folderValues((FolderItem) item);
		values.put("creationdate", item.id);
		getWritableDatabase().insert("prefs", null, values);
		refreshWidget(item);
	}

	public void insertNote(Note note) {
		insertItem(note);
	}

	public void updateNote(Note note) {
		// Stamped before noteValues reads it, so the row and the object agree.
		note.lastModified = new Date().getTime();
		getWritableDatabase().update("prefs", noteValues(note), "creationdate = ?", new String[]{String.valueOf(note.id)});
		refreshWidget(note);
	}

	public void updateFolder(FolderItem folder) {
		// Unlike updateNote, this keeps lastModified as the caller set it; updateFolderLock copies
		// that value afterwards.
		getWritableDatabase().update("prefs", folderValues(folder), "creationdate = ?", new String[]{String.valueOf(folder.id)});
		refreshWidget(folder);
	}

	/** A new folder in parentId holding the items movedIds. */
	public void insertFolderWithItems(FolderItem folder, long parentId, List<Long> movedIds) {
		// Set before insertItem so the row is written into the parent; insertItem must run before
		// moveItems because it assigns folder.id.
		folder.folderId = parentId;
		insertItem(folder);
		moveItems(parentId, folder.id, movedIds);
	}

	/**
	 * fromId only picks a widget to refresh; the listed rows move no matter which folder they are
	 * in now.
	 */
	public void moveItems(long fromId, long toId, List<Long> ids) {
		ContentValues values = new ContentValues();
		values.put("folderid", toId);
		values.put("lastmodified", new Date().getTime());
		updateIds(values, ids);
		// refreshFolderWidget skips negative ids, since the main screen and the trash have no row
		// of their own.
		refreshFolderWidget(fromId);
		refreshFolderWidget(toId);
	}

	/**
	 * Refreshes no widget and sends no broadcast.
	 */
	public void updateOrder(long id, long order, long lastModified) {
		ContentValues values = new ContentValues();
		values.put("orderby", order);
		values.put("lastmodified", lastModified);
		getWritableDatabase().update("prefs", values, "creationdate = ?", new String[]{String.valueOf(id)});
	}

	/** Moves items (folders with their contents) to the trash; the folder they left keeps remaining items. */
	public void moveToTrash(List<BaseItem> items, FolderItem folder, int remaining) {
		long now = new Date().getTime();
		List<Long> ids = new ArrayList<>();
		// Only these rows change; a trashed folder's contents keep its id in folderid, so they go
		// with it and come back with it on restore.
		for (BaseItem item : items) {
			ids.add(item.id);
		}
		ContentValues values = new ContentValues();
		values.put("folderid", -2);
		values.put("datedeleted", now);
		values.put("lastmodified", now);
		updateIds(values, ids);
		if (folder != null) {
			// Sets the count only on the caller's object; refreshWidget rebuilds the widget from
			// the stored row.
			folder.itemCount = remaining;
			refreshWidget(folder);
		}
	}

	/** Trashed items come back to the main screen. */
	public void restoreItems(List<Long> ids) {
		ContentValues values = new ContentValues();
		// Every restored item goes to the main screen, whatever folder it was in before;
		// datedeleted returns to the column default of 0.
		values.put("folderid", -1);
		values.put("datedeleted", 0);
		values.put("lastmodified", new Date().getTime());
		updateIds(values, ids);
	}

	public void deleteItems(List<Long> ids) {
		if (ids.isEmpty()) return;
		// Only the listed rows are removed; rows whose folderid points at a deleted folder stay.
		getWritableDatabase().delete("prefs", "creationdate IN (" + placeholders(ids.size()) + ")", strings(ids));
	}

	/**
	 * Stores the folder's password (null unlocks it). The items below it (ids) take the folder's
	 * modification time, and the widgets of the widget-bound ones (items) are rebuilt.
	 */
	public void updateFolderLock(FolderItem folder, List<String> ids, List<BaseItem> items) {
		// Writes the password and refreshes the folder's own widget first; folder.lastModified is
		// then copied unchanged to the listed rows.
		updateFolder(folder);
		ContentValues values = new ContentValues();
		values.put("lastmodified", folder.lastModified);
		if (!ids.isEmpty()) {
			// These ids are strings already, so they bind as they are.
			getWritableDatabase().update("prefs", values, "creationdate IN (" + placeholders(ids.size()) + ")", ids.toArray(new String[0]));
		}
		for (BaseItem item : items) {
			refreshWidget(item);
		}
	}

	/** Unbinds removed widgets from their rows. */
	public void removeWidgets(int[] widgetIds) {
		List<Long> ids = new ArrayList<>();
		for (int id : widgetIds) {
			// Widened to long so the shared placeholders and strings helpers can be reused.
			ids.add((long) id);
		}
		if (ids.isEmpty()) return;
		ContentValues values = new ContentValues();
		values.put("widgetid", 0);
		getWritableDatabase().update("prefs", values, "widgetid IN (" + placeholders(ids.size()) + ")", strings(ids));
	}

	/** Ids of the rows of an imported prefs cursor that this database holds already. */
	public List<Long> findDuplicates(Cursor cursor) {
		List<Long> duplicates = new ArrayList<>();
		int column = cursor.getColumnIndex("creationdate");
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			long id = cursor.getLong(column);
			// One COUNT query per imported row; the result holds Long values, which the contains
			// check in importItems needs.
			if (count("SELECT COUNT(*) FROM prefs WHERE creationdate = ?", new String[]{String.valueOf(id)}) > 0) {
				duplicates.add(id);
			}
		}
		return duplicates;
	}

	/**
	 * Adds the rows of an imported prefs cursor. A row whose id is in duplicates replaces the
	 * current one when replace is set and is skipped otherwise. Widget bindings are not imported.
	 */
	public void importItems(Cursor cursor, boolean replace, List duplicates) {
		SQLiteDatabase db = getWritableDatabase();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			ContentValues values = new ContentValues();
			for (String column : COLUMNS) {
				int index = cursor.getColumnIndex(column);
				// Columns the source lacks are skipped, so an insert leaves them at their default
				// or NULL and a replace keeps the current values; widgetid is always skipped, so
				// an inserted row starts unbound and a replaced one keeps its widget.
				if (index < 0 || column.equals("widgetid")) continue;
				// INTEGER, TEXT and BLOB values are copied with their type; any other type, NULL
				// included, is written as NULL.
				switch (cursor.getType(index)) {
					case Cursor.FIELD_TYPE_INTEGER:
						values.put(column, cursor.getLong(index));
						break;
					case Cursor.FIELD_TYPE_STRING:
						values.put(column, cursor.getString(index));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						values.put(column, cursor.getBlob(index));
						break;
					default:
						values.putNull(column);
				}
			}
			// getAsLong yields a Long, so duplicates must hold Long values for contains to match;
			// a row without creationdate always takes the insert branch.
			Long id = values.getAsLong("creationdate");
			if (id != null && duplicates.contains(id)) {
				if (replace) {
					db.update("prefs", values, "creationdate = ?", new String[]{String.valueOf(id)});
				}
			} else {
				db.insert("prefs", null, values);
			}
		}
	}

	public void importFromCursor(Cursor cursor, boolean replace, List duplicates) {
		importItems(cursor, replace, duplicates);
	}

	private void updateIds(ContentValues values, List<Long> ids) {
		if (ids.isEmpty()) return;
		getWritableDatabase().update("prefs", values, "creationdate IN (" + placeholders(ids.size()) + ")", strings(ids));
	}

	/**
	 * For example, n = 3 gives "?,?,?".
	 */
	private static String placeholders(int n) {
		String[] marks = new String[n];
		Arrays.fill(marks, "?");
		return String.join(",", marks);
	}

	private static String[] strings(List<Long> ids) {
		String[] args = new String[ids.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(ids.get(i));
		}
		return args;
	}

	private void refreshFolderWidget(long folderId) {
		if (folderId >= 0) {
			BaseItem folder = getItem(String.valueOf(folderId));
			if (folder != null) refreshWidget(folder);
		}
	}

	/**
	 * Rebuilds the widget bound to item, if any, from its stored row, and tells ActivityLauncher
	 * that a widget's note changed.
	 */
	private void refreshWidget(BaseItem item) {
		// widgetId 0, the column default, means no widget is bound.
		if (item.widgetId == 0) return;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Re-read so the widget shows what was written rather than the in-memory object.
		BaseItem stored = getItem(String.valueOf(item.id));
		RemoteViews views;
		// The type of the passed object picks the provider, not the type of the stored row.
		if (item instanceof Note) {
			views = MyWidgetProvider.createRemoteViews(context, item.widgetId, (Note) stored, 0, 0);
			manager.updateAppWidget(item.widgetId, views);
			// Also tells the collection view lvLayout to reload its data.
			manager.notifyAppWidgetViewDataChanged(item.widgetId, R.id.lvLayout);
			// LocalBroadcastManager keeps the note_updated_from_widget intent inside the app
			// process; the id extra names the changed note.
			LocalBroadcastManager.getInstance(context).sendBroadcast(new android.content.Intent("note_updated_from_widget").putExtra("id", item.id));
		} else {
			views = MyWidgetProviderFolder.createFolderViews(context, item.widgetId, (FolderItem) stored);
			manager.updateAppWidget(item.widgetId, views);
		}
	}
}
