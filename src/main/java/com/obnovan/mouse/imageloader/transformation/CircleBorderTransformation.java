/*
 * Glide bitmap transformation that turns a source image into a round bitmap and, when a border
 * paint exists, strokes a colored ring over its edge. transform chooses a path from the diameter
 * field. When diameter is positive, the image is scaled into a rounded square and laid over a
 * filled mask of that size, through maskToRoundRect and then drawBorderedImage. Otherwise
 * cropToCircle center-crops the source and paints it through a bitmap shader. The border width and
 * paint are set at construction, and they feed both the drawing and getId.
 */
package com.obnovan.mouse.imageloader.transformation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.obnovan.mouse.imageloader.ImageFileUtils;

/**
 * Circle image with border
 */
public class CircleBorderTransformation extends BitmapTransformation {

    /**
     * bitmap diameter
     */
    private int diameter;

    private int cornerStyle;

    /**
     * border width
     */
    private float borderWidth;

    /**
     * border paint
     */
    private Paint borderPaint;

    /**
     * background color
     */
    private int fillColor;

    {
        // The instance initializer runs before either constructor body, so both constructors start
        // with a zero diameter and a zero fill color. With diameter at zero, transform takes the
        // circle path.
        cornerStyle = 0;
        diameter = 0;
        fillColor = 0;
    }

    /**
     * No border: borderWidth stays 0 and borderPaint stays null. The circle is then cut from the
     * full shorter side, and no ring is drawn.
     */
    public CircleBorderTransformation(Context context) {
        super(context);
    }

