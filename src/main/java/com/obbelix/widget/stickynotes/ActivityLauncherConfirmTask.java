package com.obbelix.widget.stickynotes;

import android.os.AsyncTask;
import android.view.View;

/**
 * Imports off the UI thread, then closes the listener's cursor and database, so both must stay
 * open until the import finishes.
 */
class ActivityLauncherConfirmTask extends AsyncTask<Void, Void, Void> {

	final ActivityLauncherConfirmListener alcl;
	final boolean checked;

	ActivityLauncherConfirmTask(ActivityLauncherConfirmListener alcl, boolean checked) {
		this.alcl = alcl;
		this.checked = checked;
	}

	@Override
	protected Void doInBackground(Void... params) {
		alcl.activityLauncher.noteDatabase.importFromCursor(alcl.cursor, checked, alcl.list);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		alcl.layout.setVisibility(View.GONE);
		alcl.cursor.close();
		alcl.database.close();
		alcl.dialog.dismiss();
	}
}
