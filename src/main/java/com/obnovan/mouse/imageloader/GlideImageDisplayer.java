/*
 * Implements ImageDisplayer on top of Glide. Each display method builds one Glide request for the
 * view by choosing a model (URL, resource id, or the PNG bytes of a Bitmap), placeholder and error
 * drawables, transformations and a disk cache strategy, then ends with into(imageView). Most
 * methods take Glide's context from the view behind a null check. displayRounded and
 * displayRoundedWithError use the context they are given. displayImage and displayGif go through
 * private helpers that attach a RequestListener, the cache methods wrap Glide's clear calls in
 * thread checks, and getCacheSize measures Glide's photo cache folder through ImageFileUtils.
 */
package com.obnovan.mouse.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obnovan.mouse.imageloader.transformation.CircleBorderTransformation;

import java.io.ByteArrayOutputStream;

/**
 * Glide实现的图片加载
 */

public class GlideImageDisplayer implements ImageDisplayer {
    /**
     * Passes the caller's context on to loadWithListener, which sets only a placeholder and no
     * error drawable.
     */
    @Override
    public void displayImage(Context context, String imgUrl, int defaultRes, ImageView imgView) {
        loadWithListener(context, imgUrl, defaultRes, imgView);
    }

    @Override
    public void displayBitmap(Bitmap bitmap, ImageView imgView) {
        //把Bitmap转换成byte数组
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Encoding the Bitmap as PNG bytes lets Glide decode it like any other source. PNG is
        // lossless, so the quality value 100 has no effect. The encoding runs on the calling
        // thread.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        byte[] array = os.toByteArray();
        if (imgView.getContext() != null) {
            Glide.with(imgView.getContext()).load(array).into(imgView);
        }
    }

    @Override
    public void displayRoundedBitmap(Bitmap bitmap, ImageView imgView) {
        //把Bitmap转换成byte数组
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        byte[] array = os.toByteArray();

        if (imgView.getContext() != null) {
            // Same PNG round trip as displayBitmap, then the decoded image is drawn through the
            // context-only form of CircleBorderTransformation.
            Glide.with(imgView.getContext()).load(array)
                    .transform(new CircleBorderTransformation(imgView.getContext()))
                    .into(imgView);
        }
    }

    @Override
    public void displayFromUrl(String url, ImageView imageView) {
        if (imageView.getContext() != null) {
            // The view's current drawable is the placeholder, so the previous image stays visible
            // until the new one arrives. SOURCE stores the downloaded original on disk rather than
            // the resized result, so later loads at other sizes reuse it.
            Glide.with(imageView.getContext())
                    .load(url)
                    .placeholder(imageView.getDrawable())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
        }
    }

    @Override
    public void showResource(int imgRes, ImageView imgView) {
        if (imgView.getContext() != null) {
            // Boxing to Integer makes Glide treat the value as an Android resource id rather than
            // as a string path.
            Glide.with(imgView.getContext())
                    .load(Integer.valueOf(imgRes))
                    .into(imgView);
        }
    }

    @Override
    public void showRoundedResource(int imgRes, ImageView imgView) {
        if (imgView.getContext() != null) {
            // dontAnimate drops the default fade, so the circular result replaces the view's
            // content at once.
            Glide.with(imgView.getContext())
                    .load(Integer.valueOf(imgRes))
                    .dontAnimate()
                    .transform(new CircleBorderTransformation(imgView.getContext()))
                    .into(imgView);
        }
    }

