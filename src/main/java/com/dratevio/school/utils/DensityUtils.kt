package com.dratevio.school.utils

import android.content.Context
import com.dratevio.school.base.dp2px

object DensityUtils {
    /** Whole pixels, rounded to the nearest. */
    @JvmStatic
    fun dp2px(context: Context, dpValue: Float): Int = (context.dp2px(dpValue) + 0.5f).toInt()
}
