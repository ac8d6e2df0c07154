/*
 * Extracts a cover image for a video URL on a background coroutine and passes the image's file
 * path to a registered listener on the main thread. A caller registers a listener keyed by the
 * URL, optionally tied to a lifecycle owner whose destroy event removes it, and then loading
 * starts. The loader first looks for a cache file named by the MD5 of the URL without its query
 * string, and decodes a frame from the video only when that file is absent. Registering the same
 * URL again replaces the earlier listener.
 */
package com.dratevio.school.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.dratevio.school.base.ContextHolder
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 获取视频封面工具类
 * 默认获取视频第一帧作为封面,封面在后台加载后通过监听回调
 */
object VideoCaptureUtils {

    /**
     * Holds one listener per full URL, query string included.
     */
    private val mediaListeners = hashMapOf<String, MediaCoverListener>()
    private const val DISK_PIC_CACHE_DIR_NAME = "image"

    fun forgetProgressUpdate(key: String) {
        mediaListeners.remove(key)
    }

    fun expectMediaCoverGet(url: String, listener: MediaCoverListener, lifecycleOwner: LifecycleOwner? = null) {
        // The listener is stored before loading starts so the main-thread callback can find it.
        mediaListeners[url] = listener
        lifecycleOwner?.let {
            lifecycleOwner.lifecycle.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    forgetProgressUpdate(url)
                    lifecycleOwner.lifecycle.removeObserver(this)
                }
            })
        }
        loadMediaCover(url)
    }

    private fun loadMediaCover(url: String) {
        GlobalScope.launch {
            // 获取视频封面
            val coverPath = withContext(Dispatchers.IO) {
                val file = getOutputMediaFile(url)
                if (file.exists()) {
                    file.absolutePath
                } else {
                    getNetworkVideoCover(url)?.absolutePath
                }
            }
            // 在主线程回调监听
            withContext(Dispatchers.Main) {
                // If the listener was removed in the meantime, the result is dropped. The path is
                // null when frame extraction or writing failed.
                mediaListeners[url]?.onSuccess(coverPath)
            }
        }
    }

    interface MediaCoverListener {
        fun onSuccess(filePath: String?)
    }

    fun getCustomKey(url: String): String {
        val urls = url.split("?")
        // split always returns at least one element, so "a.mp4?t=1" gives "a.mp4". URLs that
        // differ only in their query therefore share one cache file.
        return if (urls.isNotEmpty()) urls[0] else url
    }

    /**
     * 获取存储文件
     */
    private fun getOutputMediaFile(path: String): File {
        val cacheDir = ContextHolder.getContext().cacheDir.absolutePath +
                File.separator + DISK_PIC_CACHE_DIR_NAME
        File(cacheDir).mkdirs()
        return File(cacheDir, MD5Utils.getMd5String(getCustomKey(path)))
    }

    /**
     * 用 MediaMetadataRetriever 获取网络视频的第一帧并保存为文件
     */
    private fun getNetworkVideoCover(path: String): File? {
        var bitmap: Bitmap? = null
        val media = MediaMetadataRetriever()

        try {
            // 使用视频地址获取图片
            media.setDataSource(path, HashMap())
            //获得第一帧图片
            bitmap = media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            media.release()
        }

        // The bitmap stays null when setDataSource or getFrameAtTime threw.
        bitmap ?: return null

        // 写入文件
        val fileName = getOutputMediaFile(path)
        fileName.apply {
            if (exists()) delete()
        }

        // A write failure deletes the partial file, so a later cache check does not return a
        // broken cover, and the caller gets null.
        try {
            val out = FileOutputStream(fileName)

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.flush()
            out.close()
        } catch (e: Exception) {
            // 出错要删除文件
            fileName.delete()
            e.printStackTrace()
            return null
        }

        return fileName
    }

}
