/*
 * Manages files in the video recorder's cache. clearVideoCache deletes every entry that
 * FileUtils.getFileList returns for a path and logs whether that succeeded. dealVideo looks up a
 * recorded pl-section .mp4 clip in the video cache directory and publishes its absolute path. Both
 * run their file work on the io scheduler and switch to the main thread before logging results or
 * touching LiveData. Only dealVideo sets requestTypeLiveData and reports errors to
 * throwableLiveData.
 */
package com.dratevio.school.video.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.dortaria.android.library.base.viewmodel.RequestType
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.utils.FileUtils
import com.dratevio.school.video.utils.VideoUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class VideoRecordViewModel : BaseViewModel() {

    /**
     * Holds the found clip path, or an empty string when no matching file exists.
     */
    internal val videoRecordFileLiveData = MutableLiveData<String>()

    /**
     * 清理视频缓存
     */
    fun clearVideoCache(videoPath: String) {
        Observable.just(videoPath)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    // Exceptions inside the loop are caught here, so the stream emits false rather
                    // than an error.
                    try {
                        val files = FileUtils.getFileList(it)
                        if (files != null) {
                            for (file in files) {
                                // deleteRecursively removes directories together with their
                                // contents, as well as plain files.
                                file.deleteRecursively()
                            }
                            // true means the list was obtained and the loop ran; the result of
                            // each single deletion is not checked.
                            return@map true
                        }
                    } catch (e: Exception) {
                        Timber.tag(TAG).e(e)
                    }
                    // Reached when the list is null or an exception was thrown.
                    return@map false
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.tag(TAG).d("清除缓存结果：${if (it) "成功" else "失败"}")
                }, {
                    Timber.tag(TAG).e(it)
                })
    }

    /**
     * 查找录制生成的视频片段文件
     */
    fun dealVideo(context: Context) {
        requestTypeLiveData.value = RequestType.TYPE_REFRESH
        Observable.just(0)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    // Matching is case sensitive: a name must both start with pl-section and end
                    // with .mp4.
                    val files =
                            FileUtils.getFileList(VideoUtils.getVideoCachePath(context))?.filter { file ->
                                file.name.run {
                                    startsWith(
                                            "pl-section"
                                    ) && endsWith(
                                            ".mp4"
                                    )
                                }
                            }
                    if (files != null) {
                        // The loop returns on its first element, so only the first matching file
                        // in list order is used.
                        for (file in files) {
                            return@map file.absolutePath
                        }
                    }
                    // An empty string signals that no clip was found; it is still delivered
                    // through videoRecordFileLiveData, not as an error.
                    return@map ""
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    videoRecordFileLiveData.value = it
                }, {
                    Timber.tag(TAG).e(it)
                    throwableLiveData.value = it
                })
    }

    companion object {
        private const val TAG = "VideoRecord"
    }
}
