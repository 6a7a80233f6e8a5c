/*
 * Draws a solid colour line after each visible item of a RecyclerView. The constructor checks the
 * orientation and sets up one Paint. getItemOffsets reserves dividerSize pixels below or to the
 * right of every item, and onDraw paints a rectangle exactly into that space, bounded by the
 * parent's padding.
 */
package com.obnovan.mouse.widget.recyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Solid divider lines for a linear list. HORIZONTAL draws a line of the given height under each
 * row (vertical lists); VERTICAL draws a line of that width right of each item.
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int dividerSize;
    private final Paint paint;

    /**
     * @param orientation LinearLayoutManager.HORIZONTAL or VERTICAL
     * @param dividerSize line thickness in px
     * @param colorRes    colour resource id of the line
     */
    public RecycleViewDivider(Context context, int orientation, int dividerSize, int colorRes) {
        // Only the two LinearLayoutManager constants are accepted; any other value fails here, at
        // construction.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("orientation must be HORIZONTAL or VERTICAL");
        }
        this.orientation = orientation;
        this.dividerSize = dividerSize;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, colorRes));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            // HORIZONTAL reserves room under each item and VERTICAL reserves it to the right.
            // Every item gets the space, including the last one.
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // The line starts below the item's bottom margin, because the reserved space lies
                // outside the margin: bottom 100, margin 8 and size 2 give a line from y 108 to
                // 110.
                int top = child.getBottom() + lp.bottomMargin;
                // Spans the parent's width inside its left and right padding.
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + dividerSize, paint);
            } else {
                // Same for VERTICAL: the line starts right of the right margin and spans the
                // parent's height inside its padding.
                int left = child.getRight() + lp.rightMargin;
                c.drawRect(left, parent.getPaddingTop(), left + dividerSize,
                        parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
