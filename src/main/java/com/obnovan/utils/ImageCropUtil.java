/*
 * Each launcher only starts a system screen, and the caller matches its request code in
 * onActivityResult. decodeBitmap and getPathFromUri then read what came back. takePhoto and
 * cropImage write to uris the caller chooses. clearCache deletes the two fixed files that
 * CommonUtils names.
 */
package com.obnovan.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * Picks, takes and crops photos through the system's gallery, camera and crop screens; the
 * results come back to the activity's onActivityResult with the request code given.
 */
public class ImageCropUtil {

    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void takePhoto(Activity activity, Uri output, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full picture to output rather than returning a thumbnail. The
        // write grant lets it do so when output is a content uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Crops in to out with the aspect aspectX:aspectY and an outputX by outputY picture. */
    public static void cropImage(Activity activity, Uri in, Uri out, int aspectX, int aspectY,
                                 int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(in, "image/*");
        // The crop screen needs read access to in. It writes its result to out, since return-data
        // false keeps the picture out of the result intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, requestCode);
    }

    public static Bitmap decodeBitmap(Uri uri, Context context) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Null when the stream cannot be opened or decoded; failures are logged rather than
            // thrown.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.e("ImageCropUtil", "decode " + uri + ": " + e);
            return null;
        } finally {
            try {
                // Errors on close are ignored so they cannot replace the decode result.
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** The file path behind a gallery uri (content:// or file://). */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file uri already holds the path.
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } finally {
            cursor.close();
        }
    }

    /** Deletes the photo and crop files left from the last pick. */
    public static void clearCache() {
        CommonUtils.getPhotoFile().delete();
        CommonUtils.getCropPhotoFile().delete();
    }
}
