package com.dratevio.school.common.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object PermissionPageUtils {
    /**
     * Opens this app's page in the system settings, where its permissions are granted. It starts in
     * a new task because callers pass the application context.
     */
    fun jumpPermissionPage(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
