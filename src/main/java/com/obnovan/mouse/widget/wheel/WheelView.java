/*
 * Lets TosGallery draw the rows, then paints two full-width lines framing a band one row high at
 * the vertical centre, marking the selected row.
 */
package com.obnovan.mouse.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Picker wheel: a TosGallery with two lines framing the selected row in the middle.
 */
public class WheelView extends TosGallery {
    private final Paint linePaint = new Paint();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#d0d0d0"));
        // The line width follows screen density but is never thinner than one pixel.
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() == 0) {
            return;
        }
        // The first child's height stands for every row: a 300 px view with 60 px rows gets its
        // lines at 120 and 180.
        int rowHeight = getChildAt(0).getHeight();
        float top = (getHeight() - rowHeight) / 2f;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + rowHeight, getWidth(), top + rowHeight, linePaint);
    }
}
