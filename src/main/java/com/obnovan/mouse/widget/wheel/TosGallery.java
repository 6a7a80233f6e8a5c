/*
 * Every row is positioned from two values: selectedPosition and scrollOffset, the distance the
 * selected row has moved up from the centre. layoutRows turns these into child views. trackScroll
 * changes them by a pixel delta and moves the selection whenever the offset passes half a row.
 * Drags, flings and tap snaps all feed trackScroll, directly or through the Scroller in
 * computeScroll. After a gesture the Scroller brings scrollOffset back to 0, and only then does
 * notifySelection tell the listener, once per new position.
 */
package com.obnovan.mouse.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Vertical list of adapter rows that scrolls by touch and fling, and always comes to rest with one
 * row (the selection) centred. With scroll cycle on, the rows wrap around. The rows are laid out
 * afresh on every scroll step, reusing the views that scrolled away. The row height is the first
 * row's LayoutParams height.
 */
public class TosGallery extends TosAdapterView<BaseAdapter> {

    /**
     * Rows use their height only through the first row's params in ensureItemHeight; layoutRows
     * sizes every row to itemHeight.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private static final int SNAP_MILLIS = 200;
    // Rows shown when the height is not fixed by the layout
    private static final int DEFAULT_ROWS = 5;

    private BaseAdapter adapter;
    /**
     * Rows wrap around unless this is turned off.
     */
    private boolean scrollCycle = true;
    /**
     * -1 while the adapter is unset or empty.
     */
    private int selectedPosition = -1;
    /**
     * Last position reported to the listener; notifySelection compares against it, so each settled
     * change is reported once.
     */
    private int notifiedPosition = -1;
    private View selectedView;
    private int itemHeight;
    // Pixels the selected row has moved up from the centre, within ±itemHeight/2
    private int scrollOffset;

    private final Scroller scroller;
    private int lastScrollerY;
    private VelocityTracker velocityTracker;
    private float downY;
    private float lastTouchY;
    private boolean dragging;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Views detached by layoutRows or measured by ensureItemHeight, handed back to the adapter as
     * convertView.
     */
    private final ArrayList<View> recycled = new ArrayList<View>();

    public TosGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setScrollCycle(boolean scrollCycle) {
        this.scrollCycle = scrollCycle;
        // Lays the rows out again at once, so rows beyond the ends appear or vanish.
        layoutRows();
        invalidate();
    }

    /** Selects the first row without telling the listener. */
    @Override
    public void setAdapter(BaseAdapter adapter) {
        // itemHeight is reset so the new adapter's first row is measured afresh.
        this.adapter = adapter;
        scroller.forceFinished(true);
        scrollOffset = 0;
        itemHeight = 0;
        // Matching notifiedPosition to the new selection is what keeps the listener silent.
        selectedPosition = getCount() > 0 ? 0 : -1;
        notifiedPosition = selectedPosition;
        // Old rows are dropped rather than pooled, since they came from the previous adapter.
        removeAllViewsInLayout();
        recycled.clear();
        requestLayout();
        invalidate();
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    public Object getSelectedItem() {
        return selectedPosition < 0 ? null : adapter.getItem(selectedPosition);
    }

    /** Centres the row at once; the listener hears of it if the selection changed. */
    public void setSelection(int position) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        scroller.forceFinished(true);
        // An offset of 0 puts the row exactly in the centre.
        scrollOffset = 0;
        selectedPosition = position;
        layoutRows();
        invalidate();
        notifySelection();
    }

    private int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private void notifySelection() {
        if (selectedPosition != notifiedPosition) {
            notifiedPosition = selectedPosition;
            // selectedView is the centred row from layoutRows; it is null if no layout with a
            // height has happened yet.
            fireSelectionChanged(selectedView, selectedPosition,
                    selectedPosition < 0 ? -1 : adapter.getItemId(selectedPosition));
        }
    }

    private int ensureItemHeight() {
        // Measured once from row 0 and cached. A positive fixed LayoutParams height is used as is;
        // otherwise the row's unconstrained measured height is used. The row view is then pooled
        // for reuse.
        if (itemHeight == 0 && getCount() > 0) {
            View row = adapter.getView(0, null, this);
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp != null && lp.height > 0) {
                itemHeight = lp.height;
            } else {
                row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = row.getMeasuredHeight();
            }
            recycled.add(row);
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int wanted = ensureItemHeight() * DEFAULT_ROWS;
            // Without an exact height the view asks for five rows, capped by an AT_MOST limit: 40
            // px rows give 200 px, or 150 px under AT_MOST 150.
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        // The width comes from the spec, since rows are stretched to whatever width the view gets.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutRows();
    }

