/*
 * Returns the manufacturer and model strings Android reports for the device.
 */
package com.dratevio.school.utils

import android.os.Build

object DeviceUtils {
    fun getManufacturer(): String = Build.MANUFACTURER

    fun getModel(): String = Build.MODEL
}
