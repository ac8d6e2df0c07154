/*
 * Measures and clears the app's cache directories off the main thread. Measuring sums the internal
 * cache and, when the SD card is enabled, the external cache, then formats the total. Clearing
 * deletes both directories, empties the image loader's memory and disk caches, and then calls the
 * callback whether cleanup succeeds or fails.
 */
package com.dratevio.school.common.utils

import android.content.Context

import com.dratevio.school.export.ImageLoader
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.FileUtils
import com.dratevio.school.utils.SDCardUtils

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object CacheUtils {

    private fun getCacheSizeString(context: Context): String {
        return try {
            var size = FileUtils.getFileSize(context.cacheDir, true)
            if (SDCardUtils.isSDCardEnable()) {
                // externalCacheDir can be null even with the card enabled, and then only the
                // internal size counts.
                context.externalCacheDir?.let {
                    size += FileUtils.getFileSize(it, true)
                }
            }
            FileUtils.formatFileSize(size)
        } catch (e: Exception) {
            // Any failure while measuring becomes an empty string rather than an error on the
            // stream.
            e.printStackTrace()
            ""
        }
    }

    /**
     * Emits one formatted size string, measured on the io thread and delivered on the main
     * thread. An empty string means the size could not be read.
     */
    fun getCacheSize(context: Context): Observable<String> {
        // The emitted context is ignored; the map uses the captured parameter.
        return Observable.just(context)
            .map { getCacheSizeString(context) }
            .compose(RxHelper.applyDefaultSchedulers())
    }

    fun clearCache(context: Context, func: () -> Unit = {}) {
        // With subscribeOn(io) the deletion and both calls to func run on an io thread, so a
        // callback that updates views must switch threads itself.
        Observable.just(context)
            .subscribeOn(Schedulers.io())
            .subscribe({
                FileUtils.deleteFile(context.cacheDir)
                if (SDCardUtils.isSDCardEnable()) {
                    FileUtils.deleteFile(context.externalCacheDir)
                }
                ImageLoader.get().clearMemoryCache(context)
                ImageLoader.get().clearDiskCache(context)
                func()
            }, {
                // An exception thrown during the deletion steps is routed to this handler, so the
                // caller is still notified.
                func()
            })
    }
}
