/*
 * Receives the result of building a picture, as a path or an error, and shares it to the given
 * SHARE_MEDIA target. Instances are used as plain (String?, Throwable?) functions. The file at the
 * path is decoded into a bitmap and handed to ShareUtils.
 */
package com.dratevio.school.weex.base

import android.app.Activity
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.widget.Toast
import com.dratevio.school.share.ShareUtils
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 处理分享图片信息
 */
class SharePictureCallback internal constructor(
    private val activity: Activity,
    private val shareMedia: SHARE_MEDIA
) : (String?, Throwable?) -> Unit {

    override fun invoke(picPath: String?, throwable: Throwable?) {
        // Any non-empty path is taken as a success, even when there is also a throwable.
        if (!TextUtils.isEmpty(picPath)) {
            try {
                // Any exception from decoding or sharing is shown to the user as a toast.
                ShareUtils.sharePictureBitmap(
                    activity,
                    shareMedia,
                    BitmapFactory.decodeFile(picPath)
                )
            } catch (e: Exception) {
                // When the exception has no message, its toString is shown so the toast is never
                // empty.
                Toast.makeText(activity.applicationContext, e.message ?: e.toString(), Toast.LENGTH_SHORT)
                    .show()
            }
        } else if (throwable != null) {
            // If the path is empty and there is no throwable, or its message is null, nothing is
            // shared and nothing is shown.
            val msg = throwable.message
            if (msg != null) {
                Toast.makeText(activity.applicationContext, msg, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
}
