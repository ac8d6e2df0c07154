/*
 * Callback contract for OSS downloads and uploads, reported per object key. Every method has an
 * empty default body, so an implementer overrides only the events it needs.
 */
package com.dratevio.school.common.oss

import java.io.InputStream

interface OssListener {

    fun onDownloadProgressChanged(objectKey: String, currentSize: Long, totalSize: Long) {}

    fun onDownloadComplete(objectKey: String, inputStream: InputStream) {}

    fun onUploadProgressChanged(
        objectKey: String, localFile: String, currentSize: Long, totalSize: Long
    ) {
    }

    fun onUploadComplete(objectKey: String, localFile: String) {}

    /**
     * 上传或是下载过程中出错
     */
    fun onError(objectKey: String, throwable: Throwable) {}

}
