package com.dratevio.school.common

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dratevio.school.base.toast

/*
 * The app's default toast in the call forms its callers use: as an extension or a plain function,
 * on a Context or a Fragment, with a text or a string resource. All show through base's shared
 * Toast. A plain form has the same JVM signature as its extension twin, hence the @JvmName.
 */
fun Context.toastDefault(message: String) = toast(message)

fun Context.toastDefault(@StringRes message: Int) = toast(getString(message))

fun Fragment.toastDefault(message: String) = toast(message)

fun Fragment.toastDefault(@StringRes message: Int) = toast(message)

@JvmName("toastDefaultOf")
fun toastDefault(context: Context, message: String) = context.toastDefault(message)

@JvmName("toastDefaultOf")
fun toastDefault(context: Context, @StringRes message: Int) = context.toastDefault(message)

@JvmName("toastDefaultOf")
fun toastDefault(fragment: Fragment, message: String) = fragment.toastDefault(message)

fun Context.toast(@StringRes message: Int) = toastDefault(message)

fun showToast(context: Context, message: String) = context.toastDefault(message)

fun showToast(fragment: Fragment, message: String) = fragment.toastDefault(message)
