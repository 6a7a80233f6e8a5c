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
    @Override
    public void displayImage(Context context, String imgUrl, int defaultRes, ImageView imgView) {
        loadWithListener(context, imgUrl, defaultRes, imgView);
    }

    @Override
    public void displayBitmap(Bitmap bitmap, ImageView imgView) {
        //把Bitmap转换成byte数组
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The bitmap is re-encoded into PNG bytes and those bytes are loaded. PNG is lossless, so
        // the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        byte[] array = os.toByteArray();
        // If the view has no context, nothing is loaded, but the bitmap has already been
        // compressed.
        if (imgView.getContext() != null) {
            Glide.c(imgView.getContext()).a(array).a(imgView);
        }
    }

    @Override
    public void displayRoundedBitmap(Bitmap bitmap, ImageView imgView) {
        //把Bitmap转换成byte数组
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        byte[] array = os.toByteArray();

        if (imgView.getContext() != null) {
            // Same byte path as displayBitmap, with a CircleBorderTransformation built from the
            // view's context.
            Glide.c(imgView.getContext()).a(array)
                    .a(new CircleBorderTransformation(imgView.getContext()))
                    .a(imgView);
        }
    }

    @Override
    public void displayFromUrl(String url, ImageView imageView) {
        if (imageView.getContext() != null) {
            Glide.c(imageView.getContext())
                    .a(url)
                    .a(imageView.getDrawable())
                    .a(DiskCacheStrategy.SOURCE)
                    .a(imageView);
        }
    }

    @Override
    public void showResource(int imgRes, ImageView imgView) {
        if (imgView.getContext() != null) {
            Glide.c(imgView.getContext())
                    .a(Integer.valueOf(imgRes))
                    .a(imgView);
        }
    }

    @Override
    public void showRoundedResource(int imgRes, ImageView imgView) {
        if (imgView.getContext() != null) {
            Glide.c(imgView.getContext())
                    .a(Integer.valueOf(imgRes))
                    .d()
                    .a(new CircleBorderTransformation(imgView.getContext()))
                    .a(imgView);
        }
    }

    @Override
    public void displayWithPlaceholder(String url, int placeholderResId, ImageView imageView) {
        if (imageView.getContext() != null) {
            // Besides the placeholder, this also applies CircleBorderTransformation.
            // DiskCacheStrategy.SOURCE keeps the downloaded original on disk, not the transformed
            // result.
            Glide.c(imageView.getContext())
                    .a(url)
                    .b(placeholderResId)
                    .d()
                    .a(new CircleBorderTransformation(imageView.getContext()))
                    .a(DiskCacheStrategy.SOURCE)//原始图
                    .a(imageView);
        }
    }

    @Override
    public void displayWithError(String url, int placeholderResId, int errorResId, ImageView imageView) {
        if (imageView.getContext() != null) {
            // Works like displayWithPlaceholder with an added error resource, and the circle
            // transformation is applied here too.
            Glide.c(imageView.getContext())
                    .a(url)
                    .b(placeholderResId)
                    .c(errorResId)
                    .d()
                    .a(new CircleBorderTransformation(imageView.getContext()))
                    .a(DiskCacheStrategy.SOURCE)//原始图
                    .a(imageView);
        }
    }

    @Override
    public void displayRounded(Context context, String imageUrl, int idRes, int roundingRadius, ImageView imageView) {
        // Uses the caller's context directly, with no null check, unlike the view-based methods.
        // The two transformations run in the listed order, so the corners are rounded on the
        // output of the first. The radius is in dp.
        Glide.c(context)
                .a(imageUrl)
                .b(idRes)
                .c()
                .a(
                        new com.bumptech.glide.load.resource.bitmap.e(context),
                        new RoundedCornerTransformation(context, roundingRadius)
                )
                .a(DiskCacheStrategy.SOURCE)//原始图
                .a(imageView);
    }

    @Override
    public void displayRoundedWithError(Context context, String imageUrl, int errorRes, int idRes, int roundingRadius, ImageView imageView) {
        // Error resource comes before the default resource, matching the interface's resError and
        // defaultRes order.
        Glide.c(context)
                .a(imageUrl)
                .c(errorRes)
                .b(idRes)
                .c()
                .a(
                        new com.bumptech.glide.load.resource.bitmap.e(context),
                        new RoundedCornerTransformation(context, roundingRadius)
                )
                .a(DiskCacheStrategy.SOURCE)//原始图
                .a(imageView);
    }

    @Override
    public void displayWithRadius(String url, int placeholderResId, ImageView imageView, float radius, int borderColor) {
        if (imageView.getContext() != null) {
            // radius and borderColor go to the CircleBorderTransformation constructor. The other
            // circle methods use its context-only form.
            Glide.c(imageView.getContext())
                    .a(url)
                    .b(placeholderResId)
                    .d()
                    .a(new CircleBorderTransformation(imageView.getContext(), radius, borderColor))
                    .a(DiskCacheStrategy.SOURCE)//原始图
                    .a(imageView);
        }
    }

    @Override
    public void displayCircle(String imgUrl, ImageView imgView) {
        if (imgView.getContext() != null) {
            // No transformation is added here. The whole request is built in loadAsBitmap.
            loadAsBitmap(imgView.getContext(), imgUrl, imgView);
        }
    }

    @Override
    public void clearDiskCache(final Context context) {// Glide清除文件缓存
        try {
            // On the main thread the disk clear is moved to a new thread. On any other thread it
            // runs inline and blocks the caller. The try covers only starting the thread, not
            // failures inside it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.b(context.getApplicationContext()).i();
                    }
                }).start();
            } else {
                Glide.b(context.getApplicationContext()).i();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearMemory(Context context) { // Glide清除内存缓存
        try {
            // Memory is cleared only when called on the main thread. From any other thread this
            // does nothing.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Glide.b(context.getApplicationContext()).h();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getCacheSize(Context context) {
        // Returns an empty string if locating or measuring the cache folder throws.
        String cacheSize = "";
        try {
            cacheSize = ImageFileUtils.formatFileSize(ImageFileUtils.getFolderSize(Glide.a(context.getApplicationContext())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheSize;
    }

    private void loadWithListener(Context context, String imageUrl, int defaultRes, final ImageView imageView) {
        long time = System.currentTimeMillis();
        Glide.c(context)
                .a(imageUrl)
                .b(defaultRes)
                .a(DiskCacheStrategy.SOURCE)//原始图
                .a(new RequestListener<String, GlideDrawable>() {
                    // Both callbacks return false, so the listener only observes and the request
                    // still delivers its result to the view.
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .a(imageView);
    }

    private void loadAsBitmap(Context context, String imageUrl, final ImageView imageView) {
        long time = System.currentTimeMillis();
        Glide.c(context)
                .a(imageUrl)
                .j()
                .a(true)
                .a(DiskCacheStrategy.SOURCE)//原始图
                .a(new RequestListener<String, com.bumptech.glide.load.resource.c.b>() {
                    // Returning false leaves delivery to the view unchanged. This listener has no
                    // other effect.
                    @Override
                    public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.c.b> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.c.b resource, String model, Target<com.bumptech.glide.load.resource.c.b> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .a(imageView);
    }
}
