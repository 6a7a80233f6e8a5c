/*
 * Colours or clears the status bar for an activity and makes its content layout match. On Lollipop
 * and later it sets the window's status bar colour directly. On KitKat it makes the bar
 * translucent and places a StatusBarView the height of the status bar at the top of the decor
 * view, reusing one that is already there. Below KitKat only the content layout changes.
 * setRootView then sets fitsSystemWindows and clipToPadding on the content's child ViewGroups, so
 * the content either starts below the bar or is drawn under it.
 */
package com.obnovan.mouse.widget.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obnovan.utils.CommonUtils;

/**
 * 状态栏着色 / 透明状态栏。alpha 为叠在状态栏上的黑色透明度（0 - 255）。
 */
public class StatusBarUtil {

    /**
     * 状态栏设为 color（叠加 alpha 的黑色），内容布局留出状态栏高度。
     */
    public static void setColor(Activity activity, int color, int alpha) {
        Window window = activity.getWindow();
        // The colour is darkened by alpha before either path uses it.
        int statusColor = calculateStatusColor(color, alpha);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // FLAG_TRANSLUCENT_STATUS is cleared because it would override setStatusBarColor.
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the window to draw the colour at
            // all.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            // Reuses the StatusBarView added by an earlier call, so repeated calls do not stack
            // views on the decor view.
            StatusBarView fakeView = findStatusBarView(decorView);
            if (fakeView == null) {
                fakeView = createStatusBarView(activity, statusColor);
                decorView.addView(fakeView);
            } else {
                fakeView.setVisibility(View.VISIBLE);
                fakeView.setBackgroundColor(statusColor);
            }
        }
        // With fit true, the content is padded to start below the bar.
        setRootView(activity, true);
    }

    /**
     * 透明状态栏，内容延伸到状态栏下（适合顶部是图片的页面）；
     * needOffsetView 不为空时给它加上状态栏高度的上边距，只加一次。
     */
    public static void setTranslucentForImageView(Activity activity, int alpha, View needOffsetView) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // LAYOUT_FULLSCREEN lets the content draw under the status bar; LAYOUT_STABLE keeps
            // the insets the same when system bars change.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Black with the given alpha: 0 gives a fully clear bar and 255 an opaque black one.
            window.setStatusBarColor(Color.argb(alpha, 0, 0, 0));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            StatusBarView fakeView = findStatusBarView(decorView);
            if (fakeView == null) {
                decorView.addView(createStatusBarView(activity, Color.argb(alpha, 0, 0, 0)));
            } else {
                fakeView.setVisibility(View.VISIBLE);
                fakeView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
            }
        }
        setRootView(activity, false);
        // The tag marks a view that has already been offset, so calling this again for the same
        // view does not add the height twice.
        if (needOffsetView != null && needOffsetView.getTag(TAG_KEY_OFFSET) == null) {
            ViewGroup.LayoutParams lp = needOffsetView.getLayoutParams();
            // The offset goes into the top margin when the view has margin params, and into its
            // top padding otherwise.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.topMargin += CommonUtils.getStatusBarHeight(activity);
                needOffsetView.setLayoutParams(mlp);
            } else {
                needOffsetView.setPadding(needOffsetView.getPaddingLeft(),
                        needOffsetView.getPaddingTop() + CommonUtils.getStatusBarHeight(activity),
                        needOffsetView.getPaddingRight(), needOffsetView.getPaddingBottom());
            }
            needOffsetView.setTag(TAG_KEY_OFFSET, Boolean.TRUE);
        }
    }

    // 任意一个不会与 aapt id 冲突的 key（aapt 的 id 以 0x7f 开头）
    private static final int TAG_KEY_OFFSET = 0x5f0a0001;

    /**
     * With alpha 0 the colour is returned unchanged, its own alpha included. Otherwise each
     * channel is scaled by 1 - alpha/255 and rounded, and the result is opaque. Example: channel
     * 200 with alpha 51 gives 200 * 0.8 + 0.5 = 160.5, which truncates to 160.
     */
    private static int calculateStatusColor(int color, int alpha) {
        if (alpha == 0) {
            return color;
        }
        float a = 1 - alpha / 255f;
        int red = (int) (((color >> 16) & 0xff) * a + 0.5);
        int green = (int) (((color >> 8) & 0xff) * a + 0.5);
        int blue = (int) ((color & 0xff) * a + 0.5);
        return 0xff << 24 | red << 16 | green << 8 | blue;
    }

    private static StatusBarView findStatusBarView(ViewGroup decorView) {
        for (int i = 0; i < decorView.getChildCount(); i++) {
            // Only direct children of the decor view are searched.
            if (decorView.getChildAt(i) instanceof StatusBarView) {
                return (StatusBarView) decorView.getChildAt(i);
            }
        }
        return null;
    }

    private static StatusBarView createStatusBarView(Activity activity, int color) {
        StatusBarView statusBarView = new StatusBarView(activity);
        // FrameLayout params with Gravity.TOP pin the view to the top of the decor view, at the
        // height of the status bar.
        statusBarView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.getStatusBarHeight(activity), Gravity.TOP));
        statusBarView.setBackgroundColor(color);
        return statusBarView;
    }

    /**
     * fit 为 true 时内容布局让出状态栏位置，false 时内容铺到状态栏下。
     */
    private static void setRootView(Activity activity, boolean fit) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Does nothing when no content frame is found.
        if (content == null) {
            return;
        }
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Clipping to padding follows fit, so with fit false children may also draw into
                // the padding area.
                child.setFitsSystemWindows(fit);
                ((ViewGroup) child).setClipToPadding(fit);
            }
        }
    }
}
