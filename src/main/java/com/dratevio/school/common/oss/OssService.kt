/*
 * Uploads local files as objects into the bucket named by the current upload config, either
 * asynchronously with progress and outcome sent to an optional OssListener, or on the calling
 * thread with the error returned. The bucket is read from the config at each upload, so
 * setUploadConfig affects only uploads started after it. Replacing the listener mid-upload sends
 * the remaining events of that upload to the new one.
 */
package com.dratevio.school.common.oss

import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.dratevio.school.common.oss.model.UploadConfigBean

/**
 * Puts local files into the bucket of the upload config and reports to the OssListener.
 */
class OssService(private val oss: OSS, private var uploadConfig: UploadConfigBean) {

    /**
     * Null means progress, completion and errors are dropped.
     */
    private var ossListener: OssListener? = null

    fun setUploadConfig(uploadConfig: UploadConfigBean) {
        this.uploadConfig = uploadConfig
    }

    fun setOssListener(listener: OssListener?) {
        ossListener = listener
    }

    /**
     * 异步上传：进度、完成与错误交给 OssListener
     */
    fun asyncUpload(objectKey: String, localPath: String): OSSAsyncTask<PutObjectResult>? {
        val request = PutObjectRequest(uploadConfig.ossDataBucket, objectKey, localPath)
        request.setProgressCallback { _, currentSize, totalSize ->
            ossListener?.onUploadProgressChanged(objectKey, localPath, currentSize, totalSize)
        }
        return oss.asyncPutObject(request, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                ossListener?.onUploadComplete(objectKey, localPath)
            }

            override fun onFailure(request: PutObjectRequest, clientException: com.alibaba.sdk.android.oss.ClientException?,
                                   serviceException: com.alibaba.sdk.android.oss.ServiceException?) {
                // When neither exception is given, the listener still gets an error carrying the
                // object key.
                ossListener?.onError(objectKey, clientException ?: serviceException ?: IllegalStateException(objectKey))
            }
        })
    }

    /**
     * 同步上传，返回出错原因，成功时为 null
     */
    fun asyncUploadFile(objectKey: String, localPath: String): Throwable? {
        return try {
            // putObject runs on the calling thread; any Exception it throws is returned instead of
            // rethrown.
            oss.putObject(PutObjectRequest(uploadConfig.ossDataBucket, objectKey, localPath))
            null
        } catch (e: Exception) {
            e
        }
    }
}
