/*
 * Lays out children left to right in rows, wrapping to a new row when the next child would cross
 * the right inset, with set gaps between children and between rows. onMeasure overwrites each
 * visible child's padding from dimension resources, measures it, and sums the row heights into
 * this layout's height. onLayout then repeats the same wrapping walk over the measured sizes to
 * place each child. Both passes must wrap at the same children, so they share the inset source,
 * the two spacing fields and the skipping of GONE children.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obnovan.mouse.R;

public class FlowLayout extends ViewGroup {

    /**
     * Gap in pixels added after every placed child, the last on a row included; both passes
     * truncate the sum to int.
     */
    private float mHorizontalSpacing;
    private float mVerticalSpacing;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHorizontalSpacing(float horizontalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
    }

    public void setVerticalSpacing(float verticalSpacing) {
        mVerticalSpacing = verticalSpacing;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a wanted size of 0, this is the spec size only under EXACTLY; AT_MOST and
        // UNSPECIFIED give 0, and then any child of positive width takes the wrap branch and sits
        // on its own row.
        int selfWidth = resolveSize(0, widthMeasureSpec);

        // The horizontal insets come from this layout's own margins, not its padding.
        LayoutParams lp = getLayoutParams();
        int selfPaddingLeft = ((MarginLayoutParams) lp).leftMargin;
        int selfPaddingRight = ((MarginLayoutParams) lp).rightMargin;

        int selfPaddingTop = getPaddingTop();
        int selfPaddingBottom = getPaddingBottom();

        int lineStartX = selfPaddingLeft;
        int currentLineHeight = 0;
        int totalHeight = selfPaddingTop;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            // GONE children take no room, as in onLayout.
            if (v.getVisibility() == GONE) {
                continue;
            }

            // The padding is set before measuring so that it counts in the child's measured size,
            // and it replaces any padding the child had.
            int paddingLeft = getContext().getResources().getDimensionPixelSize(R.dimen.checked_textview_padding_left);
            int paddingTop = getContext().getResources().getDimensionPixelSize(R.dimen.checked_textview_padding_top);
            int paddingRight = getContext().getResources().getDimensionPixelSize(R.dimen.checked_textview_padding_right);
            int paddingBottom = getContext().getResources().getDimensionPixelSize(R.dimen.checked_textview_padding_bottom);
            v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            LayoutParams childLp = v.getLayoutParams();

            // MATCH_PARENT children get the width left after both horizontal margins, and the
            // height left after the vertical padding.
            int childSpecWidth = getChildMeasureSpec(widthMeasureSpec,
                                                     selfPaddingLeft + selfPaddingRight,
                                                     childLp.width);
            int childSpecHeight = getChildMeasureSpec(heightMeasureSpec,
                                                     selfPaddingTop + selfPaddingBottom,
                                                     childLp.height);
            v.measure(childSpecWidth, childSpecHeight);

            int vw = v.getMeasuredWidth();
            int vh = v.getMeasuredHeight();

            // Example: width 300, margins 10 and 10, lineStartX 200 and child width 95 give 200 +
            // 95 + 10 = 305 > 300, so the child starts a new row at x 10.
            if (lineStartX + vw + selfPaddingRight > selfWidth) {
                lineStartX = selfPaddingLeft;
                // The finished row's height and the vertical gap are folded in only here, when a
                // row ends.
                totalHeight = (int) (currentLineHeight + mVerticalSpacing + totalHeight);
                currentLineHeight = vh;
            }
            // The row's height counts only the children placed in it.
            currentLineHeight = Math.max(vh, currentLineHeight);
            lineStartX = (int) (lineStartX + (vw + mHorizontalSpacing));
        }
        // The last row never wraps, so its height is added after the loop.
        totalHeight += currentLineHeight;
        totalHeight += selfPaddingBottom;

        // Under AT_MOST the summed height is capped at the spec size; under EXACTLY the spec size
        // is used as is.
        int selfHeight = resolveSize(totalHeight, heightMeasureSpec);
        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int selfWidth = r - l;

        LayoutParams lp = getLayoutParams();
        int selfPaddingLeft = ((MarginLayoutParams) lp).leftMargin;
        int selfPaddingRight = ((MarginLayoutParams) lp).rightMargin;

        int compLeft = selfPaddingLeft;
        int compTop = getPaddingTop();
        int compRight = 0;
        int compBottom = 0;
        int lineHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            // GONE children are skipped here and in onMeasure.
            if (v.getVisibility() != GONE) {
                int vw = v.getMeasuredWidth();
                int vh = v.getMeasuredHeight();
                // This is the same test as in onMeasure, so the rows match the measured height.
                if (compLeft + vw + selfPaddingRight > selfWidth) {
                    compLeft = selfPaddingLeft;
                    compTop = (int) (lineHeight + mVerticalSpacing + compTop);
                    lineHeight = vh;
                }
                lineHeight = Math.max(vh, lineHeight);
                // Each child keeps its measured size and is top-aligned in its row.
                compRight = compLeft + vw;
                compBottom = compTop + vh;
                v.layout(compLeft, compTop, compRight, compBottom);
                compLeft = (int) (compLeft + (v.getMeasuredWidth() + mHorizontalSpacing));
            }
        }
    }
}
