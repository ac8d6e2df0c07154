package com.dratevio.school.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.token.DefaultTokenHandleCallback
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.retrofit.base.NetworkConfig
import com.dratevio.school.server.Server
import com.dratevio.school.weex.base.BaseWeexActivity
import com.google.gson.JsonParser
import com.liulishuo.okdownload.OkDownloadProvider
import com.taobao.weex.WXSDKInstance
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URL
import java.time.Duration

/**
 * The host's part for tests and the start runner: the backend stand-in on a free localhost port (the base URL
 * setting points at it before the manifest's App starts), the main looper idled while background work lands,
 * activities started the way the system would start them, and what a screen shows.
 */
object Host {
    lateinit var server: Server

    fun startServer(): Server {
        if (!::server.isInitialized) server = Server.start(0)
        System.setProperty("school.base.url", server.baseUrl())
        System.setProperty("school.module.url", server.baseUrl())
        return server
    }

    /** The app's network set-up (App.onCreate's token codes and callback) pointed at [baseUrl], without retries. */
    fun network(baseUrl: String) {
        System.setProperty("school.base.url", baseUrl)
        XRetrofitManager.Get().init(NetworkConfig.Builder().setBaseUrl(Constants.BASE_URL)
            .setNeedHandleTokenException(true).setNeedHandleAccessTokenException(true)
            .setGlobalTokenParameterName("goms_user").setTokenInvalidStatusCode(90401).setTokenOutOfDateStatusCode(90401)
            .setGlobalAccessTokenParameterName("access_token").setAccessTokenInvalidStatusCode(90407)
            .setTokenHandleCallback(DefaultTokenHandleCallback()).setRetryOnFail(false).build())
    }

    /** Idles the main looper (advancing its clock by [stepMs] each round) until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 15000, stepMs: Long = 50, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** The next activity the app asked to start (from an activity or the application), started as the system would. */
    fun next(from: Activity? = null): Activity? {
        val intent = (from?.let { shadowOf(it).nextStartedActivity }
            ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) ?: return null
        return launch(intent)
    }

    private var installedFor: Any? = null

    /** The manifest's content providers, installed as the system does at process start (Robolectric leaves that to the host). */
    fun providers() {
        val app = RuntimeEnvironment.getApplication()
        if (installedFor === app) return
        installedFor = app
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, app.packageName + ".com.liulishuo.okdownload")
    }

    fun launch(intent: Intent): Activity {
        providers()
        val component = intent.component ?: RuntimeEnvironment.getApplication().packageManager
            .resolveActivity(intent, 0)!!.activityInfo.let { android.content.ComponentName(it.packageName, it.name) }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        return Robolectric.buildActivity(type, Intent(intent).setComponent(component)).also { started += it }.setup().get()
    }

    /** The controllers of the activities [launch] started, for a test that hands one a new intent. */
    internal val started = ArrayList<ActivityController<out Activity>>()

    /**
     * Destroys the activities [launch] started, as the system does when their task goes: their EventBus and
     * LiveData observers of the app's singletons go with them, so they do not answer the next test's events.
     */
    fun destroyAll() {
        started.asReversed().forEach { it.close() }
        started.clear()
    }

    /** Waits for the activity's next start and launches it. */
    fun awaitNext(from: Activity? = null, what: String = "the next screen"): Activity {
        var started: Activity? = null
        waitFor(what) { started = next(from); started != null }
        return started!!
    }

    fun texts(view: View?): List<String> = when (view) {
        null -> emptyList()
        is ViewGroup -> if (view.visibility != View.VISIBLE) emptyList() else (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.visibility == View.VISIBLE && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        else -> emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(dialog: Dialog): List<String> = texts(dialog.window?.decorView)

    /** A finger tap on the view. */
    fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    /** What the login page's script does with the seed user's mobile and password: the account login; returns the user token. */
    fun signIn(mobile: String = "13800000001", password: String = "123456"): String {
        val base = server.baseUrl()
        val at = json("${base}v4/gettoken?appid=school-app&appsecret=school-secret").getAsJsonObject("data").get("access_token").asString
        return json("${base}v4?goms_action=lx.passport.account.login&access_token=$at&mobile=$mobile&password=$password")
            .getAsJsonObject("data").get("token").asString
    }

    private fun json(url: String) = JsonParser.parseString(URL(url).readText()).asJsonObject

    /** The Weex instance rendering a Weex screen's page (the page acts through it). */
    fun page(activity: Activity): WXSDKInstance =
        BaseWeexActivity::class.java.getDeclaredField("wxSdkInstance").apply { isAccessible = true }.get(activity) as WXSDKInstance

    /** The page calls the app's "lxevent" module, as its script would. */
    fun call(activity: Activity, container: String, json: String) {
        page(activity).callModule("lxevent", "call", container, json, null)
    }
}
