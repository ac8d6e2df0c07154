package com.dratevio.school.utils

import android.util.Base64
import java.io.File

object EncodeUtils {
    /** The file's bytes as one line of Base64. */
    fun fileEncode(file: File): String = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)

    fun fileEncode(path: String): String = fileEncode(File(path))
}
