/*
 * A FrameLayout that paints itself black when built and claims every touch it receives.
 */
package com.obnovan.mouse.webview.config;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Black full-screen frame that holds a page's video while it plays full screen; it keeps the
 * touches so the page below gets none.
 */
public class FullscreenHolder extends FrameLayout {

    public FullscreenHolder(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true even for ACTION_DOWN makes this view the target of the whole gesture, so
        // views behind it get none of it.
        return true;
    }
}
