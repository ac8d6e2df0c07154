/*
 * ChatUserActivity is opened as a Weex page whose URI points at a bundle unzipped from the app's
 * assets. The test then drives the "lxevent" module's "call" method and checks each kind of
 * answer. Replies given by JSCallback pile up in replies. Answers sent as events are fired events
 * of type "call", whose "json" data holds an action and its data. Other answers show up as
 * EventBus posts or as started or finishing activities. setUp must finish unzipping before open()
 * runs, and close() drives the page's controller to destroy after each test.
 */
package com.dratevio.school.weex

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.models.UserInfo
import com.dratevio.school.common.utils.CacheUtils
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.im.activity.ChatUserActivity
import com.dratevio.school.start.Host
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.event.ChatGroupNameChangeEvent
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.updater.JSUpdater
import com.dratevio.school.weex.updater.ZipUtils
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.bridge.JSCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** A page opens from its URL, gets "event.oncreate" and "return"; lxevent.call answers by callback, by event (also after background work), by EventBus, by navigation; offline only the info actions answer. */
@RunWith(RobolectricTestRunner::class)
class WeexPageTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every callback invocation is appended here; tests read the last one.
     */
    private val replies = mutableListOf<Any?>()
    private val callback = JSCallback { replies.add(it) }

    @Before
    fun setUp() {
        // what App.onCreate and the launcher's first run do
        ContextHolder.initial(app)
        // The module is registered under "lxevent", the name call() passes to callModule.
        WeexUtils.initWeex(app, "lxevent" to CommonWeexModule::class.java)
        // join() blocks until unzipping ends, so the page file exists before any test opens it.
        Thread { ZipUtils.unZipFile(app.assets.open(JSUpdater.WEEX_ZIP_NAME), app.filesDir.absolutePath) }.apply { start(); join() }
    }

    /**
     * Stays null when a test opens no page; the ?. calls in close() then do nothing.
     */
    private var page: ActivityController<ChatUserActivity>? = null

    // the page is an EventBus subscriber: it must not hear later tests
    @After
    fun close() {
        page?.pause()?.stop()?.destroy()
    }

    private fun open(): Pair<ChatUserActivity, WXSDKInstance> {
        // The page name becomes the container that lxevent calls must name. The actionView comes
        // back in the "return" event.
        val intent = IntentBuilder().context(app).uri(PAGE).actionView("contact/personItemDetail")
            .pageName("ChatUserInfoPage").moduleClass(CommonWeexModule::class.java).buildIntent(ChatUserActivity::class.java)
        // The target_id reaches the page as body.params.id in "event.oncreate".
        intent.putExtra("target_id", "u7")
        val activity = Robolectric.buildActivity(ChatUserActivity::class.java, intent).setup().also { page = it }.get()
        // Tasks queued on the main looper during setup run here, before the caller checks
        // anything.
        ShadowLooper.idleMainLooper()
        return activity to activity.getWxSDKInstance()!!
    }

    private companion object { const val PAGE = "im/static/js/personItemDetail.js" }

    /**
     * Takes the latest fired event of type "call" and parses its json string. Kotlin's last with a
     * predicate throws when no such event exists.
     */
    private fun lastCall(instance: WXSDKInstance) = JSONObject(instance.firedEvents.last { it.type == "call" }.data["json"] as String)

    private fun call(instance: WXSDKInstance, container: String, action: String, data: String = "{}") {
        // The data is inserted as raw text, so it must already be valid JSON; the default "{}" is
        // an empty object.
        instance.callModule("lxevent", "call", container, "{\"action\":\"$action\",\"data\":$data}", callback)
        // Runs queued main-thread work so the answer has arrived before the caller asserts.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun pageOpensFromItsFileAndHearsCreateAndReturn() {
        val (activity, instance) = open()
        // the page path maps into the unzipped bundle files
        assertEquals("file://${app.filesDir}/$PAGE", instance.bundleUrl)
        val create = lastCall(instance)
        assertEquals("event.oncreate", create.getString("action"))
        assertEquals("ChatUserInfoPage", create.getJSONObject("data").getString("container"))
        assertEquals("u7", create.getJSONObject("data").getJSONObject("body").getJSONObject("params").getString("id"))
        // Pressing back fires "return" and also finishes the activity.
        activity.onBackPressed()
        val back = lastCall(instance)
        assertEquals("return", back.getString("action"))
        assertEquals("contact/personItemDetail", back.getJSONObject("data").getString("actionView"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lxeventAnswersThroughCallbackEventBusAndNavigation() {
        val (activity, instance) = open()
        call(instance, "ChatUserInfoPage", "gateway.info")
        assertEquals("school-app", JSONObject(replies.last() as String).getString("appId"))
        // A container name that matches no open page gets an empty string back instead of the
        // info.
        call(instance, "NoSuchPage", "gateway.info")
        assertEquals("", replies.last())

        call(instance, "ChatUserInfoPage", "getVersion")
        // getVersion answers with a "returnVersion" event rather than through the callback.
        assertEquals("returnVersion", lastCall(instance).getString("action"))

        val names = mutableListOf<String?>()
        // The subscriber is registered only around the one call, so it hears just that post.
        val subscriber = object {
            @Subscribe
            fun on(e: ChatGroupNameChangeEvent) { names.add(e.groupName) }
        }
        EventBus.getDefault().register(subscriber)
        call(instance, "ChatUserInfoPage", "SetGroupName", "{\"groupName\":\"三班家长\"}")
        EventBus.getDefault().unregister(subscriber)
        assertEquals(listOf<String?>("三班家长"), names)

        // An http path under the "webview" action opens WebViewActivity.
        call(instance, "ChatUserInfoPage", "webview", "{\"path\":\"https://example.org/notice/1\"}")
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)

        call(instance, "ChatUserInfoPage", "closePage", "{\"pageLevel\":0}")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cacheSizeComesBackByEventAndClearingEmptiesTheCache() {
        val (_, instance) = open()
        // 3 × 1024 × 1024 = 3,145,728 bytes, which is expected to read as "3.00MB": megabytes of
        // 1024², shown with two decimals.
        File(app.cacheDir, "page_images/photo.jpg").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3 * 1024 * 1024))
        // Each call re-reads every fired event and keeps the "returnCache" sizes in firing order.
        val sizes = { instance.firedEvents.map { JSONObject(it.data["json"] as String) }.filter { it.getString("action") == "returnCache" }
            .map { it.getJSONObject("data").getString("size") } }
        call(instance, "ChatUserInfoPage", "getCache")
        // The size arrives later, so the test polls until the first answer is there.
        Host.waitFor("the cache size") { sizes().size == 1 }
        assertEquals("3.00MB", sizes()[0])
        // the size is measured away from the main thread
        var measuredOn: Thread? = null
        var size: String? = null
        // Overriding getCacheDir records which thread reads the cache directory while the size is
        // measured.
        CacheUtils.getCacheSize(object : ContextWrapper(app) {
            override fun getCacheDir(): File = super.getCacheDir().also { measuredOn = Thread.currentThread() }
        }).subscribe { size = it }
        Host.waitFor("the measured size") { size != null }
        assertNotSame(Thread.currentThread(), measuredOn)
        call(instance, "ChatUserInfoPage", "clearCache")
        Host.waitFor("the size after clearing") { sizes().size == 2 }
        assertEquals("0B", sizes()[1])
        // Clearing removes the page_images directory itself, not just its contents.
        assertFalse(File(app.cacheDir, "page_images").exists())
    }

    @Test
    fun offlineOnlyGatewayAndPassportInfoAnswer() {
        val (_, instance) = open()
        GlobalTokenHolder.setToken("ut-1001")
        UserInfoHolder.currentUser = UserInfo().apply { user_id = "1001"; mobile = "13800000001" }
        // With no active network info, the device counts as offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val events = instance.firedEvents.size
        call(instance, "ChatUserInfoPage", "getVersion")
        // Offline, getVersion fires no event at all.
        assertEquals(events, instance.firedEvents.size)
        call(instance, "ChatUserInfoPage", "passport.info")
        val login = JSONObject(replies.last() as String)
        // passport.info still answers by callback with the token, user id and mobile set above.
        assertEquals(listOf("ut-1001", "1001", "13800000001"), listOf("token", "user_id", "mobile").map { login.getString(it) })
        // Clears the user so later tests do not start logged in.
        UserInfoHolder.clearAllUserInfo()
    }
}
