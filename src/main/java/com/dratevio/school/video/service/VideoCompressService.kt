/*
 * Runs one video job as a started service. startService packs a MarkBean, the fixed
 * "/compress.mp4" path under VideoUtils.getSDPath and a dir code into the intent, and
 * onStartCommand checks them and starts VideoUtils.compressVideo. Every compression outcome leads
 * to VideoCompressViewModel.uploadVideo: the compressed file on success, the source file on
 * failure or unBuy. Results come back through the VideoHandleResultCallback methods this class
 * implements. Each of those methods builds a VideoCompressEvent from the job's markBean,
 * saveFilePath and dir and passes it to EventBus.getDefault(), while the stage is stored in
 * VideoProcessStatusHolder.
 */
package com.dratevio.school.video.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.dratevio.school.utils.DateTimeUtils
import com.dratevio.school.video.ICompressVideoListener
import com.dratevio.school.video.event.VideoCompressEvent
import com.dratevio.school.video.utils.VideoUtils
import com.dratevio.school.weex.bean.MarkBean

import io.reactivex.disposables.Disposable

import java.util.Date

import kotlin.math.A

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class VideoCompressService : Service(), VideoCompressViewModel.VideoHandleResultCallback {
    companion object {

        private const val TAG = "VideoCompressService"

        /**
         * Every job gets the same output path, so jobs never write to separate files. dir is
         * passed through unchanged to the upload configuration request.
         */
        fun startService(context: Context, videoInfo: MarkBean, dir: Int) {
            val intent = Intent(context, VideoCompressService::class.java)
            intent.putExtra("local_video", videoInfo)
            intent.putExtra("save_file_path", VideoUtils.getSDPath(context) + "/compress.mp4")
            intent.putExtra("dir", dir)
            context.startService(intent)
        }

        fun stopService(context: Context) {
            val intent = Intent(context, VideoCompressService::class.java)
            context.stopService(intent)
        }
    }

    /** 上传的本地视频信息 */
    private var markBean : MarkBean? = null
    private var saveFilePath: String = ""
    /**
     * -1 is also the default read from the intent, and onStartCommand rejects it, so a job that
     * has started always holds a real dir.
     */
    private var dir         : Int     = -1

    /** 是否有任务在运行 */
    private var running = false

    private var disposable : Disposable? = null

    override fun onDestroy() {
        super.onDestroy()

        // 销毁Disposable, 避免内存泄露
        if (disposable != null && !disposable!!.isDisposed) {
            disposable?.dispose()
        }
        disposable = null

        // Unless other code has set STATUS_DONE, destroying the service leaves the stored status
        // at STATUS_FAILED.
        if (VideoProcessStatusHolder.getStatus() != VideoProcessStatusHolder.STATUS_DONE) {
            VideoProcessStatusHolder.setStatus(VideoProcessStatusHolder.STATUS_FAILED)
        }
        finishJob()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // While a job runs, further start requests are not queued; their extras are dropped.
        if (running) {
            // 任务进行中, 请稍后重试.
            Timber.tag(TAG).b("任务进行中")
            return super.onStartCommand(intent, flags, startId)
        }

        val videoInfo = intent?.getSerializableExtra("local_video") as? MarkBean
        val saveFilePath = intent?.getStringExtra("save_file_path")
        val dir = intent?.getIntExtra("dir", -1) ?: -1
        // Any missing extra stops the service through stopSelf(startId), which ends it only if no
        // newer start request has arrived since.
        if (videoInfo == null || saveFilePath.isNullOrEmpty() || dir == -1) {
            stopSelf(startId)
            return super.onStartCommand(intent, flags, startId)
        }
        // The flag is set before compression begins, so a duplicate start during compression or
        // upload takes the early return above.
        running = true
        this.markBean = videoInfo
        this.saveFilePath = saveFilePath
        this.dir = dir

        startCompress()

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Binding is not supported; only started use works.
     */
    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Created lazily, on the first upload request from a compression callback. It holds this
     * service as its result callback.
     */
    private val viewModel by lazy {
        VideoCompressViewModel(this)
    }

    /**
     * The final success event has success true and isLoading false. stopSelf then leads to
     * onDestroy, which updates the status and leaves the foreground.
     */
    override fun onUploadSucceeded() {
        EventBus.getDefault().c(VideoCompressEvent(markBean!!.getMark(), saveFilePath, dir, true, false, "上传成功"))
        stopSelf()
    }

    /**
     * The status goes to STATUS_IDLE here, and onDestroy then writes STATUS_FAILED, which has the
     * same value, -1.
     */
    override fun onUploadFailed() {
        VideoProcessStatusHolder.setStatus(VideoProcessStatusHolder.STATUS_IDLE)
        EventBus.getDefault().c(VideoCompressEvent(markBean!!.getMark(), saveFilePath, dir, false, false, "上传失败"))
        stopSelf()
    }

    /**
     * Progress events have success false and isLoading true, so listeners can tell them apart from
     * final results. Both compression and upload progress arrive here.
     */
    override fun onUploadProgress(message: String) {
        EventBus.getDefault().c(VideoCompressEvent(markBean!!.getMark(), saveFilePath, dir, false, true, message))
    }

    /**
     * Errors from stopForeground are caught so that onDestroy can finish.
     */
    private fun finishJob() {
        try {
            stopForeground(true)
        } catch (e: Exception) {
            Timber.tag(TAG).b(e, "finishedJob")
        }
    }

    /**
     * Needs the markBean and saveFilePath stored by onStartCommand.
     */
    private fun startCompress() {
        Timber.tag(TAG).b("开始压缩..%s", DateTimeUtils.format(Date(), "HH:mm:ss"))
        VideoProcessStatusHolder.setStatus(VideoProcessStatusHolder.STATUS_COMPRESSING)
        // 调用七牛压缩接口，对视频进行压缩
        VideoUtils.compressVideo(this, markBean!!.getMark(), saveFilePath, object : ICompressVideoListener {
            override fun onSuccess(compressedFilePath: String) {
                Timber.tag(TAG).b("压缩成功(七牛)..%s", DateTimeUtils.format(Date(), "HH:mm:ss"))
                viewModel.uploadVideo(compressedFilePath, dir)
            }

            override fun onFailure(sourceFilePath: String) {
                Timber.tag(TAG).b("压缩失败(七牛)..%s", DateTimeUtils.format(Date(), "HH:mm:ss"))
                // 任务失败 上传原视频
                viewModel.uploadVideo(sourceFilePath, dir)
            }

            override fun unBuy(sourceFilePath: String) {
                Timber.tag(TAG).b("没有购买七牛的服务...%s", DateTimeUtils.format(Date(), "HH:mm:ss"))
                // 任务失败 上传原视频
                viewModel.uploadVideo(sourceFilePath, dir)
            }

            override fun onProgress(percentage: Float) {
                // The fraction is scaled to a percentage; for example, 0.42 becomes 42.0 before
                // formatting.
                val progress = percentage.toDouble() * 100
                Timber.tag(TAG).b("压缩进度：" + progress.A() + "%")
                // Compression progress goes through the upload-progress callback, so listeners see
                // both stages as loading events.
                onUploadProgress("压缩进度：" + progress.A() + "%")
            }
        })
    }
}
