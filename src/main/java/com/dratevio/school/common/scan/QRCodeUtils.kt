/*
 * Converts dp to rounded pixels: 10dp at density 2.75 gives 28.
 */
package com.dratevio.school.common.scan

import android.content.Context

object QRCodeUtils {

    @JvmStatic
    fun dp2px(context: Context, dpValue: Float): Int {
        return (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
