/*
 * Binds the store's products to cards and marks a bought product by swapping its price text for a
 * label. Products are found by SKU with a linear scan, and getSku turns a tapped card's position
 * back into a SKU.
 */
package com.obbelix.widget.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbelix.widget.stickynotes.R;
import com.obbelix.widget.store.StoreItem;

import java.util.List;

/**
 * The store's products, one card each. Tapping a card broadcasts "store_item_clicked" with its
 * position ("pos") locally, which ActivityStore3 turns into a purchase.
 */
public class StoreItemAdapter extends RecyclerView.Adapter<StoreItemAdapter.Holder>
{
    public final List<StoreItem> items;
    private final Context context;

    public StoreItemAdapter(Context context, List<StoreItem> items)
    {
        this.context = context;
        // The caller's list is kept, not copied, so its later changes show on the next bind.
        this.items = items;
    }

    public int positionOf(String sku)
    {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).id.equals(sku)) return i;
        // An unknown SKU gives 0, the first card, rather than -1; callers must check the id at
        // that position, as setPurchased does.
        return 0;
    }

    public String getSku(int position)
    {
        return items.get(position).id;
    }

    public void setPurchased(String sku)
    {
        int position = positionOf(sku);
        // The re-check tells a real match at 0 apart from the fallback, and the size test covers
        // an empty list, where positionOf still answers 0.
        if (position >= items.size() || !items.get(position).id.equals(sku)) return;
        items.get(position).price = context.getString(R.string.store_purchased);
        notifyItemChanged(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.recyclerview_item_store3, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position)
    {
        StoreItem item = items.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.price.setText(item.price);
        // 0 means no image and leaves the image view as it was.
        if (item.drawableId != 0) holder.image.setImageResource(item.drawableId);
        // The listener is set on every bind. The position is read from the holder at tap time, so
        // it stays correct after changes and is -1 once the holder is unbound.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent("store_item_clicked");
                i.putExtra("pos", holder.getAdapterPosition());
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder
    {
        final ImageView image;
        final TextView title, description, price;

        Holder(View view)
        {
            super(view);
            image = view.findViewById(R.id.ivItemImage);
            title = view.findViewById(R.id.tvItemTitle);
            description = view.findViewById(R.id.tvItemDesc);
            price = view.findViewById(R.id.tvItemPrice);
        }
    }
}
