/*
 * Saves images to shared storage or the app cache. saveImage hands the file that GildeUtils finds
 * for a URL to KitStorageUtils. saveBitmap writes a JPEG at quality 90 into the public Pictures
 * folder, through MediaStore from Android Q on and as a direct file before that. saveCacheBitmap
 * writes the same JPEG into cacheDir/image. Success paths return the rc_save_picture_at string,
 * except saveCacheBitmap, which returns the file path.
 */
package com.dratevio.school.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.bumptech.glide.Glide
import com.dratevio.school.common.R

import io.rong.imkit.utilities.KitStorageUtils

import java.io.File
import java.io.FileOutputStream

object ImageSaveUtils {
    fun saveImage(context: Context, url: String, saveFileName: String): String? {
        // Only a file already on disk under that cache key is saved; nothing is downloaded here,
        // so an uncached URL gives null.
        val originPath = getSaveFile(context, url) ?: return null
        return saveFile(context, File(originPath), saveFileName)
    }

    private fun downloadImage(context: Context, url: String?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = Glide.with(context).asBitmap().load(url).submit().get()
        } catch (e: java.lang.Exception) {
        }
        return bitmap
    }

    /**
     * 获取已经存在的文件
     */
    private fun getSaveFile(context: Context, url: String): String? {
        return GildeUtils.getGlide4SafePath(context, url)
    }

    private fun saveFile(context: Context, originFile: File, saveFileName: String?): String {
        // The returned message does not depend on the outcome of this call.
        KitStorageUtils.saveMediaToPublicDir(context, originFile, saveFileName, "image")
        return context.getString(R.string.rc_save_picture_at)
    }


    /**
     * 保存bitmap
     *
     * @param context
     * @param bitmap       需要保存的bitmap
     * @param saveFileName 文件名称带上后缀
     */
    fun saveBitmap(context: Context, bitmap: Bitmap, saveFileName: String): String? {
        //高版本适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q (API 29) the bitmap goes through MediaStore instead of a direct path
            // in external storage.
            return saveSignImage(context, saveFileName, bitmap)
        }
        val outputFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        //build路径
        if (outputFile == null) return null
        if (!outputFile.exists()) {
            outputFile.mkdirs()
        }
        val path = outputFile.path + File.separator + saveFileName
        val file = File(path)
        // An existing file of the same name is deleted first, so a save replaces it.
        if (file.exists()) {
            file.delete()
        }
        //创建文件
        try {
            val outputStream = FileOutputStream(file)
            outputStream.use {
                // compress returns false when the bitmap cannot be encoded. The early return still
                // closes the stream through use, and it skips the media update.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                    outputStream.flush()
                } else {
                    return null
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return null
        }
        KitStorageUtils.updatePhotoMedia(File(path), context)
        return context.getString(R.string.rc_save_picture_at)
    }

    fun saveCacheBitmap(context: Context, bitmap: Bitmap, saveFileName: String): String? {
        // Files land in cacheDir/image/<saveFileName>, for example cacheDir/image/a.jpg, and that
        // full path is returned.
        val outputFile = File(context.cacheDir.absolutePath + File.separator + "image")
        if (!outputFile.exists()) {
            outputFile.mkdirs()
        }
        val path = outputFile.path + File.separator + saveFileName
        val file = File(path)
        if (file.exists()) {
            file.delete()
        }
        //创建文件
        return try {
            val outputStream = FileOutputStream(file)
            outputStream.use {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                    outputStream.flush()
                } else {
                    return null
                }
            }
            path
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun saveSignImage(context: Context, fileName: String, bitmap: Bitmap): String? {
        return try {
            val sdf = ContentValues()
            sdf.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            // RELATIVE_PATH puts the entry under Pictures/ in shared storage. The MIME type is
            // built from the enum name, giving "image/JPEG".
            sdf.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/")
            sdf.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + Bitmap.CompressFormat.JPEG)
            val resolver = context.contentResolver
            // insert returns null when no row is created, and then this method returns null.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sdf)
            if (uri != null) {
                resolver.openOutputStream(uri)?.use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                    it.flush()
                    it.close()
                }
                context.getString(R.string.rc_save_picture_at)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
