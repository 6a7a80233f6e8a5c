/*
 * Configures Glide when it is built, giving the memory cache and the bitmap pool each one eighth
 * of the VM's maximum heap. registerComponents adds nothing.
 */
package com.obnovan.mouse.imageloader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

/**
 * 配置glide自定义缓存
 */
public class MyGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 内存缓存和Bitmap池均设为最大内存的1/8
        int memoryCacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
        // Both use the same size, so a 256 MB heap gives 32 MB each, and together they may hold a
        // quarter of the heap.
        builder.setMemoryCache(new LruResourceCache(memoryCacheSize));
        builder.setBitmapPool(new LruBitmapPool(memoryCacheSize));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
