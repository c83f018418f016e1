/*
 * Holds one note's content and styling as plain public fields. A note comes from one of two
 * constructors: a fresh one takes its style from the defaults saved in SharedPreferences, and a
 * stored one is read column by column from a prefs cursor row. NoteDatabase.noteValues writes the
 * same fields back under the same column names, so a new field needs a matching column in both
 * places. The two name helpers turn the stored background and holder codes into resource names.
 */
package com.obbelix.widget.stickynotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Gravity;

import java.util.Date;

/**
 * A note row. A new note has id -1 until NoteDatabase.insertNote gives it one. Colours are 1-based
 * indexes into ConfigActivity2.TEXT_COLORS; background and holder are codes group*10+index.
 */
public class Note extends BaseItem {

	public String text = "";
	public int textSize;
	public int textColor;
	public int textAlign;
	public int font;
	public int penColor;
	public int penSize;
	public int background;
	public int holder;
	public int tool;
	/**
	 * A fresh note keeps 255 because the prefs constructor never sets it; a stored note takes its
	 * notealpha column.
	 */
	public int transparency = 255;
	public int angle;
	/**
	 * Written to and read from the imagedata blob column; getBlob gives null when that column is
	 * NULL.
	 */
	public byte[] drawingBytes;
	/** Strokes of the older drawing format; never stored in prefs. */
	public byte[] drawingData;

	/** A new note in folderId, styled with the defaults ConfigActivity2 saves on each save. */
	public Note(long folderId, Context context) {
		// Mode 0 is MODE_PRIVATE; each key below falls back to its literal default until a default
		// has been saved.
		SharedPreferences prefs = context.getSharedPreferences("activity_pref", 0);
		this.folderId = folderId;
		textSize = prefs.getInt("def_text_size", 18);
		textColor = prefs.getInt("def_text_color", 1);
		textAlign = prefs.getInt("def_text_align", Gravity.TOP | Gravity.LEFT);
		font = prefs.getInt("def_text_font", 0);
		penColor = prefs.getInt("def_pen_color", 1);
		penSize = prefs.getInt("def_pen_size", 4);
		background = prefs.getInt("def_bg", 0);
		holder = prefs.getInt("def_holder", 0);
		tool = prefs.getInt("def_tool", 0);
		// Only provisional: when the note is inserted, NoteDatabase.insertItem replaces it with
		// the new id.
		lastModified = new Date().getTime();
	}

	/** Reads the row at position pos. */
	public Note(Cursor c, int pos, Context context) {
		readRow(c, pos);
		text = c.getString(c.getColumnIndex("notetext"));
		textSize = c.getInt(c.getColumnIndex("textsize"));
		textColor = c.getInt(c.getColumnIndex("textcolor"));
		textAlign = c.getInt(c.getColumnIndex("textalign"));
		font = c.getInt(c.getColumnIndex("textfont"));
		penColor = c.getInt(c.getColumnIndex("pencolor"));
		penSize = c.getInt(c.getColumnIndex("penthikness"));
		background = c.getInt(c.getColumnIndex("bg"));
		holder = c.getInt(c.getColumnIndex("holder"));
		tool = c.getInt(c.getColumnIndex("lastusedtool"));
		transparency = c.getInt(c.getColumnIndex("notealpha"));
		angle = c.getInt(c.getColumnIndex("noteangle"));
		drawingBytes = c.getBlob(c.getColumnIndex("imagedata"));
	}

	/** Drawable and widget layout name of the background, e.g. code 41 gives "bg_41". */
	public String getBackgroundName() {
		// Tens digit then units digit, so code 5 gives "bg_05" and a code of 100 or more keeps all
		// its digits, e.g. 123 gives "bg_123".
		return "bg_" + background / 10 + background % 10;
	}

	/** Widget layout name of the holder, e.g. code 0 gives "holder_00" (no holder). */
	public String holderName() {
		// Same digit layout as getBackgroundName: code 7 gives "holder_07".
		return "holder_" + holder / 10 + holder % 10;
	}
}
