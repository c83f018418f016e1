/*
 * Draws the move-to-folder choices as square cells and remembers one picked position. Taps leave
 * as local broadcasts. selectPosition marks a position and redraws, and getSelectedFolderId turns
 * that position back into a folder id.
 */
package com.obbelix.widget.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbelix.widget.stickynotes.FolderItem;
import com.obbelix.widget.stickynotes.R;

import java.util.List;

/**
 * ActivityMoveToFolder's folder grid. A tap is sent as a local "itemclickmovetofolder" broadcast
 * carrying "pos"; the picked folder is marked. The entry with id -1 stands for the main screen.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.Holder> {

	private final Context context;
	private final List<FolderItem> folders;
	private final int cellSize;
	private int selectedPosition = -1;

	public FolderAdapter(Context context, List<FolderItem> folders, int cellSize) {
		this.context = context;
		this.folders = folders;
		this.cellSize = cellSize;
	}

	public int getFolderCount() {
		return folders.size();
	}

	public void selectPosition(int position) {
		// Out-of-range positions, such as -1 from a holder that is no longer bound, are ignored
		// and keep the old pick.
		if (position < 0 || position >= folders.size()) return;
		selectedPosition = position;
		// Every cell is rebound because the previously picked cell must lose its mark too.
		notifyDataSetChanged();
	}

	/** The picked folder's id; -2 when none is picked. */
	public long getSelectedFolderId() {
		// With the main-screen entry picked this returns -1, so -1 and -2 stay distinct.
		return selectedPosition == -1 ? -2 : folders.get(selectedPosition).id;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.g2_folder_item, parent, false);
		// The cell is forced to a square of cellSize pixels, overriding the layout's own size.
		view.getLayoutParams().width = cellSize;
		view.getLayoutParams().height = cellSize;
		return new Holder(view);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		FolderItem folder = folders.get(position);
		holder.name.setText(folder.id == -1 ? context.getString(R.string.g2_main_screen) : folder.name);
		holder.itemView.setSelected(position == selectedPosition);
		holder.itemView.setBackgroundResource(position == selectedPosition ? R.drawable.g2_cell_selected : R.drawable.g2_cell);
	}

	@Override
	public int getItemCount() {
		return folders.size();
	}

	class Holder extends RecyclerView.ViewHolder {
		final TextView name;

		Holder(View view) {
			super(view);
			name = view.findViewById(R.id.tvName);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at tap time, so it stays correct after the list
					// changes; it is -1 once the holder is unbound.
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("itemclickmovetofolder").putExtra("pos", getAdapterPosition()));
				}
			});
		}
	}
}
