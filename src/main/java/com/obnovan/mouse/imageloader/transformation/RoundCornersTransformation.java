/*
 * Glide transformation that redraws a bitmap at its own size with rounded corners. It can round
 * all four corners, or only a chosen corner or side. transform paints through a CLAMP BitmapShader
 * of the source, so every rectangle and pie-slice arc the corner helpers draw copies the matching
 * source pixels. Each helper builds its shape from rectangles plus quarter-circle arcs. The
 * radius, its doubled diameter and the corner type are set in the constructor and shared by every
 * helper, and getId puts all three into the cache key.
 */
package com.obnovan.mouse.imageloader.transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Image Transformation Class
 */
public class RoundCornersTransformation implements Transformation<Bitmap> {

    /**
     * bitmap pool
     */
    private BitmapPool bitmapPool;

    /**
     * corner type
     */
    private CornerType cornerType;

    /**
     * corner diameter
     */
    private int diameter;

    /**
     * corner radius
     */
    private int radius;

    /**
     * The diameter is precomputed as twice the radius because every arc is drawn inside a
     * diameter-sized box. Radius 10 gives 20 px boxes at each rounded corner.
     */
    public RoundCornersTransformation(BitmapPool pool, int radius, CornerType cornerType) {
        this.bitmapPool = pool;
        this.radius = radius;
        this.diameter = radius * 2;
        this.cornerType = cornerType;
    }

    /**
     * Which corners to round: a single corner, the two corners on one side, or ALL for all four.
     */
    public enum CornerType {
        ALL,
        LEFT_TOP,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_BOTTOM,
        LEFT,
        RIGHT,
        BOTTOM,
        TOP
    }

    /**
     * Bitmap Transformation to Bitmap
     * @param resource resource
     * @param outWidth width
     * @param outHeight height
     * @return Transformed Bitmap Object
     */
    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        // The output keeps the source's size; outWidth and outHeight are not used.
        Bitmap source = resource.get();
        int width = source.getWidth();
        int height = source.getHeight();

