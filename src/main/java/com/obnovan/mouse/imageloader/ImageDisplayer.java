package com.obnovan.mouse.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * ImageLoaderManager sends every call to one instance of this. The view-only methods take their
 * context from the ImageView.
 */
public interface ImageDisplayer {
    /**
     * 通用显示图片方法
     *
     * @param context
     * @param imgUrl
     * @param defaultRes
     * @param imgView
     */
    void displayImage(Context context, String imgUrl, int defaultRes, ImageView imgView);

    /**
     * The bitmap is not shown directly. GlideImageDisplayer first re-encodes it as PNG bytes and
     * loads those bytes.
     */
    void displayBitmap(Bitmap bitmap, ImageView imgView);

    void displayRoundedBitmap(Bitmap bitmap, ImageView imgView);

    void displayRounded(Context context, String imgUrl, int defaultRes, int radius, ImageView imgView);

    /**
     * Argument order is the error resource first, then the default resource. displayRounded takes
     * only the default.
     */
    void displayRoundedWithError(Context context, String imgUrl, int resError, int defaultRes, int radius, ImageView imgView);

    /**
     * 加载并显示图片
     *
     * @param imgUrl
     * @param imgView
     */
    void displayGif(String imgUrl, ImageView imgView);

    /**
     * 显示资源文件图片
     *
     * @param imgRes
     * @param imgView
     */
    void showResource(int imgRes, ImageView imgView);

    /**
     * 显示圆角资源文件图片
     *
     * @param imgRes
     * @param imgView
     */
    void showRoundedResource(int imgRes, ImageView imgView);



    /**
     * 加载图片并设置占位图
     *
     * @param url              图片地址
     * @param placeholderResId 占位图资源id
     * @param imageView        imageview
     */
    void displayWithPlaceholder(String url, int placeholderResId, ImageView imageView);

    /**
     * 加载图片并设置占位图和错误图
     *
     * @param url              图片地址
     * @param placeholderResId 占位图资源id
     * @param errorResId       错误图资源id
     * @param imageView        imageview
     */
    void displayWithError(String url, int placeholderResId, int errorResId, ImageView imageView);

    /**
     * 清理磁盘缓存
     *
     * @param context
     */
    void clearDiskCache(Context context);

    /**
     * 清理内存缓存
     *
     * @param context
     */
    void clearMemory(Context context);

    /**
     * 设置圆角加边框
     *
     * @param url              图片地址
     * @param placeholderResId 占位图资源id
     * @param imageView        imageview
     * @param borderWidth      边框宽度（dp）
     * @param borderColor      边框颜色
     */
    void displayWithBorder(String url, int placeholderResId, ImageView imageView, float borderWidth, int borderColor);

    /**
     * 根据URL显示图片
     *
     * @param url       图片URL
     * @param imageView imageview
     */
    void displayFromUrl(String url, ImageView imageView);

    /**
     * 获取缓存大小
     * @param context
     * @return
     */
    String getCacheSize(Context context);
}
