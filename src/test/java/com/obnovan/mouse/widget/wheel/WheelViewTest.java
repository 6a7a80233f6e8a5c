/*
 * Exercises WheelView selection, adapter swaps and touch scrolling on a 300x150 wheel of five
 * rows. The listener records every selected position, so the assertions also check how many
 * notifications each action produced. Touch events carry times relative to now, and settle steps
 * the looper and computeScroll together so flings and snaps run to the end.
 */
package com.obnovan.mouse.widget.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obnovan.mouse.adapter.GenderAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
    private Activity activity;
    private WheelView wheel;
    /**
     * Positions reported to the listener, with -1 when nothing is selected.
     */
    private final List<Integer> selected = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wheel = new WheelView(activity, null);
        // Rows of 50 px, three shown
        wheel.setAdapter(adapter("a", "b", "c", "d", "e"));
        // The wheel is not attached to a window, so it is measured and laid out by hand; touch
        // handling and row positions need this size.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 300, 150);
        wheel.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                selected.add(position);
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
                selected.add(-1);
            }
        });
    }

    @Test
    public void selectionAndAdapterChanges() {
        wheel.setSelection(3);
        // Selecting the current row again sends no notification, and 9 is past the last row and
        // ignored, so only one 3 is recorded.
        wheel.setSelection(3);
        wheel.setSelection(9);
        assertEquals("d", wheel.getSelectedItem());
        assertEquals("[3]", selected.toString());
        // A new adapter starts at its first row without telling the listener
        wheel.setAdapter(adapter("x", "y"));
        assertEquals(0, wheel.getSelectedItemPosition());
        wheel.setAdapter(adapter());
        // An empty adapter leaves no selection: position -1 and a null item.
        assertEquals(-1, wheel.getSelectedItemPosition());
        assertNull(wheel.getSelectedItem());
        // Neither adapter swap notified the listener.
        assertEquals("[3]", selected.toString());
    }

    @Test
    public void dragSnapsToNearestRowAndStopsAtEndsWithoutCycle() {
        wheel.setScrollCycle(false);
        // Without cycling, dragging 60 px beyond the top stops at row 0; that row was already
        // selected, so nothing is reported.
        drag(-60);
        assertEquals(0, wheel.getSelectedItemPosition());
        // 110 px is 2.2 rows, which snaps to the nearest row, index 2.
        drag(110);
        assertEquals("c", wheel.getSelectedItem());
        // Tapping the row below the middle brings it up
        touch(MotionEvent.ACTION_DOWN, 0, 120);
        touch(MotionEvent.ACTION_UP, 50, 120);
        settle();
        // A quick flick of 20 px flings on into the last row
        touch(MotionEvent.ACTION_DOWN, 0, 400);
        touch(MotionEvent.ACTION_MOVE, 10, 390);
        touch(MotionEvent.ACTION_MOVE, 11, 380);
        touch(MotionEvent.ACTION_MOVE, 12, 370);
        touch(MotionEvent.ACTION_UP, 13, 370);
        settle();
        // One notification each: 2 from the drag, 3 from the tap and 4 from the flick.
        assertEquals("[2, 3, 4]", selected.toString());
    }

    @Test
    public void cycleWrapsPastTheFirstRow() {
        // setScrollCycle is not called here, and the wheel still wraps: 40 px upward past row 0
        // lands on the last row.
        drag(-40);
        assertEquals("e", wheel.getSelectedItem());
        assertEquals("[4]", selected.toString());
    }

    private GenderAdapter adapter(String... items) {
        return new GenderAdapter(activity, items, false, 100, false);
    }

    /** Moves the rows up by dy (finger up), slowly, then lets go. */
    private void drag(int dy) {
        touch(MotionEvent.ACTION_DOWN, 0, 400);
        // The first move starts 20 px from the down point in the drag's direction, so the movement
        // from start to start - dy is exactly dy.
        int start = dy > 0 ? 380 : 420;
        touch(MotionEvent.ACTION_MOVE, 10, start);
        touch(MotionEvent.ACTION_MOVE, 20, start - dy);
        // Holding still for 380 ms before lifting keeps the release speed near zero, so the wheel
        // snaps instead of flinging.
        touch(MotionEvent.ACTION_MOVE, 400, start - dy);
        touch(MotionEvent.ACTION_UP, 800, start - dy);
        settle();
    }

    private void touch(int action, long time, float y) {
        // All events share a down time of now and add time as an offset, so the wheel sees the
        // gaps between them.
        long base = SystemClock.uptimeMillis();
        // x stays at 150, the middle of the 300 px width.
        MotionEvent event = MotionEvent.obtain(base, base + time, action, 150, y, 0);
        wheel.onTouchEvent(event);
        event.recycle();
    }

    private void settle() {
        // 50 steps of 20 ms give one simulated second; computeScroll is called by hand because no
        // drawing drives it.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            wheel.computeScroll();
        }
    }
}
