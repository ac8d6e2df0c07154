/*
 * Provides a shared activity base that sets a white status bar with dark icons, pins the font
 * scale to 1, shows a window-level banner while offline, and manages a floating ad over the
 * content view. Subclasses choose options through the request and register methods, and these must
 * run before super.onCreate because onCreate reads the flags once. Ad data flows from AdHelper
 * live data into addFloatADView. Dismissal is stored for the current user and then broadcast
 * locally, so every activity with a registered receiver removes its copy. Setup ends with
 * loadData, which each subclass implements.
 */
package com.dratevio.school.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.ad.receiver.DismissAdBroadcastReceiver
import com.dratevio.school.base.dp2px
import com.dratevio.school.base.isNetworkConnected
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.base.viewmodel.BaseViewModelActivity
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.receiver.NetworkConnectivityStateManager
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.database.AppDataBaseHelper
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.DateTimeUtils
import com.dratevio.school.utils.StatusBarUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Date

/**
 * APP Activity 基类
 */
abstract class AppBaseActivity<VM : BaseViewModel> : BaseViewModelActivity<VM>(),
    NetworkConnectivityStateManager.NetworkStateChangedObserver, LifecycleObserver,
    DismissAdBroadcastReceiver.OnAdDismissCallback {

    /**
     * Set together with displayNetworkErrorTipView by requestPageNetworkErrorDisplay. It gates
     * registration in both the start/stop pair and the resume/pause pair.
     */
    private var registerNetworkEventObserver = false
    private var displayNetworkErrorTipView = false
    /**
     * Inflated once in onCreate, and only when both network flags are on. Otherwise it stays null,
     * so checkNetwork and finish leave the window alone.
     */
    private var networkTipView: View? = null
    private var registerEventBus = false
    private var settingDefaultStatusBar = true

    /**
     * Stops a second float ad from being stacked. addFloatADView sets it to true, and it is reset
     * when removeAdView actually found and removed a view, or when this page is excluded.
     */
    private var adViewAdded = false

    private var dismissAdBroadcastReceiver: DismissAdBroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registration happens before super.onCreate, so registerEventBus(true) must be called
        // earlier, for example from a subclass init block.
        if (registerEventBus) {
            EventBus.getDefault().register(this)
        }
        super.onCreate(savedInstanceState)
        if (settingDefaultStatusBar) {
            StatusBarUtils.setColor(this, Color.WHITE)
            StatusBarUtils.setStatusBarBlackColor(this, true)
        }
        if (registerNetworkEventObserver && displayNetworkErrorTipView) {
            networkTipView = initNetworkTipView()
        }

        // Each activity listens for the local dismiss broadcast sent by doNotShowToday, including
        // the activity that sent it. onAdDismiss then removes this page's ad view.
        val filter = IntentFilter()
        filter.addAction("intent_dismiss_ad")
        dismissAdBroadcastReceiver = DismissAdBroadcastReceiver(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissAdBroadcastReceiver!!, filter)

        // New ad data triggers AdHelper.checkFloatAd on pages not in the exclusion list, matched
        // by fully qualified class name. Excluded pages only clear the added flag.
        AdHelper.floatAdLiveData.observe(this, Observer {
            if (it == null) {
                return@Observer
            }

            if (AdHelper.excludePageNamesForFloatAd.contains(this::class.java.name).not()) {
                AdHelper.checkFloatAd(this)
            } else {
                adViewAdded = false
            }
        })

        // True adds the floating ad view on pages that are not excluded. False removes it, and
        // clears the flag only if a view was there.
        AdHelper.showFloatAdLiveData.observe(this, Observer {
            if (it == null) {
                return@Observer
            }

            if (it) {
                if (AdHelper.excludePageNamesForFloatAd.contains(this::class.java.name).not()) {
                    addFloatADView()
                }
            } else {
                if (removeAdView(this)) {
                    adViewAdded = false
                }
            }
        })

        // With a non-empty token, ad data is queried when nothing is cached yet. Otherwise the
        // cached data is checked at once for this page, unless the page is excluded.
        if (GlobalTokenHolder.getToken().isNullOrEmpty().not()) {
            if (AdHelper.floatAdLiveData.value == null) {
                AdHelper.queryFloatAdData(this)
            } else {
                if (AdHelper.excludePageNamesForFloatAd.contains(this::class.java.name).not()) {
                    AdHelper.checkFloatAd(this)
                }
            }
        }

        // Runs last, so subclasses can rely on the status bar, receivers and ad observers already
        // being set up.
        loadData()
    }

    abstract fun loadData()

    override fun onInitViewModel() {

        // Any error posted by the view model closes the loading dialog and shows its message as a
        // toast. A null message only closes the dialog.
        viewModel.throwableLiveData.observe(this, Observer {
            error(it?.message)
        })
    }

    fun loading() {
        showLoadingDialog(getString(R.string.common_str_loading), R.drawable.loading)
    }

    override fun error(message: String?) {
        dismissLoadingDialog()
        message?.let { toastDefault(applicationContext, it) }
    }

    override fun onResume() {
        super.onResume()
        // The listener registered here is removed in onPause. The observer added in onStart is
        // removed in onStop.
        if (registerNetworkEventObserver) {
            NetworkConnectivityStateManager.singleton().registerListener(this)
        }

        // Rechecks on every resume so the banner matches a connection state that may have changed
        // while the page was in the background.
        if (displayNetworkErrorTipView) {
            checkNetwork()
        }
    }

    override fun onStart() {
        super.onStart()
        if (registerNetworkEventObserver) {
            NetworkConnectivityStateManager.singleton()
                .addObserver(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (registerNetworkEventObserver) {
            NetworkConnectivityStateManager.singleton()
                .removeObserver(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (registerNetworkEventObserver) {
            NetworkConnectivityStateManager.singleton().unregisterListener(this)
        }
    }

    override fun onDestroy() {
        if (registerEventBus) {
            EventBus.getDefault().unregister(this)
        }
        if (dismissAdBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissAdBroadcastReceiver!!)
        }
        super.onDestroy()
    }

    override fun finish() {
        // The banner lives in the WindowManager rather than in the view tree, so it is detached
        // here before the activity closes.
        if (networkTipView != null && networkTipView!!.parent != null) {
            (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(networkTipView)
        }
        super.finish()
    }

    /**
     * Removes the banner when connected and adds it when offline. The parent checks limit each
     * direction to one add or one remove.
     */
    private fun checkNetwork() {
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (isNetworkConnected(this)) {
            if (networkTipView != null && networkTipView!!.parent != null) {
                manager.removeView(networkTipView)
            }
        } else {
            if (networkTipView != null && networkTipView!!.parent == null) {
                // Full width and 32dp tall. It is non-touchable and non-focusable, so touches and
                // key input reach the activity underneath, and its pixel format allows a
                // translucent layout.
                val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    dp2px(this, 32f).toInt(),
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    (WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE),
                    PixelFormat.TRANSLUCENT
                )
                params.gravity = Gravity.TOP
                params.x = 0
                params.y = 0
                manager.addView(networkTipView, params)
            }
        }
    }

    /**
     * 是否显示网络断开提示
     */
    protected fun requestPageNetworkErrorDisplay(displayNetworkErrorTipView: Boolean = false) {
        // A single flag drives both display and registration, so a page cannot listen for network
        // changes without also showing the banner.
        this.displayNetworkErrorTipView = displayNetworkErrorTipView
        this.registerNetworkEventObserver = displayNetworkErrorTipView
    }

    /**
     * 是否使用默认状态栏
     */
    protected fun requestSettingDefaultStatusBar(settingDefaultStatusBar: Boolean = true) {
        this.settingDefaultStatusBar = settingDefaultStatusBar
    }

    /**
     * 子类可以通过此方法决定是否在当前Activity注册EventBus
     */
    protected fun registerEventBus(registerEventBus: Boolean = true) {
        this.registerEventBus = registerEventBus
    }

    /**
     * Subclasses may override this to supply their own banner layout. It is called only when both
     * network flags are on.
     */
    protected open fun initNetworkTipView(): View {
        return View.inflate(this, R.layout.common_network_error, null)
    }

    override fun onNetworkStateChanged(state: Int) {
        // A state of -1 shows a disconnect toast on every page with an observer, even a page
        // without the banner.
        if (state == -1) {
            toastDefault(applicationContext, R.string.disconnected_from_the_network)
        }
        if (displayNetworkErrorTipView) {
            checkNetwork()
        }
    }

    /**
     * Pins text size to the default scale whatever the system font setting is. For example, a
     * fontScale of 1.3 is reset to 1. On API 17 and later a new configuration context supplies the
     * resources, and scaledDensity becomes density times 1, so sp values equal dp values.
     */
    override fun getResources(): Resources {
        var resources = super.getResources()

        if (resources != null) {
            val configuration = resources.configuration
            val displayMetrics = resources.displayMetrics
            if (configuration.fontScale != 1f) { //非默认值
                configuration.fontScale = 1f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    resources = createConfigurationContext(configuration).resources
                    displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale
                } else {
                    // Older APIs update the existing resources in place instead.
                    @Suppress("DEPRECATION")
                    resources.updateConfiguration(configuration, displayMetrics)
                }
            }
        }

        return resources
    }


    /**
     * Synchronized on the activity, so two quick show signals cannot both pass the adViewAdded
     * check.
     */
    @Synchronized
    private fun addFloatADView() {
        if (adViewAdded) {
            return
        }

        // Returns without marking the view as added when there is no data or the ad has no id, so
        // a later signal can try again.
        val data = AdHelper.floatAdLiveData.value?.peekContent() ?: return

        val id = data.id
        if (id.isNullOrEmpty()) {
            return
        }

        // Set before the view is built, so any later call stops at the first check.
        adViewAdded = true

        val contentView: FrameLayout = window.decorView.findViewById(android.R.id.content)
        val adView = View.inflate(this, R.layout.ad_float, null)
        val width = dp2px(this, 48f).toInt()
        val height = dp2px(this, 64f).toInt()
        // A 48 by 64 dp box anchored to the bottom end of the content frame, 10dp from the right
        // and 95dp above the bottom.
        val layoutParams = FrameLayout.LayoutParams(width, height)
        layoutParams.gravity = Gravity.END or Gravity.BOTTOM
        layoutParams.rightMargin = dp2px(this, 10f).toInt()
        layoutParams.bottomMargin = dp2px(this, 95f).toInt()
        adView.layoutParams = layoutParams
        val ivAd = adView.findViewById<SimpleDraweeView>(R.id.ivAd)
        val ivClose = adView.findViewById<ImageView>(R.id.ivClose)
        val onClickListener = View.OnClickListener { v ->
            when (v.id) {
                R.id.ivAd -> {
                    // With an open_type of 0, a tap on the image does nothing. Any other value
                    // hides the ad for today, opens the link in WebViewActivity and reports
                    // statistics with code 2.
                    if (data.open_type != 0) {
                        doNotShowToday()
                        WebViewActivity.showActivity(
                            this,
                            WebViewParameter.WebParameterBuilder()
                                .setUrl(data.link)
                                .setShowWebPageTitle(true)
                                .setAllowAutoStartPlayMedia(true)
                                .setShowProgress(true)
                                .setReloadable(true)
                                .setReloadType(ERefreshWebType.ClickRefresh)
                                .setCanHistoryGoBackOrForward(true)
                                .build()
                        )
                        data.id?.apply {
                            AdHelper.adStatistics(this, 2)
                        }
                    }
                }
                R.id.ivClose -> {
                    doNotShowToday()
                }
            }
        }
        ivAd.setOnClickListener(onClickListener)
        ivClose.setOnClickListener(onClickListener)
        contentView.addView(adView)

        // Posted so that loading runs after the view has been attached. The listener starts any
        // animation and reports statistics with code 1 once the final image is set, reading the id
        // from the current live data rather than from the captured data.
        ivAd.post {
            val controllerListener: ControllerListener<ImageInfo> =
                object : BaseControllerListener<ImageInfo>() {
                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                        anim?.start()
                        AdHelper.floatAdLiveData.value?.peekContent()?.apply {
                            this.id?.apply {
                                AdHelper.adStatistics(this, 1)
                            }
                        }
                    }
                }
            // An ad with no images yields an empty URI string.
            val imageUri = data.image?.firstOrNull() ?: ""
            ivAd.controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(imageUri))
                .setControllerListener(controllerListener)
                .build()
        }
    }

    /**
     * Called by the dismiss broadcast receiver. The flag is cleared only when a view was actually
     * removed.
     */
    override fun onAdDismiss(dismiss: Boolean) {
        if (dismiss && removeAdView(this)) {
            adViewAdded = false
        }
    }

    /**
     * Removes the ad at once, then records on an IO thread that the current user's float ad is
     * hidden, with today's date as yyyy/MM/dd. Afterwards it broadcasts the dismissal on the main
     * thread so other open pages drop their ads too. With no current user, nothing is stored or
     * broadcast.
     */
    private fun doNotShowToday() {
        if (removeAdView(this)) {
            adViewAdded = false
        }
        val currentUser = UserInfoHolder.getCurrentUser()
        if (currentUser != null) {
            Observable.just(currentUser)
                .compose(RxHelper.bindLifeCycle(this))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    val floatAdvDAO = AppDataBaseHelper.getFloatAdvDAO()
                    var floatAd = floatAdvDAO.getFloatAd(it.user_id)
                    // A user without a stored record still reaches success, so the broadcast is
                    // sent either way.
                    if (floatAd != null) {
                        floatAd!!.display = false
                        val date = Date()
                        val todayAsString = DateTimeUtils.getCustomString(date, "yyyy/MM/dd")
                        floatAd!!.currentDate = todayAsString
                        floatAdvDAO.updateFloatAd(floatAd!!)
                    }
                    return@map true
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        val intent = Intent("intent_dismiss_ad")
                        intent.putExtra("dismiss", true)
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                    },
                    {
                        // Database and stream errors are only logged, and no broadcast is sent.
                        Timber.tag(TAG).e(it)
                    })
        }
    }

    companion object {
        private const val TAG = "AppBaseActivity"

        /**
         * Looks up the view with id adView inside the content frame and returns whether one was
         * removed. Callers use the result to decide whether to reset adViewAdded.
         */
        private fun removeAdView(activity: Activity): Boolean {
            val contentView: FrameLayout = activity.window.decorView.findViewById(android.R.id.content)
            val adView = contentView.findViewById<View>(R.id.adView)
            if (adView != null) {
                contentView.removeView(adView)
                return true
            }
            return false
        }
    }
}
