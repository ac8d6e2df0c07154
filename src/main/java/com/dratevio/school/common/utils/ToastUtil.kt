/*
 * Shows a string resource as a toast through base's toast extension.
 */
package com.dratevio.school.common.utils

import android.content.Context
import androidx.annotation.StringRes
import com.dratevio.school.base.toast

object ToastUtil {
    /** Nothing shows without a context. */
    fun showShort(context: Context?, @StringRes resId: Int) {
        context?.toast(resId)
    }
}
