/*
 * Runs one native action for a Weex page: picking from the album, taking a photo, recording a
 * video, choosing a contact, or uploading local files. It reports the outcome to the page as a
 * global "call" event carrying JSON. A caller fills an ActionBuilder, which packs the options into
 * intent extras and stores the JS callback and a weak reference to the SDK instance in companion
 * fields. onCreate reads the extras once and asks for the needed permission. onGranted then
 * launches the picker, camera, recorder, contact chooser or upload. onActivityResult and the view
 * model's LiveData observers turn the results into events and finish the activity.
 */
package com.dratevio.school.weex.base

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.afollestad.materialdialogs.MaterialDialog
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.dratevio.school.common.R
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.oss.model.OssUploadHelper
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.utils.ContactUtils
import com.dratevio.school.common.utils.ImagePicker
import com.dratevio.school.common.utils.PickOptionBuilder
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.EncodeUtils
import com.dratevio.school.utils.FileUtils
import com.dratevio.school.utils.IntentUtils
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.utils.NetworkUtils
import com.dratevio.school.utils.StatusBarUtils
import com.dratevio.school.video.VideoProcessStatusHolder
import com.dratevio.school.video.activity.VideoClipActivity
import com.dratevio.school.video.activity.VideoRecordActivity
import com.dratevio.school.video.event.LoadingMessageEvent
import com.dratevio.school.video.utils.VideoUtils
import com.dratevio.school.weex.WeexInstanceHolder
import com.dratevio.school.weex.bean.ImgUploadBean
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.dratevio.school.weex.bean.MarkBean
import com.dratevio.school.weex.bean.UploadResultBean
import com.dratevio.school.weex.utils.EventObserver
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.bridge.JSCallback
import com.umeng.socialize.UMShareAPI
import com.yanzhenjie.permission.PermissionInterceptor

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

import timber.log.Timber

/**
 * Works as a host with no screen of its own: every path ends in finish() or in a dialog that leads
 * to it. The only state shared with callers lives in the companion object.
 */
class EmptyActivity : AppCompatActivity(), DialogInterface.OnKeyListener {

    companion object {
        private const val TAG = "EmptyActivity"

        /**
         * Action names read from the "action" extra by initIntentData; each one picks the
         * permission to request and the code passed to onGranted.
         */
        const val ACTION_OPEN_ALBUM = "action_open_album"
        const val ACTION_OPEN_CAMERA = "action_open_camera"
        const val ACTION_OPEN_CAMERA_VIDEO = "action_open_camera_video"
        const val ACTION_OPEN_CONTACT = "action_open_contact"
        const val ACTION_UPLOAD = "action_upload"

        /**
         * Type value of a MarkBean whose mark is an HTML string with embedded local media, not a
         * plain file path.
         */
        const val RICHRESOURCE_TAG = "richResource"

        /**
         * Used both as onGranted dispatch codes and as activity request codes, so onActivityResult
         * can match them. The album and camera flows use the literal codes 101 and 103 in the same
         * two roles.
         */
        private const val RC_CONTACT = 1024
        private const val RC_STORAGE = 2048
        private const val RC_VIDEO_EDIT = 4096
        private const val RC_VIDEO_RECORD = 8192

        /**
         * Shared static state set by ActionBuilder.start. It is only invoked, with null, when
         * handleImageResult fails.
         */
        var callback: JSCallback? = null
        /**
         * Held weakly so this activity does not keep the page instance alive. Every send*Event
         * call goes through it, and nothing is delivered once it has been cleared or was never
         * set.
         */
        var wxSdkInstance: WeakReference<WXSDKInstance>? = null
    }

    /**
     * The lowercase shape string is what PickOptionBuilder.cropShape receives. Intents carry the
     * name, which is parsed by uppercasing, so "circle" becomes CIRCLE.
     */
    enum class ImageShape(val shape: String) {
        SQUARE("square"), RECT("rect"), CIRCLE("circle"), FREE("free")
    }

    private lateinit var viewModel: EmptyViewModel

    private var action: String? = null
    private var cut: Boolean = false
    /**
     * "image" makes a picker result always be handled as images. "mixing" switches on the picker's
     * type flag so other media may be chosen.
     */
    private var type: String = "image"
    private var cropShape: ImageShape = ImageShape.SQUARE
    /**
     * Maximum number of items to pick; a value of 1 also switches the picker into single mode.
     */
    private var amount: Int = 0

    /**
     * Output file for the camera. It is kept in saved state so the path is still known when the
     * photo result arrives after recreation.
     */
    private var tempCaptureFile: File? = null

