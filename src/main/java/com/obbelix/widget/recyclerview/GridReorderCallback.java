/*
 * Shares one piece of state between drag steps. onMove shifts the adapter's list in place and
 * remembers the item; clearView, called when the drag ends, gives that item its new order and
 * broadcasts it.
 */
package com.obbelix.widget.recyclerview;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obbelix.widget.stickynotes.BaseItem;

import java.util.Date;

/**
 * Drag to reorder in ActivityLauncher's grid while selecting (not in the trash). On drop the moved
 * item takes the order midway between its new neighbours (orders run newest first) and a local
 * "reorderoccured" broadcast carries "id", "order" and "lm" for the activity to store.
 */
public class GridReorderCallback extends ItemTouchHelper.Callback {

	private final SelectableGridAdapter adapter;
	/**
	 * Null unless a move happened, so a press that never moved sends nothing.
	 */
	private BaseItem dragged;

	public GridReorderCallback(SelectableGridAdapter adapter, RecyclerView recyclerView, int itemHeight) {
		this.adapter = adapter;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		// Read at each long press, so switching the adapter's modes takes effect at once.
		return adapter.selectionMode && !adapter.isTrashMode();
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		int all = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
		return makeMovementFlags(all, 0);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
		int fromPosition = from.getAdapterPosition();
		int toPosition = to.getAdapterPosition();
		// The item travels with each step, so every move within one drag picks the same item.
		dragged = adapter.items.get(fromPosition);
		adapter.items.add(toPosition, adapter.items.remove(fromPosition));
		adapter.notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		if (dragged == null) return;
		int pos = adapter.items.indexOf(dragged);
		// An item dropped first uses the current time as its upper bound; an item dropped last
		// uses 0 as its lower bound.
		long before = pos > 0 ? adapter.items.get(pos - 1).order : new Date().getTime();
		long after = pos < adapter.items.size() - 1 ? adapter.items.get(pos + 1).order : 0;
		// Integer midpoint: neighbours 300 and 100 give 200, and the last place below 100 gives
		// 50.
		dragged.order = (before + after) / 2;
		dragged.lastModified = new Date().getTime();
		LocalBroadcastManager.getInstance(recyclerView.getContext()).sendBroadcast(new Intent("reorderoccured")
				.putExtra("id", dragged.id).putExtra("order", dragged.order).putExtra("lm", dragged.lastModified));
		// Cleared so that a later clearView without a move cannot resend this item.
		dragged = null;
	}
}
