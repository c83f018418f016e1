/*
 * Background import from a cursor into the note database, using the listener's captured state,
 * followed by UI-thread cleanup.
 */
package com.obbelix.widget.stickynotes;

import android.os.AsyncTask;
import android.view.View;

class ActivityLauncherConfirmTask extends AsyncTask<Void, Void, Void> {

	final ActivityLauncherConfirmListener listener;
	final boolean checked;

	ActivityLauncherConfirmTask(ActivityLauncherConfirmListener listener, boolean checked) {
		this.listener = listener;
		this.checked = checked;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The checkbox value is read at click time, so later changes to the box do not affect this
		// run.
		listener.activityLauncher.noteDatabase.importFromCursor(listener.cursor, checked, listener.list);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs only after the import returns, so the cursor and database are closed only once they
		// are no longer read.
		listener.layout.setVisibility(View.GONE);
		listener.cursor.close();
		listener.database.close();
		listener.dialog.dismiss();
	}
}
