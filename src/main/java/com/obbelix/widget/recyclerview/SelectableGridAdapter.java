/*
 * Holds the launcher grid's items and the selected subset, and binds each cell as a note
 * (background, text, drawing) or a folder (icon, name, count). Both lists are public, and
 * GridReorderCallback moves entries in items directly. Every mutator here ends with a notify call
 * so the RecyclerView stays in step with the list.
 */
package com.obbelix.widget.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbelix.widget.stickynotes.BaseItem;
import com.obbelix.widget.stickynotes.ConfigActivity2;
import com.obbelix.widget.stickynotes.FolderItem;
import com.obbelix.widget.stickynotes.Note;
import com.obbelix.widget.stickynotes.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ActivityLauncher's grid of notes and folders. Taps are sent as local "itemclick" broadcasts and
 * long presses (outside selection and trash) as "startselectionmode", both carrying "pos"; the
 * activity decides what they do.
 */
public class SelectableGridAdapter extends RecyclerView.Adapter<SelectableGridAdapter.Holder> {

	public final List<BaseItem> items = new ArrayList<>();
	/**
	 * Holds the same objects as items; a cell shows its mark when its item is in this list.
	 */
	public final List<BaseItem> selectedItems = new ArrayList<>();
	public boolean selectionMode;
	public GridReorderCallback reorderCallback;
	private final Context context;
	/**
	 * Side length in pixels of each square cell, applied on every bind.
	 */
	private int itemHeight;
	private boolean trashMode;

	public SelectableGridAdapter(Context context, List<BaseItem> items, int itemHeight) {
		this.context = context;
		this.items.addAll(items);
		this.itemHeight = itemHeight;
	}

	public void setItems(List<BaseItem> newItems) {
		items.clear();
		items.addAll(newItems);
		// A new list drops the old selection along with the old items.
		selectedItems.clear();
		notifyDataSetChanged();
	}

	public void setItemHeight(int height) {
		itemHeight = height;
		notifyDataSetChanged();
	}

	public boolean isTrashMode() {
		return trashMode;
	}

	public void setTrashMode(boolean trashMode) {
		this.trashMode = trashMode;
		// Switching into or out of the trash clears the selection.
		selectedItems.clear();
		notifyDataSetChanged();
	}

	/** Turning selection on selects the item at pos (outside the trash); turning it off clears the selection. */
	public void setSelectionMode(boolean on, int pos) {
		selectionMode = on;
		if (!on) {
			selectedItems.clear();
		} else if (!trashMode && pos >= 0 && pos < items.size() && !selectedItems.contains(items.get(pos))) {
			selectedItems.add(items.get(pos));
		}
		notifyDataSetChanged();
	}

	public boolean hasSelectedNotes() {
		for (BaseItem item : selectedItems) {
			if (item instanceof Note) return true;
		}
		return false;
	}

