/*
 * Finds a file for a URL under cacheDir/image_manager_disk_cache, named from a SHA-256 digest
 * built the way the comments below describe. A path is returned only if that file exists;
 * otherwise the result is null.
 */
package com.dratevio.school.utils

import android.content.Context

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.signature.EmptySignature
import com.bumptech.glide.util.Util

import java.io.File
import java.security.MessageDigest

object GildeUtils {
    const val IMAGE_MANAGER_DISK_CACHE = "image_manager_disk_cache"

    fun getGlide4SafePath(context: Context, url: String): String? {
        val key = getGlide4SafeKey(url)
        if (key != null) {
            val file = File(
                "" + context.cacheDir.path
                        + File.separator + IMAGE_MANAGER_DISK_CACHE
                        + File.separator + key
            )
            if (file.exists()) {
                return file.path
            }
        }
        return null
    }

    /**
     * Glide 4 的注解 key值计算方式
     */
    private fun getGlide4SafeKey(url: String): String? {
        try {
            val md = MessageDigest.getInstance("SHA-256")
            val signature = EmptySignature.obtain()
            // 以下为 Signature 中生成key的方式
            signature.updateDiskCacheKey(md)
            val key = GlideUrl(url) // 同 GlideUrl 构造方法
            key.updateDiskCacheKey(md) // 这里忽略掉了 GlideUrl Headers，重写方法中返回 getCacheKey
            // The name is the 64 hex digits of the digest followed by ".0". Any exception gives
            // null, which the caller treats like a missing file.
            return Util.sha256BytesToHex(md.digest()) + ".0"
        } catch (ignored: Exception) {
            return null
        }
    }
}
