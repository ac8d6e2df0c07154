/*
 * Passes a dismiss broadcast on to a callback that is held only through a weak reference, so the
 * receiver does not keep the callback alive. Once the callback is collected, broadcasts are
 * ignored.
 */
package com.dratevio.school.ad.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.lang.ref.WeakReference

class DismissAdBroadcastReceiver(callback: OnAdDismissCallback) : BroadcastReceiver() {

    private var weakCallback: WeakReference<OnAdDismissCallback>? = null

    init {
        weakCallback = WeakReference(callback)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Any other action is ignored.
        if ("intent_dismiss_ad" == action) {
            // A missing extra is read as false.
            val dismiss = intent.getBooleanExtra("dismiss", false)
            val callback = weakCallback?.get()
            callback?.onAdDismiss(dismiss)
        }
    }


    interface OnAdDismissCallback {
        fun onAdDismiss(dismiss: Boolean)
    }

}
