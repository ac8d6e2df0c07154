/*
 * Reports connectivity through Context extension properties from the base package; the type is
 * tested in a fixed order, so a network that reads as both Wi-Fi and mobile is reported as "WIFI".
 */
package com.dratevio.school.utils

import android.content.Context
import com.dratevio.school.base.isMobileConnected
import com.dratevio.school.base.isNetworkConnected
import com.dratevio.school.base.isWifiConnected

object NetworkUtils {
    fun isConnectInternet(context: Context): Boolean = context.isNetworkConnected

    /** "WIFI", "MOBILE", "UNKNOWN" for another connected network, or "NO_NETWORK". */
    fun getCurrentNetworkType(context: Context): String = when {
        context.isWifiConnected -> "WIFI"
        context.isMobileConnected -> "MOBILE"
        context.isNetworkConnected -> "UNKNOWN"
        else -> "NO_NETWORK"
    }
}
