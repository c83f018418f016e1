/*
 * Shows thumbnail choices in one of two layouts and checks the ones matching the selected code;
 * the layout the adapter was built with decides which broadcast a tap sends.
 */
package com.obbelix.widget.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbelix.widget.stickynotes.R;

import java.util.List;

/**
 * Picker row of thumbnails. A tap is sent as a local "holderclick" (holder layout) or "bgclick"
 * (background layout) broadcast carrying "pos"; the item whose code is selected is marked.
 */
public class ThumbAdapter extends RecyclerView.Adapter<ThumbAdapter.Holder> {

	public final List<ThumbItem> items;
	private final Context context;
	private final int layout;
	/**
	 * A code compared through ThumbItem.matches, not a position.
	 */
	private int selected;

	public ThumbAdapter(Context context, List<ThumbItem> items, int selected, int layout) {
		this.context = context;
		this.items = items;
		this.selected = selected;
		// layout is both the row to inflate and the choice between the two broadcasts.
		this.layout = layout;
	}

	public void setSelected(int code) {
		selected = code;
		// All rows are rebound, since the old check must clear wherever it was shown.
		notifyDataSetChanged();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(context).inflate(layout, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		ThumbItem item = items.get(position);
		holder.thumb.setImageResource(item.drawable);
		holder.check.setVisibility(item.matches(selected) ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	class Holder extends RecyclerView.ViewHolder {
		final ImageView thumb;
		final ImageView check;

		Holder(View view) {
			super(view);
			thumb = view.findViewById(R.id.ivThumb);
			check = view.findViewById(R.id.ivCheck);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any layout other than the holder layout counts as the background picker.
					String action = layout == R.layout.recyclerview_item_holder ? "holderclick" : "bgclick";
					// The position is read at tap time and is -1 once the holder is unbound.
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtra("pos", getAdapterPosition()));
				}
			});
		}
	}
}
