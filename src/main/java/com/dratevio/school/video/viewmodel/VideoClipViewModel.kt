/*
 * Cuts a segment out of a recorded video off the main thread and publishes the resulting path. It
 * also deletes leftover pl-section files from the video cache directory. startClip first sets the
 * request type to refresh and runs the cut through VideoEditor on the io scheduler. It then posts
 * either the new path to clippedVideoLiveData or the error to throwableLiveData on the main
 * thread. clearHistoryFiles publishes nothing and only logs failures.
 */
package com.dratevio.school.video.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.dortaria.android.library.base.viewmodel.RequestType
import com.qiniu.pili.droid.shortvideo.PLShortVideoTrimmer
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.video.utils.VideoEditor
import com.dratevio.school.video.utils.VideoUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import timber.log.Timber

class VideoClipViewModel : BaseViewModel() {

    /**
     * Receives the path of each successful cut; the value is set on the main thread.
     */
    internal val clippedVideoLiveData = MutableLiveData<String>()

    /**
     * 裁剪视频
     */
    fun startClip(
            mShortVideoTrimmer: PLShortVideoTrimmer,
            sourceVideoPath: String,
            beginSecond: Long,
            endSecond: Long
    ) {
        // Set before any work starts so observers can show a loading state; the outcome arrives
        // later through clippedVideoLiveData or throwableLiveData.
        requestTypeLiveData.value = RequestType.TYPE_REFRESH
        Observable.just(0)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    val videoEditor = VideoEditor()
                    // Seconds are converted to milliseconds for the cut, e.g. beginSecond 3 and
                    // endSecond 10 become 3000 and 10000.
                    val clippedVideoPath = videoEditor.executeCutVideo(
                            mShortVideoTrimmer,
                            sourceVideoPath,
                            beginSecond * 1000,
                            endSecond * 1000
                    )
                    // A null or empty path is turned into an exception so that it reaches the
                    // error branch instead of clippedVideoLiveData.
                    if (clippedVideoPath.isNullOrEmpty()) throw Exception("裁剪不成功")
                    else return@map clippedVideoPath
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    clippedVideoLiveData.value = it
                }, {
                    // Errors from the cut are both logged and forwarded to throwableLiveData for
                    // the UI.
                    Timber.tag(TAG).e(it)
                    throwableLiveData.value = it
                })
    }

    /**
     * 清除视频缓存目录中的 pl-section 片段文件
     */
    fun clearHistoryFiles(context: Context) {
        val videoCachePath = VideoUtils.getVideoCachePath(context)
        // Deletion runs on the schedulers chosen by RxHelper.applyDefaultSchedulers; the empty
        // success handler means only errors are observed.
        Observable.just(videoCachePath)
                .compose(RxHelper.applyDefaultSchedulers())
                .doOnNext {
                    val fileTxt = File(it)
                    if (fileTxt.exists()) {
                        val files = fileTxt.list()
                        if (files != null && files.isNotEmpty()) {
                            for (fileName in files) {
                                // Only names containing pl-section are removed; other cached files
                                // stay.
                                if (fileName.contains("pl-section")) {
                                    File(videoCachePath + fileName).delete()
                                }
                            }
                        }
                    }
                }
                .subscribe({

                }, {
                    Timber.tag(TAG).e(it)
                })
    }

    companion object {
        private const val TAG = "VideoClip"
    }
}
