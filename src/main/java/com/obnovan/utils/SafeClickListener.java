/*
 * Drops repeated clicks. onSafeClick runs for a click on a different view id than the last one, or
 * on the same id more than 2000 ms after the last accepted click; any other click is ignored.
 */
package com.obnovan.utils;

import android.view.View;

import java.util.Calendar;

public abstract class SafeClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    private int lastClickedId = -1;

    @Override
    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        int id = v.getId();

        if (lastClickedId != id) {
            lastClickedId = id;
            lastClickTime = currentTime;
            onSafeClick(v);
            return;
        }

        if (currentTime - lastClickTime > 2000) {
            lastClickTime = currentTime;
            onSafeClick(v);
        }
    }

    protected abstract void onSafeClick(View v);
}
