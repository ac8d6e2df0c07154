/*
 * Hosts one Weex page in an activity. Subclasses supply the page uri, name, module class and
 * status bar choices. onCreate maps the uri to a local file under filesDir when that file exists,
 * registers the module with an event object, and then starts rendering. Weex render callbacks move
 * the rendered view into the container, and the first successful render fires a global "call"
 * event to the page and sets up the floating ad. That ad is driven by two AdHelper LiveData values
 * and taken down by taps or a local broadcast, while adViewAdded tracks whether it is attached.
 */
package com.dratevio.school.weex.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.githang.statusbar.StatusBarCompat
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.ad.receiver.DismissAdBroadcastReceiver
import com.dratevio.school.base.BaseActivity
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.base.dp2px
import com.dratevio.school.common.R
import com.dratevio.school.common.models.UserInfo
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.database.AppDataBaseHelper
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.DateTimeUtils
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.utils.StatusBarUtils
import com.dratevio.school.weex.WeexUtils
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.ui.LoadingDialog
import com.dratevio.school.weex.utils.Event
import com.dratevio.school.weex.utils.FileUtil
import com.taobao.weex.IWXRenderListener
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.common.WXModule

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Date

import timber.log.Timber

/**
 * Acts as both the render listener of its own Weex instance and the callback target of the
 * dismiss-ad receiver it registers in initAd.
 */
