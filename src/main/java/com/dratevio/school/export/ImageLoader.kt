/*
 * Wraps Glide so callers can load an image into an ImageView from a URL string, a Uri or a file.
 * Every load shares one set of options: automatic disk caching plus placeholder and error images.
 * Callers get the single instance through get() and then call a load method, which uses the view's
 * own context. The rounded-corner loader copies the shared options before adding its transforms,
 * and the clear methods empty Glide's disk and memory caches.
 */
package com.dratevio.school.export

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.dratevio.school.common.R
import java.io.File
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class ImageLoader private constructor() {

    /**
     * Created lazily and reused by every load that takes the default, so it must stay unmodified;
     * that is why the rounded loader clones it.
     */
    private val options: RequestOptions by lazy {
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .error(R.mipmap.ic_placeholder_error)
            .placeholder(R.mipmap.ic_placeholder)
    }

    /**
     * 加载网络图片
     *
     * @param view 显示图片
     * @param url
     */
    fun loadUrl(
        view: ImageView,
        url: String,
        requestOption: RequestOptions = options
    ) {
        // A load happens only when the view reports a context; otherwise the call does nothing.
        if (view.context != null) {
            Glide.with(view.context)
                .load(url)
                .apply(requestOption)
                .into(view)
        }
    }

    /**
     * A two-argument call resolves here rather than to the overload above, because Kotlin prefers
     * the function that needs no default values.
     */
    fun loadUrl(view: ImageView, url: String) {
        if (view.context != null) {
            Glide.with(view.context)
                .load(url)
                .apply(options)
                .into(view)
        }
    }

    fun loadFile(
        view: ImageView,
        file: File,
        requestOption: RequestOptions = options
    ) {
        if (view.context != null) {
            Glide.with(view.context)
                .load(file)
                .apply(requestOption)
                .into(view)
        }
    }

    fun loadUrl(view: ImageView, url: Uri) {
        if (view.context != null) {
            Glide.with(view.context)
                .load(url)
                .apply(options)
                .into(view)
        }
    }

    /**
     * 带加载监听的图片加载
     */
    fun loadUrlWithListener(
        view: ImageView,
        url: String,
        requestListener: RequestListener<Drawable>
    ) {
        if (view.context != null) {
            Glide.with(view.context)
                .load(url)
                .listener(requestListener)
                .apply(options)
                .into(view)
        }
    }

    /**
     * 加载圆角图片,使用Transformations库
     */
    fun loadRoundRectImage(view: ImageView, url: String, radius: Int) {
        if (view.context != null) {
            // CenterCrop runs first so the image fills the view, then all four corners are rounded
            // by radius with a margin of 0.
            val multiTransformation = MultiTransformation(
                CenterCrop(),
                RoundedCornersTransformation(
                    radius,
                    0,
                    RoundedCornersTransformation.CornerType.ALL
                )
            )
            Glide.with(view.context)
                .load(url)
                .apply(options.clone().transform(multiTransformation))
                .into(view)
        }
    }

    /**
     * 清除图片硬盘缓存
     */
    fun clearDiskCache(context: Context) {
        // Glide requires this call to run off the main thread.
        Glide.get(context).clearDiskCache()
    }

    /**
     * 清除图片内存缓存
     */
    fun clearMemoryCache(context: Context) {
        // Glide requires this call to run on the main thread.
        Glide.get(context).clearMemory()
    }

    companion object {
        /**
         * Created on first read by the getter below; get() is synchronized, so two threads cannot
         * each build an instance through it.
         */
        private var instance: ImageLoader? = null
            get() {
                if (field == null) {
                    field = ImageLoader()
                }

                return field
            }

        @JvmStatic
        @Synchronized
        fun get(): ImageLoader {
            // The getter never returns null, so the !! cannot fail.
            return instance!!
        }
    }
}
