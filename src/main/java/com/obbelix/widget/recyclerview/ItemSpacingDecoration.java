/*
 * Gives every store card the same left and right inset in pixels and no vertical inset.
 */
package com.obbelix.widget.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Even gaps between the store's cards: 8dp on each side of every card. */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration
{
    private static final int SPACING_DP = 8;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // The cast truncates: at density 1.5 the gap is 12 pixels, and at 2.625 it is 21.
        int spacing = (int) (SPACING_DP * view.getResources().getDisplayMetrics().density);
        outRect.set(spacing, 0, spacing, 0);
    }
}