    @Override
    public void displayWithPlaceholder(String url, int placeholderResId, ImageView imageView) {
        if (imageView.getContext() != null) {
            // Besides the placeholder, the loaded image is drawn by CircleBorderTransformation.
            // dontAnimate keeps the placeholder from fading into the transformed result.
            Glide.with(imageView.getContext())
                    .load(url)
                    .placeholder(placeholderResId)
                    .dontAnimate()
                    .transform(new CircleBorderTransformation(imageView.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)//原始图
                    .into(imageView);
        }
    }

    @Override
    public void displayWithError(String url, int placeholderResId, int errorResId, ImageView imageView) {
        if (imageView.getContext() != null) {
            // Same as displayWithPlaceholder, plus error(errorResId), which Glide shows instead of
            // the image when the load fails.
            Glide.with(imageView.getContext())
                    .load(url)
                    .placeholder(placeholderResId)
                    .error(errorResId)
                    .dontAnimate()
                    .transform(new CircleBorderTransformation(imageView.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)//原始图
                    .into(imageView);
        }
    }

    @Override
    public void displayRounded(Context context, String imageUrl, int idRes, int roundingRadius, ImageView imageView) {
        // CenterCrop runs before RoundedCornerTransformation. The image is first cropped to the
        // view's size and only then has its corners rounded, because the rounding keeps whatever
        // size it receives. roundingRadius is in dp. There is no null check here, and Glide is
        // bound to the given context.
        Glide.with(context)
                .load(imageUrl)
                .placeholder(idRes)
                .crossFade()
                .transform(
                        new com.bumptech.glide.load.resource.bitmap.CenterCrop(context),
                        new RoundedCornerTransformation(context, roundingRadius)
                )
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)//原始图
                .into(imageView);
    }

    @Override
    public void displayRoundedWithError(Context context, String imageUrl, int errorRes, int idRes, int roundingRadius, ImageView imageView) {
        // Same pipeline as displayRounded, with errorRes shown on failure. The error id comes
        // before the placeholder id in the parameter list, so swapping them changes which image
        // appears when.
        Glide.with(context)
                .load(imageUrl)
                .error(errorRes)
                .placeholder(idRes)
                .crossFade()
                .transform(
                        new com.bumptech.glide.load.resource.bitmap.CenterCrop(context),
                        new RoundedCornerTransformation(context, roundingRadius)
                )
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)//原始图
                .into(imageView);
    }

    @Override
    public void displayWithBorder(String url, int placeholderResId, ImageView imageView, float borderWidth, int borderColor) {
        if (imageView.getContext() != null) {
            // borderWidth and borderColor go to the CircleBorderTransformation constructor. The other
            // circle methods use its context-only form.
            Glide.with(imageView.getContext())
                    .load(url)
                    .placeholder(placeholderResId)
                    .dontAnimate()
                    .transform(new CircleBorderTransformation(imageView.getContext(), borderWidth, borderColor))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)//原始图
                    .into(imageView);
        }
    }

    @Override
    public void displayGif(String imgUrl, ImageView imgView) {
        if (imgView.getContext() != null) {
            // No transformation is added here. The whole request is built in loadAsGif.
            loadAsGif(imgView.getContext(), imgUrl, imgView);
        }
    }

    @Override
    public void clearDiskCache(final Context context) {// Glide清除文件缓存
        // Glide requires clearDiskCache off the main thread. On the main thread the work moves to
        // a new thread and this method returns at once. On any other thread it runs inline and
        // blocks the caller until the files are gone.
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(context.getApplicationContext()).clearDiskCache();
                    }
                }).start();
            } else {
                Glide.get(context.getApplicationContext()).clearDiskCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearMemory(Context context) { // Glide清除内存缓存
        try {
            // Glide's clearMemory must run on the main thread, so it is called only there. From
            // any other thread this method does nothing.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Glide.get(context.getApplicationContext()).clearMemory();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getCacheSize(Context context) {
        String cacheSize = "";
        try {
            // Recursively sums the folder from Glide.getPhotoCacheDir and formats the result, for
            // example 1536 bytes gives "1.50KB". If anything in this chain throws, the empty
            // string is returned.
            cacheSize = ImageFileUtils.formatFileSize(ImageFileUtils.getFolderSize(Glide.getPhotoCacheDir(context.getApplicationContext())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheSize;
    }

    private void loadWithListener(Context context, String imageUrl, int defaultRes, final ImageView imageView) {
        long time = System.currentTimeMillis();
        // Both callbacks return false, which tells Glide the event was not handled, so Glide still
        // sets the loaded drawable or error state on the view itself.
        Glide.with(context)
                .load(imageUrl)
                .placeholder(defaultRes)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)//原始图
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    private void loadAsGif(Context context, String imageUrl, final ImageView imageView) {
        long time = System.currentTimeMillis();
        // asGif decodes only GIF data, so other formats end in onException. skipMemoryCache keeps
        // the frames out of the memory cache, and SOURCE disk caching avoids downloading the file
        // again.
        Glide.with(context)
                .load(imageUrl)
                .asGif()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)//原始图
                .listener(new RequestListener<String, com.bumptech.glide.load.resource.gif.GifDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.gif.GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.gif.GifDrawable resource, String model, Target<com.bumptech.glide.load.resource.gif.GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }
}
