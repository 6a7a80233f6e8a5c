// Stand-in for imagepicker (com.lzy.imagepicker): how the picker shows local image files.
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {

    /** Grid thumbnail of the file at path; width and height are a size hint (0 = view size). */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    /** Full-size preview of the file at path. */
    void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
