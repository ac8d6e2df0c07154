/*
 * Adds a camera entry to the IM extension panel that takes a photo and sends it to the current
 * conversation. onClick records the conversation type and target id and requests camera
 * permission. When the permission is granted, it starts the intent from requestCamera through the
 * extension so that the result comes back to onActivityResult. requestCamera stores the output Uri
 * in mTakePictureUri, and onActivityResult reads it together with the recorded conversation. These
 * three fields link one click to its result, so the result is only meaningful after a click. Under
 * Android Q storage rules the photo is written through MediaStore, and otherwise to a file in the
 * public Pictures directory shared through FileProvider.
 */
package com.dratevio.school.im.plugin

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.im.R
import com.yanzhenjie.permission.PermissionInterceptor

import io.rong.common.RLog
import io.rong.imkit.RongExtension
import io.rong.imkit.manager.SendImageManager
import io.rong.imkit.plugin.IPluginModule
import io.rong.imkit.utilities.KitStorageUtils
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

import java.io.File

/**
 *  自定义拍照
 */
class CapturePlugin : IPluginModule {

    /**
     * Where the camera writes the photo. It is set in requestCamera and is null until the first
     * capture intent is built.
     */
    private var mTakePictureUri: Uri? = null

    /**
     * Copied from the extension on each click and used when the photo is sent.
     */
    private var conversationType: Conversation.ConversationType? = null

    private var targetId: String? = null

    override fun obtainDrawable(context: Context): Drawable {
        // A missing drawable throws instead of returning null, because the return type is
        // non-null.
        return ContextCompat.getDrawable(context, R.drawable.custom_rc_ext_plugin_capture_selector)
            ?: throw IllegalArgumentException("icon must not be null")
    }

    override fun obtainTitle(context: Context): String {
        return context.getString(R.string.text_im_custom_capture_plugin_title)
    }

    override fun onClick(currentFragment: Fragment, extension: RongExtension) {
        conversationType = extension.conversationType
        targetId = extension.targetId
        XXPermissions.with(currentFragment)
            .permission(Permission.CAMERA).interceptor(PermissionInterceptor())
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // The request code 23 and this plugin are passed so that the extension routes
                    // the camera result back to onActivityResult.
                    extension.startActivityForPluginResult(
                        requestCamera(currentFragment.requireActivity()),
                        23,
                        this@CapturePlugin
                    )
                }

                override fun onDenied(
                    permissions: MutableList<String>,
                    doNotAskAgain: Boolean
                ) {
                    super.onDenied(permissions, doNotAskAgain)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The value is copied to a local so it can be smart-cast after the null check, because the
        // property is a mutable var.
        val takePictureUri = mTakePictureUri
        // If the capture is cancelled or no output Uri was created, nothing is sent.
        if (resultCode == Activity.RESULT_OK && takePictureUri != null) {
            SendImageManager.getInstance()
                .sendImages(conversationType, targetId, listOf(takePictureUri), false)
            // A typing status for image messages is sent only in private conversations.
            if (conversationType == Conversation.ConversationType.PRIVATE) {
                RongIMClient.getInstance()
                    .sendTypingStatus(conversationType, targetId, "RC:ImgMsg")
            }
        }
    }

    /**
     * 打开相机,兼容android Q的分区存储
     * @param activity 宿主Activity
     */
    private fun requestCamera(activity: Activity): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // This query runs on both paths, but its results are only used in the pre-Q branch to
        // grant Uri access.
        val resInfoList = activity.packageManager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        /* 兼容android Q 分区存储,插入文件名至媒体库
           注意: `MediaStore.Images.Media.EXTERNAL_CONTENT_URI` 表示外部存储的图片文件
                 `MediaStore.Images.Media.INTERNAL_CONTENT_URI` 表示内部存储的图片文件
        */
        if (KitStorageUtils.isBuildAndTargetForQ(activity)) {
            // The millisecond timestamp string serves as both the display name and the title.
            val time = System.currentTimeMillis().toString()
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DESCRIPTION, "This is an image")
            values.put(MediaStore.Images.Media.DISPLAY_NAME, time)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.Images.Media.TITLE, time)
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // insert can return null. The intent then carries a null output, and onActivityResult
            // sends nothing.
            mTakePictureUri = activity.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakePictureUri)
        } else {
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            if (!picturesDir.exists()) {
                picturesDir.mkdirs()
            }
            val outPutFile =
                File(
                    picturesDir,
                    System.currentTimeMillis().toString() + ".jpg"
                )
            // The file Uri is kept for sending, while the camera app receives the content Uri
            // built below.
            mTakePictureUri = Uri.fromFile(outPutFile)
            val outPutUri: Uri
            //通过FileProvider创建一个content类型的Uri
            outPutUri = try {
                // The authority is the package name plus IMKit's string resource suffix, and it
                // must match a provider declared in the manifest.
                FileProvider.getUriForFile(
                    activity,
                    activity.packageName + activity.getString(io.rong.imkit.R.string.rc_authorities_fileprovider),
                    outPutFile
                )
            } catch (e: Exception) {
                // Any failure is logged and rethrown, so the click fails and no intent is
                // returned.
                RLog.e("ChatFragment", "requestCamera", e)
                throw RuntimeException("Please check IMKit Manifest FileProvider config. Please refer to http://support.rongcloud.cn/kb/NzA1")
            }

            //授予相机应用读写该Uri的权限
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                activity.grantUriPermission(
                    packageName,
                    outPutUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                activity.grantUriPermission(
                    packageName,
                    outPutUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri)
        }
        return intent
    }
}
