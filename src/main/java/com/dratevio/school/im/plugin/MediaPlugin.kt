/*
 * Adds an image and video entry to the chat input extension. Clicking it first asks for storage
 * permission, then opens a custom picture-selector activity set up for multi-select. The
 * conversation type and target id are captured on click and kept in fields, because
 * onActivityResult only receives the picked items and needs those fields to address each send.
 * Each picked image is sent through SendImageManager from its compressed file, each video through
 * SendMediaManager from its real path, and private chats also get a typing-status notice. onClick
 * must therefore run before onActivityResult for the sends to reach the right conversation.
 */
package com.dratevio.school.im.plugin

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.style.PictureWindowAnimationStyle
import com.dratevio.school.common.utils.GlideEngine
import com.dratevio.school.common.utils.ImagePicker
import com.dratevio.school.picture.CustomPictureSelectorActivity
import com.yanzhenjie.permission.PermissionInterceptor

import io.rong.imkit.R
import io.rong.imkit.RongExtension
import io.rong.imkit.manager.SendImageManager
import io.rong.imkit.manager.SendMediaManager
import io.rong.imkit.plugin.IPluginModule
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

class MediaPlugin : IPluginModule {

    /**
     * Set in onClick and read in onActivityResult, together with targetId; both stay null until
     * the plugin has been clicked once.
     */
    private var conversationType: Conversation.ConversationType? = null
    private var targetId: String? = null

    override fun obtainDrawable(context: Context): Drawable {
        // requireNotNull throws IllegalArgumentException with this message if the drawable
        // resource resolves to null.
        return requireNotNull(ContextCompat.getDrawable(context, R.drawable.rc_ext_plugin_image_selector)) {
            "icon must not be null"
        }
    }

    override fun obtainTitle(context: Context): String {
        return context.getString(R.string.rc_plugin_image)
    }

    override fun onClick(currentFragment: Fragment, extension: RongExtension) {

        conversationType = extension.conversationType
        targetId = extension.targetId

        // The picker is built and launched only from onGranted, so while storage permission is
        // refused no Intent is created.
        XXPermissions.with(currentFragment)
            .permission(Permission.Group.STORAGE)
            .interceptor(PermissionInterceptor())
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    val picIntent: Intent = pick(currentFragment)
                    // Starts the picker through the extension with request code 24, passing this
                    // plugin as the receiver of the result.
                    extension.startActivityForPluginResult(picIntent, 24, this@MediaPlugin)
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
        // requestCode and resultCode are not checked here: whatever list the selector extracts
        // from data is processed, and a null list sends nothing.
        val list = PictureSelector.obtainMultipleResult(data)
        list?.forEach {
            when {
                // Items are matched by MIME prefix, and anything that is neither image nor video
                // is skipped. Each image is sent on its own as a one-element list built from
                // compressPath, which relies on the compression enabled in pick.
                it.mimeType?.startsWith("image") == true -> {
                    val selectUri = listOf(Uri.parse("file://${it.compressPath}"))
                    SendImageManager.getInstance()
                        .sendImages(conversationType, targetId, selectUri, false)
                    if (conversationType == Conversation.ConversationType.PRIVATE) {
                        RongIMClient.getInstance()
                            .sendTypingStatus(conversationType, targetId, "RC:ImgMsg")
                    }
                }
                it.mimeType?.startsWith("video") == true -> {
                    // Videos are sent from realPath rather than a compressed copy, again one item
                    // per send call.
                    val selectUri = listOf(Uri.parse("file://${it.realPath}"))
                    SendMediaManager.getInstance()
                        .sendMedia(conversationType, targetId, selectUri, false)
                    if (conversationType == Conversation.ConversationType.PRIVATE) {
                        RongIMClient.getInstance()
                            .sendTypingStatus(conversationType, targetId, "RC:SightMsg")
                    }
                }
            }
        }
    }

    /**
     * Configures the gallery: up to 9 images and 9 videos, mixed selection, no camera, crop or
     * GIFs, compression at quality 60 and videos up to 120 seconds, plus the style and window
     * animations. The builder calls act on the selector, and only an Intent for
     * CustomPictureSelectorActivity is returned.
     */
    private fun pick(currentFragment: Fragment): Intent {

        val context = currentFragment.requireContext()

        val pictureSelector = PictureSelector.create(currentFragment)
        // The rc_media_selector_contain_video flag decides whether the gallery lists videos
        // alongside images or images only.
        val model = pictureSelector
            .openGallery(
                if (currentFragment.resources.getBoolean(R.bool.rc_media_selector_contain_video)
                ) PictureMimeType.ofAll() else PictureMimeType.ofImage()
            )
            .loadImageEngine(GlideEngine.createGlideEngine())
            .maxSelectNum(9)
            .maxVideoSelectNum(9)
            .selectionMode(PictureConfig.MULTIPLE)
            .previewImage(true)
            .previewVideo(true)
            .enablePreviewAudio(false)
            .isCamera(false)
            .isWithVideoImage(true)
            .enableCrop(false)
            .compress(true)
            .compressQuality(60)
            .hideBottomControls(true)
            .isGif(false)
            .openClickSound(false)
            .selectionMedia(null)
            .previewEggs(true)
            .cropCompressQuality(90)
            .minimumCompressSize(100)
            .videoQuality(1)
            .videoMaxSecond(120)

        model.setPictureStyle(ImagePicker.getDefaultStyle(context))
            .setPictureWindowAnimationStyle(
                PictureWindowAnimationStyle(
                    com.dratevio.school.im.R.anim.meida_anim_up_in,
                    com.dratevio.school.im.R.anim.meida_anim_up_out
                )
            )

        return Intent(currentFragment.requireActivity(), CustomPictureSelectorActivity::class.java)
    }
}
