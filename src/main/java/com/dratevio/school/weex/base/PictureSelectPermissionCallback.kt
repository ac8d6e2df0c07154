/*
 * Handles the permission result for picking a picture: once access is granted, it passes the JS
 * request's mark value to PictureSelector's externalPictureVideo for the given activity.
 */
package com.dratevio.school.weex.base

import android.app.Activity
import com.hjq.permissions.OnPermissionCallback
import com.luck.picture.lib.PictureSelector
import com.dratevio.school.weex.bean.JsCallJavaBean

/**
 * 选择图片权限回调
 */
class PictureSelectPermissionCallback internal constructor(
    private val activity: Activity,
    private val bean: JsCallJavaBean
) : OnPermissionCallback {
    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        // Only the mark field of the request is used; nothing is sent back to the Weex side.
        PictureSelector.create(activity)
            .externalPictureVideo(bean.data.mark)
    }

    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        // Denial keeps the OnPermissionCallback default behaviour.
        super.onDenied(permissions, doNotAskAgain)
    }
}
