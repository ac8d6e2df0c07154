/*
 * Validates, re-encodes and uploads local images and videos, and reports each stage to the UI
 * through LiveData fields that wrap values in Event. Images pass through checkImagesCanUpload,
 * which checks them, re-saves them as JPEG copies in the cache and posts the result on
 * imgUploadLiveData. Videos pass through compressVideo, which always goes on to getUploadConfig
 * with either the compressed file or the source file. getUploadConfig fetches an upload config and
 * uploads one file or a batch; addUploadLog then records the object keys, and handleUploadResult
 * posts the final UploadResultBean. Compression and upload progress goes to loadingContentLiveData
 * as percentage strings, and work running on background threads uses postValue rather than setting
 * value directly.
 */
package com.dratevio.school.weex.base

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.common.oss.OssApiService
import com.dratevio.school.common.oss.UploadFileListener
import com.dratevio.school.common.oss.model.OssUploadHelper
import com.dratevio.school.common.oss.model.UploadConfigBean
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.MediaChecker
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.DeviceUtils
import com.dratevio.school.utils.EncodeUtils
import com.dratevio.school.utils.ImageUtils
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.video.ICompressVideoListener
import com.dratevio.school.video.VideoProcessStatusHolder
import com.dratevio.school.video.event.LoadingAction
import com.dratevio.school.video.event.LoadingMessageEvent
import com.dratevio.school.video.event.LoadingType
import com.dratevio.school.video.utils.VideoUtils
import com.dratevio.school.weex.bean.ImgUploadBean
import com.dratevio.school.weex.bean.UploadResultBean
import com.dratevio.school.weex.utils.Event
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * Holds no state of its own beyond the LiveData fields below; each public method is a separate
 * entry point whose results arrive later on one of those fields.
 */
class EmptyViewModel : BaseViewModel() {

    companion object {
        private const val TAG = "EmptyViewModel"

        private const val OSS_IMAGE_MAX_WIDTH_HEIGHT = 2048 // oss上传图片最大宽高限制2048
        /**
         * Compared against the file extension after lowercasing, so photo.JPG passes and
         * photo.heic is rejected.
         */
        val OSS_IMAGE_TYPES =
            listOf("jpg", "jpeg", "png", "bmp", "gif", "webp", "tiff") // oss上传图片类型 jpg, jpeg,png, bmp, gif, webp, tiff
    }


    /**
     * Gets one list per handleImagePathResult call, each entry a map with keys mark (the input
     * path), type (image or video) and url (the encoded file); an empty list means either empty
     * input or a failure.
     */
    internal val imageResultLiveData: MutableLiveData<Event<List<Map<String, String>>>> =
        MutableLiveData()

    /**
     * Carries the final outcome from handleUploadResult: code 0 with the origin and object-key
     * lists on success, code 1 with only a message on failure.
     */
    internal val uploadResultLiveData: MutableLiveData<Event<UploadResultBean>> =
        MutableLiveData()

    /**
     * Fed by checkImagesCanUpload and handleUnzipUploadImg; isUpload true carries the usable
     * paths, and false carries the reason in msg.
     */
    internal val imgUploadLiveData: MutableLiveData<Event<ImgUploadBean>> = MutableLiveData()

    /**
     * Set by saveVideoCover on the main thread with keys mark, type and url; url can be empty when
     * the thumbnail file was not written.
     */
    internal val videoThumbnailLiveData: MutableLiveData<Event<Map<String, String>>> =
        MutableLiveData()

    /**
     * Progress channel for compression and upload; process is a string such as 45%, and isUnzip is
     * set true only on the first event posted by getUploadConfig and by compressVideo.
     */
    val loadingContentLiveData: MutableLiveData<Event<LoadingMessageEvent>> =
        MutableLiveData()

