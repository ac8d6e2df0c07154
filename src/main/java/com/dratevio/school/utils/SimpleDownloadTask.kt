package com.dratevio.school.utils

import android.os.Environment
import java.io.Serializable

/**
 * A file for the system DownloadManager: saved as downloadSaveName in downloadSaveDir, checked
 * against md5Check when isVerifyFile, an .apk opened for install when done. Posted on EventBus
 * with its downloadStatus when it ends.
 */
class SimpleDownloadTask(
    val downloadUrl: String,
    val downloadTitle: String?,
    val downloadDescription: String?,
    fileName: String? = null,
    fileExtension: String? = null,
    isVerifyFile: Boolean = false,
    md5: String? = null
) : Serializable {
    val downloadSaveName: String? = fileName
    val downloadSaveNameSuffix: String? = fileExtension
    val downloadSaveDir: String = Environment.DIRECTORY_DOWNLOADS
    val md5Check: String? = if (isVerifyFile) md5 else null
    var isAutoOpen = true
    var isAllowDuplicate = false
    var downloadFailedTips: String? = null
    var downloadId: Long? = null
    var downloadStatus: Int = -1
}
