/*
 * Wraps MediaMetadataRetriever, ThumbnailUtils and the PLShortVideoTranscoder to read a video's
 * duration, rotation and size, make thumbnails, transcode to a capped size and bitrate, and copy
 * results into the gallery. compressVideo calls getVideoWidthAndHeight to pick output dimensions,
 * then drives the transcoder through a listener that reports to an ICompressVideoListener. The
 * listener's callbacks share one Timer and a pending TimerTask, which act as a stall watchdog that
 * is re-armed on every progress update. Gallery saving runs in a GlobalScope coroutine on the IO
 * dispatcher, so it is not tied to the caller's lifecycle.
 */
package com.dratevio.school.video.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import com.qiniu.pili.droid.shortvideo.PLMediaFile
import com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.base.toast
import com.dratevio.school.common.R
import com.dratevio.school.video.ICompressVideoListener
import com.dratevio.school.video.VideoProcessStatusHolder
import io.rong.imkit.utilities.KitStorageUtils
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

object VideoUtils {

    /**
     * Returns the metadata duration in milliseconds, or -1 when the path is not an existing
     * regular file or the value cannot be parsed; a null value also lands in the catch, because
     * Long.parseLong rejects null.
     */
    fun getVideoDuration(videoPath: String): Long {
        var duration = -1L
        val videoFile = File(videoPath)
        if (videoFile.exists() && videoFile.isFile) {
            val mmr = MediaMetadataRetriever()
            mmr.setDataSource(videoPath)
            val sDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The retriever is released before parsing, so it is freed even when parsing fails.
            mmr.release()
            try {
                duration = java.lang.Long.parseLong(sDuration)
            } catch (e: NumberFormatException) {
            }
        }
        return duration
    }