abstract class BaseWeexActivity : BaseActivity(), IWXRenderListener,
    DismissAdBroadcastReceiver.OnAdDismissCallback {
    protected var wxSdkInstance: WXSDKInstance? = null
    protected var wxBaseEvent: BaseWeexEvent? = null

    protected var uri: String = "" //当前界面的路径
    protected var name: String = "" //当前界面的名字
    protected var fullScreen = false
    /**
     * Set to true on every onRenderSuccess call, not only the first.
     */
    protected var renderSuccessful = false //渲染是否成功

    protected var dismissAdBroadcastReceiver: DismissAdBroadcastReceiver? = null
    protected var adViewAdded = false
    /**
     * Guards jsRenderSuccess and initAd so a repeated onRenderSuccess does not send the event
     * again or register a second receiver and observers.
     */
    protected var onCreateEventFired = false
    private var isLightStatusStyle = false //是否是亮色沉浸式状态栏(即白底色+黑字体)
    /**
     * Saved in onSaveInstanceState and force-unwrapped in onCreate and onDestroy, so it must be
     * non-null by the end of onCreate.
     */
    private var moduleClazz: Class<out WXModule>? = null
    /**
     * Shown at the start of onCreate and cancelled once the rendered view is placed or the
     * activity is destroyed.
     */
    var dialog: LoadingDialog? = null
    override fun getLayoutResId(): Int {
        return R.layout.activity_weex
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Portrait is requested before super.onCreate, so the base class sets up its layout in
        // that orientation.
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        dialog =
            LoadingDialog.Builder(this).setCancelable(true).setShowMessage(false)
                .create()
        dialog?.show()
        isLightStatusStyle = onGetLightStatusStyle()

        // All three values come from subclass hooks first, and the saved bundle is only consulted
        // for the ones left empty or null.
        uri = onGetPageUri()
        name = onGetPageName()
        moduleClazz = onGetModuleClass()
        //避免uri不正确,部分原因导致url为空,防止异常使用前次的数据
        if (null != savedInstanceState) {
            if (TextUtils.isEmpty(uri)) uri = savedInstanceState.getString("uri", "")
            if (TextUtils.isEmpty(name)) name = savedInstanceState.getString("pagename", "")
            if (null == moduleClazz) {
                // A null module class in the bundle falls back to CommonWeexModule, so
                // registration below always has a class.
                moduleClazz = savedInstanceState.getSerializable("module_class") as Class<out WXModule>?
                    ?: CommonWeexModule::class.java
            }
        }

        //获取下载的临时资源包
        uri = if (uri.startsWith("https://module.staging.campus-app.example")) {
            uri.replace("https://module.staging.campus-app.example", "file://${ContextHolder.context.filesDir}",false)
        }else if (uri.startsWith("https://module.campus-app.example")) {
            uri.replace("https://module.campus-app.example", "file://${ContextHolder.context.filesDir}",false)
        } else if (uri.startsWith("https://module-test.campus-app.example")) {
            uri.replace("https://module-test.campus-app.example", "file://${ContextHolder.context.filesDir}",false)
        }else {
            // Any other uri is treated as a path under filesDir: "/a/b.js" becomes prefix +
            // "/a/b.js", and "a/b.js" gets a separator inserted first.
            val prefix = "file://${ContextHolder.context.filesDir}"
            if (uri.startsWith(File.separator)) {
                prefix + uri
            } else "$prefix${File.separator}$uri"
        }
        // If no local file exists at the mapped path, the uri is taken afresh from onGetPageUri,
        // not from the saved-state value.
        if (!FileUtil.fileIsExists(uri.replace("file://","" , false))) {
            uri = onGetPageUri()
        }
        // Full screen is forced when the uri contains both "im" and "personItemDetail.js"
        // (case-sensitive); otherwise the subclass decides.
        fullScreen = if (uri.contains("im",ignoreCase = false) &&
            uri.contains("personItemDetail.js", ignoreCase = false)) {
            true
        } else {
            onGetFullScreen()
        }
        //初始化weex
        wxSdkInstance = WeexUtils.initWeexUI(this, uri, this)
        //创建统一调用事件
        wxBaseEvent = onCreateWeexEvent()
        // Registered before render so the page's module calls can reach wxBaseEvent from the
        // start.
        WeexUtils.registerWeexModule(moduleClazz!!, name, wxBaseEvent!!)
        if (fullScreen) {
            // Full screen makes the status bar translucent; the light style passes false to
            // setStatusBarBlackColor and the other style passes true.
            StatusBarCompat.setTranslucent(window, true)
            if (isLightStatusStyle) {
                StatusBarUtils.setStatusBarBlackColor(this, false)
            } else {
                StatusBarUtils.setStatusBarBlackColor(this, true)
            }
        } else {
            // Without full screen the bar is white and always gets the true flag.
            StatusBarUtils.setColor(this, Color.WHITE)
            StatusBarUtils.setStatusBarBlackColor(this, true)
        }
        //加载weex

        WeexUtils.render(wxSdkInstance!!, uri, name)
    }

    fun dialogShow() {
        dialog?.show()
    }


    fun dialogDismiss() {
        dialog?.dismiss()
    }

    /**
     * Keys must match the ones read back in onCreate: "uri", "pagename" and "module_class".
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("uri", uri)
        outState.putString("pagename", name)
        outState.putSerializable("module_class", moduleClazz)
        super.onSaveInstanceState(outState)
    }

    /**
     * 用来设置渲染完毕后的返回参数
     * @param params
     */
    abstract fun onCreateRenderSuccessCallbackObject(params: MutableMap<String, Any>)

    override fun initView() {

    }



    /**
     * Replaces whatever the container holds with the Weex root view. The dialog is cancelled only
     * when the container is found, and it is force-unwrapped, relying on onCreate having built it.
     */
    override fun onViewCreated(instance: WXSDKInstance, view: View) {
        Timber.tag("Weex").d("instance=$instance view=$view")
        val container = findViewById<FrameLayout>(R.id.container)
        if (container != null) {
            container.removeAllViews()
            container.addView(view)
            dialog!!.cancel()
        }
    }

    /**
     * The page event and ad setup run only on the first success, per onCreateEventFired.
     */
    override fun onRenderSuccess(instance: WXSDKInstance, width: Int, height: Int) {
        Timber.tag("Weex").d("onRenderSuccess width=$width height=$height")
        if (!onCreateEventFired) {
            jsRenderSuccess()
            initAd()
        }
        renderSuccessful = true
    }

    override fun onRefreshSuccess(instance: WXSDKInstance, width: Int, height: Int) {
        Timber.tag("Weex").d("onRefreshSuccess width=$width height=$height")
    }

    /**
     * A render error takes down any floating ad and clears the flag so a later show request can
     * add it again.
     */
    override fun onException(instance: WXSDKInstance, errCode: String, msg: String) {
        Timber.tag("Weex").e("errCode: $errCode/msg====$msg")
        removeAdView(this)
        adViewAdded = false
    }

    override fun onResume() {
        super.onResume()
        wxSdkInstance?.onActivityResume()
    }

    override fun onPause() {
        super.onPause()
        wxSdkInstance?.onActivityPause()
    }

    override fun onStop() {
        super.onStop()
        wxSdkInstance?.onActivityStop()
    }

    /**
     * Overridable factory; it is called once in onCreate after wxSdkInstance exists, so overrides
     * may use it.
     */
    open fun onCreateWeexEvent(): BaseWeexEvent {
        return BaseWeexEvent(this, wxSdkInstance!!)
    }

    /**
     * The listener is detached before the instance is destroyed, the module is unregistered with
     * the same class and name used to register it, and the field is nulled so later ?. calls do
     * nothing. The receiver exists only if a render succeeded.
     */
    override fun onDestroy() {
        super.onDestroy()
        dialog?.cancel()
        wxSdkInstance?.registerRenderListener(null)
        wxSdkInstance?.onActivityDestroy()
        WeexUtils.unregisterWeexModule(moduleClazz!!, name)
        WeexUtils.destroyWeexInstance(wxSdkInstance)
        wxSdkInstance = null
        dismissAdBroadcastReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    }

    /**
     * Puts the page name under "container" and a subclass-filled "body" map into the bean's data,
     * serialises the bean to JSON, and sends it as the "json" entry of the global "call" event.
     * The cast assumes the bean's data is a mutable String-to-Any map.
     */
    private fun jsRenderSuccess() {
        val javaCallJsBean = JavaCallJsBean()
        val data: MutableMap<String, Any> = javaCallJsBean.data as MutableMap<String, Any>
        data["container"] = name
        val body: MutableMap<String, Any> = LinkedHashMap()
        data["body"] = body
        onCreateRenderSuccessCallbackObject(body)
        val data2 = JSONUtils.toJSON(javaCallJsBean)
        val params: MutableMap<String, Any> = HashMap()
        params["json"] = data2
        Timber.tag("Weex").d("weex JsRenderSuccess=$data2")
        wxSdkInstance?.fireGlobalEventCallback("call", params)
        onCreateEventFired = true
    }

    /**
     * Results go to the Weex instance first so page modules can react, then to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (null != wxSdkInstance) {
            wxSdkInstance?.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 返回是否是沉浸式全屏
     * @return boolean
     */
    abstract fun onGetFullScreen(): Boolean

    /**
     * 返回状态栏的样式是否是亮色
     * @return boolean
     */
    abstract fun onGetLightStatusStyle(): Boolean

    /**
     * 返回当前要显示的页面的uri地址
     *
     * @return String
     */
    abstract fun onGetPageUri(): String

    /**
     * 返回当前界面的名字
     */
    abstract fun onGetPageName(): String

    /**
     * 模块对应的类实现
     * @return class
     */
    abstract fun onGetModuleClass(): Class<out WXModule>

    fun getWxSDKInstance(): WXSDKInstance? {
        return wxSdkInstance
    }
    /**
     * 广告
     */
    private fun initAd() {
        // Listens for "intent_dismiss_ad", the action doNotShowToday broadcasts; the receiver
        // calls back onAdDismiss.
        val intentFilter = IntentFilter()
        intentFilter.addAction("intent_dismiss_ad")
        dismissAdBroadcastReceiver = DismissAdBroadcastReceiver(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            dismissAdBroadcastReceiver!!, intentFilter
        )

        // Both observers are bound to this activity's lifecycle. Null values are ignored, and
        // pages listed by class name in excludePageNamesForFloatAd only clear the flag.
        AdHelper.floatAdLiveData.observe(this) { event ->
            if (event == null) {
                return@observe
            }
            if (!AdHelper.excludePageNamesForFloatAd.contains(this.javaClass.name)) {
                //检查是否需要显示浮动广告
                AdHelper.checkFloatAd(this)
            } else {
                adViewAdded = false
            }
        }
        // true adds the ad view; false removes it and clears the flag.
        AdHelper.showFloatAdLiveData.observe(this) { aBoolean: Boolean? ->
            if (aBoolean == null) return@observe
            if (aBoolean) {
                addFloatADView()
            } else {
                removeAdView(this)
                adViewAdded = false
            }
        }
        // Nothing ad-related is queried without a token. With no ad data yet it queries; otherwise
        // it checks the existing data directly for non-excluded pages.
        if (!GlobalTokenHolder.getToken().isNullOrEmpty()) {
            if (null == AdHelper.floatAdLiveData.value) {
                AdHelper.queryFloatAdData(this)
            } else if (!AdHelper.excludePageNamesForFloatAd.contains(this.javaClass.name)) {
                // 检查是否需要显示浮动广告
                AdHelper.checkFloatAd(this)
            }
        }
    }

    /**
     * 添加浮动广告
     */
    @Synchronized
    private fun addFloatADView() {
        // The flag stops a second ad view being added; @Synchronized locks on this activity.
        if (adViewAdded) return
        // The LiveData value is cast to Event<AdItem>; a missing item or an empty id leaves the ad
        // off.
        val adItemEvent =
            AdHelper.floatAdLiveData.value as Event<AdItem>?
        val adItem = adItemEvent?.peekContent() ?: return
        if (adItem.id.isNullOrEmpty()) {
            return
        }
        // Set before the view is attached, so a repeated show request returns early.
        adViewAdded = true
        // Added to the window's content frame, not the Weex container, so it floats over the page
        // and survives container.removeAllViews.
        val layout = window.decorView.findViewById<FrameLayout>(android.R.id.content)
        val adView = View.inflate(this, R.layout.ad_float, null)
        // The image is 48×64 dp, pinned to the bottom end with a 10 dp right margin and a 95 dp
        // bottom margin.
        val adImageViewWidth = dp2px(this, 48f).toInt()
        val adImageViewHeight = dp2px(this, 64f).toInt()
        val adImageViewParams = FrameLayout.LayoutParams(adImageViewWidth, adImageViewHeight)
        adImageViewParams.gravity = Gravity.END or Gravity.BOTTOM
        adImageViewParams.rightMargin = dp2px(this, 10f).toInt()
        adImageViewParams.bottomMargin = dp2px(this, 95f).toInt()
        adView.layoutParams = adImageViewParams

        val adImageView: SimpleDraweeView = adView.findViewById(R.id.ivAd)
        val closeView = adView.findViewById<ImageView>(R.id.ivClose)

        // One listener serves both views and dispatches on the clicked view's id.
        val clickListener = View.OnClickListener { v: View ->
            val id = v.id
            if (id == R.id.ivAd) {
                // With open_type 0, tapping the image does nothing. Otherwise the view is removed,
                // adViewAdded becomes false only if a view was actually found, the ad is hidden
                // for today, the link opens in WebViewActivity, and statistic type 2 is reported.
                if (adItem.open_type != 0) {
                    adViewAdded = !removeAdView(this)
                    //关闭浮动广告并且不再显示
                    doNotShowToday()

                    WebViewActivity.showActivity(
                        this,
                        WebViewParameter.WebParameterBuilder()
                            .setUrl(adItem.link)
                            .setShowWebPageTitle(true)
                            .setShowProgress(true)
                            .setReloadable(true)
                            .setAllowAutoStartPlayMedia(true)
                            .setReloadType(ERefreshWebType.ClickRefresh)
                            .setCanHistoryGoBackOrForward(true)
                            .build()
                    )
                    val adId = adItem.id
                    if (adId != null) {
                        AdHelper.adStatistics(adId, 2)
                    }
                }
            } else if (id == R.id.ivClose) {
                // Closing only hides the ad for today; no statistic is sent.
                doNotShowToday()
            }
        }
        adImageView.setOnClickListener(clickListener)
        closeView.setOnClickListener(clickListener)
        layout.addView(adView)

        // Posting defers loading until the view is in the window's layout pass.
        adImageView.post {
            val controllerListener: BaseControllerListener<ImageInfo> =
                object : BaseControllerListener<ImageInfo>() {
                    // Once the image is set, any animation starts and statistic type 1 is
                    // reported. The id is re-read from the current LiveData value, not the
                    // captured adItem.
                    override fun onFinalImageSet(
                        id: String?, imageInfo: ImageInfo?,
                        anim: Animatable?
                    ) {
                        anim?.start()
                        val adItemEvent =
                            AdHelper.floatAdLiveData.value as Event<AdItem>?
                        val adItem = adItemEvent?.peekContent()
                        val adId = adItem?.id
                        if (adId != null) {
                            AdHelper.adStatistics(adId, 1)
                        }
                    }
                }
            // Uses the first image URL, or an empty string when the list is null or empty.
            val adImageUrl =
                if (!adItem.image.isNullOrEmpty()) adItem.image?.get(0) else ""

            val builder = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(adImageUrl))
                .setControllerListener(controllerListener)
            val controller = builder.build()
            adImageView.controller = controller
        }
    }

    /**
     * Called by the receiver; only a true dismiss removes the view.
     */
    override fun onAdDismiss(dismiss: Boolean) {
        if (dismiss) {
            removeAdView(this)
            adViewAdded = false
        }
    }

    /**
     * 今日不再显示
     */
    @SuppressLint("CheckResult")
    private fun doNotShowToday() {
        // The view is removed at once, before the database write finishes.
        removeAdView(this)
        adViewAdded = false
        // With no current user it stops here: nothing is stored and no broadcast is sent.
        val user = UserInfoHolder.getCurrentUser() ?: return
        // The chain is bound to the activity lifecycle via RxHelper, and the database work runs on
        // the io scheduler.
        Observable.just(user)
            .compose(RxHelper.bindLifeCycle(this))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map { userInfo: UserInfo ->
                val floatAdvDAO = AppDataBaseHelper.getFloatAdvDAO()
                // The record is keyed by user_id. It is marked not displayed and stamped with
                // today's date as yyyy/MM/dd. A missing record writes nothing but still emits
                // true.
                val data = floatAdvDAO.getFloatAd(userInfo.user_id)
                if (null != data) {
                    data.display = false
                    data.currentDate = DateTimeUtils.getCustomString(Date(), "yyyy/MM/dd")
                    floatAdvDAO.updateFloatAd(data)
                }
                true
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // LocalBroadcastManager delivers this to every receiver registered for the action
                // in the process, so each activity that ran initAd removes its ad too.
                val intent = Intent("intent_dismiss_ad")
                intent.putExtra("dismiss", true)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }, { throwable: Throwable? ->
                Timber.tag(TAG).e(throwable)
            })
    }

    companion object {
        private const val TAG = "BaseWeexActivity"

        @Synchronized
        private fun removeAdView(activity: Activity): Boolean {
            val decorView = activity.window.decorView
            val contentLayout = decorView.findViewById<FrameLayout>(android.R.id.content)
            val adView = contentLayout.findViewById<View>(R.id.adView)
            if (null != adView) {
                contentLayout.removeView(adView)
                return true
            }
            return false
        }
    }
}
