/*
 * Folder picker launched for a result. onCreate reads the current folder id, an exclusion list and
 * a width from the intent, loads the remaining folders into a grid, and listens for local
 * "itemclickmovetofolder" broadcasts that select a position. OK returns the selected folder id
 * with "new" false. The new-folder dialog returns a name with "new" true. Close returns
 * RESULT_CANCELED. The receiver is registered in onCreate and must be unregistered in onDestroy.
 */
package com.obbelix.widget.stickynotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbelix.widget.recyclerview.FolderAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityMoveToFolder extends Activity {

	private NoteDatabase folderDatabase;

	private ImageButton okButton;
	private ImageButton newButton;
	private ImageButton closeButton;

	private long currentFolderId;

	private FolderAdapter folderAdapter;
	private RecyclerView folderList;
	private String[] folderIds;

	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ibOk:
					Intent i = new Intent();
					// Returns whatever the adapter has selected; "new"=false tells the caller to
					// move into an existing folder rather than create one.
					i.putExtra("fid", folderAdapter.getSelectedFolderId());
					i.putExtra("new", false);
					setResult(RESULT_OK, i);
					finish();
					return;
				case R.id.ibNew:
					showNewFolderDialog();
					return;
				case R.id.ibClose:
					setResult(RESULT_CANCELED);
					finish();
					return;
				default:
			}
		}
	};

	private BroadcastReceiver itemReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 is the "no position" sentinel, so broadcasts without a "pos" extra are ignored.
			int position = intent.getIntExtra("pos", -1);
			if (position != -1) {
				folderAdapter.selectPosition(position);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_move_to_folder_2);

		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(0x00000000);

		// Item clicks arrive as local broadcasts, so this receiver must be live before the
		// adapter's items can be tapped.
		LocalBroadcastManager.getInstance(this).registerReceiver(itemReceiver, new IntentFilter("itemclickmovetofolder"));
		folderDatabase = NoteDatabase.getInstance(this);

		folderList = (RecyclerView) findViewById(R.id.rvFolders);
		closeButton = (ImageButton) findViewById(R.id.ibClose);
		okButton = (ImageButton) findViewById(R.id.ibOk);
		newButton = (ImageButton) findViewById(R.id.ibNew);
		newButton.setOnClickListener(buttonListener);
		closeButton.setOnClickListener(buttonListener);
		okButton.setOnClickListener(buttonListener);

		Intent intent = getIntent();
		// -1 means the note is not in a folder; loadFolders uses this to decide whether to add the
		// extra leading entry.
		currentFolderId = intent.getLongExtra("fid", -1);
		// Must be non-null, because loadFolders iterates it and also passes it as the query's
		// bound arguments.
		folderIds = intent.getStringArrayExtra("folderIds");
		// Defaults to 130dp in pixels. Each cell gets width / columns, e.g. 390px with 3 columns
		// gives 130px cells.
		int foldersWidth = intent.getIntExtra("size", (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics()));
		int columns = getResources().getInteger(R.integer.move_to_folder_columns_count);
		folderAdapter = new FolderAdapter(this, loadFolders(), foldersWidth / columns);
		folderList.setHasFixedSize(false);
		folderList.setAdapter(folderAdapter);
		folderList.setLayoutManager(new GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false));

		// With nothing to pick, the user is sent straight to the create dialog, and closing that
		// dialog ends the activity.
		if (folderAdapter.getFolderCount() == 0) {
			showNewFolderDialog();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(itemReceiver);
		super.onDestroy();
	}

	private List<FolderItem> loadFolders() {

		// Excludes the current folder and every folder passed in by id
		String folderSelection = " and creationdate != " + currentFolderId;
		// Adds one "?" per exclusion id, so the placeholder count always equals folderIds.length.
		// Two ids with a current id of 5 give " and creationdate != 5 and creationdate != ? and
		// creationdate != ?".
		for (String ignored : folderIds) {
			folderSelection += " and creationdate != ?";
		}
		Cursor cFolders = folderDatabase.queryFolders(folderSelection, folderIds);
		List<FolderItem> folders = new ArrayList<FolderItem>();
		// The extra entry built from fixed values is added first, and only when a current folder
		// exists, so it always occupies position 0 in that case.
		if (currentFolderId != -1) {
			folders.add(new FolderItem("", -1L, -3L, -1L, 0, -1L));
		}
		for (int i = 0; i < cFolders.getCount(); i++) {
			cFolders.moveToPosition(i);
			// Passes the cursor row index i, which restarts at 0 after the optional leading entry.
			folders.add(new FolderItem(cFolders, i, getString(R.string.folder_name)));
		}
		// The cursor is closed here because every row has already been copied into FolderItem
		// objects.
		cFolders.close();
		return folders;
	}

	private void showNewFolderDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_new_folder);
		Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		final EditText etName = (EditText) dialog.findViewById(R.id.etName);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createFolder(etName.getText().toString());
				imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
				dialog.dismiss();
				// When no folders exist, cancelling leaves nothing to choose, so the picker
				// finishes as well.
				if (folderAdapter.getFolderCount() == 0) {
					finish();
				}
			}
		});
		// Outside taps cannot dismiss the dialog, so it closes only through its two buttons or the
		// back key, and that path goes through onDismiss.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Covers closing by back key as well as by button: with zero folders, any
				// dismissal finishes the activity.
				if (folderAdapter.getFolderCount() == 0) {
					finish();
				}
			}
		});
		dialog.show();
		etName.requestFocus();
		// The keyboard is forced open, which is why both buttons hide it explicitly before
		// dismissing.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * No folder is created here; the name goes back to the caller with "new"=true, and the caller
	 * must do the creation.
	 */
	private void createFolder(String name) {
		Intent i = new Intent();
		i.putExtra("name", name);
		i.putExtra("new", true);
		setResult(RESULT_OK, i);
		finish();
	}
}
