/*
 * Application subclass that sets up global services at process start. onCreate initialises
 * ContextHolder first, then the preference file name, toasts, the Retrofit client, Fresco,
 * lifecycle callbacks, Weex and the token read. Push, Rong IM, share, crash reporting and the X5
 * core are deferred to isFirstEnterApp, which a flag limits to one run per process. onCreate calls
 * it itself only when the stored preference shows the first-entry flag already set to false;
 * otherwise some other caller must start it. The App also registers as its own
 * ActivityLifecycleCallbacks and uses only the destroy event, clearing ad data when MainActivity
 * is destroyed.
 */
package com.dratevio.school.config

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.multidex.MultiDex

import com.facebook.drawee.backends.pipeline.Fresco
import com.hjq.toast.Toaster
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.token.DefaultTokenHandleCallback
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.CrashManager
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.im.utils.RongManager
import com.dratevio.school.main.MainActivity
import com.dratevio.school.push.PushManager
import com.dratevio.school.retrofit.base.NetworkConfig
import com.dratevio.school.retrofit.interceptor.HttpHeaderInterceptor
import com.dratevio.school.share.ShareManager
import com.dratevio.school.utils.PackageUtils
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.weex.WeexUtils
import com.dratevio.school.weex.module.CommonWeexModule
import com.tencent.smtt.sdk.QbSdk
import com.umeng.commonsdk.UMConfigure

import kotlin.Pair

import okhttp3.logging.HttpLoggingInterceptor

class App : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Set true once the deferred SDK start-up has run; it is held only in memory, so each new
     * process starts with false.
     */
    private var isFirstEnterApp = false
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex has to be installed here, before onCreate, so that classes in secondary dex
        // files can be loaded by everything onCreate touches.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Runs first because later steps read the context back through ContextHolder, for example
        // initQbSdk.
        ContextHolder.initial(this)

        // 设置Sp文件名，每个应用设置自己的名称
        SPUtils.FILE_NAME = packageName + ".pref"

        // initialize toast framework
        Toaster.init(this)
        // initialize interface request framework
        initRetrofit()

        // initialize image framework
        initImageLoader()

        // listen for Activity callback
        handleActivityLifecycle()

        // initialize weex framework
        WeexUtils.initWeex(
            this,
            Pair("lxevent", CommonWeexModule::class.java)
        )

        //获取token
        GlobalTokenHolder.getToken()

        //预初始化友盟推送
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "YingYongBao")

        // Consent given on an earlier run: entry points that skip the splash (shortcut, notification,
        // WeChat callback) find push, IM, share, crash report and X5 started.
        if (SPUtils.get(this, "SP_IS_FIRST_ENTER_APP", true) == false) isFirstEnterApp(this)
    }

    /**
     * Starts push, IM, share, crash reporting and X5 once per process; any later call stops at the
     * flag check and does nothing.
     */
    fun isFirstEnterApp(context: Context) {
        if (isFirstEnterApp) return
        // The flag is set before the init calls, so if one of them throws, a later call will not
        // retry the rest.
        isFirstEnterApp = true
        initJPush()
        RongManager.getInstance(context.applicationContext).init()
        ShareManager.init(context.applicationContext)
        CrashManager.init(context.applicationContext)
        initQbSdk()
    }

    private fun initJPush() {
        PushManager.init(this, false)
        val token = GlobalTokenHolder.getToken()
        // With a null or empty token, push tags and alias are cleared, so none stay bound while no
        // token is stored.
        if (token.isNullOrEmpty()) PushManager.clearTagsAndAlias(this)
    }

    private fun initQbSdk() {
        // Allows the X5 core to be downloaded over mobile data as well as Wi-Fi; the null callback
        // passed below means no result of the init is received.
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.initX5Environment(ContextHolder.getContext(), null)
    }

    /**
     * initialize request framework
     */
    private fun initRetrofit() {
        // All three timeouts are 50 seconds and retries are off. Token failures use parameter name
        // goms_user, with 90401 as both the invalid and the out-of-date code. Access token
        // failures use access_token, with 90407 as the invalid code. Both kinds of failure are set
        // to be handled, using DefaultTokenHandleCallback. Each request gets an app-version header
        // of the form Android/ followed by the version name.
        val networkConfig = NetworkConfig.Builder().setBaseUrl(Constants.BASE_URL)
            .setDebugMode(false)
            .setConnectionTimeoutSecond(50)
            .setReadTimeoutSecond(50)
            .setWriteTimeoutSecond(50).setNeedHandleTokenException(true)
            .setNeedHandleAccessTokenException(true)
            .setGlobalTokenParameterName("goms_user").setTokenInvalidStatusCode(90401)
            .setTokenOutOfDateStatusCode(90401)
            .setGlobalAccessTokenParameterName("access_token").setAccessTokenInvalidStatusCode(90407)
            .setTokenHandleCallback(DefaultTokenHandleCallback())
            .addInterceptor(HttpHeaderInterceptor.Builder().addHeader("app-version", "Android/" + PackageUtils.getAppVersionName(this)).build())
            .addInterceptor(HttpLoggingInterceptor().apply {
                // Level NONE keeps the logging interceptor in the chain but makes it log nothing.
                level = HttpLoggingInterceptor.Level.NONE
            })
            .setRetryOnFail(false)
            .build()
        // Hands the built config to the shared instance from Get(); onCreate runs this before Weex
        // and the token read.
        XRetrofitManager.Get().init(networkConfig)
    }

    private fun initImageLoader() {
        Fresco.initialize(this)
    }

    /**
     * listen for Activity callback
     */
    private fun handleActivityLifecycle() {
        // Registers the App itself, so the overrides below receive lifecycle events for every
        // activity.
        registerActivityLifecycleCallbacks(this)
    }

    /**
     * Only onActivityDestroyed does any work; the other callbacks are left empty.
     */
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        /*
         *  clean when the application quits
         * */
        if (activity.javaClass == MainActivity::class.java) {
            // The check is an exact class match, so destroying a subclass of MainActivity or any
            // other activity leaves the ad data in place.
            AdHelper.clearAllAdData()
        }
    }

    companion object {
        private const val TAG = "App"
    }
}
