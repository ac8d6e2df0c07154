/*
 * Guards that compare the current Looper with the main one; both throw
 * JSUpdater.OperationOnMainThreadException, one on the main thread and the other off it.
 */
package com.dratevio.school.common.utils

import android.os.Looper

import com.dratevio.school.weex.updater.JSUpdater

object ThreadChecker {
    fun assertNotOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw JSUpdater.OperationOnMainThreadException("current operation on main thread is not allowed")
    }

    fun assertOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw JSUpdater.OperationOnMainThreadException("current operation must be on main thread")
    }
}