    /**
     * constructor
     * @param context context
     * @param borderWidth border width
     * @param borderColor border color
     */
    public CircleBorderTransformation(Context context, float borderWidth, int borderColor) {
        super(context);
        this.borderWidth = borderWidth * Resources.getSystem().getDisplayMetrics().density;
        // ImageFileUtils.dp2px supplies the pixel width that is used both for the stroke and for
        // every inset and radius offset below.
        this.borderWidth = ImageFileUtils.dp2px(context, borderWidth);
        borderPaint = new Paint();
        borderPaint.setDither(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        // STROKE paints only the ring, centered on the circle's path, so half the width lies
        // inside the radius and half outside. cropToCircle pulls the radius in by half the width
        // so the ring stays inside the bitmap.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(this.borderWidth);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // A diameter of zero or less selects the circle path. That path ignores outWidth and
        // outHeight and sizes the result from the source's shorter side.
        return diameter > 0 ?
                cropToRoundedSquare(pool, toTransform, outWidth, outHeight) :
                cropToCircle(pool, toTransform);
    }

    /**
     * crop original bitmap to circle, and draw border if needed
     * @param pool pool
     * @param toTransform bitmap
     * @return circle bitmap with border
     */
    private Bitmap cropToCircle(BitmapPool pool, Bitmap toTransform) {
        // A null source yields null instead of throwing.
        if (toTransform == null) {
            return null;
        } else {
            // The crop side is the shorter source side minus half the border width, truncated to
            // an int. Example: a 200x300 source with a 4 px border gives 200 - 2 = 198.
            int width = (int) (Math.min(toTransform.getWidth(), toTransform.getHeight()) - this.borderWidth / 2.0F);
            // The offsets split the leftover space evenly to center the crop. For the 200x300
            // example, (200-198)/2 = 1 and (300-198)/2 = 51, so the crop starts at (1, 51).
            Bitmap squared = Bitmap.createBitmap(toTransform, (toTransform.getWidth() - width)
                    / 2, (toTransform.getHeight() - width) / 2, width, width);
            // A pooled bitmap of exactly this size is reused when one exists. The pool can return
            // null, which is handled by creating a new bitmap.
            Bitmap result = pool.get(width, width, Bitmap.Config.ARGB_8888);

            if (result == null) {
                result = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // The CLAMP shader maps the square crop one to one onto the canvas, so drawing a
            // circle paints only the crop's pixels inside that circle.
            paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            float r = width / 2.0F;
            // The circle fills the whole square: the center and the radius are both half the side,
            // which is 99 for a 198 px side.
            canvas.drawCircle(r, r, r, paint);
            if (this.borderPaint != null) {
                // The ring's radius is pulled in by half the border width so its outer edge meets
                // the bitmap edge. With r = 99 and a 4 px border, the stroke centers at 97 and
                // covers 95 to 99.
                canvas.drawCircle(r, r, r - this.borderWidth / 2.0F, this.borderPaint);
            }

            return result;
        }
    }

    /**
     * crop to rounded square
     * @param pool pool
     * @param bitmap bitmap
     * @param outWidth outWidth
     * @param outHeight outHeight
     * @return cropped bitmap
     */
    private Bitmap cropToRoundedSquare(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        // Same null guard as the circle path.
        if (bitmap == null) {
            return null;
        } else {
            pool.get(diameter, diameter, Bitmap.Config.ARGB_8888);
            // The mask is a diameter-sized square. It is drawn in the fill color with corner radii
            // equal to the full side, which is more than half the side.
            Bitmap alphaMask = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);

            Canvas canvasAlphaMask = new Canvas(alphaMask);
            Paint alphaPaint = new Paint();
            alphaPaint.setColor(fillColor);
            alphaPaint.setAntiAlias(true);
            Rect bounds = new Rect(0, 0, diameter, diameter);
            canvasAlphaMask.drawRoundRect(new RectF(bounds), diameter, diameter, alphaPaint);
            // The filled mask goes through maskToRoundRect with the same fill color. The resulting
            // outer shape is what shows as the border around the image.
            Bitmap mask = maskToRoundRect(alphaMask, diameter, fillColor);
            // The image is shrunk by the border width on each side. For a diameter of 100 and a 4
            // px border it becomes 92 px square. Passing fill color 0 makes maskToRoundRect use
            // opaque white, so the image keeps full alpha.
            Bitmap image = maskToRoundRect(bitmap, (int)(diameter - 2.0F * this.borderWidth), 0);
            return drawBorderedImage(mask, image);
        }
    }

    /**
     * set the round rect of the bitmap
     * @param bitmap bitmap
     * @param diameter diameter
     * @param fillColor fillColor
     * @return rounded bitmap
     */
    public Bitmap maskToRoundRect(Bitmap bitmap, int diameter, int fillColor) {
        Bitmap roundrectBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvasAvatar = new Canvas(roundrectBitmap);
        // SRC_IN keeps only this color's alpha. A fill color of 0 is fully transparent, so it is
        // swapped for -1 (opaque white); otherwise the bitmap drawn over it would not show.
        int color = fillColor == 0 ? -1 : fillColor;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, diameter, diameter);
        RectF rectf = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears the new bitmap to transparent so that pixels outside the rounded shape stay
        // empty.
        canvasAvatar.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvasAvatar.drawRoundRect(rectf, diameter, diameter, paint);
        // With SRC_IN, the source is drawn only where the rounded shape already has alpha, which
        // clips it to that shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source is first scaled to diameter x diameter, so a non-square source is stretched
        // rather than cropped.
        canvasAvatar.drawBitmap(Bitmap.createScaledBitmap(bitmap, diameter, diameter, true), rect, rect, paint);
        return roundrectBitmap;
    }


    /**
     * draw border to canvas
     * @param alphaMask alphaMask
     * @param bitmap bitmap
     * @return bitmap with border
     */
    private Bitmap drawBorderedImage(Bitmap alphaMask, Bitmap bitmap) {
        // The mask is drawn first at full size. The image then goes on top, inset by the border
        // width on every side, so a ring of the mask shows around it.
        Bitmap result = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(Bitmap.createScaledBitmap(alphaMask, diameter, diameter, true), new Rect(0, 0, diameter, diameter), new Rect(0, 0, diameter, diameter), null);
        // Example: with diameter 100 and a 4 px border, the image is scaled to 92x92 and placed at
        // (4,4)-(96,96). Each coordinate is truncated to an int.
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, (int)(diameter - borderWidth * 2.0F), (int)(diameter - borderWidth * 2.0F), true), new Rect(0, 0, (int)(diameter - borderWidth * 2.0F), (int)(diameter - borderWidth * 2.0F)), new Rect((int)borderWidth, (int)borderWidth, (int)(diameter - borderWidth), (int)(diameter - borderWidth)), null);
        return result;
    }

    @Override
    public String getId() {
        // The border settings are part of the id, so each border gets its own cache entry.
        return this.getClass().getName() + "(borderWidth=" + borderWidth + ", borderColor="
                + (borderPaint != null ? borderPaint.getColor() : 0) + ")";
    }
}
