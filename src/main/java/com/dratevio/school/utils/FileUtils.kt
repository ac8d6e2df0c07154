package com.dratevio.school.utils

import android.content.Context
import java.io.File
import java.text.DecimalFormat

object FileUtils {
    /** An empty .jpg for the camera to write into, in the external cache (or the cache without one). */
    fun createTmpFile(context: Context): File =
        File.createTempFile("IMG_", ".jpg", context.externalCacheDir ?: context.cacheDir)

    /** Bytes of a file, or of the files in a directory, in its sub-directories too when includeSubDirs. */
    fun getFileSize(file: File, includeSubDirs: Boolean): Long =
        file.walkTopDown().maxDepth(if (includeSubDirs) Int.MAX_VALUE else 1)
            .filter { it.isFile }.sumOf { it.length() }

    /** For example 512B, 1.50KB, 2.00MB, 1.25GB. */
    fun formatFileSize(size: Long): String {
        val format = DecimalFormat("0.00")
        return when {
            size < 1024 -> "${size}B"
            size < 1024 * 1024 -> format.format(size / 1024.0) + "KB"
            size < 1024 * 1024 * 1024 -> format.format(size / 1024.0 / 1024) + "MB"
            else -> format.format(size / 1024.0 / 1024 / 1024) + "GB"
        }
    }

    /** Deletes a file, or a directory with everything in it. */
    fun deleteFile(file: File?) {
        file?.deleteRecursively()
    }

    /** The entries of the directory at path; null when it is no directory. */
    fun getFileList(path: String): List<File>? = File(path).listFiles()?.toList()

    /** Puts src at dst, replacing whatever is there. */
    fun moveFile(src: File, dst: File) {
        dst.deleteRecursively()
        src.copyTo(dst)
        src.delete()
    }

    fun isFileExists(path: String?): Boolean = path != null && File(path).exists()
}
