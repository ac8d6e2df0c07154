package com.dortaria.android.library.image.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Px;
import android.widget.ImageView;

import com.dortaria.android.library.image.loader.config.ImageLoaderConfig;
import com.dortaria.android.library.image.loader.listener.ImageRequestListener;

import java.io.File;

/**
 * Contract for loading images into an ImageView. Methods without a config argument use the
 * loader's own config. The WithConfig variants use the passed config for that one request only,
 * and the loader's config is left unchanged. Methods whose url is marked NonNull expect a value.
 * loadUrlWithListener accepts a null url and reports the result through the listener. Border width
 * and radius are in pixels, and the border color is an ARGB int.
 */
public interface ILoader {

    /**
     * 异步方式加载图片至ImageView中
     * @param url 图片的网络地址
     * @param config 加载图片时的配置
     */
    void loadUrlWithConfig(@NonNull ImageView imageView, @NonNull String url, @NonNull ImageLoaderConfig config);

    /**
     * 异步方式加载图片至ImageView中，使用加载器的默认配置
     * @param url 图片的网络地址
     */
    void loadUrlWithDefaultConfig(@NonNull ImageView imageView, @NonNull String url);

    /**
     * 异步方式加载图片至ImageView中
     * @param url 图片的网络地址
     * @param config 加载图片时的配置
     * @param listener 图片加载完毕后的回调
     */
    void loadUrlWithListener(@NonNull ImageView imageView, String url, @NonNull ImageLoaderConfig config, ImageRequestListener<Drawable> listener);

    /**
     * 清除内存缓存
     */
    void clearMemory(Context context);

    /**
     * 暂停或停止加载中的图片
     */
    void setAllRequestsPaused(Context context, boolean pause);

    /**
     * 异步方式加载图片至ImageView中
     * 使用本地的配置
     * @param url 图片的网络地址
     */
    void loadUrl(@NonNull ImageView imageView, @NonNull String url);

    /**
     * 异步方式加载圆形图片至ImageView中
     * @param url 图片的网络地址
     * @param borderWidth 边框的宽度
     * @param borderColor 边框的颜色
     */
    void loadCircle(@NonNull ImageView imageView, @NonNull String url, @Px int borderWidth, @ColorInt int borderColor);

    /**
     * 异步方式加载圆角图片至ImageView中
     * @param url 图片的网络地址
     * @param radius 圆角半径
     */
    void loadRoundedCorners(@NonNull ImageView imageView, @NonNull String url, @Px int radius);

    /**
     * 异步方式加载图片至ImageView中
     * @param resId 资源文件的id
     * @param config 加载图片时的配置
     */
    void loadResourceWithConfig(@NonNull ImageView imageView, @DrawableRes int resId, @NonNull ImageLoaderConfig config);

    /**
     * 异步方式加载图片至ImageView中
     * 使用本地的配置
     * @param resId 资源文件的id
     */
    void loadResource(@NonNull ImageView imageView, @DrawableRes int resId);

    /**
     * 异步方式加载图片至ImageView中
     * @param uri 图片的地址uri
     * @param config 加载图片时的配置
     */
    void loadUriWithConfig(@NonNull ImageView imageView, @NonNull Uri uri, @NonNull ImageLoaderConfig config);

    /**
     * 异步方式加载图片至ImageView中
     * 使用本地的配置
     * @param uri 图片的地址uri
     */
    void loadUri(@NonNull ImageView imageView, @NonNull Uri uri);

    /**
     * 异步方式加载图片至ImageView中
     * 使用本地的配置
     * @param file 图片的文件
     */
    void loadFile(@NonNull ImageView imageView, @NonNull File file);

    /**
     * 异步方式加载图片至ImageView中
     * @param file 图片的文件
     * @param config 加载图片时的配置
     */
    void loadFileWithConfig(@NonNull ImageView imageView, @NonNull File file, @NonNull ImageLoaderConfig config);

    /**
     * 清除磁盘缓存内容
     */
    void clearDiskCache(Context context);

    /**
     * 暂停或继续图片请求
     */
    void setRequestsPaused(Context context, boolean isPause);

    /**
     * Returns the config the loader was built with, which the config-less methods use.
     */
    ImageLoaderConfig getConfig();

}