    /**
     * Returns the rotation in degrees, for example "90" becomes 90.0; it stays 0 below API 17,
     * when the key is absent, or when the value is not numeric.
     */
    @Throws(IOException::class)
    fun getVideoRotation(videoPath: String): Float {
        var degree = 0F
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(videoPath)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                val ex = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                degree = ex?.toFloat() ?: degree
            } catch (e: NumberFormatException) {
            }
        }
        mediaMetadataRetriever.release()
        return degree
    }

    /**
     * Scales and crops the full-screen frame to exactly width by height; the result is null when
     * no frame can be made, and option 0 leaves the source bitmap unrecycled.
     */
    fun decodeThumbBitmapForFile(path: String, width: Int, height: Int): Bitmap? =
        ThumbnailUtils.createVideoThumbnail(
            path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND
        )?.let { bitmap ->
            ThumbnailUtils.extractThumbnail(
                bitmap, width, height, 0
            )
        }

    /**
     * Returns the full-screen frame uncropped, or null.
     */
    fun decodeThumbBitmapForFile(path: String): Bitmap? =
        ThumbnailUtils.createVideoThumbnail(
            path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND
        )

    /**
     * 压缩视频文件
     */
    fun compressVideo(
        context: Context, sourceFilePath: String, saveFilePath: String,
        listener: ICompressVideoListener
    ) {
        // Empty paths return without ever calling the listener.
        if (TextUtils.isEmpty(sourceFilePath) || TextUtils.isEmpty(saveFilePath)) {
            return
        }
        // Serves as the stall watchdog; every terminal callback cancels it.
        val progressCrawl = Timer()
        val transcoder = PLShortVideoTranscoder(context, sourceFilePath, saveFilePath)
        var outHeight = 0
        var outWidth = 0
        var outBitrate = 0
        val arr = getVideoWidthAndHeight(sourceFilePath)
        val videoWidth = arr[0]
        val videoHeight = arr[1]
        // 1280 caps the long edge in both branches; square videos take the portrait branch.
        val height = 1280
        val bitrate = 3000 * 1000
        // 横版和竖版分类
        if (videoWidth > videoHeight) { // 横版
            // Example: 1920x1080 becomes 1280x720 at 3,000,000.
            if (arr[0] > 1280) { // 横版视频宽超过 1280 时按比例缩小
                outHeight = (1f * height * arr[1] / arr[0]).toInt()
                outBitrate = bitrate
                outWidth = height
            } else { // 横版小视频保持原尺寸
                outHeight = arr[1]
                outWidth = arr[0]
                // Example: 960x540 keeps its size with bitrate 960*540*6 = 3,110,400.
                outBitrate = outHeight * outWidth * 6
            }
        } else { // 竖版
            if (arr[1] > 1280) { // 竖版视频高超过 1280 时按比例缩小
                // Example: 1080x1920 becomes 720x1280 with bitrate 720*1280*6 = 5,529,600.
                outWidth = (1f * height * arr[0] / arr[1]).toInt()
                outBitrate = outWidth * height * 6
                outHeight = height
            } else { // 竖版小视频保持原尺寸
                outWidth = arr[0]
                outHeight = arr[1]
                // Small portrait video keeps its size and uses the fixed 3,000,000.
                outBitrate = bitrate
            }
        }
        transcoder.transcode(outWidth, outHeight, outBitrate, object : PLVideoSaveListener {

            // Holds the watchdog task that is currently pending, so the next progress update can
            // cancel it.
            var tempSave: TimerTask? = null

            override fun onSaveVideoSuccess(filePath: String) {
                // 校验输出文件是否包含视频高度信息
                val metadataRetriever = MediaMetadataRetriever()
                metadataRetriever.setDataSource(filePath)
                val metadata = metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                metadataRetriever.release()
                // The output counts as a success only if its metadata reports a video height;
                // otherwise noBuy receives the source path.
                if (!metadata.isNullOrEmpty()) {
                    listener.success(filePath)
                } else {
                    listener.noBuy(sourceFilePath)
                }
                progressCrawl.cancel()
            }

            override fun onSaveVideoFailed(errorCode: Int) {
                // Code 8 goes to noBuy and every other code goes to failed; codes 13 to 15 also
                // get specific log messages.
                if (errorCode == 8) {
                    listener.noBuy(sourceFilePath)
                } else {
                    listener.failed(sourceFilePath)
                }
                when (errorCode) {
                    13 -> Timber.tag(TAG).e("该文件没有视频信息！")
                    14 -> Timber.tag(TAG).e("源文件路径和目标路径不能相同")
                    15 -> Timber.tag(TAG).e("手机内存不足")
                    else -> Timber
                        .tag(TAG).e("transcode failed: %s", errorCode)
                }
                progressCrawl.cancel()
            }

            // The listener is not notified here, including when the watchdog or status -1
            // triggered the cancel.
            override fun onSaveVideoCanceled() {
                progressCrawl.cancel()
            }

            override fun onProgressUpdate(percentage: Float) {
                listener.onProgress(percentage)

                // 取消上一次的超时任务
                tempSave?.let {
                    it.cancel()
                    tempSave = null
                }

                // A status of -1 cancels the job at the next progress tick rather than
                // immediately.
                if (VideoProcessStatusHolder.getVideoProcessStatus() == -1) {
                    transcoder.cancelTranscode()
                }

                /***** 5S之后如果没有新的进度 则认为转码失败 */
                if (1.0f != percentage) {
                    val task = object : TimerTask() {
                        override fun run() {
                            transcoder.cancelTranscode()
                            listener.failed(sourceFilePath)
                            progressCrawl.cancel()
                        }
                    }
                    progressCrawl.schedule(task, 5000)
                    tempSave = task
                }
            }
        })
    }

    /**
     * Strips any query after the last '?' and compares case-insensitively, so "a/B.MP4?t=1" gives
     * true; an empty path gives false.
     */
    fun isMp4File(filePath: String): Boolean {
        return if (!TextUtils.isEmpty(filePath)) {
            filePath.substringBeforeLast("?").lowercase(Locale.ROOT).endsWith(".mp4")
        } else false
    }

    /**
     * Only builds the path; the directory is not created here.
     */
    fun getVideoCachePath(context: Context) = context.cacheDir.absolutePath + "/video"

    /**
     * 获取视频的 宽高
     */
    fun getVideoWidthAndHeight(videoPath: String?): IntArray {
        // Returns [width, height] as displayed. With rotation 0, the first frame's shape decides
        // which of the file's dimensions is the width: a stored 1920x1080 whose frame is taller
        // than it is wide yields [1080, 1920]. Rotated videos, a missing frame, or any exception
        // fall back to the stored dimensions.
        val mediaMetadataRetriever = MediaMetadataRetriever()
        val plMediaFile = PLMediaFile(videoPath)
        return try {
            var w: Int
            var h: Int
            val rotation = plMediaFile.videoRotation
            // 如果视频旋转了，直接返回宽高
            if (rotation == 0) {
                // 没有旋转，检测第一帧内宽高
                mediaMetadataRetriever.setDataSource(videoPath)
                val bitmap = mediaMetadataRetriever.frameAtTime
                if (bitmap == null) {
                    // 解析失败，使用文件的宽高
                    w = plMediaFile.videoWidth
                    h = plMediaFile.videoHeight
                } else {
                    if (bitmap.width > bitmap.height) {
                        h = Math.min(plMediaFile.videoWidth, plMediaFile.videoHeight)
                        w = Math.max(plMediaFile.videoWidth, plMediaFile.videoHeight)
                    } else {
                        w = Math.min(plMediaFile.videoWidth, plMediaFile.videoHeight)
                        h = Math.max(plMediaFile.videoWidth, plMediaFile.videoHeight)
                    }
                }
            } else {
                w = plMediaFile.videoWidth
                h = plMediaFile.videoHeight
            }
            intArrayOf(w, h)
        } catch (e: Exception) {
            intArrayOf(plMediaFile.videoWidth, plMediaFile.videoHeight)
        } finally {
            // Release errors are swallowed so they cannot replace the returned result.
            try {
                mediaMetadataRetriever.release()
            } catch (e: RuntimeException) {
                // ignore
            }
        }
    }

    /**
     * 通知系统相册刷新
     */
    fun notifyToRefreshNewFile(file: File) {
        // Asks the media scanner to index the file, using the application context from
        // ContextHolder.
        val intent = Intent()
        intent.action = Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
        intent.data = Uri.fromFile(file)
        ContextHolder.context.sendBroadcast(intent)
    }

    /**
     * Copies the file to the public video directory off the main thread. The source file is
     * deleted only after a successful copy, with any delete failure ignored, and a toast reports
     * either outcome.
     */
    fun galleySaveVideo(context: Context, file: File, saveName: String) {
        GlobalScope.launch(Dispatchers.IO) {
            val isSuccess = KitStorageUtils.saveMediaToPublicDir(
                context, file, saveName,
                "video"
            )
            if (isSuccess) {
                runCatching { file.delete() }
                context.toast(context.getString(R.string.rc_save_video_success))
            } else {
                context.toast(context.getString(R.string.text_save_error))
            }
        }
    }

    /**
     * Log tag for the transcode error messages.
     */
    private const val TAG = "VideoUtils"
}
