/*
 * Handles images for posts and circles: getTempPhotoFile and getPathFromIntent locate the image a
 * camera or picker produced, and compressImageFile turns that path into the downscaled JPEG bytes
 * that are uploaded.
 */
package com.obnovan.mouse.im.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnovan.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Photos for posts and circles: where the camera writes, the file a picker returned, and the JPEG
 * that is uploaded.
 */
public class PhotoUtils {

    /** Longest side of an uploaded image, in pixels. */
    static final int MAX_SIDE = 1000;

    public static File getTempPhotoFile(Context context) {
        return ImageUtils.getTempPhotoFile(context);
    }

    /** The file path of the image a gallery pick returned (content or file uri), or null. */
    public static String getPathFromIntent(Context context, Intent data) {
        if (data != null && data.getData() != null && "file".equals(data.getData().getScheme())) {
            return data.getData().getPath();
        }
        return ImageUtils.getImagePath(context, data);
    }

    /** The image at path as a JPEG no larger than MAX_SIDE on its longest side; null if unreadable. */
    public static byte[] compressImageFile(String path) {
        // The first decode reads only the image size, so a huge photo is never fully loaded just
        // to measure it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample until the longest side fits. For example, a 4032×3024 image gives
        // 4032, 2016 and 1008 (still over 1000), then 504, so sample is 8. The result can end up
        // well under MAX_SIDE, and powers of two are what the decoder honors exactly.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        // Fresh options clear inJustDecodeBounds, so this decode returns pixels scaled by
        // 1/sample.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80. The bitmap is recycled once its bytes are in the stream, because only the
        // JPEG is returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
