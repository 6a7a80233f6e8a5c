/*
 * Shows a count as a red rounded badge built in code from a GradientDrawable whose color can be
 * changed later. At 21 dp wide with an 11 dp corner radius, a single digit looks round, and longer
 * counts stretch into a pill with 5 dp side padding.
 */
package com.obnovan.mouse.im.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A round count badge: hidden at 0, "99+" above 99.
 */
public class BadgeView extends TextView {

    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (21 * density + 0.5f));
        int pad = (int) (5 * density + 0.5f);
        setPadding(pad, 0, pad, 0);
        background.setCornerRadius(11 * density);
        background.setColor(0xFFFF3B30);
        setBackgroundDrawable(background);
        // Starting at 0 means a new badge is hidden until a positive count is set.
        setBadgeCount(0);
    }

    public void setBadgeColor(int color) {
        background.setColor(color);
        // Redraws at once with the new fill color.
        invalidate();
    }

    public void setBadgeCount(int count) {
        // For example, 150 shows "99+", 42 shows "42", and 0 or a negative count hides the badge,
        // leaving no gap in the layout.
        setText(count > 99 ? "99+" : String.valueOf(count));
        setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
