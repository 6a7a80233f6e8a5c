/*
 * Glide bitmap transformation that redraws a bitmap with rounded corners by painting a shader of
 * the source through a rounded rectangle of the same size. The radius is given in dp and stored in
 * px. getId folds the radius into Glide's cache key, so different radii are cached separately.
 */
package com.obnovan.mouse.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * 描述：圆角Transformation
 */
public class RoundedCornerTransformation extends BitmapTransformation {
    /**
     * 圆角大小
     */
    private float radius = 0f;

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param dp      圆角大小
     */
    public RoundedCornerTransformation(Context context, int dp) {
        super(context);
        // Uses the system display density rather than the context's. For example, 8 dp at density
        // 3 gives a 24 px radius.
        radius = Resources.getSystem().getDisplayMetrics().density * dp;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are ignored, so the result keeps the input's size. This is why
        // displayRounded applies CenterCrop first.
        return roundBitmap(pool, toTransform);
    }

    @Override
    public String getId() {
        // This id becomes part of Glide's cache key. For example, a 24 px radius gives the class
        // name followed by 24, so results for different radii are never mixed up.
        return getClass().getName() + Math.round(radius);
    }

    /**
     * 为Bitmap设置圆角
     *
     * @param pool   BitmapPool
     * @param bitmap 原始bitmap
     * @return Bitmap
     */
    private Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        // A pooled ARGB_8888 bitmap of the same size is reused when one exists. The pool returns
        // null otherwise, so a new bitmap is created.
        Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
        // The CLAMP shader maps the source pixel for pixel onto the rectangle, and only pixels
        // inside the rounded shape are painted, so the four corners are not drawn.
        canvas.drawRoundRect(rectF, radius, radius, paint);

        return result;
    }
}
