/*
 * Converts dp to pixels. For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which truncates
 * to 5, so halves round up.
 */
package com.obnovan.mouse.im.photo;

import android.content.Context;

/**
 * dp to pixels at the screen's density, rounded to the nearest pixel.
 */
public class DpUtils {

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns the same as dpToPx, under a second name.
     */
    public static int dp2px(Context context, int dp) {
        return dpToPx(context, dp);
    }
}
