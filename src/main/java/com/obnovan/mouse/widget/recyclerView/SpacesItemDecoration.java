/*
 * Gives every item the same insets on all sides, half a gap per side, so two neighbours end up a
 * full gap apart and the outer edges get half a gap.
 */
package com.obnovan.mouse.widget.recyclerView;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between grid cells: each cell gets half of a gap on every side, so neighbours are a
 * full gap apart.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpace;
    private final int verticalSpace;

    /**
     * @param horizontalSpace gap between columns, px
     * @param verticalSpace   gap between rows, px
     */
    public SpacesItemDecoration(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = horizontalSpace / 2;
        // The right side takes the odd pixel: horizontalSpace 5 gives left 2 and right 3, so
        // neighbours are still 5 apart. The bottom does the same for verticalSpace.
        outRect.right = horizontalSpace - horizontalSpace / 2;
        outRect.top = verticalSpace / 2;
        outRect.bottom = verticalSpace - verticalSpace / 2;
    }
}
