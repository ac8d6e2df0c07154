/*
 * True only when external storage is in the mounted read-write state.
 */
package com.dratevio.school.utils

import android.os.Environment

object SDCardUtils {
    fun isSDCardEnable(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}
