/*
 * Pixel helpers for callers of this package, passing through to base's dp2px and ScreenUtils.
 */
package com.dratevio.school.common.utils

import android.content.Context
import com.dratevio.school.base.dp2px
import com.dratevio.school.utils.ScreenUtils

object ResourcesUtils {
    fun dpToPx(context: Context, dp: Int): Float = context.dp2px(dp.toFloat())

    /** In pixels. */
    fun getStatusBarHeight(context: Context): Int = ScreenUtils.getStatusBarHeight(context)
}
