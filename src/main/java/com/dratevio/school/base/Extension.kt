/*
 * Provides Context, Fragment and String extension helpers for toasts, dp/sp/pixel conversion,
 * network checks and text trimming, plus plain-function forms for callers that cannot use
 * extension syntax. Every toast path ends in Context.toast. That function switches to the main
 * dispatcher and reuses the single Toast kept in ToastHolder. Fragment toasts go through their
 * host activity, and string-resource toasts resolve their text first. The unit and network helpers
 * read displayMetrics or ConnectivityManager on each call and keep no state.
 */
package com.dratevio.school.base

import android.content.Context
import android.net.ConnectivityManager
import android.util.TypedValue
import android.view.Gravity
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dratevio.school.utils.EmojiUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Context 扩展 Toast 方法
 */
fun Context.toast(
    message: String,
    duration: Int = Toast.LENGTH_SHORT,
    gravity: Int = Gravity.BOTTOM
) {
    // Switching to Dispatchers.Main lets callers on any thread use this, since the Toast is always
    // created and shown on the main thread.
    GlobalScope.launch {
        withContext(Dispatchers.Main) {
            val toast = ToastHolder.toast
            // The first call builds a Toast from applicationContext and stores it. Later calls
            // change the text, duration and gravity of that same instance and show it again.
            if (toast == null) {
                ToastHolder.toast = Toast.makeText(applicationContext, message, duration).apply {
                    setText(message)
                    // The toast sits 48 dp from the gravity edge, so at density 2.0 that is 96 px.
                    setGravity(gravity, 0, dp2px(48f).toInt())
                    show()
                }
            } else {
                toast.setText(message)
                toast.duration = duration
                toast.setGravity(gravity, 0, dp2px(48f).toInt())
                toast.show()
            }
        }
    }
}

fun Context.toast(@StringRes message: Int, duration: Int = Toast.LENGTH_SHORT) {
    // Gravity is not passed here, so it falls back to Gravity.BOTTOM.
    toast(getString(message), duration)
}

fun Context.dp2px(dpValue: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dpValue,
        resources.displayMetrics
    )
}

fun Context.sp2px(spValue: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, resources.displayMetrics)
}

fun Context.px2dp(pxValue: Float): Int {
    // Adding 0.5 before truncating rounds to the nearest whole unit: 75 px at density 2.0 gives
    // 37.5 + 0.5 = 38.
    return (pxValue / resources.displayMetrics.density + 0.5f).toInt()
}

fun Context.px2sp(pxValue: Float): Int {
    return (pxValue / resources.displayMetrics.scaledDensity + 0.5f).toInt()
}

/**
 * 判断是否有网络连接
 */
val Context.isNetworkConnected: Boolean
    get() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // Returns false when there is no active network, and also when one exists but is not
        // available or not connected.
        return networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected
    }

/**
 * 判断是否是数据网络连接
 */
val Context.isMobileConnected: Boolean
    get() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        return networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected
    }

/**
 * 判断WIFI网络是否可用
 */
val Context.isWifiConnected: Boolean
    get() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        return networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected
    }

/**
 * Fragment 扩展Toast 方法
 */
fun Fragment.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    GlobalScope.launch {
        withContext(Dispatchers.Main) {
            // If the fragment has no activity, nothing is shown.
            activity?.toast(message, duration)
        }
    }
}

fun Fragment.toast(@StringRes message: Int, duration: Int = Toast.LENGTH_SHORT) {
    GlobalScope.launch {
        withContext(Dispatchers.Main) {
            activity?.toast(message, duration)
        }
    }
}

fun String.toTrim(): String {
    // Only the first newline is removed, wherever it sits, before the outer whitespace is trimmed,
    // so "a\nb " becomes "ab".
    return replaceFirst("\n", "").trim()
}

fun String.hasEmoji(): String? {
    val content = this
    return EmojiUtils.entitiesToUtf16(content)
}

/**
 * The plain call forms of the helpers above. Each shares its JVM signature with its extension
 * twin, hence the @JvmName.
 */
@JvmName("dp2pxOf")
fun dp2px(context: Context, dpValue: Float): Float = context.dp2px(dpValue)

fun Context.dpToPx(dpValue: Float): Float = dp2px(dpValue)

@JvmName("isNetworkConnectedOf")
fun isNetworkConnected(context: Context): Boolean = context.isNetworkConnected

@JvmName("toTrimOf")
fun toTrim(content: String?): String = content?.toTrim() ?: ""

@JvmName("hasEmojiOf")
fun hasEmoji(content: String): String = EmojiUtils.entitiesToUtf16(content)
