/*
 * Shows the birthday popup over a bare activity with one TextView as target and confirms two
 * dates. 31 December of this year is refused unless it is today, and today is always accepted. An
 * accepted date is written into the TextView and closes the popup; a refused one leaves the text
 * empty, keeps the popup open and shows a toast.
 */
package com.obnovan.mouse.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.widget.wheel.WheelView;
import com.obnovan.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Pop_Birthday_DateTest {

    @Test
    public void refusesFutureDateAndAcceptsToday() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        TextView text = new TextView(activity);
        root.addView(text);
        activity.setContentView(root);
        // getCurrentDate gives year, month and day joined by hyphens; the accepted text matches
        // this form exactly.
        String today = CommonUtils.getCurrentDate();
        // 31 December is in the future on every other day of the year.
        boolean future = !today.endsWith("-12-31");
        String[] parts = today.split("-");

        Pop_Birthday_Date pop = new Pop_Birthday_Date(activity, root, root, "年--月--日", text);
        View view = pop.getContentView();
        WheelView month = (WheelView) view.findViewById(R.id.wheel_month);
        WheelView day = (WheelView) view.findViewById(R.id.wheel_day);
        // 31 December of this year
        month.setSelection(11);
        // Wheel indices are zero-based, so 30 is the 31st.
        day.setSelection(30);
        view.findViewById(R.id.date_yes).performClick();
        // The year wheel is never touched, so on 31 December the accepted text equals today, which
        // shows the wheel starts on this year.
        assertEquals(future ? "" : today, text.getText().toString());
        assertEquals(future, pop.isShowing());
        if (future) {
            assertEquals("请您选择小于现在的日期", ShadowToast.getTextOfLatestToast());
        }

        // Both wheels are zero-based, hence the minus one.
        month.setSelection(Integer.parseInt(parts[1]) - 1);
        day.setSelection(Integer.parseInt(parts[2]) - 1);
        view.findViewById(R.id.date_yes).performClick();
        assertEquals(today, text.getText().toString());
        assertFalse(pop.isShowing());
    }
}
