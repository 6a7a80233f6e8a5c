/*
 * Lets the user drag any child within the padded area through ViewDragHelper. Touches go to the
 * helper while canDrag is true, the callback clamps each new position, and on release the child's
 * position is stored in a view tag. onLayout reapplies stored positions after the normal
 * FrameLayout pass, which would otherwise put the child back at its gravity position.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 子 View 可以被拖动的布局（拖动范围限制在布局内），setCanDrag(false) 后不能拖动。
 * 重新布局时保持子 View 拖到的位置。
 */
public class ViewDragHelperSimpleLayout extends FrameLayout {
    private ViewDragHelper dragHelper;
    private boolean canDrag = true;

    public ViewDragHelperSimpleLayout(Context context) {
        this(context, null);
    }

    public ViewDragHelperSimpleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return canDrag;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int min = getPaddingLeft();
                int max = getWidth() - getPaddingRight() - child.getWidth();
                // Bounds run from the left padding to width minus right padding minus child width.
                // Padding 10, width 300 and child 100 give 10..190, so left 250 becomes 190. A
                // child wider than the area has max below min and stays at min.
                return Math.max(min, Math.min(left, Math.max(min, max)));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                int min = getPaddingTop();
                int max = getHeight() - getPaddingBottom() - child.getHeight();
                return Math.max(min, Math.min(top, Math.max(min, max)));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A range of 0 while dragging is off tells the helper the child cannot move on
                // this axis.
                return canDrag ? getWidth() - child.getWidth() : 0;
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return canDrag ? getHeight() - child.getHeight() : 0;
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                child.setTag(TAG_KEY_POSITION, new int[]{child.getLeft(), child.getTop()});
            }
        });
    }

    // 保存拖动后位置的 tag key（不会与 aapt 生成的 0x7f 开头的 id 冲突）
    private static final int TAG_KEY_POSITION = 0x5f0a0002;

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
        if (!canDrag) {
            // abort ends any drag under way as soon as dragging is turned off.
            dragHelper.abort();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canDrag) {
            // Resets the helper's tracked gesture so that a later re-enable starts fresh, and
            // leaves interception to FrameLayout.
            dragHelper.cancel();
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canDrag) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, so the helper sees the moves
        // and the release.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int[] pos = (int[]) child.getTag(TAG_KEY_POSITION);
            if (pos != null) {
                // Lays the child out again at its stored top-left with its measured size; children
                // never dragged keep the FrameLayout position.
                child.layout(pos[0], pos[1], pos[0] + child.getMeasuredWidth(), pos[1] + child.getMeasuredHeight());
            }
        }
    }
}
