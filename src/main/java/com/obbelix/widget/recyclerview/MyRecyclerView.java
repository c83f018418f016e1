/*
 * RecyclerView whose solid color, which Android uses when drawing fading edges, is black while
 * blackSolidColor is true and otherwise the RecyclerView default.
 */
package com.obbelix.widget.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {

	/**
	 * Read on every getSolidColor call, so changing it takes effect on the next draw of the fading
	 * edges.
	 */
	public boolean blackSolidColor = true;

	public MyRecyclerView(Context context) {
		this(context, null);
	}

	public MyRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public int getSolidColor() {
		return blackSolidColor ? Color.parseColor("#000000") : super.getSolidColor();
	}
}
