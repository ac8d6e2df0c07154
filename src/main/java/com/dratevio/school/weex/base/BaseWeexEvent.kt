/*
 * Routes JSON commands sent from Weex JavaScript pages to native Android features, such as camera
 * and album pickers, sharing, payment, location, sockets, caching and page navigation. call parses
 * each message into a JsCallJavaBean and dispatches on its action string. Simple actions run
 * inline, and longer ones are handed to EmptyActivity, permission callbacks or EventBus
 * subscribers. Results go back either through the JSCallback given to call, or as a global "call"
 * event on the Weex instance, whose "json" entry holds a serialized JavaCallJsBean. The JS side
 * tells these replies apart by their action name. The activity and Weex instance are held weakly,
 * so any handler does nothing visible once its page is gone.
 */
package com.dratevio.school.weex.base

import android.app.Activity
import android.content.Intent
import android.os.Process
import android.widget.Toast
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.base.AppActivityManager
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.base.isNetworkConnected
import com.dratevio.school.common.R
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.config.LoginInfoBean
import com.dratevio.school.common.image.ImagePagerActivity
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.scan.QRCodeScanHelper
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.token.api.result.AccessTokenResponse
import com.dratevio.school.common.utils.CacheUtils
import com.dratevio.school.common.utils.LocationUtils
import com.dratevio.school.common.utils.PermissionPageUtils
import com.dratevio.school.common.utils.ResourcesUtils
import com.dratevio.school.common.utils.UserUtils
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.ioSocket.SocketManager
import com.dratevio.school.map.activity.AddressMapActivity
import com.dratevio.school.map.activity.MapActivity
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.share.ShareBitmapCreator
import com.dratevio.school.share.ShareUtils
import com.dratevio.school.utils.ClipBoardUtils
import com.dratevio.school.utils.DensityUtils
import com.dratevio.school.utils.IntentUtils
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.utils.PackageUtils
import com.dratevio.school.weex.RichEditorActivity
import com.dratevio.school.weex.WeexActivity
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.WeexInstanceHolder
import com.dratevio.school.weex.bean.ActionBean
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.dratevio.school.weex.bean.JsCallJavaBean
import com.dratevio.school.weex.event.ChatEvent
import com.dratevio.school.weex.event.ChatGroupNameChangeEvent
import com.dratevio.school.weex.event.ChatSettingEvent
import com.dratevio.school.weex.event.ClearFriendApplyCountEvent
import com.dratevio.school.weex.event.ContactSelectEvent
import com.dratevio.school.weex.event.DeleteUserEvent
import com.dratevio.school.weex.event.ForwardEvent
import com.dratevio.school.weex.event.LogoutEvent
import com.dratevio.school.weex.event.NoticeEvent
import com.dratevio.school.weex.event.QuitGroupEvent
import com.dratevio.school.weex.event.SetUserMarkNameEvent
import com.dratevio.school.weex.login.LoginWeexHandler
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.ui.LoadingDialog
import com.dratevio.school.weex.utils.PayHelper
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.bridge.JSCallback
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.umeng.socialize.bean.SHARE_MEDIA
import com.yanzhenjie.permission.PermissionInterceptor
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * One instance serves one Weex page. It also acts as the Tencent location listener, so a location
 * fix started by the get.Itude action comes back to onLocationChanged on this same object.
 */
