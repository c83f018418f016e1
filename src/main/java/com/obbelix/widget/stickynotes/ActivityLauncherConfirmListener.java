/*
 * Click handler for the import confirmation dialog. It holds the dialog, cursor, database and
 * target list, and on click hands itself with the checkbox state to an
 * ActivityLauncherConfirmTask, which imports in the background and then releases these resources.
 */
package com.obbelix.widget.stickynotes;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import java.util.List;

class ActivityLauncherConfirmListener implements View.OnClickListener {

	/**
	 * All fields are read later by ActivityLauncherConfirmTask, which closes the cursor and
	 * database and dismisses the dialog.
	 */
	final ActivityLauncher activityLauncher;
	final CheckBox checkBox;
	final Cursor cursor;
	final List list;
	final RelativeLayout layout;
	final SQLiteDatabase database;
	final Dialog dialog;

	ActivityLauncherConfirmListener(ActivityLauncher activityLauncher, CheckBox checkBox, Cursor cursor, List list, RelativeLayout layout, SQLiteDatabase database, Dialog dialog) {
		this.activityLauncher = activityLauncher;
		this.checkBox = checkBox;
		this.cursor = cursor;
		this.list = list;
		this.layout = layout;
		this.database = database;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		boolean checked = checkBox.isChecked();
		// Disabling the clicked view blocks a second tap from starting a second import on the same
		// cursor.
		v.setEnabled(false);
		new ActivityLauncherConfirmTask(this, checked).execute();
	}
}
