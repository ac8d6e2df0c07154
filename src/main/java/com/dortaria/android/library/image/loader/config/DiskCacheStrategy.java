/*
 * Int codes 1–4 for the cache modes an ImageLoaderConfig may pick. An unset value defaults to
 * CACHE_TYPE_1, and GlideConfig maps each code to Glide's own strategy.
 */
package com.dortaria.android.library.image.loader.config;

@SuppressWarnings("WeakerAccess")
public interface DiskCacheStrategy {
    /**
     * 只使用内存缓存
     */
    public static final int CACHE_TYPE_1 = 1;
    /**
     * 内存缓存，磁盘缓存原始图片
     */
    public static final int CACHE_TYPE_2 = 2;
    /**
     * 内存缓存，磁盘缓存缩放后的图片
     */
    public static final int CACHE_TYPE_3 = 3;
    /**
     * 内存缓存，磁盘缓存原始图片和多种规格的缩放图片
     */
    public static final int CACHE_TYPE_4 = 4;

}
