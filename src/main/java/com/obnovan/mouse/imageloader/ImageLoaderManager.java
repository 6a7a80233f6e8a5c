/*
 * Process-wide facade that forwards each display and cache call to one ImageDisplayer, here
 * GlideImageDisplayer, so callers depend only on this class. getInstance lazily creates the single
 * instance under a class lock. Only two methods hold logic of their own. clearAllCache clears disk
 * and then memory with the application context. getCachedFilePath blocks on a Glide download and
 * returns the cached file's path.
 */
package com.obnovan.mouse.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * 图片加载管理器
 */

public class ImageLoaderManager {
    // 使用策略模式进行初始化
    private ImageDisplayer displayer = new GlideImageDisplayer();
    private static ImageLoaderManager instance = null;

    /**
     * Double-checked creation. The outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from creating two managers.
     */
    public static ImageLoaderManager getInstance() {
        if (instance == null) {
            synchronized (ImageLoaderManager.class) {
                if (instance == null) {
                    instance = new ImageLoaderManager();
                }
            }
        }
        return instance;
    }

    /**
     * 通用显示图片方法
     *
     * @param imgUrl
     * @param defaultRes
     * @param imgView
     */
    public void displayImage(String imgUrl, int defaultRes, ImageView imgView) {
        // The view supplies the context, so callers need not pass one.
        displayer.displayImage(imgView.getContext(), imgUrl, defaultRes, imgView);
    }

    public void showResource(int imgRes, ImageView imgView) {
        displayer.showResource(imgRes, imgView);
    }

    public void displayBitmap(Bitmap bitmap, ImageView imgView) {
        displayer.displayBitmap(bitmap, imgView);
    }

    public void displayRoundedBitmap(Bitmap bitmap, ImageView imgView) {
        displayer.displayRoundedBitmap(bitmap, imgView);
    }

    public void displayGif(String imgUrl, ImageView imgView) {
        displayer.displayGif(imgUrl, imgView);
    }

    /**
     * Unlike most methods here, the rounded variants take an explicit context, which
     * GlideImageDisplayer hands to Glide.with without checking the view.
     */
    public void displayRounded(Context context, String imgUrl, int defaultRes, int radius, ImageView imgView) {
        displayer.displayRounded(context, imgUrl, defaultRes, radius, imgView);
    }

    public void displayRoundedWithError(Context context, String imgUrl, int resError, int defaultRes, int radius, ImageView imgView) {
        displayer.displayRoundedWithError(context, imgUrl, resError, defaultRes, radius, imgView);
    }

    public void showRoundedResource(int imgRes, ImageView imgView) {
        displayer.showRoundedResource(imgRes, imgView);
    }

    public void displayWithPlaceholder(String url, int placeholderResId, ImageView imageView) {
        displayer.displayWithPlaceholder(url, placeholderResId, imageView);
    }

    public void displayWithError(String url, int placeholderResId, int errorResId, ImageView imageView) {
        displayer.displayWithError(url, placeholderResId, errorResId, imageView);
    }

    /**
     * 设置圆角加边框
     *
     * @param url              图片地址
     * @param placeholderResId 占位图资源id
     * @param imageView        imageview
     * @param borderWidth      边框宽度（dp）
     * @param borderColor      边框颜色
     */
    public void displayWithBorder(String url, int placeholderResId, ImageView imageView, float borderWidth, int borderColor) {
        displayer.displayWithBorder(url, placeholderResId, imageView, borderWidth, borderColor);
    }

    /**
     * 根据URL显示图片
     *
     * @param url       图片URL
     * @param imageView imageview
     */
    public void displayFromUrl(String url, ImageView imageView) {
        displayer.displayFromUrl(url, imageView);
    }

    /**
     * 清理磁盘缓存
     *
     * @param context 上下文
     */
    public void clearDiskCache(Context context) {
        displayer.clearDiskCache(context);
    }

    /**
     * 清理内存缓存
     *
     * @param context 上下文
     */
    public void clearMemory(Context context) {
        displayer.clearMemory(context);
    }

    /**
     * @description 清除所有的缓存
     */
    public void clearAllCache(Context context) {
        // Disk clearing runs first. On the main thread it moves to a background thread and returns
        // at once, and memory is then cleared. From a worker thread the disk is cleared
        // synchronously and memory is left untouched, because clearMemory acts only on the main
        // thread.
        clearDiskCache(context.getApplicationContext());
        clearMemory(context.getApplicationContext());
    }
    /**
     * 获取缓存大小
     *
     * @param context 上下文
     * @return
     */
    public String getCacheSize(Context context) {
        // Returns the formatted size of Glide's photo cache folder, or an empty string if
        // measuring throws.
        return displayer.getCacheSize(context);
    }

    /**
     * 获取图片缓存路径（会阻塞等待下载完成，不能在主线程中调用）
     *
     * @param context   上下文
     * @param url       链接地址
     * @param maxWidth  最大宽
     * @param maxHeight 最大高
     * @return
     */
    public String getCachedFilePath(Context context, String url, int maxWidth, int maxHeight) {
        String filePath = null;
        // downloadOnly fetches the original data into Glide's disk cache and returns a
        // FutureTarget. get() blocks until the file exists.
        FutureTarget<File> future =
                Glide.with(context)
                        .load(url)
                        .downloadOnly(maxWidth, maxHeight);
        try {
            File cacheFile = future.get();
            filePath = cacheFile.getAbsolutePath();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // null means the wait was interrupted or the download failed.
        return filePath;
    }
}