    /** Puts the selected row in the middle, offset by scrollOffset, and fills the rows around it. */
    private void layoutRows() {
        // Every child is detached into the pool first and then taken back as needed, so each pass
        // binds all rows from scratch.
        for (int i = 0; i < getChildCount(); i++) {
            recycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        selectedView = null;
        int count = getCount();
        int width = getWidth();
        int height = getHeight();
        // Nothing is shown before the view has a height or when there are no rows.
        if (count == 0 || height == 0 || ensureItemHeight() == 0) {
            return;
        }
        // Top of the selected row: height 200, row height 40 and scrollOffset 10 give 80 - 10 =
        // 70.
        int top = (height - itemHeight) / 2 - scrollOffset;
        // first and last are row indices relative to the selection that together cover 0..height.
        // With top 70, first = -floor(109/40) = -2 (top at -10) and last = floor(129/40) = 3 (top
        // at 190).
        int first = -(int) Math.floor((top + itemHeight - 1) / (double) itemHeight);
        int last = (int) Math.floor((height - top - 1) / (double) itemHeight);
        for (int i = first; i <= last; i++) {
            int position = selectedPosition + i;
            if (scrollCycle) {
                // The double modulo wraps negative positions: -1 with 10 rows becomes 9.
                position = ((position % count) + count) % count;
            } else if (position < 0 || position >= count) {
                continue;
            }
            // Pooled views are taken from the end of the list.
            View convertView = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
            View child = adapter.getView(position, convertView, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            int childTop = top + i * itemHeight;
            child.layout(0, childTop, width, childTop + itemHeight);
            // Rows fade towards the edges
            float distance = Math.abs(childTop + itemHeight / 2f - height / 2f) / height;
            // Distance from the centre as a fraction of the height; alpha drops by 1.6 per unit
            // and stops at 0.2. A row centred 50 px off in a 200 px view gets 1 - 1.6 * 0.25 =
            // 0.6.
            child.setAlpha(Math.max(0.2f, 1f - 1.6f * distance));
            // Index 0 is the selected row.
            if (i == 0) {
                selectedView = child;
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Moves the rows up by dy pixels (down if negative), moving the selection along as rows pass
     * the centre. Without scroll cycle the ends stop it; returns false when it hit one.
     */
    private boolean trackScroll(int dy) {
        int count = getCount();
        if (count == 0 || itemHeight == 0) {
            return false;
        }
        // The offset is kept near the centre: each time it passes half a row, the next row becomes
        // selected and a full row is taken off. With 40 px rows, offset 15 plus dy 30 gives 45,
        // then the selection moves on by one and the offset becomes 5.
        scrollOffset += dy;
        while (scrollOffset > itemHeight / 2 && (scrollCycle || selectedPosition < count - 1)) {
            // The modulo wraps only with scroll cycle on; without it the loop guard stops at the
            // last row.
            selectedPosition = (selectedPosition + 1) % count;
            scrollOffset -= itemHeight;
        }
        while (scrollOffset < -itemHeight / 2 && (scrollCycle || selectedPosition > 0)) {
            selectedPosition = (selectedPosition - 1 + count) % count;
            scrollOffset += itemHeight;
        }
        boolean free = true;
        // Without scroll cycle, moving past the last row or before the first is undone by zeroing
        // the offset, and false tells the caller an end was hit.
        if (!scrollCycle && ((selectedPosition == count - 1 && scrollOffset > 0)
                || (selectedPosition == 0 && scrollOffset < 0))) {
            scrollOffset = 0;
            free = false;
        }
        layoutRows();
        invalidate();
        return free;
    }

    private void startScroll(int dy) {
        lastScrollerY = 0;
        // A zero distance means the row is already centred, so the listener is told now. Otherwise
        // the telling waits until computeScroll finishes the snap.
        if (dy == 0) {
            notifySelection();
            return;
        }
        // The Scroller only counts from 0 to dy; computeScroll passes the change since
        // lastScrollerY to trackScroll.
        scroller.startScroll(0, 0, 0, dy, SNAP_MILLIS);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            return;
        }
        int y = scroller.getCurrY();
        // Hitting an end without scroll cycle stops a fling or snap at once.
        if (!trackScroll(y - lastScrollerY)) {
            scroller.forceFinished(true);
        }
        lastScrollerY = y;
        // While the Scroller runs, invalidate brings another computeScroll on the next frame. When
        // a snap ends, scrollOffset is already 0, so the startScroll below only notifies the
        // listener.
        if (!scroller.isFinished()) {
            invalidate();
        } else if (!dragging) {
            // A fling ends between rows: snap to the nearest, then tell the listener
            startScroll(-scrollOffset);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until rows exist and have been measured.
        if (getCount() == 0 || itemHeight == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling or snap in progress.
                scroller.forceFinished(true);
                downY = lastTouchY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement within touchSlop is still a tap. Once it is exceeded, lastTouchY is
                // reset so the slop distance itself does not scroll the rows.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastTouchY = event.getY();
                }
                if (dragging) {
                    // A finger moving up gives a positive dy, which scrolls the rows up.
                    // lastTouchY moves only by the whole pixels used, so the fraction cut off by
                    // the int cast carries over to the next event.
                    int dy = (int) (lastTouchY - event.getY());
                    lastTouchY -= dy;
                    trackScroll(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging && Math.abs(velocity) > minFlingVelocity) {
                    dragging = false;
                    lastScrollerY = 0;
                    // Velocity is negated because a finger moving up reports a negative velocity,
                    // while rows moving up need a positive dy; the wide bounds let the fling run
                    // until it slows down.
                    scroller.fling(0, 0, 0, -velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    invalidate();
                } else if (dragging || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    dragging = false;
                    startScroll(-scrollOffset);
                } else {
                    // A tap brings the row tapped to the middle
                    int rows = Math.round((event.getY() - getHeight() / 2f + scrollOffset) / itemHeight);
                    // Counts rows between the tap and the centre, including the current offset:
                    // height 200, 40 px rows and offset 0 with a tap at y 185 give round(85/40) =
                    // 2, so an 80 px scroll up centres the row two below.
                    startScroll(rows * itemHeight - scrollOffset);
                }
                break;
        }
        // Once rows exist every event is consumed, so this view keeps the whole gesture from
        // ACTION_DOWN on.
        return true;
    }
}