        // A pooled bitmap of the same size is reused when available; otherwise a new one is
        // created.
        Bitmap result = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The shader is aligned at the origin, so a shape drawn at (x, y) on the canvas shows the
        // source pixel at the same (x, y).
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        drawCorners(canvas, paint, width, height);
        // The result is wrapped with the same pool, so Glide can hand the bitmap back to that pool
        // when it is released.
        return BitmapResource.obtain(result, bitmapPool);
    }

    /**
     * cornerType must not be null, because switching on a null enum throws NullPointerException.
     * ALL has no case of its own and lands in default, which draws one round rect with the radius
     * on every corner.
     */
    private void drawCorners(Canvas canvas, Paint paint, float width, float height) {
        switch (cornerType) {
            case LEFT_TOP:
                drawTopLeftCorner(canvas, paint, width, height);
                break;
            case LEFT_BOTTOM:
                drawBottomLeftCorner(canvas, paint, width, height);
                break;
            case RIGHT_TOP:
                drawTopRightCorner(canvas, paint, width, height);
                break;
            case RIGHT_BOTTOM:
                drawBottomRightCorner(canvas, paint, width, height);
                break;
            case LEFT:
                drawLeftCorners(canvas, paint, width, height);
                break;
            case RIGHT:
                drawRightCorners(canvas, paint, width, height);
                break;
            case BOTTOM:
                drawBottomCorners(canvas, paint, width, height);
                break;
            case TOP:
                drawTopCorners(canvas, paint, width, height);
                break;
            default:
                canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
                break;
        }
    }

    /**
     * Every corner stays square except the top left. Example with radius 10 on a 100x80 bitmap:
     * the right strip is (10,0,100,80) and the lower left strip is (0,10,10,80). The arc box is
     * (0,0,20,20), swept from 180 to 270 degrees. Android measures angles clockwise from the
     * positive x axis, so that sweep is the upper-left quarter.
     */
    private void drawTopLeftCorner(Canvas canvas, Paint paint, float width, float height) {

        // right
        RectF rightRect = new RectF(radius, 0, width, height);
        canvas.drawRect(rightRect, paint);

        // bottom left
        RectF bottomRect = new RectF(0, radius, radius, height);
        canvas.drawRect(bottomRect, paint);

        // top left corner
        RectF leftRect = new RectF(0, 0, diameter, diameter);
        canvas.drawArc(leftRect, 180, 90, true, paint);
    }

    /**
     * Only the bottom left is rounded. The top strip stops at height - radius and the bottom strip
     * starts at x = radius. The arc sweeps from 90 to 180 degrees, the lower-left quarter of a box
     * that touches the bottom edge.
     */
    private void drawBottomLeftCorner(Canvas canvas, Paint paint, float width, float height) {

        // top
        RectF topRect = new RectF(0, 0, width, height - radius);
        canvas.drawRect(topRect, paint);

        // bottom right
        RectF bottomRect = new RectF(radius, height - radius, width, height);
        canvas.drawRect(bottomRect, paint);

        // left bottom corner
        RectF leftRect = new RectF(0, height - diameter, diameter, height);
        canvas.drawArc(leftRect, 90, 90, true, paint);
    }

    /**
     * Only the top right is rounded. The left strip ends at width - radius, and the strip under
     * the corner starts at y = radius. The arc sweeps from 270 to 360 degrees, the upper-right
     * quarter.
     */
    private void drawTopRightCorner(Canvas canvas, Paint paint, float width, float height) {

        // left
        RectF leftRect = new RectF(0, 0, width - radius, height);
        canvas.drawRect(leftRect, paint);

        // bottom right
        RectF bottomRect = new RectF(width - radius, radius, width, height);
        canvas.drawRect(bottomRect, paint);

        // top right corner
        RectF rightRect = new RectF(width - diameter, 0, width, diameter);
        canvas.drawArc(rightRect, 270, 90, true, paint);
    }

    /**
     * Only the bottom right is rounded. The top strip ends at height - radius, and the bottom
     * strip ends at width - radius. The arc sweeps from 0 to 90 degrees, the lower-right quarter.
     */
    private void drawBottomRightCorner(Canvas canvas, Paint paint, float width, float height) {

        // top
        RectF topRect = new RectF(0, 0, width, height - radius);
        canvas.drawRect(topRect, paint);

        // bottom left
        RectF leftRect = new RectF(0, height - radius, width - radius, height);
        canvas.drawRect(leftRect, paint);

        // bottom right corner
        RectF rightRect = new RectF(width - diameter, height - diameter, width, height);
        canvas.drawArc(rightRect, 0, 90, true, paint);
    }

    /**
     * Both left corners are rounded. The inner left strip fills the gap between the two arcs: for
     * height 80 and radius 10, it spans y = 10 to 70 across x = 0 to 10.
     */
    private void drawLeftCorners(Canvas canvas, Paint paint, float width, float height) {

        //right rect
        RectF rightRect = new RectF(radius, 0, width, height);
        canvas.drawRect(rightRect, paint);

        //inner left rect
        RectF innerRect = new RectF(0, radius, radius, height - radius);
        canvas.drawRect(innerRect, paint);

        //top left corner
        RectF topLeftRect = new RectF(0, 0, diameter, diameter);
        canvas.drawArc(topLeftRect, 180, 90, true, paint);

        //bottom left corner
        RectF bottomLeftRect = new RectF(0, height - diameter, diameter, height);
        canvas.drawArc(bottomLeftRect, 90, 90, true, paint);
    }

    /**
     * Both right corners are rounded. The inner strip runs from width - radius to width, between y
     * = radius and height - radius. The arcs sweep 270 to 360 and 0 to 90.
     */
    private void drawRightCorners(Canvas canvas, Paint paint, float width, float height) {

        //left rect
        RectF leftRect = new RectF(0, 0, width - radius, height);
        canvas.drawRect(leftRect, paint);

        //inner right rect
        RectF innerRect = new RectF(width - radius, radius, width, height - radius);
        canvas.drawRect(innerRect, paint);

        //top right corner
        RectF topRightRect = new RectF(width - diameter, 0, width, diameter);
        canvas.drawArc(topRightRect, 270, 90, true, paint);

        //bottom right corner
        RectF bottomRightRect = new RectF(width - diameter, height - diameter, width, height);
        canvas.drawArc(bottomRightRect, 0, 90, true, paint);
    }

    /**
     * Both top corners are rounded. The body starts at y = radius, and the inner top strip fills x
     * = radius to width - radius above it. The arcs sweep 180 to 270 and 270 to 360.
     */
    private void drawTopCorners(Canvas canvas, Paint paint, float width, float height) {

        //bottom rect
        RectF bottomRect = new RectF(0, radius, width, height);
        canvas.drawRect(bottomRect, paint);

        //inner top rect
        RectF topRect = new RectF(radius, 0, width - radius, radius);
        canvas.drawRect(topRect, paint);

        //top left corner
        RectF topLeftRect = new RectF(0, 0, diameter, diameter);
        canvas.drawArc(topLeftRect, 180, 90, true, paint);

        //top right corner
        RectF topRightRect = new RectF(width - diameter, 0, width, diameter);
        canvas.drawArc(topRightRect, 270, 90, true, paint);
    }

    /**
     * Both bottom corners are rounded. The body ends at height - radius, and the inner bottom
     * strip fills x = radius to width - radius below it. The arcs sweep 90 to 180 and 0 to 90.
     */
    private void drawBottomCorners(Canvas canvas, Paint paint, float width, float height) {

        //top rect
        RectF topRect = new RectF(0, 0, width, height - radius);
        canvas.drawRect(topRect, paint);

        //inner bottom rect
        RectF bottomRect = new RectF(radius, height - radius, width - radius, height);
        canvas.drawRect(bottomRect, paint);

        //bottom left corner
        RectF bottomLeftRect = new RectF(0, height - diameter, diameter, height);
        canvas.drawArc(bottomLeftRect, 90, 90, true, paint);

        //bottom right corner
        RectF bottomRightRect = new RectF(width - diameter, height - diameter, width, height);
        canvas.drawArc(bottomRightRect, 0, 90, true, paint);
    }


    /**
     * The id is built from radius, diameter and corner type.
     */
    @Override
    public String getId() {
        return "RoundedTransformation(radius=" + radius + ", diameter=" + diameter + ", cornerType=" + cornerType + ")";
    }

}
