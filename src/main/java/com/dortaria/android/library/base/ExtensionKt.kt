/*
 * Adds Context and Fragment helpers: toasts that reuse one Toast kept in ToastHolder, network
 * checks through ConnectivityManager, and dp, sp and px conversions. px2dp and px2sp add 0.5
 * before truncating, so 75 px at density 2.0 gives 37.5 + 0.5, truncated to 38. dp2px and sp2px
 * return unrounded floats.
 */
@file:JvmName("ExtensionKt")

package com.dortaria.android.library.base

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import android.util.TypedValue
import android.view.Gravity
import android.widget.Toast
import android.net.ConnectivityManager

fun Context.toast(message: String, duration: Int = Toast.LENGTH_SHORT, gravity: Int = Gravity.BOTTOM) {
    val cachedToast = ToastHolder.cachedToast
    if (cachedToast == null) {
        // The Toast is built from applicationContext, so the cached Toast does not hold on to an
        // Activity.
        Toast.makeText(applicationContext, message, duration).apply {
            setText(message)
            // The Toast sits 48 dp from the gravity edge, which is 96 px at density 2.0.
            setGravity(gravity, 0, dp2px(48f).toInt())
            show()
        }.also {
            ToastHolder.cachedToast = it
        }
    } else {
        // Later calls change the text, duration and gravity of the same Toast, so no new Toast is
        // created per message.
        cachedToast.apply {
            setText(message)
            setDuration(duration)
            setGravity(gravity, 0, dp2px(48f).toInt())
        }.show()
    }
}

fun Context.toast(@StringRes message: Int, duration: Int = Toast.LENGTH_SHORT) {
    toast(getString(message), duration)
}

fun Fragment.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    // activity is null when the fragment is detached, and then no toast is shown.
    activity?.toast(message, duration)
}

fun Fragment.toast(@StringRes message: Int, duration: Int = Toast.LENGTH_SHORT) {
    activity?.toast(message, duration)
}

/**
 * 手机是否有网络可用
 */
@get:SuppressLint("MissingPermission")
val Context.isNetworkConnected: Boolean
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.let {
        // Both flags must be true. A null NetworkInfo, as when no network is active, gives false.
        it.isAvailable && it.isConnected
    } ?: false

/**
 * wifi 是否可用
 */
@get:SuppressLint("MissingPermission")
val Context.isWifiConnected: Boolean
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).getNetworkInfo(
        ConnectivityManager.TYPE_WIFI
    )?.let {
        it.isAvailable && it.isConnected
    } ?: false

/**
 * mobile 是否可用
 */
@get:SuppressLint("MissingPermission")
val Context.isMobileConnected: Boolean
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).getNetworkInfo(
        ConnectivityManager.TYPE_MOBILE
    )?.let {
        it.isAvailable && it.isConnected
    } ?: false

/**
 * dp to px
 */
fun Context.dp2px(value: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
    value,
    resources.displayMetrics)

/**
 * px to dp
 */
fun Context.px2dp(value: Float): Int = (value / resources.displayMetrics.density + 0.5f).toInt()

/**
 * px to sp
 */
fun Context.px2sp(value: Float): Int = (value / resources.displayMetrics.scaledDensity + 0.5f).toInt()

/**
 * sp to px
 */
fun Context.sp2px(value: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
    value,
    resources.displayMetrics)
