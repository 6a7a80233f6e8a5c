/*
 * Each call to run adds six icon ImageViews anchored at bottom center. It animates each one
 * outward, larger and fading, with a 40 ms stagger, and each removes itself when its animation
 * ends. The bitmap comes from setmBitmap; on a first run without one, a star is drawn and kept in
 * mBitmap for later runs. Calls may overlap, since each adds its own short-lived views.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnovan.utils.CommonUtils;

import java.util.Random;

/**
 * 点击炸弹 / 鲜花时的迸发动画：run() 从底部中间向上散开几个图标，放大后淡出并移除。
 * 未设置图片时画一个黄色五角星。
 */
public class StarViewGroup extends FrameLayout {
    private static final int COUNT = 6;
    private static final long DURATION = 800;

    private Bitmap mBitmap;
    private final Random random = new Random();

    public StarViewGroup(Context context) {
        this(context, null);
    }

    public StarViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the icons draw past their own bounds as they grow to up to twice their size.
        setClipChildren(false);
    }

    public void setmBitmap(int resId) {
        mBitmap = BitmapFactory.decodeResource(getResources(), resId);
    }

    public void run() {
        if (mBitmap == null) {
            mBitmap = createStar(CommonUtils.dipToPx(getContext(), 20));
        }
        int size = CommonUtils.dipToPx(getContext(), 20);
        // Spread distance is the view height, but at least 80dp, so a short view still gets a
        // visible burst.
        int rise = Math.max(getHeight(), CommonUtils.dipToPx(getContext(), 80));
        for (int i = 0; i < COUNT; i++) {
            final ImageView star = new ImageView(getContext());
            star.setImageBitmap(mBitmap);
            addView(star, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            // 扇形散开：横向 -rise/2 ~ rise/2，纵向向上 rise/2 ~ rise
            float dx = (random.nextFloat() - 0.5f) * rise;
            // Example with rise 300 px: nextFloat 0.8 gives dx = 0.3 * 300 = 90, and 0.2 gives dy
            // = -(0.5 + 0.1) * 300 = -180.
            float dy = -(0.5f + random.nextFloat() * 0.5f) * rise;
            float scale = 1f + random.nextFloat();
            star.animate()
                    .translationX(dx)
                    .translationY(dy)
                    .scaleX(scale)
                    .scaleY(scale)
                    .alpha(0f)
                    .setStartDelay(i * 40L)
                    .setDuration(DURATION)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Each icon removes itself, so the group does not keep growing over
                            // repeated runs.
                            removeView(star);
                        }
                    })
                    .start();
        }
    }

    private static Bitmap createStar(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0xFF, 0xC8, 0x2E));
        Path path = new Path();
        float c = size / 2f;
        // Ten points alternate between outer radius c and inner radius 0.4c, 36 degrees apart,
        // starting at -90 degrees so the first point is at top center. For size 40 that point is
        // (20, 0).
        for (int i = 0; i < 10; i++) {
            float r = (i % 2 == 0) ? c : c * 0.4f;
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float x = (float) (c + r * Math.cos(angle));
            float y = (float) (c + r * Math.sin(angle));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