    /**
     * Checks that each path exists and has an allowed extension, then decodes it through Glide at
     * a requested 1024 by 1024 and replaces that entry of images with a JPEG copy in the cache
     * folder, so the caller's list is changed in place.
     */
    fun checkImagesCanUpload(context: Context, images: ArrayList<String>) {
        // Stays null unless a check fails inside the loop; the emitter reads it to decide whether
        // to emit true or false.
        var imgBean: ImgUploadBean? = null
        // Empty input is answered at once, without starting the stream or posting any loading
        // event.
        if (images.isEmpty()) {
            val bean = ImgUploadBean(isUpload = false, msg = "图片列表为空..")
            imgUploadLiveData.postValue(Event(bean))
            imgBean = bean
            return
        }
        // Wrapping the loop in Observable.create makes it, including the blocking Glide loads, run
        // on whatever schedulers applyDefaultSchedulers applies.
        Observable.create<Boolean> { emitter ->
            loadingContentLiveData.postValue(
                Event(
                    LoadingMessageEvent(
                        show = true,
                        action = LoadingAction.Compress,
                        type = LoadingType.Picture,
                        process = "0%"
                    )
                )
            )
            // The first failed check stops the loop. Files before it have already been swapped for
            // cache copies, but only the error bean is posted, not the partly updated list.
            for ((index, path) in images.withIndex()) {
                val file = File(path)
                if (!file.exists()) {
                    imgBean = ImgUploadBean(isUpload = false, msg = path + ": 文件不存在！")
                    break
                }
                if (!OSS_IMAGE_TYPES.contains(file.extension.lowercase(Locale.CHINA))) {
                    imgBean = ImgUploadBean(
                        isUpload = false,
                        msg = path + ": 文件类型只能是\"jpg\", \"jpeg\",\"png\", \"bmp\", \"gif\", \"webp\", \"tiff\""
                    )
                    break
                }
                // Any exception here, including one from the blocking get, is dropped by the empty
                // onFailure, so that image keeps its original path and no progress event is posted
                // for it.
                runCatching {
                    // 将图片重新保存到缓存目录
                    val get = Glide.with(context).asBitmap().load(path).submit(1024, 1024).get()
                    val imageCachePath = VideoUtils.getVideoCachePath(context)
                    val file = File(imageCachePath)
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                    val img_save_path =
                        file.absolutePath + "/img_cover_${System.currentTimeMillis()}.jpg"
                    val saveImage = ImageUtils.saveImage(get, img_save_path, 100)
                    images[index] = saveImage.absolutePath
                    // With 3 images, the progress after each one is 33%, 67% and 100%, from 100.0
                    // * (index + 1) / 3 rounded.
                    loadingContentLiveData.postValue(
                        Event(
                            LoadingMessageEvent(
                                show = true,
                                action = LoadingAction.Compress,
                                type = LoadingType.Picture,
                                process = (100.0 * (index + 1) / images.size).roundToInt()
                                    .toString() + "%"
                            )
                        )
                    )
                }.onFailure {
                }
            }
            try {
                // A null imgBean means every check passed, so true is emitted and the subscriber
                // posts the rewritten list.
                emitter.onNext(imgBean?.isUpload ?: true)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }.compose(RxHelper.applyDefaultSchedulers()).subscribe({
            if (it) {
                val bean = ImgUploadBean(images, isUpload = true)
                imgUploadLiveData.postValue(Event(bean))
                imgBean = bean
            } else imgBean?.let { bean -> imgUploadLiveData.postValue(Event(bean)) }
        }, {
            val bean = ImgUploadBean(isUpload = false, msg = it.message ?: "error encode img")
            imgUploadLiveData.postValue(Event(bean))
            imgBean = bean
        })
    }

    /**
     * Posts the given paths as uploadable with no existence, type or re-encode check.
     */
    fun handleUnzipUploadImg(images: ArrayList<String>) {
        val imgBean = ImgUploadBean(images, isUpload = true)
        imgUploadLiveData.postValue(Event(imgBean))
    }

    /**
     * Fetches upload parameters for dir, then uploads a single file with uploadSingleFile or
     * several with uploadSyncFile. Completion goes to addUploadLog and errors go to
     * handleUploadResult(false). totalRatio is forwarded only on single-video events. A non-empty
     * localPath replaces the uploaded path as the origin that is reported.
     */
    fun getUploadConfig(
        list: List<String>,
        dir: Int,
        totalRatio: String = "1/1",
        localPath: String? = null
    ) {
        // An empty list returns silently: no loading event and no result are posted.
        if (list.isEmpty()) {
            return
        }
        // The media type of the whole batch is taken from the first path only.
        val type = if (MediaChecker.isImage(list[0])) LoadingType.Picture else LoadingType.Video
        loadingContentLiveData.postValue(
            Event(
                LoadingMessageEvent(
                    show = true,
                    action = LoadingAction.Upload,
                    type = type,
                    process = "0%",
                    isUnzip = true
                )
            )
        )
        XRetrofitManager.Get().get(OssApiService::class.java).getUploadConfig(
            dir,
            GlobalTokenHolder.getAccessToken()
        ).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map {
            // Anything handleResponse throws while turning the response into the config bean
            // reaches the error callback at the end of the chain.
            return@map ResponseHandler.handleResponse<UploadConfigBean>(it)
        }.subscribe({
            Timber.tag(TAG).e("获取上传OSS配置参数：%s", JSONUtils.toJSON(it))
            // A single file gets the 0% event again, this time without isUnzip, before its upload
            // starts.
            if (list.size == 1) {
                when (type) {
                    LoadingType.Picture -> {
                        loadingContentLiveData.postValue(
                            Event(
                                LoadingMessageEvent(
                                    show = true,
                                    action = LoadingAction.Upload,
                                    type = LoadingType.Picture,
                                    process = "0%"
                                )
                            )
                        )
                    }
                    LoadingType.Video -> {
                        loadingContentLiveData.postValue(
                            Event(
                                LoadingMessageEvent(
                                    show = true,
                                    action = LoadingAction.Upload,
                                    type = LoadingType.Video,
                                    process = "0%",
                                    totalRatio = totalRatio
                                )
                            )
                        )
                    }
                    else -> {
                    }
                }
                OssUploadHelper.uploadSingleFile(
                    it,
                    list[0],
                    object : UploadFileListener {
                        override fun onUploadComplete(objectKeys: Set<String>) {
                            // When localPath is set, as compressVideo does after a successful
                            // compression, the log and the result report the original path instead
                            // of the compressed copy held in list.
                            if (!TextUtils.isEmpty(localPath)) {
                                localPath?.let {
                                    addUploadLog(
                                        arrayListOf(localPath),
                                        objectKeys
                                    )
                                }
                            } else addUploadLog(list, objectKeys)
                        }

                        override fun onUploadProgressChanged(percent: Int, index: Int) {
                            when (type) {
                                LoadingType.Picture -> {
                                    loadingContentLiveData.postValue(
                                        Event(
                                            LoadingMessageEvent(
                                                show = true,
                                                action = LoadingAction.Upload,
                                                type = LoadingType.Picture,
                                                process = "$percent%"
                                            )
                                        )
                                    )
                                }

                                LoadingType.Video -> {
                                    loadingContentLiveData.postValue(
                                        Event(
                                            LoadingMessageEvent(
                                                show = true,
                                                action = LoadingAction.Upload,
                                                type = LoadingType.Video,
                                                process = "$percent%",
                                                totalRatio = totalRatio
                                            )
                                        )
                                    )
                                }

                                else -> {
                                }
                            }
                            Timber.tag(TAG).d("上传进度：$percent%")
                        }

                        // Upload errors go to handleUploadResult, which drops them silently when
                        // the message contains cancel.
                        override fun onError(throwable: Throwable) {
                            Timber.tag(TAG).e(throwable)
                            handleUploadResult(
                                false,
                                msg = throwable.message
                            )
                        }

                        // Cancelling posts nothing, so the loading state stays at the last event
                        // that was posted.
                        override fun onCancel() {
                        }
                    }
                )

            } else {
                loadingContentLiveData.postValue(
                    Event(
                        LoadingMessageEvent(
                            show = true,
                            action = LoadingAction.Upload,
                            type = type,
                            process = "0%"
                        )
                    )
                )
                OssUploadHelper.uploadSyncFile(
                    it,
                    list,
                    object : UploadFileListener {
                        override fun onUploadComplete(objectKeys: Set<String>) {
                            addUploadLog(list, objectKeys)
                        }

                        // Unlike single-file uploads, batch progress events carry no totalRatio
                        // and use the first file's type for every file.
                        override fun onUploadProgressChanged(percent: Int, index: Int) {
                            Timber.tag(TAG).d("上传进度：$percent%")
                            loadingContentLiveData.postValue(
                                Event(
                                    LoadingMessageEvent(
                                        show = true,
                                        action = LoadingAction.Upload,
                                        type = type,
                                        process = "$percent%"
                                    )
                                )
                            )
                        }

                        override fun onError(throwable: Throwable) {
                            Timber.tag(TAG).e(throwable)
                            handleUploadResult(
                                false,
                                msg = throwable.message
                            )
                        }

                        override fun onCancel() {
                        }
                    }
                )

            }
        }, {
            Timber.tag(TAG).e(it)
            // Failures of the config request, including those thrown by handleResponse, are
            // reported with the error message or the text null.
            handleUploadResult(
                false,
                msg = it.message ?: "null"
            )
        })
    }

    /**
     * Sends the uploaded object keys as JSON together with a device name built as manufacturer
     * plus model. It then reports the upload as successful either way; only the message shows
     * whether the log call itself succeeded.
     */
    fun addUploadLog(originList: List<String>?, objectKeys: Set<String>) {
        XRetrofitManager.Get().get(OssApiService::class.java).uploadFileLog(
            dirsJson = JSONUtils.toJSON(objectKeys),
            accessToken = GlobalTokenHolder.getAccessToken(),
            deviceName = DeviceUtils.getManufacturer() + " " + DeviceUtils.getModel()
        ).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map {
            return@map ResponseHandler.handleBaseResponse(it)
        }.subscribe({
            handleUploadResult(true, "添加上传日志成功", originList, objectKeys.toList())
        }, {
            Timber.tag(TAG).e(it)
            handleUploadResult(true, "添加上传日志失败", originList, objectKeys.toList())
        })
    }

    /**
     * Builds the final bean: code 0 with both lists on success, code 1 with only msg on failure.
     * On success, list must be non-null and non-empty, because it is dereferenced with !! and its
     * first item is read when it has a single entry.
     */
    fun handleUploadResult(
        isSuccess: Boolean,
        msg: String?,
        originList: List<String>? = null,
        list: List<String>? = null
    ) {
        val bean = if (isSuccess) {
            UploadResultBean(
                0, msg ?: "",
                originList,
                list,
                if (list!!.size > 1) {
                    "image"
                } else {
                    getMediaType(list[0])
                }
            )
        } else {
            // Any failure message containing the lowercase word cancel is dropped, and nothing is
            // posted.
            if (msg?.contains("cancel") == true) {
                return
            }
            UploadResultBean(1, msg ?: "", null, null, null)
        }
        uploadResultLiveData.postValue(Event(bean))
    }

    /**
     * 图片路径获取标记结果
     */
    fun handleImagePathResult(context: Context, list: List<String>) {
        // The mapping runs on the IO scheduler, and results are posted, so LiveData delivers them
        // to observers on the main thread.
        Observable.just(list).compose(RxHelper.bindLifeCycle(context)).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io()).subscribe({
                // handle result on the IO
                if (it.isNullOrEmpty()) {
                    imageResultLiveData.postValue(Event(emptyList()))
                } else {
                    val result = it.map {
                        // linkedMapOf keeps the key order mark, type, url when iterated; mark is
                        // the input path unchanged.
                        return@map linkedMapOf("mark" to it, "type" to getMediaType(it), "url" to EncodeUtils.fileEncode(it))
                    }
                    imageResultLiveData.postValue(Event(result))
                }
            }, {
                Timber.tag(TAG).e(it)
                // Errors are reported the same way as empty input, as an empty list.
                imageResultLiveData.postValue(Event(emptyList()))
            })
    }