	/**
	 * Linear scan by id; returns -1 when the id is absent, which removeItem and updateItem both
	 * handle.
	 */
	public int getPosition(long id) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).id == id) return i;
		}
		return -1;
	}

	/** Removes the item at index; the selection is left as it is. */
	public void removeItem(int index) {
		// Bad indexes, including -1 from getPosition, are ignored.
		if (index < 0 || index >= items.size()) return;
		items.remove(index);
		notifyItemRemoved(index);
	}

	public void insertItem(int index, BaseItem item) {
		if (item == null) return;
		// List.add throws for an index past the end; only a null item is skipped here.
		items.add(index, item);
		notifyItemInserted(index);
	}

	public void addItem(BaseItem item) {
		insertItem(0, item);
	}

	public void replaceItem(int index, BaseItem item) {
		if (item == null) return;
		// set needs an existing index, so updateItem finds one first.
		items.set(index, item);
		notifyItemChanged(index);
	}

	/** Replaces the shown item of the same id, or adds it first. */
	public void updateItem(BaseItem item) {
		if (item == null) return;
		int index = getPosition(item.id);
		if (index == -1) addItem(item);
		else replaceItem(index, item);
	}

	public void reorderItem(long id, long order) {
		int index = getPosition(id);
		if (index == -1) return;
		items.get(index).order = order;
		// Collections.sort is stable, and comparing b to a sorts in descending order: orders 5, 9,
		// 7 become 9, 7, 5, and equal orders keep their places.
		Collections.sort(items, new Comparator<BaseItem>() {
			@Override
			public int compare(BaseItem a, BaseItem b) {
				return Long.compare(b.order, a.order);
			}
		});
		notifyDataSetChanged();
	}

	public void setItemPassword(String id, String password) {
		// The id must be decimal text, or parseLong throws NumberFormatException.
		int index = getPosition(Long.parseLong(id));
		if (index == -1) return;
		items.get(index).password = password;
		notifyItemChanged(index);
	}

	/** The items movedIds left the grid for the new folder, which is shown first. */
	public void moveToNewFolder(FolderItem folder, List<String> movedIds) {
		// Each removal shifts the later rows, so positions are looked up per id; unknown ids fall
		// through removeItem's range check.
		for (String id : movedIds) {
			removeItem(getPosition(Long.parseLong(id)));
		}
		insertItem(0, folder);
	}

	public void increaseFolderCount(long folderId, int n) {
		int index = getPosition(folderId);
		// Only folders keep a count; n may be negative to lower it.
		if (index != -1 && items.get(index) instanceof FolderItem) {
			((FolderItem) items.get(index)).itemCount += n;
			notifyItemChanged(index);
		}
	}

	public void onItemInsertedInFolder(Long folderId) {
		// folderId is unboxed here, so a null throws NullPointerException.
		increaseFolderCount(folderId, 1);
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(context).inflate(R.layout.g2_grid_item, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		BaseItem item = items.get(position);
		// Set on every bind because setItemHeight can change the size after holders exist.
		holder.itemView.getLayoutParams().width = itemHeight;
		holder.itemView.getLayoutParams().height = itemHeight;
		holder.lock.setVisibility(item.password == null ? View.GONE : View.VISIBLE);
		holder.selected.setVisibility(selectedItems.contains(item) ? View.VISIBLE : View.GONE);
		// Cleared because holders are reused; otherwise a cell could keep another note's drawing.
		holder.drawing.setImageBitmap(null);
		if (item instanceof Note) {
			Note note = (Note) item;
			int bg = context.getResources().getIdentifier(note.getBackgroundName(), "drawable", context.getPackageName());
			// 0 means there is no drawable of that name, so bg_00 is used instead.
			holder.bg.setImageResource(bg != 0 ? bg : R.drawable.bg_00);
			holder.bg.setImageAlpha(note.transparency);
			// A locked note shows neither its text nor its drawing.
			holder.text.setText(note.password == null ? note.text : "");
			// textColor is 1-based: a value of 1 picks TEXT_COLORS[0].
			holder.text.setTextColor(ConfigActivity2.TEXT_COLORS[note.textColor - 1]);
			holder.count.setVisibility(View.GONE);
			if (note.drawingBytes != null && note.password == null) {
				holder.drawing.setImageBitmap(BitmapFactory.decodeByteArray(note.drawingBytes, 0, note.drawingBytes.length));
			}
		} else {
			FolderItem folder = (FolderItem) item;
			holder.bg.setImageResource(R.drawable.g2_folder);
			// Reset to opaque, since a reused holder may still carry a note's transparency.
			holder.bg.setImageAlpha(255);
			holder.text.setText(folder.name);
			holder.text.setTextColor(0xFF000000);
			holder.count.setVisibility(View.VISIBLE);
			holder.count.setText(String.valueOf(folder.itemCount));
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	class Holder extends RecyclerView.ViewHolder {
		final ImageView bg;
		final ImageView drawing;
		final ImageView lock;
		final ImageView selected;
		final TextView text;
		final TextView count;

		Holder(View view) {
			super(view);
			bg = view.findViewById(R.id.ivBg);
			drawing = view.findViewById(R.id.ivDrawing);
			lock = view.findViewById(R.id.ivLock);
			selected = view.findViewById(R.id.ivSelected);
			text = view.findViewById(R.id.tvText);
			count = view.findViewById(R.id.tvCount);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("itemclick").putExtra("pos", getAdapterPosition()));
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returns false so the press is not consumed while selecting or in the trash.
					if (selectionMode || trashMode) return false;
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("startselectionmode").putExtra("pos", getAdapterPosition()));
					return true;
				}
			});
		}
	}
}
