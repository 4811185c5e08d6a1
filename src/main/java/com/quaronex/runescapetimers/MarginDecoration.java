/*
 * Spaces RecyclerView items by a margin fixed in density-independent pixels and converted per
 * view. At density 2.0, the 4 dp margin becomes 8 px on each side.
 */
package com.quaronex.runescapetimers;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every item the same margin on each side.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {
    private static final int MARGIN_DP = 4;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int margin = Math.round(MARGIN_DP * view.getResources().getDisplayMetrics().density);
        outRect.set(margin, margin, margin, margin);
    }
}
