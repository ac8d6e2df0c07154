/*
 * Uploads local files to OSS through a single shared OssService that is created lazily from the
 * first UploadConfigBean. Every upload entry point first cancels the tasks still in flight, stores
 * the new config and then starts work. uploadSyncFile runs the files one after another and checks
 * a volatile cancel flag between them. uploadSingleFile registers an OssListener and finishes when
 * the task map drains.
 */
package com.dratevio.school.common.oss.model

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.oss.OssListener
import com.dratevio.school.common.oss.OssService
import com.dratevio.school.common.oss.UploadFileListener
import com.dratevio.school.weex.base.EmptyViewModel

import java.io.File
import java.util.Locale

import kotlin.math.roundToInt

object OssUploadHelper {

    /**
     * Built only once, so the endpoint from the first config passed in stays in use for later
     * uploads.
     */
    private var ossService: OssService? = null

    lateinit var uploadConfig: UploadConfigBean
        private set

    /**
     * Keyed by the remote object key. An entry is removed when its upload completes.
     */
    private val tasks = mutableMapOf<String, OSSAsyncTask<PutObjectResult>?>()
    private val tasksProgress = mutableMapOf<String, Int>()

    @Synchronized
    fun cancelAllTask() {
        // Setting this before cancelling lets a running uploadSyncFile loop stop after its current
        // file.
        isCancel = true

        if (tasks.isNotEmpty()) {
            tasks.values.forEach {
                if (it != null && !it.isCanceled) {
                    it.cancel()
                }
            }

            tasks.clear()
        }

        if (tasksProgress.isNotEmpty()) {
            tasksProgress.clear()
        }
    }

    @Volatile
    private var isCancel = false


    fun uploadSyncFile(
            uploadConfig: UploadConfigBean, files: List<String>, uploadFileListener: UploadFileListener
    ) {
        cancelAllTask()

        this.uploadConfig = uploadConfig

        if (ossService == null) {
            ossService = initOSS(this.uploadConfig)
        }

        ossService?.setUploadConfig(uploadConfig)

        var isFinished = false

        // cancelAllTask at the start of this method set the flag to true, so it has to be reset
        // here. Otherwise the loop would report a cancel right after the first file.
        isCancel = false

        val file = mutableListOf<String>()

        file.addAll(files)

        for ((index, localFilePath) in files.withIndex()) {
            val uploadFileName = makeUploadFileName(localFilePath)

            val uploadFilePath = uploadConfig.ossDataDir + File.separatorChar + uploadFileName

            // A non-null return is passed to onError, and the loop then stops.
            val error = ossService?.asyncUploadFile(uploadFilePath, localFilePath)

            if (error != null) {
                uploadFileListener.onError(error)
                isFinished = true
            }

            // With 4 files, the second one gives (2 * 100.0 / 4) = 50.
            val percent = ((files.indexOf(localFilePath) + 1) * 100.0 / files.size).roundToInt()

            uploadFileListener.onUploadProgressChanged(percent, index + 1)

            if (isCancel) {
                isFinished = true

                uploadFileListener.onCancel()

                ossService?.setOssListener(null)
            }

            if (isFinished) {
                break
            }

            // Replaces the local path with its remote path. The finished list therefore holds
            // object keys, and toSet collapses any equal keys.
            file[file.indexOf(localFilePath)] = uploadFilePath
        }

        if (!isFinished) {
            uploadFileListener.onUploadComplete(file.toSet())
            ossService?.setOssListener(null)
        }
    }

    /**
     * 异步上传单个文件到OSS
     */
    fun uploadSingleFile(
            uploadConfig: UploadConfigBean, filePath: String, uploadFileListener: UploadFileListener
    ) {
        cancelAllTask()

        this.uploadConfig = uploadConfig

        if (ossService == null) {
            ossService = initOSS(this.uploadConfig)
        }

        ossService?.setUploadConfig(uploadConfig)

        var isFinished = false

        val file = mutableListOf<String>()

        file.add(filePath)

        // Set before asyncUpload starts, so no early callback is lost.
        ossService?.setOssListener(object : OssListener {
            override fun onError(objectKey: String, throwable: Throwable) {
                // The guard lets only the first error reach the caller. cancelAllTask then cancels
                // the remaining tasks and clears the maps.
                if (!isFinished) {
                    isFinished = true
                    cancelAllTask()
                    file.clear()
                    uploadFileListener.onError(throwable)
                    ossService?.setOssListener(null)
                }
            }

            override fun onUploadProgressChanged(
                    objectKey: String, localFile: String, currentSize: Long, totalSize: Long
            ) {
                // A callback of 50 bytes out of 200 stores and reports 25.
                tasksProgress[objectKey] = (currentSize * 100.0 / totalSize).roundToInt()

                uploadFileListener.onUploadProgressChanged((currentSize * 100.0 / totalSize).roundToInt(), 1)
            }

            override fun onUploadComplete(objectKey: String, localFile: String) {
                tasks.remove(objectKey)
                tasksProgress.remove(objectKey)
                file[file.indexOf(localFile)] = objectKey
                // The listener reports completion only once the task map is empty and no error was
                // reported earlier.
                if (tasks.isEmpty() && !isFinished) {
                    isFinished = true
                    uploadFileListener.onUploadComplete(file.toSet())
                    ossService?.setOssListener(null)
                }
            }
        })

        val uploadFileName = makeUploadFileName(filePath)

        val uploadFilePath = uploadConfig.ossDataDir + File.separatorChar + uploadFileName

        tasks[uploadFilePath] = ossService?.asyncUpload(uploadFilePath, filePath)
    }

    private fun initOSS(config: UploadConfigBean): OssService {
        this.uploadConfig = config

        // Reads the uploadConfig property on each token request and not the parameter. New configs
        // stored by later uploads therefore refresh the credentials without building a new client.
        val credentialProvider = object : OSSFederationCredentialProvider() {
            override fun getFederationToken(): OSSFederationToken {
                return OSSFederationToken(
                        uploadConfig.stsDataAccessAccessKeyId,
                        uploadConfig.stsDataAccessKeySecret,
                        uploadConfig.stsDataAccessSecurityToken,
                        uploadConfig.stsDataAccessExpiration
                )
            }
        }

        val clientConfiguration = ClientConfiguration()

        // Timeouts are 15000 ms, with at most 5 parallel requests and 2 retries after a failure.
        clientConfiguration.connectionTimeout = 15 * 1000
        clientConfiguration.socketTimeout = 15 * 1000
        clientConfiguration.maxConcurrentRequest = 5
        clientConfiguration.maxErrorRetry = 2

        val cli = OSSClient(
                ContextHolder.getContext(), uploadConfig.endpoint, credentialProvider, clientConfiguration
        )

        OSSLog.enableLog()

        return OssService(cli, uploadConfig)
    }

    /**
     * Builds the name "android_<millis>_<user_id>.<ext>". It falls back to "user" when there is no
     * current user or the user has no id.
     */
    private fun makeUploadFileName(localFilePath: String): String {

        val suffixName = File(localFilePath).extension

        val user = UserInfoHolder.getCurrentUser()

        val userName = if (user != null) user.user_id ?: "user" else "user"

        // Only the lowercased extension is checked. A listed type such as "JPG" keeps its original
        // case, and any extension not in OSS_IMAGE_TYPES is renamed ".mp4".
        return if (suffixName.lowercase(Locale.CHINA) !in EmptyViewModel.OSS_IMAGE_TYPES) {
            "android_" + System.currentTimeMillis() + "_" + userName + ".mp4"
        } else "android_" + System.currentTimeMillis() + "_" + userName + "." + suffixName
    }

}
