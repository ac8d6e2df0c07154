/*
 * Builds Umeng ShareAction requests for text, web links, mini-program cards and images, and sends
 * each one to a single SHARE_MEDIA platform. The share methods other than shareApplet first call
 * isAppInstall and return early when it is false. That call may already have shown a toast or, for
 * Sina, started authorisation. The two link variants also request the storage permission group and
 * only build the UMWeb inside the granted callback. Every ShareAction reports to the one shared
 * umShareListener, while canClick is a separate one-second throttle backed by lastTime.
 */
package com.dratevio.school.share

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.toastDefault
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin
import com.umeng.socialize.media.UMWeb
import com.yanzhenjie.permission.PermissionInterceptor

import timber.log.Timber

/******************************************
 * 类名称：ShareUtils
 * 类描述：友盟分享
 ******************************************/
object ShareUtils {

    private const val TAG = "ShareUtils"

    const val RC_SHARE = 2000

    /**
     * Epoch milliseconds of the previous canClick call; starting at 0 makes the first call pass,
     * because the current time is far larger than TIME.
     */
    private var lastTime = 0L

    /**
     * Minimum gap in milliseconds between two canClick calls that return true.
     */
    private const val TIME = 1000L

    /**
     * One listener instance is shared by every ShareAction built here, so results from all share
     * methods are handled the same way.
     */
    internal val umShareListener: UMShareListener = ShareListener()

    /**
     * Returns without sharing when isAppInstall is false, since that call has already informed the
     * user.
     */
    fun shareText(context: Activity, shareMedia: SHARE_MEDIA, text: String) {
        if (!isAppInstall(context, shareMedia)) {
            return
        }
        ShareAction(context)
            .withText(text)
            .setPlatform(shareMedia)
            .setCallback(umShareListener)
            .share()
    }

    fun shareLink(context: Activity, shareMedia: SHARE_MEDIA, linkUrl: String, title: String, description: String, thumbUrl: String) {
        if (!isAppInstall(context, shareMedia)) {
            return
        }
        // The share runs asynchronously inside onGranted, so this method returns before anything
        // is sent.
        XXPermissions.with(context).permission(Permission.Group.STORAGE)
            .interceptor(PermissionInterceptor())
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    val image = UMImage(context, thumbUrl)
                    // SCALE applies to the thumbnail attached to the web card, not to the linked
                    // page.
                    image.compressStyle = UMImage.CompressStyle.SCALE
                    val web = UMWeb(linkUrl)
                    web.setTitle(title)
                    web.setThumb(image)
                    web.setDescription(description)
                    ShareAction(context).withMedia(web).setPlatform(shareMedia).setCallback(umShareListener).share()
                }

