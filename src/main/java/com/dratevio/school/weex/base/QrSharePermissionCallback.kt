/*
 * Handles the permission result for saving a QR share image. Once access is granted, it reads the
 * user and QR fields from the JS request and has ShareBitmapCreator build the bitmap
 * asynchronously. The result comes back through a lambda: a saved path is toasted to the user, and
 * a failure shows its message.
 */
package com.dratevio.school.weex.base

import android.app.Activity
import android.text.TextUtils
import android.widget.Toast
import com.hjq.permissions.OnPermissionCallback
import com.dratevio.school.common.toastDefault
import com.dratevio.school.share.ShareBitmapCreator
import com.dratevio.school.weex.bean.JsCallJavaBean

/**
 * 保存二维码图片权限回调
 */
class QrSharePermissionCallback internal constructor(
    private val bean: JsCallJavaBean,
    private val activity: Activity
) : OnPermissionCallback {
    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        val qrcode = bean.data.qrcode
        val userImg = bean.data.userImg
        val sex = bean.data.sex
        val userName = bean.data.userName
        val note = bean.data.note
        val family = bean.data.family
        // Picks the type flag for the image: a family share sends '2' and any other share sends
        // '1'.
        ShareBitmapCreator.createBitmapAsync(
            activity,
            if (family) '2' else '1',
            userName,
            userImg,
            sex,
            qrcode,
            note,
            true
        ) { picPath, throwable ->
            if (!TextUtils.isEmpty(picPath)) {
                // A non-empty path means the image was saved, so the path itself is shown.
                toastDefault(activity, picPath.toString())
            } else if (throwable != null) {
                // If the path is empty and there is no throwable, or the throwable has no message,
                // the user sees nothing.
                val msg = throwable.message
                if (msg != null) {
                    Toast.makeText(activity.applicationContext, msg, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        super.onDenied(permissions, doNotAskAgain)
    }
}
