/*
 * Holds image-request settings built through ConfigBuilder: placeholder, error and fallback
 * drawables, priority, disk-cache mode and scale type. The class has no setters. The private
 * constructor copies the builder and fills defaults for the last three settings, so readers such
 * as GlideConfig can unbox them without null checks. The drawable ids stay null when unset.
 * toBuilder turns a config back into a builder for making variants.
 */
package com.dortaria.android.library.image.loader.config;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import android.widget.ImageView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ImageLoaderConfig {

    /**
     * Source-retained lint constraints that limit an annotated int to the four Priority or
     * DiskCacheStrategy codes; they leave nothing at run time.
     */
    @IntDef({Priority.PRIORITY_IMMEDIATE, Priority.PRIORITY_HIGH, Priority.PRIORITY_NORMAL, Priority.PRIORITY_LOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PriorityType {
    }
    @IntDef({DiskCacheStrategy.CACHE_TYPE_1, DiskCacheStrategy.CACHE_TYPE_2, DiskCacheStrategy.CACHE_TYPE_3, DiskCacheStrategy.CACHE_TYPE_4})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DiskCacheType {
    }

    /**
     * Drawable ids are boxed so that null can mean not set; GlideConfig applies each id only when
     * it is non-null.
     */
    @DrawableRes
    private Integer placeholderRes;

    @DrawableRes
    private Integer errorRes;

    @DrawableRes
    private Integer fallbackRes;

    private Integer priorityType;

    private Integer diskCacheType;

    private ImageView.ScaleType scaleType;

    public Integer getDiskCacheType() {
        return diskCacheType;
    }


    public @DrawableRes
    Integer getErrorRes() {
        return errorRes;
    }

    public @DrawableRes
    Integer getFallbackRes() {
        return fallbackRes;
    }



    public @DrawableRes
    Integer getPlaceholderRes() {
        return placeholderRes;
    }

    public Integer getPriorityType() {
        return priorityType;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Copies all six values, defaults included, so config.toBuilder().setErrorRes(id).build()
     * yields a config that differs only in the error drawable.
     */
    public ConfigBuilder toBuilder() {
        ConfigBuilder configBuilder = new ConfigBuilder();
        configBuilder.diskCacheType = this.diskCacheType;
        configBuilder.priorityType = this.priorityType;
        configBuilder.scaleType = this.scaleType;
        configBuilder.placeholderRes = this.placeholderRes;
        configBuilder.errorRes = this.errorRes;
        configBuilder.fallbackRes = this.fallbackRes;
        return configBuilder;
    }

    /**
     * Mutable counterpart of the config. Every setter accepts null and returns this, and build can
     * be called repeatedly, each call producing a new config from the current values.
     */
    public static class ConfigBuilder {
        @DrawableRes
        private Integer placeholderRes;

        @DrawableRes
        private Integer errorRes;

        @DrawableRes
        private Integer fallbackRes;

        private Integer priorityType;

        private Integer diskCacheType;

        private ImageView.ScaleType scaleType;

        public ConfigBuilder setErrorRes(Integer errorRes) {
            this.errorRes = errorRes;
            return this;
        }

        public ConfigBuilder setFallbackRes(Integer fallbackRes) {
            this.fallbackRes = fallbackRes;
            return this;
        }

        public ConfigBuilder setPlaceholderRes(Integer placeholderRes) {
            this.placeholderRes = placeholderRes;
            return this;
        }

        public ConfigBuilder setPriorityType(Integer priorityType) {
            this.priorityType = priorityType;
            return this;
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }

        public ConfigBuilder setDiskCacheType(Integer diskCacheType) {
            this.diskCacheType = diskCacheType;
            return this;
        }

        public ConfigBuilder setScaleType(ImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
            return this;
        }
    }

    private ImageLoaderConfig(ConfigBuilder builder) {
        this.placeholderRes = builder.placeholderRes;
        this.errorRes = builder.errorRes;
        this.fallbackRes = builder.fallbackRes;
        this.priorityType = builder.priorityType;
        this.diskCacheType = builder.diskCacheType;
        this.scaleType = builder.scaleType;
        // Example: new ConfigBuilder().build() ends with priority 3 (PRIORITY_NORMAL), disk cache
        // 1 and FIT_CENTER, while the three drawable ids stay null.
        if (priorityType == null) {
            priorityType = Priority.PRIORITY_NORMAL;
        }
        if (this.diskCacheType == null) {
            this.diskCacheType = DiskCacheStrategy.CACHE_TYPE_1;
        }
        if (this.scaleType == null) {
            this.scaleType = ImageView.ScaleType.FIT_CENTER;
        }
    }
}
