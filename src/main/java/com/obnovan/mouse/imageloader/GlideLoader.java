/*
 * Adapts Glide to the image picker library's ImageLoader interface for showing local files. Each
 * path is wrapped in a file Uri and loaded with DiskCacheStrategy.ALL, which caches both the
 * source and the transformed result. The width and height arguments are ignored. Only displayImage
 * sets R.drawable.ic_default_image as placeholder and error image, and clearMemoryCache does
 * nothing.
 */
package com.obnovan.mouse.imageloader;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lzy.imagepicker.loader.ImageLoader;
import com.obnovan.mouse.R;

import java.io.File;

/**
 * 类描述：Glide加载器实现
 */
public class GlideLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        Glide.with(activity)
                .load(Uri.fromFile(new File(path)))
                .error(R.drawable.ic_default_image)
                .placeholder(R.drawable.ic_default_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        Glide.with(activity)
                .load(Uri.fromFile(new File(path)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into( imageView);
    }

    @Override
    public void clearMemoryCache() {
        //这里是清除缓存的方法,根据需要自己实现
    }
}
