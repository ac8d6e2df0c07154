/*
 * Small file helpers: saveFile writes bytes into a directory it first creates through
 * checkAndMakeDir, and the rest check existence, extract an extension or build a cache path.
 */
package com.dratevio.school.weex.utils

import android.content.Context
import android.text.TextUtils

import java.io.File
import java.io.FileOutputStream

object FileUtil {

    /**
     * Generates Java overloads so Java callers may omit isAppend, which defaults to overwriting.
     */
    @JvmOverloads
    fun saveFile(dir: String?, fileName: String?, data: ByteArray?, isAppend: Boolean = false): Boolean {
        // A null or empty dir or fileName returns false without touching the disk.
        if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(fileName)) {
            checkAndMakeDir(dir)

            var fos: FileOutputStream? = null
            try {
                val fileRealName = File(dir, fileName)
                fos = FileOutputStream(fileRealName, isAppend)
                fos.write(data)
                fos.flush()
            } catch (e: Exception) {
                // Any open or write failure, such as a directory that mkdirs could not create,
                // returns false.
                return false
            } finally {
                if (fos != null) {
                    try {
                        fos.close()
                    } catch (e: Exception) {
                    }

                }
            }
            return true
        }
        return false
    }

    /**
     * 检查文件夹是否存在，不存在则新建文件夹
     * 大批量调用多次的时候，考虑一下是否需要进行同步控制，以防重复调用File.exsit()
     *
     * @param path
     */
    fun checkAndMakeDir(path: String?) {
        val file = File(path)

        if (!file.exists()) {
            file.mkdirs()
        }
    }

    /**
     * 通过路径判断文件是否存在
     * @param path
     */
    fun fileIsExists(path: String?): Boolean {
        try {
            val localFile = File(path)
            if (!localFile.exists()) {
                return false
            }
        } catch (e: Exception) {
            // A null path or any other exception is reported as not existing.
            return false
        }

        return true
    }

    /**
     * 获取文件的文件类型。
     * @param paramString
     */
    fun getFileType(paramString: String): String {
        if (TextUtils.isEmpty(paramString))
            return ""
        // Example: "a.tar.gz" gives "gz"; "name" has no dot and gives ""; "name." gives "".
        val typeIndex = paramString.lastIndexOf('.')
        if (typeIndex <= -1)
            return ""
        return paramString.substring(typeIndex + 1)
    }

    /**
     * 获取文件缓存目录
     */
    fun getFileCachePath(context: Context): String {
        // Only builds the path; the directory itself is not created here.
        return context.cacheDir.absolutePath + "/file"
    }
}
