/*
 * Runs the launch screen: it asks for privacy-policy consent once, then waits for the JS updater's
 * result before deciding where to go. On first run a non-cancelable dialog blocks progress, and
 * accepting it stores the flag and re-runs loadData. Afterwards, the JS update result event is the
 * branch point. With a non-empty token it requests a launch ad and starts a four-second countdown;
 * without one it leaves at once. Ad data arrives through AdHelper's LiveData and is handled in
 * handleAd. Every exit path goes through enterHomePage, a token-invalid event, or an ad click, and
 * each ends with finish().
 */
package com.dratevio.school.start

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dratevio.school.R
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.NetworkError
import com.dratevio.school.common.token.event.TokenInvalidEvent
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.config.App
import com.dratevio.school.config.DataController
import com.dratevio.school.config.ShortcutManager
import com.dratevio.school.export.ImageLoader
import com.dratevio.school.main.MainActivity
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.utils.StatusBarUtils
import com.dratevio.school.viewmodel.LauncherViewModel
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.updater.JSUpdater
import com.dratevio.school.weex.utils.Event
import com.dratevio.school.weex.utils.EventObserver
import com.dratevio.school.widget.PrivacyPolicyDialog
import kotlinx.android.synthetic.main.activity_launch.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class LaunchActivity : AppCompatActivity(), View.OnClickListener {
    private var accessStep = 0
    private var privacyPolicyDialog: PrivacyPolicyDialog? = null
    private lateinit var viewModel: LauncherViewModel
    /**
     * lat and lng are passed as they stand to queryLaunchAdData in initAd.
     */
    private var lat = ""
    private var lng = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any other setup so token and network events reach this screen;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this)
        viewModel =
            ViewModelProviders.of(this).get(LauncherViewModel::class.java)
        // The layout must be set before the observers run, because handleAd and the countdown
        // touch the synthetic views flAd, ivAd and tvSkip.
        setContentView(R.layout.activity_launch)
        StatusBarUtils.setColor(this, Color.WHITE)
        StatusBarUtils.setStatusBarBlackColor(this, true)
        initViewModel()
        loadData()
    }

    override fun onDestroy() {
        // The dialog is dismissed so its window is not left attached to a destroyed activity.
        if (null != this.privacyPolicyDialog && privacyPolicyDialog!!.isShowing()) {
            this.privacyPolicyDialog!!.dismiss()
        }
        this.privacyPolicyDialog = null
        EventBus.getDefault().unregister(this)
        accessStep = 0
        // countDownTimer is lazy, so this line creates it if it was never started. Cancelling
        // stops onFinish from navigating after the screen is gone.
        countDownTimer.cancel()
        super.onDestroy()
    }

    private fun initViewModel() {
        viewModel.showToast.observe(this, EventObserver { message: String ->
            applicationContext.toastDefault(message)
        })

        // The isClear value is ignored; shortcuts are rebuilt only when a current user exists.
        viewModel.isClearShortcutManager.observe(this, EventObserver { isClear: Boolean ->
            if (UserInfoHolder.currentUser != null) {
                ShortcutManager.removeShortcut(this)
                ShortcutManager.createDynamicShortcut(this)
            }
        })

        // This observer fires whatever the update outcome: success is logged as debug and failure
        // as an error. Navigation then depends only on whether a token is present.
        JSUpdater.updateResultLiveData.observe(this, EventObserver { result: Pair<Boolean, Throwable?> ->
            if (result.first) {
                Timber.tag(TAG).d("JS文件已更新")
            } else {
                Timber.tag(TAG).e(result.second)
            }
            if (!GlobalTokenHolder.token.isNullOrEmpty()){
                initAd()
                countDownTimer.start()
            }else {
                enterHomePage(false)
            }
        })

        AdHelper.launchAdLiveData.observe(this, EventObserver { ad ->
            handleAd(ad)
        })
    }

    private fun loadData() {
        // On accept, the stored flag becomes false, so the recursive loadData call takes the else
        // branch. On decline, the activity finishes.
        if (isFirstEnterApp(this)) {
            // Guards against stacking a second dialog if loadData runs again while one exists.
            if (null == privacyPolicyDialog) {
                this.privacyPolicyDialog = PrivacyPolicyDialog(this)
                privacyPolicyDialog?.setOnAlertClickListener { result ->
                    if (result) {
                        SPUtils.put(this, "SP_IS_FIRST_ENTER_APP", false)
                        loadData()
                    } else {
                        finish()
                    }
                }
                privacyPolicyDialog?.setCancelable(false)
                privacyPolicyDialog?.show()
            }
        } else {
            (ContextHolder.getContext() as App).isFirstEnterApp(this)
            viewModel.clearAppDataIfNeeded()
        }
    }

    private fun initAd() {
        this.ivAd.setOnClickListener(this)
        this.tvSkip.setOnClickListener(this)
        // The same token check as the caller, so an ad query never goes out without a token.
        if (!GlobalTokenHolder.token.isNullOrEmpty()){
            AdHelper.queryLaunchAdData(lat,lng)
        }
    }

    /**
     * Navigation always comes before finish(), so the next screen starts from this activity's
     * context.
     */
    fun enterHomePage(isLogin: Boolean) {
        handleGoing(isLogin)
        finish()
    }

    private fun handleGoing(isLogin: Boolean) {
        // "is_guide" defaults to true. A stored value that is not a Boolean fails the safe cast
        // and counts as false.
        val isGuide: Boolean = SPUtils.get(this, "is_guide", true) as? Boolean == true
        // The guide takes priority even for logged-in users. Without login, stored info is cleared
        // before the login page opens.
        if (isGuide) {
            StartGuideActivity.showActivity(this, isLogin)
        } else if (isLogin) {
            this.startActivity(Intent(this, MainActivity::class.java))
            this.overridePendingTransition(0, 0)
        } else {
            DataController.clearInfo()
            toLogin()
        }
    }

    fun isFirstEnterApp(context: Context): Boolean {
        // Returns true when the key has never been written, which is the first-run case.
        return SPUtils.get(context, "SP_IS_FIRST_ENTER_APP", true) as Boolean
    }

    private fun toLogin() {
        startActivity(
            IntentBuilder()
                .uri(WeexConstants.LOGIN_URL)
                .pageName("LoginPage").context(this)
                .moduleClass(CommonWeexModule::class.java).buildIntent()
        )
        overridePendingTransition(0, 0)
    }

    private val countDownTimer: CountDownTimer by lazy {
        // Runs for 4000 ms with 1000 ms ticks. For example, millisUntilFinished 3999 gives
        // 3999/1000 + 1 = 4, so the skip label counts 4, 3, 2, 1.
        object : CountDownTimer(4000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The label is only refreshed while the ad frame is shown.
                if (flAd.visibility == View.VISIBLE) {
                    val text = getString(R.string.ad_skip, (millisUntilFinished / 1000 + 1).toString())
                    tvSkip.text = text
                }
            }
            override fun onFinish() {
                // A non-empty token leads to MainActivity unless the guide still applies;
                // otherwise the login path runs.
                enterHomePage(!GlobalTokenHolder.token.isNullOrEmpty())
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivAd -> {
                val ad = (AdHelper.launchAdLiveData.value)
                // Taps are ignored when there is no ad or when open_type is 0. A missing or empty
                // link is ignored as well.
                if (ad != null && ad.peekContent().open_type != 0) {
                    val url = ad.peekContent().link
                    if (!url.isNullOrEmpty()) {
                        AdActivity.showActivity(
                            this, WebViewParameter.WebParameterBuilder()
                                .setUrl(url).setShowWebPageTitle(true).setShowProgress(true).setAllowAutoStartPlayMedia(true).setReloadable(true).setReloadType(
                                    ERefreshWebType.ClickRefresh
                                ).setCanHistoryGoBackOrForward(true).build()
                        )
                        // Reports statistics code 2 on click; handleAd reports code 1 when the
                        // image is ready.
                        ad.peekContent().id?.let {
                            AdHelper.adStatistics(it, 2)
                        }
                        // This path leaves without enterHomePage; onDestroy then cancels the
                        // pending countdown.
                        finish()
                    }
                }

            }
            R.id.tvSkip -> {
                // Skipping takes the same route as the countdown finishing.
                enterHomePage(!GlobalTokenHolder.token.isNullOrEmpty())
            }
        }
    }

    private fun handleAd(adData: AdItem) {
        // Only the first image is shown. With no images the screen exits immediately, while the
        // countdown started by the JS observer is cancelled in onDestroy.
        if (adData.image != null && adData.image!!.isNotEmpty()) {
            this.flAd.visibility = View.VISIBLE
            ImageLoader.get().loadUrlWithListener(this.ivAd, adData.image!![0],
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Only the image is hidden on failure; flAd stays visible and the
                        // countdown still ends the screen.
                        ivAd.visibility = View.GONE
                        // Returning false lets Glide carry on with its normal handling of the
                        // target.
                        return false
                    }
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The ad id is read from the LiveData's current value, not from adData.
                        AdHelper.launchAdLiveData.value?.peekContent()?.id?.let {
                            AdHelper.adStatistics(it, 1)
                        }
                        return false
                    }
                })
        } else {
            enterHomePage(!GlobalTokenHolder.token.isNullOrEmpty())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTokenInvalidEvent(event: TokenInvalidEvent) {
        DataController.clearInfo()
        // The flag is set false before the login page starts, so later token-invalid events skip
        // this block while it stays false.
        if (Constants.IS_CAN_BACK_LOGIN) {
            val intent =
                IntentBuilder().uri(WeexConstants.LOGIN_URL)
                    .pageName("LoginPage")
                    .context(ContextHolder.getContext())
                    .moduleClass(CommonWeexModule::class.java).buildIntent()
            // NEW_TASK is needed because the intent starts from the application context;
            // CLEAR_TASK drops the existing back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            Constants.IS_CAN_BACK_LOGIN = false
            ContextHolder.getContext().startActivity(intent)
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetworkError(event: NetworkError) {
        // postValue allows posting from any thread; the showToast observer then shows the message
        // through the application context.
        viewModel.showToast.postValue(Event(getString(R.string.disconnected_from_the_network)))
    }

    companion object {
        private const val TAG = "LaunchActivity"
    }
}