class BaseWeexEvent(
    context: Activity,
    wxsdkInstance: WXSDKInstance
) : Serializable, TencentLocationListener {

    /**
     * Both references are weak, so this handler never keeps a finished activity or a destroyed
     * Weex instance alive. Every branch calls get() and quietly skips its work when the reference
     * has been cleared.
     */
    internal val context = WeakReference(context)
    internal val wxSdkInstance = WeakReference(wxsdkInstance)
    /**
     * Set outside call while a location request runs. onLocationChanged removes this listener from
     * it and resets it to null after the first successful fix, so later updates stop.
     */
    var tencentLocationManager: TencentLocationManager? = null
    var dialog: LoadingDialog? = null
    var isAutoPlay = false

    /**
     * Returns true when the action was recognised and handled, or started asynchronously, and
     * false for an unknown or null action or when a handler throws. Work that finishes later, such
     * as permission requests, token fetches and cache sizing, still returns true at once and
     * replies later through a callback or a global event.
     */
    fun call(jsonStr: String, callback: JSCallback?): Boolean {
        val bean = JSONUtils.toObject(jsonStr, JsCallJavaBean::class.java)
        val appContext = ContextHolder.getContext()
        // With no network, the toast is shown and every action except gateway.info and
        // passport.info is answered true without running. Those two only read locally held values,
        // so they can still be served.
        if (!appContext.isNetworkConnected) {
            ContextHolder.getContext().toastDefault(R.string.common_str_network_error)
            // 无网络时仅放行网关信息和登录信息
            if (bean.action != TYPE_GATEWAY_INFO && bean.action != TYPE_PASSWORT_INFO)
                return true
        }
        try {
            Timber.e("action = ${bean.action}")
            // A message without an action is rejected with false before any handler runs.
            return when (bean.action ?: return false) {
                // Storage permission is requested first. The save itself happens in
                // QrSharePermissionCallback, and only once access is granted, so nothing is saved
                // if the user refuses.
                TYPE_SAVE_TO_ALBUM -> {
                    // 保存图片到相册
                    context.get()?.let {
                        XXPermissions.with(it)
                            .permission(Permission.Group.STORAGE)
                            .interceptor(PermissionInterceptor())
                            .request(QrSharePermissionCallback(bean, it))
                    }

                    true
                }
                // Same permission gate as save.album, but the work goes to
                // SaveImagePermissionCallback, which also receives this handler so it can reach
                // the page.
                TYPE_SAVE_TO_IMG -> {
                    context.get()?.let {
                        XXPermissions.with(it)
                            .permission(Permission.Group.STORAGE)
                            .interceptor(PermissionInterceptor())
                            .request(SaveImagePermissionCallback(bean, this, it))
                    }
                    true
                }
                // The gateway settings are serialized and passed straight to the JS callback. This
                // is one of the few actions that answers through the callback and not through a
                // global event.
                TYPE_GATEWAY_INFO -> {
                    callback?.invoke(JSONUtils.toJSON(Constants.GATEWAY_INFO))
                    true
                }
                TYPE_PASSWORT_INFO -> {
                    // With no current user, user id and mobile fall back to empty strings, so JS
                    // always receives all four fields.
                    val loginInfo = LoginInfoBean(
                        GlobalTokenHolder.getToken(),
                        "",
                        UserInfoHolder.getCurrentUser()?.user_id ?: "",
                        UserInfoHolder.getCurrentUser()?.mobile ?: ""
                    )
                    callback?.invoke(JSONUtils.toJSON(loginInfo))
                    true
                }
                TYPE_CLEAR_CACHE -> {
                    // Clearing runs inside CacheUtils. When it completes, ReturnCacheAction, bound
                    // to this activity and handler, is invoked to report back to the page.
                    context.get()?.let { CacheUtils.clearCache(it, ReturnCacheAction(it, this)::invoke) }
                    true
                }
                // Work that needs activity results is handed to EmptyActivity, which receives the
                // JS callback and Weex instance so it can answer once the camera returns. A crop
                // shape is taken from JS only when cropping is on; otherwise "circle" is passed.
                TYPE_OPEN_CAMERA -> {
                    // 打开摄像机
                    context.get()?.let { c ->
                        EmptyActivity.ActionBuilder()
                            .action("action_open_camera")
                            .isCut(bean.data.isCut)
                            .cropShape(if (bean.data.isCut) bean.data.imgShape else "circle")
                            .amount(bean.data.amount)
                            .callback(callback)
                            .wxSdkInstance(wxSdkInstance.get())
                            .start(c)
                    }
                    // 监听录像和拍照
                    true
                }
                // The requested video duration travels through the builder's amount field.
                TYPE_OPEN_CAMERA_VIDEO -> {
                    // 打开摄像机
                    context.get()?.let { c ->
                        EmptyActivity.ActionBuilder()
                            .action("action_open_camera_video")
                            .amount(bean.data.duration)
                            .callback(callback)
                            .wxSdkInstance(wxSdkInstance.get())
                            .start(c)
                    }
                    // 监听录像和拍照
                    true
                }
                // The media type defaults to "image" when JS sends none. Cropping and count follow
                // the same rules as open.camera.
                TYPE_OPEN_ALBUM -> {
                    // 打开相册
                    context.get()?.let { c ->
                        EmptyActivity.ActionBuilder()
                            .action("action_open_album")
                            .type(bean.data.type ?: "image")
                            .isCut(bean.data.isCut)
                            .cropShape(if (bean.data.isCut) bean.data.imgShape else "circle")
                            .amount(bean.data.amount)
                            .isSplit(bean.data.split)
                            .callback(callback)
                            .wxSdkInstance(wxSdkInstance.get())
                            .start(c)
                    }
                    true
                }
                // The contact picker also runs through EmptyActivity, which answers through the
                // callback.
                TYPE_OPEN_CONTACT -> {
                    // 打开联系人
                    context.get()?.let { c ->
                        EmptyActivity.ActionBuilder()
                            .action("action_open_contact")
                            .callback(callback)
                            .wxSdkInstance(wxSdkInstance.get())
                            .start(c)
                    }
                    true
                }
                TYPE_OPEN_PERMISSION -> {
                    // Uses the application context, so the settings page opens even if this page's
                    // activity has already been collected.
                    PermissionPageUtils.jumpPermissionPage(ContextHolder.getContext())
                    true
                }
                TYPE_JUMP_VIEW -> jumpMethod(bean)
                TYPE_JUDGE_PERMISSION -> judgePermission(bean)
                // Maps the JS tab name to the home screen's tab position. For example, "toolkit"
                // gives 2, and an unknown name gives -1, which is still sent to the home screen.
                TYPE_ACTIVE_TAB -> {
                    val tabName = bean.data.tabName
                    val index = when(tabName) {
                        "msg" -> 0
                        "im" -> 1
                        "toolkit" -> 2
                        "discovery" -> 3
                        "my" -> 4
                        else -> -1
                    }
                    // The home screen is reached by an implicit action built from the package
                    // name. CLEAR_TOP returns to the existing home screen instead of stacking a
                    // new one, and NEW_TASK is needed because the start is made from the
                    // application context.
                    val intent = Intent("${ContextHolder.getContext().packageName}.main.home").apply {
                        putExtra("tab_index", index)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    ContextHolder.getContext().startActivity(intent)
                    true
                }
                TYPE_READ_BULLETIN -> {
                    EventBus.getDefault().post(NoticeEvent())
                    true
                }
                // These branches return whatever their helper returns, so an unrecognised path or
                // name reaches JS as false.
                TYPE_CALL_METHOD -> callMethod(bean, callback)
                TYPE_NATIVE -> jumpToNative(bean.data)
                TYPE_WEEX -> jumpToWeex(bean.data, bean.data.fullScreen)
                TYPE_WEBVIEW -> jumpToWebView(bean.data.path)
                // The share channel comes from the lowercased "way" field: "wechat" or "qq". Any
                // other value, or a missing one, maps to null, and nothing is shared even though
                // the action still returns true.
                TYPE_SHARE_QR_CODE -> {
                    // 分享普通二维码
                    context.get()?.let { c ->
                        val share_media = when (bean.data?.way?.lowercase(Locale.getDefault())) {
                            "wechat" -> SHARE_MEDIA.WEIXIN
                            "qq" -> SHARE_MEDIA.QQ
                            else -> null
                        }
                        val qrcode = bean.data.qrcode
                        val avatar = bean.data.userImg
                        val sex = bean.data.sex
                        val name = bean.data.userName
                        val remarks = bean.data.note
                        val isGroupPerson = bean.data.family
                        // The family flag chooses which of the two card styles ShareBitmapCreator
                        // draws. The bitmap is built asynchronously and handed to
                        // SharePictureCallback, which shares it on the chosen channel.
                        if (share_media != null) {
                            if (isGroupPerson) {
                                ShareBitmapCreator.createBitmapAsync(c, '2', name, avatar, sex, qrcode, remarks, false, SharePictureCallback(c, share_media))
                            } else {
                                ShareBitmapCreator.createBitmapAsync(c, '1', name, avatar, sex, qrcode, remarks, false, SharePictureCallback(c, share_media))
                            }
                        }

                    }

                    true
                }
                TYPE_SOCKET_LINK -> {
                    // Connects only when a socket address is present, passing the class id from
                    // the query as a connection parameter.
                    bean.data?.wss?.let {
                        SocketManager.connect(
                            it,
                            hashMapOf("class_id" to bean.data.query.class_id)
                        )
                    }
                    true
                }
                TYPE_SOCKET_CLOSE -> {
                    SocketManager.disConnect()
                    true
                }
                // These chat actions only post EventBus events. Whatever subscribes to them does
                // the work, and nothing is sent back to JS.
                TYPE_DELETE_USER -> {
                    EventBus.getDefault().post(DeleteUserEvent(bean.data.id))
                    true
                }
                TYPE_SET_MARK_NAME -> {
                    EventBus.getDefault().post(SetUserMarkNameEvent(bean.data.id, bean.data.markName))
                    true
                }
                TYPE_SET_GROUP_NAME -> {
                    EventBus.getDefault().post(ChatGroupNameChangeEvent(bean.data.groupName))
                    true
                }
                TYPE_QUIT_GROUP -> {
                    // The event is posted before the page finishes, so subscribers hear about the
                    // quit even though this page closes at once.
                    EventBus.getDefault().post(QuitGroupEvent(bean.data.id))
                    context.get()?.let {
                        it.finish()
                    }
                    true
                }
                TYPE_CHAT_SETTING -> {
                    EventBus.getDefault().post(ChatSettingEvent(
                        bean.data.id,
                        bean.data.type,
                        bean.data.status,
                        bean.data.statusType
                    ))
                    true
                }
                TYPE_FORWARD -> {
                    EventBus.getDefault().post(ForwardEvent(bean.data.forwardList))
                    true
                }
                // A positive pageLevel closes that many activities from the top of
                // AppActivityManager's stack. For example, 2 pops and finishes the two topmost.
                // Zero or a negative value closes only this page's activity.
                TYPE_CLOSE -> {
                    val pageLevel = bean.data.pageLevel
                    if (pageLevel > 0) {
                        for (i in 0 until pageLevel) {
                            AppActivityManager.getInstance().popAndFinishActivity()
                        }
                    } else {
                        context.get()?.let { c ->
                            c.finish()
                        }
                    }
                    true
                }
                TYPE_CLEAR_FRIEND_APPLY_COUNT -> {
                    EventBus.getDefault().post(ClearFriendApplyCountEvent())
                    true
                }
                TYPE_UPLOAD_CANCEL -> {
                    // 暂时没用
                    true
                }
                // Always answers with code -1 through the global "call" event, whatever the actual
                // upload state.
                TYPE_UPLOAD_STATUS -> {
                    val jsCallJavaBean = JavaCallJsBean().apply {
                        action = "getUploadStatus"
                        data["code"] = -1
                    }
                    wxSdkInstance.get()?.fireGlobalEventCallback(
                        "call",
                        mapOf("json" to JSONUtils.toJSON(jsCallJavaBean))
                    )
                    true
                }
                // The file list and target directory go to EmptyActivity, which performs the
                // upload and answers through the callback.
                TYPE_UPLOAD -> {
                    context.get()?.let { c ->
                        EmptyActivity.ActionBuilder()
                            .action("action_upload")
                            .uploadFile(bean.data.markList, bean.data.dir)
                            .callback(callback)
                            .wxSdkInstance(wxSdkInstance.get())
                            .start(c)
                    }
                    true
                }
                TYPE_DEBUGGABLE -> {
                    true
                }
                TYPE_CALL_PHONE -> {
                    // Opens the dialer with the number filled in. No call-phone permission is
                    // requested here.
                    context.get()?.let {
                        IntentUtils.startDial(it, bean.data.phoneNum)
                    }
                    true
                }
                // Coarse location permission is requested first. LocationPermissionCallback
                // receives this handler as the listener, so the fix arrives in onLocationChanged
                // and is sent to JS as "getItude".
                TYPE_GET_TUDE -> {
                    context.get()?.let {
                        XXPermissions.with(it)
                            .permission(Permission.ACCESS_COARSE_LOCATION)
                            .interceptor(PermissionInterceptor())
                            .request(LocationPermissionCallback(it, this))
                    }

                    true
                }
                // The version name goes back as a "returnVersion" global event, not through the
                // callback. Nothing is sent if the activity is gone.
                TYPE_GET_VERSION -> {
                    context.get()?.let {
                        val versionName = PackageUtils.getAppVersionName(it)
                        val jsCallJavaBean = JavaCallJsBean().apply {
                            action = "returnVersion"
                            data["version"] = versionName
                        }
                        wxSdkInstance.get()?.fireGlobalEventCallback(
                            "call",
                            mapOf("json" to JSONUtils.toJSON(jsCallJavaBean))
                        )
                    }
                    true
                }
                TYPE_GET_STATUS_BARHEIGHT -> {
                    context.get()?.let {
                        // The height is read through the application context, but the reply is
                        // still skipped when this page's activity has been cleared.
                        val statusBarHeight = ResourcesUtils.getStatusBarHeight(ContextHolder.getContext())
                        val jsCallJavaBean = JavaCallJsBean().apply {
                            action = "receive.statusBarHeight"
                            data["statusBarHeight"] = statusBarHeight
                        }
                        wxSdkInstance.get()?.fireGlobalEventCallback(
                            "call",
                            mapOf("json" to JSONUtils.toJSON(jsCallJavaBean))
                        )
                    }
                    true
                }
                // Storage permission is checked before PictureSelectPermissionCallback opens the
                // player for the given data.
                TYPE_PLAY_VIDEO -> {
                    context.get()?.let { c ->
                        XXPermissions.with(c)
                            .permission(Permission.Group.STORAGE)
                            .interceptor(PermissionInterceptor())
                            .request(PictureSelectPermissionCallback(c, bean))
                    }

                    true
                }
                TYPE_PAY -> {
                    // 支付
                    val activity = context.get()
                    val instance = wxSdkInstance.get()
                    // Payment needs both the activity and the Weex instance. If either has been
                    // cleared, nothing happens and the action still returns true.
                    if (activity != null && instance != null) {
                        val type = bean.data.type
                        val params = bean.data.params
                        PayHelper.pay(instance, activity, type, params)
                    }
                    true
                }
                TYPE_LOGIN -> {
                    // The only branch whose result comes from its handler: LoginWeexHandler
                    // decides what JS receives and may use the callback itself.
                    LoginWeexHandler.handleLogin(ContextHolder.getContext(), bean, callback)
                }
                TYPE_LOGOUT -> {
                    EventBus.getDefault().post(LogoutEvent())
                    true
                }
                TYPE_GET_CACHE -> {
                    // The size is computed asynchronously and sent later as "returnCache". On
                    // error it is only logged, so JS gets no reply in that case.
                    context.get()?.let { c ->
                        CacheUtils.getCacheSize(c).subscribe(
                            { s ->
                                val jsCallJavaBean = JavaCallJsBean().apply {
                                    action = "returnCache"
                                    data["size"] = s
                                }
                                wxSdkInstance.get()?.fireGlobalEventCallback(
                                    "call",
                                    hashMapOf("json" to JSONUtils.toJSON(jsCallJavaBean))
                                )
                            },
                            { e ->
                                Timber.tag(TAG).e(e)
                            }
                        )
                    }

                    true

                }
                TYPE_SEND_BUSINESS_CARD -> {
                    val userId = bean.data.userId
                    val nickname = bean.data.nickname
                    val avatar = bean.data.avatar
                    val desc = bean.data.desc
                    // The chosen contact is posted as a ContactSelectEvent for whatever screen is
                    // waiting to send the card.
                    val contactSelectEvent = ContactSelectEvent(
                        userId,
                        nickname,
                        avatar,
                        desc
                    )
                    EventBus.getDefault().post(contactSelectEvent)
                    true
                }
                TYPE_SHARE_LINK -> {
                    // The application context is used for the toast so it is not bound to this
                    // activity.
                    context.get()?.let { c ->
                        ClipBoardUtils.copy(c, bean.data.link)
                        Toast.makeText(c.applicationContext, "链接已复制", Toast.LENGTH_SHORT).show()
                    }
                    true
                }
                // Applets are always shared to WeChat. A missing thumbnail becomes an empty
                // string.
                TYPE_SHARE_APPLET -> {
                    context.get()?.let { c ->
                        val shareMedia = SHARE_MEDIA.WEIXIN
                        val webPageUrl = bean.data.webpageUrl
                        val title = bean.data.title
                        val desc = bean.data.descr
                        val thumbUrl = bean.data.thumbImage ?: ""
                        val path = bean.data.path
                        val userName = bean.data.userName
                        // A null or empty webpageUrl falls back to a fixed default address, so the
                        // share call always gets a non-empty URL.
                        val realUrl = if (webPageUrl == null || "" == webPageUrl) {
                            "www.baidu.com"
                        } else {
                            webPageUrl
                        }
                        if (shareMedia != null) {
                            ShareUtils.shareApplet(c, shareMedia, realUrl, thumbUrl, title, desc, path, userName)
                        }
                    }
                    true
                }
                TYPE_SHARE_DYNAMIC -> {
                    // Same channel mapping as share.qrcode, but lowercased with the root locale.
                    // An unmapped channel shares nothing.
                    context.get()?.let { c ->
                        val share_media = when (bean.data?.way?.lowercase(Locale.ROOT)) {
                            "wechat" -> SHARE_MEDIA.WEIXIN
                            "qq" -> SHARE_MEDIA.QQ
                            else -> null
                        }
                        val link = bean.data.link
                        val title = bean.data.title
                        val content = bean.data.content
                        val image = bean.data.thumbImg ?: ""
                        if (share_media != null) {
                            ShareUtils.shareLink(c, share_media, link, title, content, image)
                        }
                    }
                    true
                }
                else -> false
            }
        } catch (ex: Throwable) {
            // Any exception thrown by a handler is logged under the "Weex" tag and shown to the
            // user, and the action reports false.
            Timber.tag("Weex").e(ex)
            ContextHolder.getContext().toastDefault("解析失败")
            return false
        }
    }

    // 跳转 原生跳转
    private fun jumpToNative(actionBean: ActionBean): Boolean {
        // A null path returns false without side effects. Any other path not listed below also
        // returns false.
        return when (actionBean.path ?: return false) {
            "scan" -> {
                // 启动扫描二维码
                wxSdkInstance.get()?.let { instance ->
                    WeexInstanceHolder.setWxSDKInstance(instance)
                }
                context.get()?.let {
                    QRCodeScanHelper.openQRScanner(it, 101)
                }

                true
            }
            "simpleMap" -> {
                // 简单的地图
                context.get()?.let { AddressMapActivity.showActivity(it, actionBean.longitude, actionBean.latitude) }
                true
            }
            "home" -> {
                // Fetches a fresh access token before entering the app. On success, the login
                // flag, access token and the token from JS are stored first, and then home starts
                // in a fresh task that clears the back stack. On failure the error is only logged
                // and the user stays on this page. The method returns true before the request
                // finishes.
                context.get()?.let { c ->
                    XRetrofitManager.Get().get(TokenApi::class.java)
                        .getAccessToken()
                        .compose(RxHelper.compose(c))
                        .map { ResponseHandler.handleResponse<AccessTokenResponse.DataBean>(it) }
                        .subscribe({
                            UserUtils.setUserLogin(true)
                            GlobalTokenHolder.setAccessToken(it.access_token)
                            GlobalTokenHolder.setToken(actionBean.token)
                            val intent = Intent("${ContextHolder.getContext().packageName}.main.home").apply {
                                addCategory(Intent.CATEGORY_DEFAULT)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            }
                            ContextHolder.getContext().startActivity(intent)
                        }, {
                            Timber.tag(TAG).e(it)
                        })
                }
                // 跳转到首页
                true
            }
            "login" -> {
                // Opens the Weex login page in a new task that replaces the existing one, so back
                // navigation cannot return to the previous screens.
                ContextHolder.getContext().startActivity(Intent(ContextHolder.getContext(), WeexActivity::class.java).apply {
                    putExtra("uri", WeexConstants.LOGIN_URL)
                    putExtra("page_name", "LoginPage")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                true
            }
            "image" -> {
                // 原生图片预览
                if (actionBean.originalImage != null && actionBean.originalImage.size > 0) {
                    context.get()?.let { c ->
                        val dp_40 = DensityUtils.dp2px(ContextHolder.getContext(), 40f)
                        val thumbImage = ImagePagerActivity.ImageSize(dp_40, dp_40)
                        val imagePagerActivity = ImagePagerActivity.Builder()
                            .setImageUrls(actionBean.originalImage.map { it.url ?: "" })
                            .setPosition(actionBean.index)
                            .setShowSaveButton(actionBean.enableDownload)
                            .setImageSize(thumbImage)
                        // 图片预览
                        ImagePagerActivity.startImagePagerActivity(imagePagerActivity, c)
                    }
                }
                true
            }
            "map" -> {
                context.get()?.let { c ->
                    // 跳转到地图界面
                    MapActivity.startActivity(c, wxSdkInstance.get()!!)

                }

                true
            }
            "richEditor" -> {
                // 开启富文本编辑器
                context.get()?.let {
                    RichEditorActivity.showActivity(
                        it,
                        actionBean.schoolId,
                        actionBean.type,
                        actionBean.title,
                        actionBean.content,
                        actionBean.nativeID
                    )
                }

                true
            }
            "sendMsg" -> {
                EventBus.getDefault().post(ChatEvent(actionBean.sessionId, actionBean.sessionType, actionBean.title))
                true
            }
            else -> false
        }
    }

    /**
     * Builds an intent for a new WeexActivity from the action's path, page name, status bar style,
     * parameters and the fullScreen flag. Returns true even when the activity is gone and nothing
     * starts.
     */
    private fun jumpToWeex(actionBean: ActionBean, fullScreen: Boolean): Boolean {
        context.get()?.let {
            val intentBuilder = IntentBuilder()
            it.startActivity(intentBuilder.uri(actionBean.path)
                .pageName(actionBean.actionView)
                .actionView(actionBean.actionView)
                .isLightStatusStyle(actionBean.isLightStatusStyle)
                .context(it)
                .fullScreen(fullScreen)
                .moduleClass(CommonWeexModule::class.java)
                .params(actionBean.params)
                .reload(actionBean.reload)
                .replace(actionBean.replace)
                .buildIntent(WeexActivity::class.java)
            )
            // 关闭当前界面
            if (actionBean.replace == 1) {
                it.finish()
            }
        }

        return true
    }

    private fun jumpToWebView(path: String): Boolean {
        // Opens the path in the in-app WebView with title, reload, progress, history navigation,
        // media autoplay and local file choosing enabled.
        val param = WebViewParameter.WebParameterBuilder()
            .setUrl(path)
            .setShowWebPageTitle(true)
            .setReloadable(true)
            .setAllowAutoStartPlayMedia(true)
            .setShowProgress(true)
            .setCanHistoryGoBackOrForward(true)
            .setAllowAutoStartPlayMedia(true)
            .setCanChooseLocalFile(true)
            .build()

        WebViewActivity.showActivity(context.get(), param)
        return true
    }

    private fun jumpMethod(bean: JsCallJavaBean): Boolean {
        return bean.action == ""
    }

    private fun callMethod(bean: JsCallJavaBean, callback: JSCallback?): Boolean {
        // 调用 Android 层代码
        var result = false
        if (bean.action == "") {
            callback?.invoke(null)
            result = true
        }
        return result
    }

    /**
     * Answers through the global "call" event rather than a callback. "locate" reports open = true
     * when both the location permission is granted and location services are on. "notice" returns
     * true without sending a reply.
     */
    private fun judgePermission(bean: JsCallJavaBean): Boolean {
        return when (bean.data.type) {
            "locate" -> {
                // Both checks use the application context. Permission granted but location
                // services off gives open = false.
                val boolean = if (LocationUtils.checkLocationPermissionGranted(ContextHolder.getContext()) && LocationUtils.isLocationServiceEnabled(ContextHolder.getContext())) {
                    true
                } else {
                    false
                }
                val jsCallJavaBean = JavaCallJsBean().apply {
                    action = "permissionResult"
                    data["open"] = boolean
                }
                wxSdkInstance.get()?.fireGlobalEventCallback(
                    "call",
                    hashMapOf("json" to JSONUtils.toJSON(jsCallJavaBean))
                )
                true
            }
            "notice" -> {
                true
            }
            else -> false
        }
    }

    /**
     * Sends a one-entry reply through the global "call" event: the data map gets the status name
     * as its key and success as its value. For example, action "x", status "saved" and success
     * true give a data entry saved = true under action "x".
     */
    private fun callback(wxsdkInstance: WXSDKInstance, action: String, status: String, success: Boolean) {
        val jsCallJavaBean = JavaCallJsBean().apply {
            this.action = action
            data[status] = success
        }
        val json = JSONUtils.toJSON(jsCallJavaBean)
        wxsdkInstance.fireGlobalEventCallback(
            "call",
            hashMapOf("json" to json)
        )
    }

    /**
     * Status changes from the location SDK are only logged.
     */
    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {
        Timber.tag(TAG).e("$name, $status, $desc")
    }

    /**
     * Each update is forwarded to JS as a "getItude" global event. On failure the user sees a
     * toast, and the coordinates taken from the location object are still sent, together with the
     * failure code.
     */
    override fun onLocationChanged(tencentLocation: TencentLocation, error: Int, reason: String?) {
        var success = false
        // Only the first successful fix stops updates. Failed updates leave the listener
        // registered, so a later fix can still arrive.
        if (error == TencentLocation.ERROR_OK) {
            Timber.tag(TAG).e("经度: %f, 纬度: %f", tencentLocation.longitude, tencentLocation.latitude)
            success = true
            tencentLocationManager!!.removeUpdates(this)
            tencentLocationManager = null
        } else {
            ContextHolder.getContext().toastDefault("获取定位失败，请稍后重试")
        }
        val jsCallJavaBean = JavaCallJsBean().apply {
            this.action = "getItude"
            this.data["longitude"] = tencentLocation.longitude
            this.data["latitude"] = tencentLocation.latitude
            // code is the inverse of success. A good fix sends code = false, and a failed one
            // sends code = true.
            this.data["code"] = !success
        }
        val json = JSONUtils.toJSON(jsCallJavaBean)
        wxSdkInstance.get()!!.fireGlobalEventCallback(
            "call",
            hashMapOf("json" to json)
        )
    }

    private fun killProcess() {
        Process.killProcess(Process.myPid())
    }

    companion object {

        private const val TAG = "BaseWeexEvent"

        /**
         * The two request codes sit at the very top of the Int range, one apart, so they cannot be
         * confused with each other.
         */
        const val RC_WRITE_EXTERNAL_STORAGE = Int.MAX_VALUE - 1

        const val RC_READ_EXTERNAL_STORAGE = Int.MAX_VALUE

        const val TYPE_DEBUGGABLE = "debuggable"
        const val TYPE_CALL_METHOD = "callmethod"
        const val TYPE_JUMP_VIEW = "jumpview"
        // 打开 Weex 页面
        const val TYPE_WEEX = "weex"
        // 网关信息
        const val TYPE_GATEWAY_INFO = "gateway.info"
        // 登录信息
        const val TYPE_PASSWORT_INFO = "passport.info"
        // 获取定位
        const val TYPE_GET_TUDE = "get.Itude"
        // 判断权限
        const val TYPE_JUDGE_PERMISSION = "judgePermission"
        // 打开系统设置界面
        const val TYPE_OPEN_PERMISSION = "openPermission"
        // 登录
        const val TYPE_LOGIN = "login"
        // 退出登录
        const val TYPE_LOGOUT = "logout"
        // 获取缓存大小
        const val TYPE_GET_CACHE = "getCache"
        // 清除缓存
        const val TYPE_CLEAR_CACHE = "clearCache"
        // 获取版本号
        const val TYPE_GET_VERSION = "getVersion"
        // 状态栏高度
        const val TYPE_GET_STATUS_BARHEIGHT = "get.statusBarHeight"
        // 打开相机
        const val TYPE_OPEN_CAMERA = "open.camera"
        // 打开系统录像机
        const val TYPE_OPEN_CAMERA_VIDEO = "take.video"
        // 打开相册
        const val TYPE_OPEN_ALBUM = "open.album"
        // 播放视频
        const val TYPE_PLAY_VIDEO = "play.video"
        // 支付
        const val TYPE_PAY = "handlePay"
        // 分享普通二维码
        const val TYPE_SHARE_QR_CODE = "share.qrcode"
        // 复制链接
        const val TYPE_SHARE_LINK = "copy.link"
        // 分享小程序
        const val TYPE_SHARE_APPLET = "share.applet"
        // 转发分享动态
        const val TYPE_SHARE_DYNAMIC = "share.dynamic"
        // 打开联系人
        const val TYPE_OPEN_CONTACT = "open.contacts"
        // Native
        const val TYPE_NATIVE = "native"
        // WebView
        const val TYPE_WEBVIEW = "webview"
        // Socket 链接
        const val TYPE_SOCKET_LINK = "socket_link"
        // Socket 关闭
        const val TYPE_SOCKET_CLOSE = "socket_close"
        // 保存图片
        const val TYPE_SAVE_TO_ALBUM = "save.album"
        /**
         * Saves an image, like save.album, but uses a separate permission callback.
         */
        const val TYPE_SAVE_TO_IMG = "save.Img"
        // 拨号
        const val TYPE_CALL_PHONE = "callPhone"
        // 切换首页标签
        const val TYPE_ACTIVE_TAB = "activeTab"
        // 阅读公告
        const val TYPE_READ_BULLETIN = "read.bulletin"
        // 清空好友申请数量
        const val TYPE_CLEAR_FRIEND_APPLY_COUNT = "EmptyNReadFriend"
        // 关闭页面
        const val TYPE_CLOSE = "closePage"
        // 转发信息
        const val TYPE_FORWARD = "Forward"
        // 修改备注
        const val TYPE_SET_MARK_NAME = "SetMarkName"
        // 发送名片
        const val TYPE_SEND_BUSINESS_CARD = "sendCard"
        // 修改群名称
        const val TYPE_SET_GROUP_NAME = "SetGroupName"
        // 退出群
        const val TYPE_QUIT_GROUP = "SelfBuildQuit"
        // 删除用户
        const val TYPE_DELETE_USER = "DeleteUser"
        // 聊天设置
        const val TYPE_CHAT_SETTING = "GeneralSetting"
        // 上传文件
        const val TYPE_UPLOAD = "upload.source"
        // 取消上传
        const val TYPE_UPLOAD_CANCEL = "cancel.upload"
        // 查询上传状态
        const val TYPE_UPLOAD_STATUS = "get.isUploading"

        /**
         * Builds a per-action callback name from the action and the data type. For example, action
         * "open.album" with type "image" gives "open.album.image.callback".
         */
        fun getCallbackAction(bean: JsCallJavaBean): String = bean.action + "." + bean.data.type + ".callback"
    }
}