                // Only the callback's default handling runs, so no share is made and the caller
                // gets no signal.
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    super.onDenied(permissions, doNotAskAgain)
                }
            })
    }

    /**
     * Builds a mini-program card from linkUrl, path and userName; unlike the other share methods,
     * it does not call isAppInstall first.
     */
    fun shareApplet(context: Activity, shareMedia: SHARE_MEDIA, linkUrl: String, thumbUrl: String, title: String, description: String, path: String, userName: String) {
        val image = UMImage(context, thumbUrl)
        val menu = UMMin(linkUrl)
        menu.setThumb(image)
        menu.setTitle(title)
        menu.setDescription(description)
        menu.setPath(path)
        menu.setUserName(userName)

        ShareAction(context)
                .withMedia(menu)
                .setPlatform(shareMedia)
                .setCallback(umShareListener)
                .share()
    }

    /**
     * Same flow as shareLink, except that the thumbnail comes from a local resource id instead of
     * a URL.
     */
    fun shareLinkLocal(context: Activity, shareMedia: SHARE_MEDIA, linkUrl: String, title: String, description: String, thumbUrlLocal: Int) {
        if (!isAppInstall(context, shareMedia)) {
            return
        }
        XXPermissions.with(context).permission(Permission.Group.STORAGE)
                .interceptor(PermissionInterceptor())
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                        val image = UMImage(context, thumbUrlLocal)
                        image.compressStyle = UMImage.CompressStyle.SCALE
                        val web = UMWeb(linkUrl)
                        web.setTitle(title)
                        web.setThumb(image)
                        web.setDescription(description)
                        ShareAction(context).withMedia(web).setPlatform(shareMedia).setCallback(umShareListener).share()
                    }

                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                        super.onDenied(permissions, doNotAskAgain)
                    }
                })
    }

    /**
     * Shares one image loaded from a local resource id.
     */
    fun sharePictureLocal(context: Activity, shareMedia: SHARE_MEDIA, drawableId: Int) {
        if (!isAppInstall(context, shareMedia)) {
            return
        }
        val umImage = UMImage(context, drawableId)
        ShareAction(context)
                .withMedia(umImage)
                .setPlatform(shareMedia)
                .setCallback(umShareListener)
                .share()
    }

    fun sharePicture(context: Activity, shareMedia: SHARE_MEDIA, url: String) {
        if (!isAppInstall(context, shareMedia)) {
            return
        }
        val umImage = UMImage(context, url)
        ShareAction(context)
            .withMedia(umImage)
            .setPlatform(shareMedia)
            .setCallback(umShareListener)
            .share()
    }

    /**
     * Shares an in-memory bitmap as the image.
     */
    fun sharePictureBitmap(context: Activity, shareMedia: SHARE_MEDIA, bitmap: Bitmap) {
        if (!isAppInstall(context, shareMedia)) {
            return
        }
        val umImage = UMImage(context, bitmap)
        ShareAction(context)
            .withMedia(umImage)
            .setPlatform(shareMedia)
            .setCallback(umShareListener)
            .share()
    }

    /**
     * 确认APP是否安装
     */
    fun isAppInstall(context: Context, shareMedia: SHARE_MEDIA): Boolean {
        val umShareAPI = UMShareAPI.get(context)
        // The cast throws ClassCastException for a non-Activity context, so callers must pass an
        // Activity.
        val activity = context as Activity
        // QZONE sharing is checked against the QQ client.
        val isAppInstall = umShareAPI.isInstall(activity, if (shareMedia == SHARE_MEDIA.QZONE) SHARE_MEDIA.QQ else shareMedia)
        var appName: String? = null
        if (!isAppInstall) {
            // Sina counts as usable without its client when the user is already authorised.
            if (shareMedia == SHARE_MEDIA.SINA && umShareAPI.isAuthorize(activity, shareMedia)) {
                return true
            } else if (shareMedia == SHARE_MEDIA.SINA) {
                // When Sina is neither installed nor authorised, OAuth is started and false is
                // returned, so the requested share is dropped and must be triggered again
                // afterwards.
                umShareAPI.doOauthVerify(activity, shareMedia, umAuthListener)
                return false
            }
            // The match uses the original shareMedia, not the QQ value substituted above, so QZONE
            // does not reach the QQ branch.
            when (shareMedia) {
                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN_FAVORITE -> appName = "微信"
                SHARE_MEDIA.QQ -> appName = "QQ"
                else -> {}
            }
            context.toastDefault("您尚未安装$appName")
        }
        return isAppInstall
    }

    /**
     * Each authorisation stage only shows a toast through ContextHolder's context; nothing here
     * resumes the share that triggered authorisation.
     */
    private val umAuthListener = object : UMAuthListener {
        override fun onStart(shareMedia: SHARE_MEDIA) {
            ContextHolder.getContext().toastDefault("授权开始")
        }

        override fun onComplete(shareMedia: SHARE_MEDIA, i: Int, map: Map<String, String>) {
            ContextHolder.getContext().toastDefault("授权成功")
        }

        override fun onError(shareMedia: SHARE_MEDIA, i: Int, throwable: Throwable) {
            ContextHolder.getContext().toastDefault("授权错误")
        }

        override fun onCancel(shareMedia: SHARE_MEDIA, i: Int) {
            ContextHolder.getContext().toastDefault("授权取消")
        }
    }

    /**
     * Returns true when at least TIME ms have passed since the previous call. lastTime is updated
     * on every call, accepted or not, so after an accepted call at t, calls at t+500 and t+1200
     * both return false, the second because 1200 − 500 = 700 < 1000.
     */
    fun canClick(): Boolean {
        val nowTime = System.currentTimeMillis()
        val isClick = nowTime - lastTime >= TIME
        lastTime = nowTime
        return isClick
    }

    /**
     * Start, success and cancel are ignored; only errors reach the user.
     */
    internal class ShareListener : UMShareListener {
        override fun onStart(shareMedia: SHARE_MEDIA) {
        }

        override fun onResult(shareMedia: SHARE_MEDIA) {
        }

        override fun onError(shareMedia: SHARE_MEDIA, throwable: Throwable) {
            // Logs the throwable under TAG, then shows its message through ContextHolder's context
            // rather than the sharing Activity.
            Timber.tag(TAG).e(throwable)
            val text = "分享错误: " + throwable.message
            ContextHolder.getContext().toastDefault(text)
        }

        override fun onCancel(shareMedia: SHARE_MEDIA) {}
    }
}
