/*
 * Uploads a video file and reports the result both to the Weex page and to its
 * VideoHandleResultCallback. uploadVideo first requests the OSS upload configuration for the given
 * dir with the global access token. It then passes that configuration and the file path to
 * OssUploadHelper. When the helper reports object keys, they are recorded through addUploadLog,
 * and only success of that log request produces a success result. Every ending path goes through
 * sendUploadResult, which builds an UploadResultBean, sends it as JSON with action "uploadResult"
 * to the Weex instance, then calls onUploadSucceeded or onUploadFailed.
 */
package com.dratevio.school.video.service

import android.annotation.SuppressLint

import com.dratevio.school.common.oss.OssApiService
import com.dratevio.school.common.oss.UploadFileListener
import com.dratevio.school.common.oss.model.OssUploadHelper
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.MediaChecker
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.DeviceUtils
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.weex.WeexInstanceHolder
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.dratevio.school.weex.bean.UploadResultBean

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class VideoCompressViewModel (private val videoHandleResultCallback: VideoHandleResultCallback) {

    /**
     * 上传视频
     *
     * @param uploadVideoPath 文件路径
     */
    fun uploadVideo(uploadVideoPath: String, dir: Int) {
        // Returns at once; the network request and the upload finish later through the callbacks
        // below.
        getUploadConfig(uploadVideoPath, dir)
    }

    /**
     * 取消上传
     *
     */
    fun cancelUpload() {
        // Cancellation reports failure straight to the callback and sends nothing to Weex.
        OssUploadHelper.cancel()
        videoHandleResultCallback.onUploadFailed()
    }

    /**
     * 发送上传结果
     * @param success Boolean 是否成功
     * @param msg String? false时显示
     * @param pathList List<String>? 上传路径
     */
    private fun sendUploadResult(success: Boolean, msg: String?, pathList: List<String>?) {
        val resultBean: UploadResultBean
        if (success) {
            // On success pathList must be non-empty. Two or more paths are labelled "image"
            // without checking; a single path is classified by getMediaType. For example,
            // ["a.jpg", "b.mp4"] is labelled "image".
            val type = if (pathList!!.size > 1) "image" else getMediaType(pathList[0])
            resultBean = UploadResultBean(0, "上传成功", pathList, type)
        } else {
            // Failure uses code 1, an empty message if msg is null, and no list or type.
            resultBean = UploadResultBean(1, msg ?: "", null, null)
        }
        postToWeex(resultBean)
    }

    /**
     * 获取资源类型    照片: image    视频: video
     * @param uri String
     * @return String
     */
    private fun getMediaType(uri: String): String = when {
        // 图片
        MediaChecker.isImageUrl(uri) -> "image"
        else -> "video"
        // 视频
    }

    /** 发送上传信息到Weex */
    private fun postToWeex(resultBean: UploadResultBean) {
        // The bean's four fields are copied under the keys code, msg, list and type. On failure,
        // list and type are null.
        val javaCallJsBean = JavaCallJsBean()
        javaCallJsBean.action = "uploadResult"
        javaCallJsBean.data.put("code", resultBean.code)
        javaCallJsBean.data.put("msg", resultBean.msg)
        javaCallJsBean.data.put("list", resultBean.list)
        javaCallJsBean.data.put("type", resultBean.type)

        val json = JSONUtils.toJSON(javaCallJsBean)
        // The whole bean goes across as one serialized string under the key "json".
        val map = hashMapOf<String, Any>("json" to json)
        // With no Weex instance the safe call skips delivery, but the callback below still runs.
        WeexInstanceHolder.getWeexInstance()?.a("call", map)
        // Code 0 is the only value treated as success.
        if (resultBean.code == 0) {
            videoHandleResultCallback.onUploadSucceeded()
        } else {
            videoHandleResultCallback.onUploadFailed()
        }
    }

    /**
     * 获取上传oss配置信息接口
     *
     * @param uploadVideoPath
     */
    @SuppressLint("CheckResult")
    fun getUploadConfig(uploadVideoPath: String, dir: Int) {
        // A new OssApiService is created for each call.
        val ossService = XRetrofitManager.getInstance().create(OssApiService::class.java)
        ossService.getUploadConfig(
                dir, GlobalTokenHolder.getAccessToken()
        ).c(Schedulers.b())
                .a(Schedulers.b())
                .v { ResponseHandler.extractData(it) }
                .b(Consumer { data ->
                    Timber.tag(TAG).b("获取上传OSS配置参数：%s", JSONUtils.toJSON(data))
                    val uploadHelper = OssUploadHelper
                    uploadHelper.upload(data, uploadVideoPath, object : UploadFileListener {
                        // Getting the keys does not finish the upload here. The success result
                        // waits for addUploadLog.
                        override fun onObjectKeys(objectKeys: Set<String>) {
                            addUploadLog(objectKeys)
                        }

                        // progress is an integer percentage and is sent on as a loading message.
                        override fun onProgress(progress: Int) {
                            Timber.tag(TAG).a("上传进度：${progress}%")
                            videoHandleResultCallback.onUploadProgress("上传进度：${progress}%")
                        }

                        override fun onCancel() {

                        }

                        // The message is throwable.toString(), so it includes the exception class
                        // name.
                        override fun onError(throwable: Throwable) {
                            Timber.tag(TAG).b(throwable)
                            sendUploadResult(false, throwable.toString(), null)
                        }
                    })
                }, Consumer { e ->
                    Timber.tag(TAG).b(e)
                    // If the configuration request fails, the reported message is e.message, or
                    // the literal "null" when that is absent.
                    sendUploadResult(false, e.message ?: "null", null)
                })
    }

    /**
     * 添加上传记录
     *
     * @param objectKeys
     */
    @SuppressLint("CheckResult")
    fun addUploadLog(objectKeys: Set<String>) {
        // Records the keys as a JSON string, along with the device brand and model joined by a
        // space.
        val ossService = XRetrofitManager.getInstance().create(OssApiService::class.java)
        ossService.addUploadLog(
                JSONUtils.toJSON(objectKeys),
                DeviceUtils.getDeviceBrand() + " " + DeviceUtils.getDeviceModel(),
                accessToken = GlobalTokenHolder.getAccessToken()
        )
                .a(RxHelper.applySchedulers())
                .v { ResponseHandler.checkResponse(it) }
                .b(Consumer { data ->
                    sendUploadResult(true, "上传成功", objectKeys.P())
                }, Consumer { throwable ->
                    Timber.tag(TAG).b(throwable)
                    // A failed log request reports "上传失败" even though OssUploadHelper has already
                    // produced object keys.
                    sendUploadResult(false, "上传失败", null)
                })
    }

    /**
     * VideoCompressService implements this interface. In that service the succeeded and failed
     * methods end the job, and progress can be called many times.
     */
    interface VideoHandleResultCallback {

        fun onUploadSucceeded()

        fun onUploadFailed()

        fun onUploadProgress(message: String)
    }

    companion object {
        private const val TAG = "VideoCompress"
    }
}
