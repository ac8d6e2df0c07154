/*
 * Implements ILoader on Glide. Calls without a config argument use one GlideConfig built from the
 * constructor's config, and each call that passes a config builds a fresh GlideConfig. Most string
 * URLs go through loadWithOptions, which replaces a null URL with an empty string before starting
 * the request. Resource ids, URIs and files are loaded directly. Cache clearing and pausing
 * forward to Glide, with disk-cache clearing moved to a new thread.
 */
package com.dortaria.android.library.image.loader.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.annotation.ColorInt;
import androidx.annotation.Dimension;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;
import android.widget.ImageView;

import com.dortaria.android.library.image.loader.ILoader;
import com.dortaria.android.library.image.loader.config.ImageLoaderConfig;
import com.dortaria.android.library.image.loader.glide.transormations.GlideCircleTransformation;
import com.dortaria.android.library.image.loader.listener.ImageRequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class GlideLoader implements ILoader {

    /**
     * config is what getConfig returns; glideConfig holds the options derived from it, shared by
     * the default-config methods.
     */
    private final ImageLoaderConfig config;
    private GlideConfig glideConfig;

    public GlideLoader(ImageLoaderConfig config) {
        this.config = config;
        glideConfig = createGlideConfig(config);
    }

    @Override
    public void loadUrlWithConfig(@NonNull ImageView imageView, @NonNull String url, @NonNull ImageLoaderConfig config) {
        // Builds a new GlideConfig per call, so the passed config's options are rebuilt each time
        // and never replace the default ones.
        loadWithOptions(imageView, url, createGlideConfig(config).getRequestOptions());
    }

    @Override
    public void loadUrlWithDefaultConfig(@NonNull ImageView imageView, @NonNull String url) {
        loadWithOptions(imageView, url, glideConfig.getRequestOptions());
    }

    @Override
    public void loadUrlWithListener(@NonNull ImageView imageView, String url, @NonNull ImageLoaderConfig config, final ImageRequestListener<Drawable> listener) {
        // Applies the same null-to-empty mapping as loadWithOptions, here because this path builds
        // its own request to attach the listener.
        if (null == url) {
            url = "";
        }
        Glide.f(imageView.getContext())
                .a(createGlideConfig(config).getRequestOptions())
                .a(url)
                .b(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The ImageRequestListener's boolean is returned to Glide unchanged, for
                        // both success and failure.
                        return listener.onResourceReady(resource);
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return listener.onLoadFailed(e);
                    }
                }).a(imageView);
    }

    @Override
    public void clearMemory(Context context) {
        Glide
                .b(context)
                .b();
    }

    @Override
    public void setAllRequestsPaused(Context context, boolean pause) {
        // A pause value of true calls j() and false calls i(); setRequestsPaused below uses l()
        // and k() instead.
        if (pause) {
            Glide
                    .f(context)
                    .j();
        } else {
            Glide
                    .f(context)
                    .i();
        }
    }

    @Override
    public void loadUrl(@NonNull ImageView imageView, @NonNull String url) {
        // Chains d() onto the clone returned by getRequestOptions, so the stored default options
        // stay untouched.
        loadWithOptions(imageView, url, glideConfig.getRequestOptions().d());
    }

    @Override
    public void loadCircle(@NonNull ImageView imageView, @NonNull String url, @Dimension int borderWidth, @ColorInt int borderColor) {
        // Starts from Glide.a(imageView) instead of the view's context and passes url as given,
        // without the null-to-empty mapping. The circle transformation receives the border width
        // and colour.
        Glide.a(imageView)
                .a(url)
                .a(glideConfig.getRequestOptions().d().b(new GlideCircleTransformation(borderWidth, borderColor)))
                .a(imageView);
    }

    @Override
    public void loadRoundedCorners(@NonNull ImageView imageView, @NonNull String url, @Px int radius) {
        // CenterCrop runs first, then the corners of the cropped bitmap are rounded with the given
        // radius, margin 0, on all four corners; for example, radius 16 rounds every corner by 16
        // px.
        MultiTransformation multiTransformation = new MultiTransformation(
                new CenterCrop(),
                new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL));
        loadWithOptions(imageView, url, glideConfig.getRequestOptions().b(multiTransformation));
    }

    @Override
    public void loadResourceWithConfig(@NonNull ImageView imageView, @DrawableRes int resId, @NonNull ImageLoaderConfig config) {
        // Resource, URI and file sources reach Glide directly, with no null handling of their own.
        Glide.f(imageView.getContext())
                .a(resId)
                .a(createGlideConfig(config).getRequestOptions())
                .a(imageView);
    }

    @Override
    public void loadResource(@NonNull ImageView imageView, @DrawableRes int resId) {
        Glide.f(imageView.getContext())
                .a(resId)
                .a(glideConfig.getRequestOptions())
                .a(imageView);
    }

    @Override
    public void loadUriWithConfig(@NonNull ImageView imageView, @NonNull Uri uri, @NonNull ImageLoaderConfig config) {
        Glide.f(imageView.getContext())
                .a(uri)
                .a(createGlideConfig(config).getRequestOptions())
                .a(imageView);
    }

    @Override
    public void loadUri(@NonNull ImageView imageView, @NonNull Uri uri) {
        Glide.f(imageView.getContext())
                .a(uri)
                .a(glideConfig.getRequestOptions())
                .a(imageView);

    }

    @Override
    public void loadFile(@NonNull ImageView imageView, @NonNull File file) {
        Glide.f(imageView.getContext())
                .a(file)
                .a(glideConfig.getRequestOptions())
                .a(imageView);
    }

    @Override
    public void loadFileWithConfig(@NonNull ImageView imageView, @NonNull File file, @NonNull ImageLoaderConfig config) {
        Glide.f(imageView.getContext())
                .a(file)
                .a(createGlideConfig(config).getRequestOptions())
                .a(imageView);
    }

    @Override
    public void clearDiskCache(final Context context) {
        // Runs the Glide disk call on a new thread, so clearDiskCache returns at once and reports
        // neither completion nor failure.
        new Thread() {
            public void run() {
                super.run();
                Glide
                        .b(context)
                        .a();
            }
        }.start();
    }

    @Override
    public void setRequestsPaused(Context context, boolean pause) {
        if (pause) {
            Glide
                    .f(context)
                    .l();
        } else {
            Glide
                    .f(context)
                    .k();
        }
    }

    @Override
    public ImageLoaderConfig getConfig() {
        return config;
    }

    private void loadWithOptions(@NonNull ImageView imageView, String url, RequestOptions requestOptions) {
        // A null url becomes the empty string before the request is built.
        if (null == url) {
            url = "";
        }
        Glide.f(imageView.getContext())
                .a(requestOptions)
                .a(url)
                .a(imageView);
    }

    /**
     * There is no caching: each call builds a GlideConfig and its RequestOptions from scratch.
     */
    private GlideConfig createGlideConfig(ImageLoaderConfig config) {
        return new GlideConfig(config);
    }
}
