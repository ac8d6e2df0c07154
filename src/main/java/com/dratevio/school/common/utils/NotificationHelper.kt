/*
 * Reports whether the app may post notifications and opens the most specific notification settings
 * screen the device will show. openNotificationSettings first tries the app's notification
 * settings page, then the app details screen, then the general system settings. One Intent is
 * reused for every attempt, so each fallback overwrites the action and data while extras from
 * earlier attempts stay on it. The package name and uid always come from ContextHolder's context,
 * but each screen is started from the caller's context.
 */
package com.dratevio.school.common.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import com.dratevio.school.base.ContextHolder

import timber.log.Timber

object NotificationHelper {

    private const val TAG = "NotificationHelper"

    /**
     *
     * @return 返回通知栏是否打开
     */
    val isNotificationEnabled: Boolean
        get() {
            // Uses the holder's context, so the check needs no context from the caller.
            val context = ContextHolder.getContext()
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            return notificationManagerCompat.areNotificationsEnabled()
        }

    /**
     * 跳转到通知栏设置页面
     *
     */
    fun openNotificationSettings(context: Context) {
        val intent = Intent()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //这种方案适用于 API 26, 即8.0（含8.0）以上可以用
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ContextHolder.getContext().packageName)
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, ContextHolder.getContext().applicationInfo.uid)
                //这种方案用于 API 26 以下的版本
            } else {
                // Below API 26 the same action is sent with the plain "app_package" and "app_uid"
                // extra keys instead of the Settings constants.
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra("app_package", ContextHolder.getContext().packageName)
                intent.putExtra("app_uid", ContextHolder.getContext().applicationInfo.uid)
            }
            // Any exception from the first attempt is logged and leads to the app details
            // fallback, not only ActivityNotFoundException.
            context.startActivity(intent)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
            try {
                // The app details screen is chosen by the "package:" URI built below, e.g.
                // "package:" followed by the app's package name.
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.putExtra("package", ContextHolder.getContext().packageName)
                intent.data = Uri.fromParts("package", ContextHolder.getContext().packageName, null)
                // Only ActivityNotFoundException leads on to the system settings screen; any other
                // exception from this start goes up to the caller.
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                //应用设置界面也无法打开时，跳转到系统设置界面
                intent.action = Settings.ACTION_SETTINGS
                // Clears the package URI so that the plain settings action can resolve.
                intent.data = null
                try {
                    context.startActivity(intent)
                } catch (exc: Exception) {
                    // Last resort: a failure here is only logged, so the call can return with no
                    // screen opened.
                    Timber.e(exc)
                }
            }
        }
    }
}