    /**
     * Decodes a 200 by 200 thumbnail of the video, saves it as a JPEG at quality 100 with a
     * timestamped name in the video cache folder, and publishes the encoded file with the video
     * path as mark.
     */
    fun saveVideoCover(context: Context, videoPath: String) {
        Observable.just(videoPath).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map {
            val path = VideoUtils.getVideoCachePath(context)
            val file = File(path)
            // The cache folder may not exist yet; mkdirs creates it and any missing parents before
            // the save.
            if (!file.exists()) {
                file.mkdirs()
            }
            val imagePath = file.absolutePath + "/video_cover_${System.currentTimeMillis()}.jpg"
            val save_path = ImageUtils.saveImage(
                VideoUtils.decodeThumbBitmapForFile(
                    it,
                    200,
                    200
                ), imagePath, 100
            )
            // If saving produced no file, an empty url is published instead of an error.
            save_path?.takeIf { it.exists() }?.run {
                return@map EncodeUtils.fileEncode(this)
            }
            return@map ""
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({
            // This observer runs on the main thread, so value is set directly rather than posted.
            videoThumbnailLiveData.value = Event(linkedMapOf("mark" to videoPath, "type" to "video", "url" to it))
        }, {
            Timber.tag(TAG).e(it)
            // Failures go to throwableLiveData inherited from BaseViewModel, not to
            // videoThumbnailLiveData.
            throwableLiveData.value = it
        })
    }

    /**
     * Anything MediaChecker does not treat as an image is reported as video, including files of
     * any other kind.
     */
    fun getMediaType(filePath: String): String {
        return if (MediaChecker.isImage(filePath)) {
            "image"
        } else "video"
    }

    /**
     * Compresses localPath into dstPath and then always starts an upload: the compressed file on
     * success, the source file on failed or noBuy, so a failed compression still uploads the
     * original.
     */
    fun compressVideo(
        context: Context,
        localPath: String,
        dstPath: String,
        dir: Int,
        totalRatio: String
    ) {
        loadingContentLiveData.postValue(
            Event(
                LoadingMessageEvent(
                    show = true,
                    action = LoadingAction.Compress,
                    type = LoadingType.Video,
                    process = "0%",
                    isUnzip = true
                )
            )
        )
        // Status 1 is set before compression starts and is not reset anywhere in this class.
        VideoProcessStatusHolder.setVideoProcessStatus(1)
        VideoUtils.compressVideo(context, localPath, dstPath, object : ICompressVideoListener {
            override fun success(compressedFilePath: String) {
                getUploadConfig(
                    arrayListOf(compressedFilePath),
                    dir,
                    totalRatio,
                    localPath
                )
            }

            override fun failed(sourceFilePath: String) {
                // Passing a null localPath makes the source path itself the origin that is
                // reported.
                getUploadConfig(
                    arrayListOf(sourceFilePath),
                    dir,
                    totalRatio,
                    null
                )
            }

            override fun noBuy(sourceFilePath: String) {
                getUploadConfig(
                    arrayListOf(sourceFilePath),
                    dir,
                    totalRatio,
                    null
                )
            }

            // percentage is a fraction, so 0.456 becomes 46%.
            override fun onProgress(percentage: Float) {
                loadingContentLiveData.postValue(
                    Event(
                        LoadingMessageEvent(
                            show = true,
                            action = LoadingAction.Compress,
                            type = LoadingType.Video,
                            process = (percentage * 100.0).roundToInt().toString() + "%",
                            totalRatio = totalRatio
                        )
                    )
                )
            }
        })
    }
}
