package com.dratevio.school.common.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object ProcessInfoUtils {
    /** The name of the process this code runs in; null when the system does not list it. */
    fun getCurrentProcessName(context: Context): String? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
}
