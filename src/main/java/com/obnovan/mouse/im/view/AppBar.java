/*
 * Builds a top bar in code rather than from XML: a logo image at the left edge, a title placed
 * right of it, and a menu image pinned to the right, all as tall as the bar. Callers fetch the
 * three views through the getters to set images, text and click handlers, and must make the title
 * and menu visible themselves since both start GONE.
 */
package com.obnovan.mouse.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A top bar: logo (back) on the left, a title beside it, a menu icon on the right; title and menu
 * start hidden.
 */
public class AppBar extends RelativeLayout {

    private final ImageView logoView;
    private final TextView textView;
    private final ImageView menuItemView;

    public AppBar(Context context) {
        this(context, null);
    }

    public AppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        logoView = new ImageView(context);
        // The logo needs an id because the title's RIGHT_OF rule refers to it; without one the
        // rule could not place the title and it would overlap the logo.
        logoView.setId(1);
        logoView.setScaleType(ImageView.ScaleType.CENTER);
        addView(logoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // The title starts GONE. With WRAP_CONTENT it takes no room until shown, then sits right
        // of the logo, vertically centered across the full height.
        textView.setVisibility(GONE);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        textParams.addRule(RIGHT_OF, logoView.getId());
        addView(textView, textParams);

        menuItemView = new ImageView(context);
        menuItemView.setScaleType(ImageView.ScaleType.CENTER);
        menuItemView.setVisibility(GONE);
        LayoutParams menuParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The menu is pinned to the right edge regardless of the title's width.
        menuParams.addRule(ALIGN_PARENT_RIGHT);
        addView(menuItemView, menuParams);
    }

    public ImageView getLogoView() {
        return logoView;
    }

    public TextView getTextView() {
        return textView;
    }

    public ImageView getMenuItemView() {
        return menuItemView;
    }
}
