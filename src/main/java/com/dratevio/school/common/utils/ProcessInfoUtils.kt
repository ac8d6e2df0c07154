/*
 * Finds this process's name by matching its pid among running app processes; null when the list is
 * missing or lacks it.
 */
package com.dratevio.school.common.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object ProcessInfoUtils {

    @JvmStatic
    fun getCurrentProcessName(context: Context): String? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
}