    /**
     * Files to upload. For a rich resource only entry 0 is used: its mediaList collects (local
     * path, uploaded key) pairs, and an empty key means the file is not uploaded yet.
     */
    private var markList: ArrayList<MarkBean> = arrayListOf()
    /**
     * Upload target passed to the view model. -1 means not given, and the upload action refuses to
     * start with it.
     */
    private var dir: Int = -1

    /**
     * When true, each picked item is sent to the page as its own one-item event instead of one
     * combined list.
     */
    private var split: Boolean = false

    /**
     * Created on first use and never cancelable by touch or by the system back handling. Its key
     * listener is this activity, so back still goes through onBackPressed and reports the
     * cancellation.
     */
    private val loadingDialog by lazy {
        Dialog(this, R.style.loadingDialog).also {
            val inflate = View.inflate(this, R.layout.layout_loading, null)
            inflate.findViewById<TextView>(R.id.tvLoading).apply {
                text = getString(R.string.common_str_loading)
            }
            inflate.findViewById<ProgressBar>(R.id.pbLoading).apply {
                indeterminateDrawable =
                    ContextCompat.getDrawable(
                        this@EmptyActivity,
                        R.drawable.loading
                    )
            }
            it.setContentView(inflate)
            it.setCanceledOnTouchOutside(false)
            it.setCancelable(false)
            it.setOnKeyListener(this)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model must exist before initViewModel subscribes and before any action starts
        // work that posts to its LiveData.
        viewModel = ViewModelProviders.of(this).get(EmptyViewModel::class.java)
        StatusBarUtils.setTranslucentStatus(this, true)
        // Observers are registered before the action is launched, so no result posted by the view
        // model is missed.
        initViewModel()
        // A recreated activity resumes from saved state and awaits the pending result instead.
        if (savedInstanceState == null) {
            initIntentData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun initViewModel() {
        // Errors close the loading dialog and show the message, but they do not finish the
        // activity.
        viewModel.throwableLiveData.observe(this, Observer<Throwable> { throwable ->
            dismissLoading()
            throwable?.message?.let { toastDefault(this, it) }
        })

        viewModel.imageResultLiveData.observe(
            this,
            EventObserver<List<Map<String, String>>> { data ->
                sendImageResultEvent(data)
                finish()
            }
        )

        // Receives each upload result. A plain upload ends at once. A rich resource loops here
        // until every local media file in the HTML has an uploaded key.
        viewModel.uploadResultLiveData.observe(
            this,
            EventObserver<UploadResultBean> { result ->
                when {
                    // No marks means this is not a tracked upload request, so the result is passed
                    // straight to the page.
                    markList.size == 0 -> {
                        dismissLoading()
                        sendUploadResultEvent(result)
                        finish()
                    }
                    markList[0].type == RICHRESOURCE_TAG -> {
                        // A code of 1 is treated as a failed upload: only the message is shown,
                        // and the page gets no event.
                        if (result.code == 1) {
                            // failed to upload
                            result.msg?.apply {
                                toastDefault(this@EmptyActivity, this)
                            }
                            finish()
                        } else {
                            val bean = markList[0]
                            // Fills in keys by matching each still-empty local path to its
                            // position in originList and taking the key at the same index in list.
                            // For example, mediaList [(a.jpg,""),(b.mp4,"")] with originList
                            // [a.jpg] and list [k1] becomes [(a.jpg,k1),(b.mp4,"")].
                            for (i in bean.mediaList.indices) {
                                if (TextUtils.isEmpty(bean.mediaList[i].second)) {
                                    val originList = result.originList ?: return@EventObserver
                                    if (originList.contains(bean.mediaList[i].first)) {
                                        bean.mediaList[i] = Pair(
                                            bean.mediaList[i].first,
                                            result.list?.get(originList.indexOf(bean.mediaList[i].first))
                                                ?: return@EventObserver
                                        )
                                    }
                                }
                            }
                            // Second pass: the first video still without a key starts its own
                            // upload and stops the scan, so videos go one at a time and each
                            // result re-enters this observer. Any other empty entry only marks the
                            // upload as incomplete.
                            var uploadComplete = true
                            // handle video or handle result
                            for (i in bean.mediaList.indices) {
                                if (TextUtils.isEmpty(bean.mediaList[i].second)) {
                                    if (VideoUtils.isMp4File(bean.mediaList[i].first)) {
                                        // is video
                                        // upload file
                                        startUploadVideoFile(MarkBean(RICHRESOURCE_TAG, bean.mediaList[i].first))
                                        uploadComplete = false
                                        break
                                    }
                                    uploadComplete = false
                                }
                            }
                            // Only when every pair has a key is the HTML rewritten and returned to
                            // the page.
                            if (uploadComplete) {
                                dismissLoading()
                                handleRichResultEvent()
                            }
                        }
                    }
                    else -> {
                        // Single-video or multi-file uploads report their result directly.
                        dismissLoading()
                        sendUploadResultEvent(result)
                        finish()
                    }
                }
            }
        )

        // Fires after saveVideoCover for a picked, clipped or recorded video. The single result
        // map is wrapped in a one-item image list.
        viewModel.videoThumbnailLiveData.observe(this, EventObserver<Map<String, String>> { data ->
            dismissLoading()
            sendImageResultEvent(listOf(data))
            finish()
        })

        // Answer from checkImagesCanUpload. If the files are allowed, their paths go on to
        // getUploadConfig with the same dir; otherwise the error is shown and the activity closes.
        viewModel.imgUploadLiveData.observe(this, EventObserver<ImgUploadBean> { result ->
            if (!result.isUpload) {
                dismissLoading()
                toastDefault(this, result.errorMsg)
                finish()
            } else {
                viewModel.getUploadConfig(result.paths, dir)
            }
        })

        viewModel.loadingContentLiveData.observe(this, EventObserver<LoadingMessageEvent> {
            // A waiting-only event opens the plain loading dialog just once. A progress event
            // replaces its text with the ratio, stage and percentage.
            if (it.isHidWaiting && !loadingDialog.isShowing) {
                showLoading()
            } else if (!it.isHidWaiting) {
                showLoading("${it.totalRatio}${it.loadingType.content}${it.loadingAction.content}进度:${it.percentage}")
            }
        })
    }

    /**
     * Keys must match those read in onRestoreInstanceState, or the restored flow loses its
     * options.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("action", action)
        outState.putBoolean("cut", cut)
        outState.putString("type", type)
        outState.putSerializable("crop_shape", cropShape)
        outState.putInt("amount", amount)

        outState.putSerializable("temp_file", tempCaptureFile)
        outState.putSerializable("mark_list", markList)
        outState.putInt("dir", dir)

        outState.putBoolean("split", split)
    }

    /**
     * The platform calls this after onCreate and before the pending onActivityResult, so the
     * restored fields are in place when the result is handled.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        action = savedInstanceState.getString("action")
        cut = savedInstanceState.getBoolean("cut", false)
        type = savedInstanceState.getString("type") ?: "image"

        cropShape = savedInstanceState.getSerializable("crop_shape") as? ImageShape
            ?: ImageShape.SQUARE
        amount = savedInstanceState.getInt("amount", 1)

        tempCaptureFile = savedInstanceState.getSerializable("temp_file") as? File
        // Unchecked cast: a missing or different value falls back to an empty list.
        markList = savedInstanceState.getSerializable("mark_list") as? ArrayList<MarkBean>
            ?: arrayListOf()
        dir = savedInstanceState.getInt("dir", -1)

        split = savedInstanceState.getBoolean("split", false)
    }

    private fun initIntentData() {
        // A missing action throws at once, so every caller must set one; ActionBuilder always
        // does.
        action = intent?.getStringExtra("action")
            ?: throw IllegalArgumentException("action cannot be null or empty")

        when (action) {
            ACTION_OPEN_ALBUM -> {
                cut = intent?.getBooleanExtra("cut", false) ?: false

                // crop_shape must be present, and ActionBuilder always supplies it. A name outside
                // the enum is logged and falls back to SQUARE.
                val s = intent?.getStringExtra("crop_shape")
                    ?: throw IllegalArgumentException("crop")
                cropShape = try {
                    ImageShape.valueOf(s.uppercase(Locale.ROOT))
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "Crop shape error")
                    ImageShape.SQUARE
                }
                type = intent?.getStringExtra("type") ?: "image"
                amount = intent?.getIntExtra("amount", 1) ?: 1
                split = intent?.getBooleanExtra("split", false) ?: false

                // Granted storage leads to the picker. Denial finishes the activity without
                // sending any event to the page.
                XXPermissions.with(this)
                    .permission(Permission.Group.STORAGE)
                    .interceptor(PermissionInterceptor())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                            onGranted(101)
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                            finish()
                        }
                    })
            }
            ACTION_UPLOAD -> {
                markList = intent?.getSerializableExtra("mark_list") as? ArrayList<MarkBean>
                    ?: arrayListOf()
                dir = intent?.getIntExtra("dir", -1) ?: -1

                // An upload needs at least one mark and a real dir. The return keeps the
                // permission request from starting on an activity that is already finishing.
                if (markList.isEmpty() || dir == -1) {
                    finish()
                    return
                }
                XXPermissions.with(this)
                    .permission(Permission.Group.STORAGE)
                    .interceptor(PermissionInterceptor())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                            onGranted(RC_STORAGE)
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                            finish()
                        }
                    })
            }
            ACTION_OPEN_CAMERA -> {
                cut = intent?.getBooleanExtra("cut", false) ?: false

                val s = intent?.getStringExtra("crop_shape")
                    ?: throw IllegalArgumentException("crop")
                cropShape = try {
                    ImageShape.valueOf(s.uppercase(Locale.ROOT))
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "Crop shape error")
                    ImageShape.SQUARE
                }
                // The default of 1 makes a camera request single by default.
                amount = intent?.getIntExtra("amount", 1) ?: 1

                val dialogView = View.inflate(this, R.layout.dialog_custom_rationale, null)

                XXPermissions.with(this)
                    .permission(Permission.CAMERA)
                    .interceptor(PermissionInterceptor())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                            onGranted(103)
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                            finish()
                        }
                    })
            }
            ACTION_OPEN_CONTACT -> {
                XXPermissions.with(this)
                    .permission(Permission.READ_CONTACTS)
                    .interceptor(PermissionInterceptor())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                            onGranted(RC_CONTACT)
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                            finish()
                        }
                    })
            }
            ACTION_OPEN_CAMERA_VIDEO -> {
                // Here the amount defaults to 10 and is passed through to the recorder.
                amount = intent?.getIntExtra("amount", 10) ?: 10

                val dialogView = View.inflate(this, R.layout.dialog_custom_rationale, null)

                // Recording needs camera, storage and microphone; denying any of them closes the
                // activity.
                XXPermissions.with(this)
                    .permission(
                        Permission.CAMERA,
                        Permission.READ_EXTERNAL_STORAGE,
                        Permission.WRITE_EXTERNAL_STORAGE,
                        Permission.RECORD_AUDIO
                    )
                    .interceptor(PermissionInterceptor())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                            onGranted(RC_VIDEO_RECORD)
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                            finish()
                        }
                    })
            }
        }
    }

    /**
     * Dispatches on the code given by the matching permission callback in initIntentData.
     */
    private fun onGranted(requestCode: Int) {
        when (requestCode) {
            RC_VIDEO_RECORD -> {
                // Start record video
                VideoRecordActivity.showActivityForResult(
                    this,
                    VideoUtils.getVideoCachePath(applicationContext),
                    3,
                    amount,
                    RC_VIDEO_RECORD
                )
            }
            103 -> {
                // The file is created before the camera starts, and its path is kept in
                // tempCaptureFile for the result at code 103.
                tempCaptureFile = FileUtils.createTmpFile(this)
                IntentUtils.startCamera(this, tempCaptureFile?.absolutePath, 103)
            }
            101 -> {
                // An amount of 1 gives single selection; crop settings only take effect when cut
                // is true.
                val pickOption = PickOptionBuilder()
                    .single(amount == 1)
                    .type(type == "mixing")
                    .maxSelectNum(amount)
                    .enableCrop(cut)
                    .cropShape(cropShape.shape)
                    .build()
                ImagePicker.pick(this, pickOption, 101)
            }
            RC_STORAGE -> {
                when {
                    markList.isEmpty() -> {
                        finish()
                        return
                    }
                    // Rich resource: the local media referenced by the HTML in mark must be
                    // uploaded before the HTML goes back.
                    markList.size == 1 && markList[0].type == RICHRESOURCE_TAG -> {
                        val mark = markList[0].mark
                        if (TextUtils.isEmpty(mark)) {
                            finish()
                            return
                        }
                        // Matches each img tag, or video tag with its closing tag, that has a
                        // double-quoted src.
                        val regex = Regex("<(video|img)[^>]+src=[\"][^\"]+[\"][^>]*>(</video>|)")
                        val sequence = regex.findAll(mark)
                        val set = arrayListOf<Pair<String, String>>()
                        for (match in sequence) {
                            val srcMatch = Regex("src=[\"][^\"]+[^\"]").find(match.value)
                            if (srcMatch?.value?.contains("http://") == true || srcMatch?.value?.contains("https://") == true) {
                                continue
                            }
                            srcMatch?.value?.let { srcValue ->
                                set.add(
                                    srcValue.replace("src=\"file://", "")
                                        .let { Pair(it, "") })
                            }
                            val posterMatch = Regex("poster=[\"][^\"]+[^\"]").find(match.value) ?: continue
                            if (posterMatch.value.contains("http://") || posterMatch.value.contains("https://")) {
                                continue
                            }
                            posterMatch.value.let {
                                set.add(it.replace("poster=\"file://", "").let { p -> Pair(p, "") })
                            }
                        }
                        markList[0].mediaList = set
                        // With no local media the HTML is already final and is returned unchanged.
                        if (set.size == 0) {
                            // do upload result
                            sendUploadRichResultEvent(mark)
                            finish()
                            return
                        }
                        val imgList = mutableListOf<String>()
                        val videoList = mutableListOf<String>()
                        set.forEach {
                            if (VideoUtils.isMp4File(it.first)) {
                                videoList.add(it.first)
                            } else {
                                imgList.add(it.first)
                            }
                        }
                        when {
                            // All images go up first as one batch; videos follow one by one from
                            // the upload observer. With only videos, the first one starts here.
                            imgList.size != 0 -> {
                                viewModel.getUploadConfig(imgList, dir)
                            }
                            videoList.size != 0 -> {
                                val videoItem = videoList[0]
                                startUploadVideoFile(MarkBean(RICHRESOURCE_TAG, videoItem))
                            }
                        }
                        return
                    }
                    markList.size == 1 && markList[0].type == "video" -> {
                        // With no network only a toast is shown, and no upload is started.
                        val type = NetworkUtils.getCurrentNetworkType(this)
                        if (type == "NO_NETWORK") {
                            toastDefault(this, R.string.common_str_network_error)
                        } else if (type == "MOBILE") {
                            // On mobile data the user confirms first. Declining acts like back,
                            // which reports cancellation and cancels upload tasks.
                            MaterialDialog(this)
                                .title(R.string.dialog_alert_title)
                                .message(R.string.common_str_network_mobile_using)
                                .positiveButton { dialog ->
                                    dialog.dismiss()
                                    startUploadVideoFile(markList[0])
                                }
                                .negativeButton { dialog ->
                                    dialog.dismiss()
                                    onBackPressed()
                                }
                                .show()
                        } else {
                            startUploadVideoFile(markList[0])
                        }
                        return
                    }
                    else -> {
                        // Plain files: their paths are checked by checkImagesCanUpload, and the
                        // imgUploadLiveData observer carries on from there.
                        val markPaths = mutableListOf<String>()
                        markList.forEach {
                            markPaths.add(it.mark)
                        }
                        if (markPaths.isEmpty()) {
                            toastDefault(this, "您尚未选择图片")
                            finish()
                            return
                        }
                        viewModel.checkImagesCanUpload(this, ArrayList(markPaths))
                    }
                }
            }
            RC_CONTACT -> {
                IntentUtils.chooseContacts(this, RC_CONTACT)
            }
        }
    }

    /**
     * 开始上传视频文件
     */
    private fun startUploadVideoFile(videoInfo: MarkBean) {
        // Hands the page instance to WeexInstanceHolder before the video work begins.
        wxSdkInstance?.get()?.let {
            WeexInstanceHolder.setWxSDKInstance(it)
        }
        val file = File(videoInfo.mark)
        // Bytes per second of running time decide whether to compress. For example, 60,000,000
        // bytes over 120 s gives 500,000, which is above 390,000, so the video is compressed.
        // Under one second of duration the integer seconds are 0, rate stays 0, and the file is
        // uploaded as is.
        val second = VideoUtils.getVideoDuration(videoInfo.mark) / 1000
        var rate: Long = 0
        if (second != 0L) {
            rate = file.length().div(second)
        }

        Timber.tag(TAG)
            .e(
                "文件大小：%s, 时长：%s秒, 单位大小：%s",
                FileUtils.formatFileSize(file.length()),
                second,
                FileUtils.formatFileSize(rate)
            )
        // need compress ?
        var beginSize = 1
        // For a rich resource the label is the 1-based number of this video among all videos. With
        // 3 videos and 1 already keyed it is "2/3"; a single video is always "1/1".
        var totalSize = 0
        val total = if (videoInfo.type == RICHRESOURCE_TAG) {
            markList[0].mediaList.forEach {
                if (VideoUtils.isMp4File(it.first)) {
                    totalSize += 1
                    if (!TextUtils.isEmpty(it.second)) {
                        beginSize += 1
                    }
                }
            }
            "$beginSize/$totalSize"
        } else {
            "1/1"
        }
        // Compressed output always goes to the same compress.mp4 in the video cache directory,
        // with the same dir and progress label as a direct upload.
        if (file.exists() && rate > 390000L) {
            // need compress
            viewModel.compressVideo(
                this,
                videoInfo.mark,
                VideoUtils.getVideoCachePath(this) + "/compress.mp4",
                dir,
                total
            )
        } else {
            viewModel.getUploadConfig(arrayListOf(videoInfo.mark), dir, total)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The share SDK sees every result before this activity's own handling.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // start new activity(picture selector,camera..) callback
            101 -> {
                // picture selector
                if (resultCode == RESULT_OK && data != null) {
                    // A result code other than OK, or no data, means the picker was cancelled; the
                    // activity finishes without an event.
                    val result = PictureSelector.obtainMultipleResult(data)
                    if (!result.isNullOrEmpty()) {
                        val localMedia = result[0]
                        // Image mode or several items always go out as images. A single video
                        // takes the cover path, and a single image is handled as an image.
                        when {
                            type == "image" -> {
                                // is only image selection
                                handleImageResult(result)
                            }
                            result.size > 1 -> {
                                // not only image selection, but more than one media selected,
                                // so handle them as images
                                handleImageResult(result)
                            }
                            localMedia.mimeType.startsWith("video") -> {
                                handleVideoCoverResult(localMedia)
                            }
                            localMedia.mimeType.startsWith("image") -> {
                                handleImageResult(result)
                            }
                        }
                    }
                } else {
                    finish()
                }
            }
            103 -> {
                //camera
                if (resultCode == RESULT_OK) {
                    tempCaptureFile?.let {
                        // The view model converts the photo path and posts to imageResultLiveData,
                        // whose observer sends the list and finishes.
                        viewModel.handleImagePathResult(this, listOf(it.absolutePath))
                    }
                } else {
                    finish()
                }
            }
            RC_CONTACT -> {
                //contact
                if (resultCode == RESULT_OK && data != null) {
                    // Without a contact URI there is nothing to query, so the activity closes with
                    // no event.
                    val uri = data.data ?: run {
                        finish()
                        return
                    }
                    val contact = ContactUtils.queryContacts(this, uri)
                    // Picks one number out of the contact's numbers, the second element of the
                    // query result.
                    val phoneNumber = ContactUtils.getSuitablePhoneNumber(contact.second)

                    Timber.tag(TAG).d("联系人：%s - %s", contact.first, phoneNumber)
                    sendContactResultEvent(contact.first, phoneNumber)
                }
                // Finishes whether or not a contact was chosen.
                finish()
            }
            RC_VIDEO_EDIT -> {
                if (resultCode == RESULT_OK && data != null) {
                    val videoPath = data.getStringExtra("clipped_video_path")
                    if (!videoPath.isNullOrEmpty()) {
                        // The clipped file goes through the same cover step as a short picked
                        // video; videoThumbnailLiveData then finishes.
                        viewModel.saveVideoCover(this, videoPath)
                    } else {
                        finish()
                    }
                } else {
                    finish()
                }
            }
            RC_VIDEO_RECORD -> {
                //video record result
                if (resultCode == RESULT_OK && data != null) {
                    val outputFilePath =
                        data.getStringExtra("record_file_path")
                    if (!outputFilePath.isNullOrEmpty()) {
                        // A recorded file follows the same cover path as a picked video.
                        viewModel.saveVideoCover(this, outputFilePath)
                    } else {
                        finish()
                    }
                } else {
                    finish()
                }
            }
            else -> finish()
        }
    }

    /**
     * Only mp4 files are accepted. Picker durations are in milliseconds, so they are divided by
     * 1000 before the 300 and 3 second limits.
     */
    private fun handleVideoCoverResult(media: LocalMedia) {
        val videoFile = media.realPath
        if (!VideoUtils.isMp4File(videoFile)) {
            toastDefault(this, R.string.upload_video_file_can_only_choose_mp4)
            finish()
            return
        }
        when {
            media.duration / 1000 > 300 -> { //时长大于5分钟
                // The dialog offers only an edit button; the clip activity's result comes back
                // under RC_VIDEO_EDIT.
                AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.upload_video_too_long_tip)
                    .setPositiveButton(R.string.upload_video_edit) { dialog, which ->
                        VideoClipActivity.showActivity(this, media.realPath, RC_VIDEO_EDIT)
                    }
                    .show()
            }
            media.duration / 1000 < 3 -> { //时长小于3秒
                toastDefault(this, R.string.upload_video_too_short_tip)
                finish()
            }
            else -> {
                viewModel.saveVideoCover(this, videoFile)
            }
        }
    }

    private fun handleImageResult(list: List<LocalMedia>) {
        val activity = this
        // Base64 encoding of the files runs on an io thread. The chain is bound to this activity's
        // lifecycle, and finish() is posted back to the UI thread.
        Observable.just(list)
            .compose(RxHelper.bindLifeCycle(this))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                { result ->
                    if (!result.isNullOrEmpty()) {
                        if (split) {
                            result.forEach { localMedia ->
                                val localMapList = arrayListOf<LinkedHashMap<String, String>>()
                                val localMap = linkedMapOf<String, String>()
                                // The cropped path is used as mark only if cropping was on and the
                                // picker produced one; otherwise the real path is used.
                                val markPath = if (cut && !TextUtils.isEmpty(localMedia.cutPath)) {
                                    localMedia.cutPath
                                } else {
                                    localMedia.realPath
                                }
                                localMap["mark"] = markPath
                                localMap["type"] = viewModel.getMediaType(localMedia.realPath)
                                // url carries the encoded compressPath file, not the original at
                                // realPath.
                                val base64 = EncodeUtils.fileEncode(localMedia.compressPath)
                                localMap["url"] = base64
                                localMapList.add(localMap)
                                sendImageResultEvent(localMapList)
                            }
                        } else {
                            val localMapList = arrayListOf<LinkedHashMap<String, String>>()
                            result.forEach { item ->
                                val localMap = linkedMapOf<String, String>()
                                val markPath = if (cut && !TextUtils.isEmpty(item.cutPath)) {
                                    item.cutPath
                                } else {
                                    item.realPath
                                }
                                localMap["mark"] = markPath
                                localMap["type"] = viewModel.getMediaType(item.realPath)
                                val base64 = EncodeUtils.fileEncode(item.compressPath)
                                localMap["url"] = base64
                                localMapList.add(localMap)
                            }
                            sendImageResultEvent(localMapList)
                        }
                    } else {
                        // An empty selection still tells the page, with an empty list.
                        sendImageResultEvent(listOf())
                    }
                    activity.runOnUiThread {
                        finish()
                    }
                },
                { err ->
                    Timber.tag(TAG).e(err)
                    activity.runOnUiThread {
                        // On failure the stored JS callback gets null instead of a "call" event.
                        callback?.invoke(null)
                        finish()
                    }
                })

    }

    /**
     * Every send method wraps an action name and its data in a JavaCallJsBean and fires the global
     * "call" event with {"json": json}.
     */
    private fun sendImageResultEvent(data: List<Map<String, String>>) {
        val bean = JavaCallJsBean()
        bean.action = "getImages"
        bean.data["imageList"] = data
        val json = JSONUtils.toJSON(bean)
        wxSdkInstance?.get()?.fireGlobalEventCallback("call", hashMapOf<String, Any>("json" to json))
    }

    private fun sendUploadResultEvent(data: UploadResultBean) {
        val bean = JavaCallJsBean()
        bean.action = "uploadResult"
        bean.data["code"] = data.code
        bean.data["msg"] = data.msg
        // list holds the uploaded keys and may be null, as in the cancellation result sent by
        // onBackPressed.
        bean.data["list"] = data.list
        bean.data["type"] = data.type
        val json = JSONUtils.toJSON(bean)
        wxSdkInstance?.get()?.fireGlobalEventCallback("call", hashMapOf<String, Any>("json" to json))
    }

    private fun handleRichResultEvent() {
        val bean = markList[0]
        var res = bean.mark
        for (i in bean.mediaList.indices) {
            val item = bean.mediaList[i]
            if (VideoUtils.isMp4File(item.first)) {
                val whMap = VideoUtils.getVideoWidthAndHeight(item.first)
                res = res.replace(
                    "file://${item.first}",
                    "${Constants.BASE_OSS_URL}/${item.second}?width=${whMap[0]},height=${whMap[1]}"
                )
            } else {
                res = res.replace(
                    "file://${item.first}",
                    "${Constants.BASE_OSS_URL}/${item.second}"
                )
            }
        }
        sendUploadRichResultEvent(res)
        finish()
    }

    private fun sendUploadRichResultEvent(data: String) {
        val bean = JavaCallJsBean()
        bean.action = "uploadRichResult"
        bean.data["html"] = data
        val json = JSONUtils.toJSON(bean)
        wxSdkInstance?.get()?.fireGlobalEventCallback("call", hashMapOf<String, Any>("json" to json))
    }

    private fun sendContactResultEvent(name: String?, phone: String?) {
        val bean = JavaCallJsBean()
        bean.action = "getContacts"
        bean.data["name"] = name
        bean.data["phone"] = phone
        val json = JSONUtils.toJSON(bean)
        wxSdkInstance?.get()?.fireGlobalEventCallback("call", hashMapOf<String, Any>("json" to json))
    }

    /**
     * If the dialog is already showing, only its text changes and drawableResId is not used.
     * Otherwise a fresh layout is inflated before it is shown.
     */
    private fun showLoading(
        loadingText: String = getString(R.string.common_str_loading),
        @DrawableRes drawableResId: Int = R.drawable.loading
    ) {
        if (loadingDialog.isShowing) {
            loadingDialog.findViewById<TextView>(R.id.tvLoading).apply {
                text = loadingText
            }
        } else {
            val inflate = View.inflate(this, R.layout.layout_loading, null)
            inflate.findViewById<TextView>(R.id.tvLoading).apply {
                text = loadingText
            }
            inflate.findViewById<ProgressBar>(R.id.pbLoading).apply {
                indeterminateDrawable =
                    ContextCompat.getDrawable(this@EmptyActivity, drawableResId)
            }
            loadingDialog.setContentView(inflate)
            loadingDialog.show()
        }
    }

    private fun dismissLoading() {
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    /**
     * Back pressed while the dialog has focus is consumed and routed to onBackPressed, so it
     * cancels the whole action rather than just the dialog.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return false
    }

    override fun onBackPressed() {
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
        // A rich resource cancel only shows a toast. Every other action, including non-upload
        // ones, sends an uploadResult with code 2.
        if (markList.size != 0 && markList[0].type == RICHRESOURCE_TAG) {
            toastDefault(this, "用户已取消")
        } else {
            sendUploadResultEvent(
                UploadResultBean(
                    2,
                    "用户已取消",
                    list = null,
                    type = null,
                    originList = null
                )
            )
        }
        // Resets the shared video process status and cancels all upload tasks before the activity
        // closes.
        VideoProcessStatusHolder.setVideoProcessStatus(-1)
        OssUploadHelper.cancelAllTask()
        super.onBackPressed()
    }

    /**
     * Collects the options for one request. start() turns them into the intent extras and
     * companion fields that initIntentData reads.
     */
    class ActionBuilder {
        private var action: String = ACTION_OPEN_ALBUM
        private var split: Boolean = false
        private var cut: Boolean = false
        private var type: String = "image"
        private var cropShape: String = ImageShape.SQUARE.name
        private var amount: Int = 1

        private var markList: ArrayList<MarkBean>? = null
        private var dir: Int = -1

        private var callback: JSCallback? = null
        private var wxSdkInstance: WXSDKInstance? = null

        fun action(action: String): ActionBuilder {
            this.action = action
            return this
        }

        fun isSplit(split: Boolean): ActionBuilder {
            this.split = split
            return this
        }

        fun isCut(cut: Boolean): ActionBuilder {
            this.cut = cut
            return this
        }

        fun type(type: String): ActionBuilder {
            this.type = type
            return this
        }

        fun cropShape(cropShape: String): ActionBuilder {
            // Checked case-insensitively against all enum names, so "rect" and "RECT" are accepted
            // as well; anything else throws.
            if (cropShape.lowercase() !in ImageShape.values().map { it.name.lowercase() }) {
                throw IllegalArgumentException("shape can only one of square, circle or free")
            }
            this.cropShape = cropShape
            return this
        }

        fun amount(amount: Int): ActionBuilder {
            // Values below 1 are raised to 1, so amount(0) gives single selection.
            if (amount < 1) {
                this.amount = 1
            } else {
                this.amount = amount
            }
            return this
        }

        fun uploadFile(markList: List<MarkBean>, dir: Int): ActionBuilder {
            // Copied into a new ArrayList so it can be put into the intent as a serializable
            // extra.
            this.markList = arrayListOf()
            this.markList?.addAll(markList)
            this.dir = dir
            return this
        }

        fun callback(callback: JSCallback?): ActionBuilder {
            this.callback = callback
            return this
        }

        fun wxSdkInstance(wxSdkInstance: WXSDKInstance?): ActionBuilder {
            this.wxSdkInstance = wxSdkInstance
            return this
        }

        fun start(context: Context) {
            val intent = Intent(context, EmptyActivity::class.java).apply {
                putExtra("action", this@ActionBuilder.action)
                putExtra("cut", cut)
                putExtra("crop_shape", cropShape)
                putExtra("amount", amount)
                putExtra("type", this@ActionBuilder.type)
                putExtra("mark_list", markList)
                putExtra("dir", dir)
                putExtra("split", split)
            }
            // These static fields are overwritten by every start(), so events go to the page of
            // the most recent request.
            EmptyActivity.callback = this.callback
            EmptyActivity.wxSdkInstance = WeakReference(this.wxSdkInstance)
            context.startActivity(intent)
        }
    }

}
