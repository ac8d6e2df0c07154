/*
 * Saves an image named in a JS request to storage once the permission is granted. The source is
 * either an inline base64 data URI or some other value passed to ImageSaveUtils.saveImage. The
 * saving runs on the IO dispatcher, and the result toast runs on Main. The Weex instance and the
 * context are read from the event's references when the callback fires.
 */
package com.dratevio.school.weex.base

import android.app.Activity
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Base64
import com.hjq.permissions.OnPermissionCallback
import com.dratevio.school.common.R
import com.dratevio.school.common.toastDefault
import com.dratevio.school.utils.ImageSaveUtils
import com.dratevio.school.weex.bean.JsCallJavaBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 保存图片的权限回调
 */
class SaveImagePermissionCallback internal constructor(
    private val bean: JsCallJavaBean,
    private val event: BaseWeexEvent,
    private val contextActivity: Activity
) : OnPermissionCallback {

    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        val userImg = bean.data.userImg
        val instance = event.wxSdkInstance.get()
        val activity = event.context.get()
        // The method stops without any feedback when either reference is gone or when there is no
        // image string.
        if (activity == null || instance == null || TextUtils.isEmpty(userImg)
        ) {
            return
        }
        GlobalScope.launch {

            withContext(Dispatchers.IO) {
                // Inline data such as "data:image/png;base64,AAAA" splits on the comma into a
                // header and "AAAA". Only the second part is base64-decoded into bytes and then
                // into a bitmap.
                if (userImg.startsWith("data:image")) {
                    val encode = userImg.split(",").toTypedArray()
                    val imgEncode = encode[1]
                    val bytes = Base64.decode(imgEncode, Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // The file name is "img_" plus the current time in milliseconds plus ".jpg",
                    // so each save gets its own name; a data URI goes through saveBitmap instead
                    // of saveImage.
                    val picPath = ImageSaveUtils.saveBitmap(
                        activity,
                        bitmap,
                        "img_" + System.currentTimeMillis() + ".jpg"
                    )
                    // Toasts must run on the main thread, so the code switches back from IO before
                    // showing the path or the save-error string.
                    withContext(Dispatchers.Main){
                        if (!TextUtils.isEmpty(picPath)) {
                            toastDefault(activity, picPath.toString())
                        } else {
                            val msg = activity.getString(R.string.text_save_error)
                            toastDefault(activity, msg)
                        }
                    }
                } else {
                    // This branch passes contextActivity, which comes from the constructor, while
                    // the toasts use the activity taken from the event.
                    val picPath = ImageSaveUtils.saveImage(
                        contextActivity, userImg, "img_" +
                                System.currentTimeMillis() + ".jpg"
                    )

                    withContext(Dispatchers.Main) {
                        if (!TextUtils.isEmpty(picPath)) {
                            toastDefault(activity, picPath.toString())
                        } else {
                            val msg = activity.getString(R.string.text_save_error)
                            toastDefault(activity, msg)
                        }
                    }
                }
            }
        }
    }

    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        super.onDenied(permissions, doNotAskAgain)
    }
}
