package com.dratevio.school.utils

import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

/**
 * MD5 digests as 32 lowercase hex digits, the form the backend gives for files.
 */
object MD5Utils {
    fun getFileMD5String(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read > 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return toHex(digest.digest())
    }

    /** A null text digests as "". */
    fun getMd5String(text: String?): String =
        toHex(MessageDigest.getInstance("MD5").digest((text ?: "").toByteArray()))

    private fun toHex(bytes: ByteArray) = String.format("%032x", BigInteger(1, bytes))
}
