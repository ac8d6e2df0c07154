/*
 * Converts one ImageLoaderConfig into a Glide RequestOptions once, in the constructor, and keeps
 * both. The steps run in order: disk-cache mode, priority, the three optional drawable ids, then
 * scale type. Each step reassigns the options from the previous step's result. getRequestOptions
 * hands out a clone on each call, so GlideLoader can chain per-request calls onto it without
 * touching the stored options.
 */
package com.dortaria.android.library.image.loader.glide;

import android.widget.ImageView;

import com.dortaria.android.library.image.loader.config.DiskCacheStrategy;
import com.dortaria.android.library.image.loader.config.ImageLoaderConfig;
import com.dortaria.android.library.image.loader.config.Priority;
import com.bumptech.glide.request.RequestOptions;

class GlideConfig {
    private final ImageLoaderConfig config;

    private final RequestOptions requestOptions;


    GlideConfig(ImageLoaderConfig config) {
        this.config = config;
        RequestOptions requestOptions;
        // getDiskCacheType and getPriorityType are unboxed here, which works because
        // ImageLoaderConfig's constructor always fills them. A code outside 1–4 falls to the same
        // Glide strategy as CACHE_TYPE_1.
        switch (config.getDiskCacheType()) {
            case DiskCacheStrategy.CACHE_TYPE_1:
                requestOptions = RequestOptions.b(com.bumptech.glide.load.engine.DiskCacheStrategy.a);
                break;
            case DiskCacheStrategy.CACHE_TYPE_2:
                requestOptions = RequestOptions.b(com.bumptech.glide.load.engine.DiskCacheStrategy.e);
                break;
            case DiskCacheStrategy.CACHE_TYPE_3:
                requestOptions = RequestOptions.b(com.bumptech.glide.load.engine.DiskCacheStrategy.b);
                break;
            case DiskCacheStrategy.CACHE_TYPE_4:
                requestOptions = RequestOptions.b(com.bumptech.glide.load.engine.DiskCacheStrategy.d);
                break;
            default:
                requestOptions = RequestOptions.b(com.bumptech.glide.load.engine.DiskCacheStrategy.a);
                break;
        }
        // Codes outside 1–4 fall back to Glide's NORMAL priority, matching the config default.
        switch (config.getPriorityType()) {
            case Priority.PRIORITY_IMMEDIATE:
                requestOptions = requestOptions.a(com.bumptech.glide.Priority.IMMEDIATE);
                break;
            case Priority.PRIORITY_HIGH:
                requestOptions = requestOptions.a(com.bumptech.glide.Priority.HIGH);
                break;
            case Priority.PRIORITY_NORMAL:
                requestOptions = requestOptions.a(com.bumptech.glide.Priority.NORMAL);
                break;
            case Priority.PRIORITY_LOW:
                requestOptions = requestOptions.a(com.bumptech.glide.Priority.LOW);
                break;
            default:
                requestOptions = requestOptions.a(com.bumptech.glide.Priority.NORMAL);
                break;
        }
        // Each drawable id is passed on only when set; a null id leaves the options as they are.
        if (config.getPlaceholderRes() != null) {
            requestOptions = requestOptions.e(config.getPlaceholderRes());
        }
        if (config.getErrorRes() != null) {
            requestOptions = requestOptions.b(config.getErrorRes());
        }
        if (config.getFallbackRes() != null) {
            requestOptions = requestOptions.c(config.getFallbackRes());
        }

        ImageView.ScaleType scaleType = config.getScaleType();

        // FIT_CENTER, FIT_START and FIT_END share h(), CENTER_CROP gets b() and CENTER_INSIDE gets
        // c(); CENTER, FIT_XY and MATRIX add nothing. Because the config defaults to FIT_CENTER,
        // an unset scale type takes the h() branch.
        if (scaleType == ImageView.ScaleType.FIT_CENTER
                || scaleType == ImageView.ScaleType.FIT_START
                || scaleType == ImageView.ScaleType.FIT_END) {
            requestOptions = requestOptions.h();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            requestOptions = requestOptions.b();
        } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            requestOptions = requestOptions.c();
        }

        this.requestOptions = requestOptions;
    }

    public RequestOptions getRequestOptions() {
        return requestOptions.a().clone();
    }

    public ImageLoaderConfig getImageLoaderConfig() {
        return config;
    }
}
