/*
 * Drives MainActivity under Robolectric against the local server that Host starts, signed in
 * through Host.signIn before each test. Each test builds Main through main(), which records the
 * controller so that close() can tear it down with every other screen Host knows. Tests then act
 * on the app by posting EventBus events, sending broadcasts or delivering new intents. They check
 * the results by polling with Host.waitFor, reading the requests the server recorded, draining the
 * intents of started activities, or searching the view tree and shown dialogs. Some tests swap
 * Rx's computation scheduler or run database reads on side threads, and they undo or join these
 * before going on.
 */
package com.dratevio.school.main

import android.content.Intent
import android.content.pm.ShortcutManager
import android.webkit.WebView
import com.dratevio.school.R
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.database.AppDataBaseHelper
import com.dratevio.school.start.AdActivity
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.im.activity.ChatActivity
import com.dratevio.school.im.activity.ChatUserActivity
import com.dratevio.school.im.activity.ChooseMemberActivity
import com.dratevio.school.weex.event.CartEvent
import com.dratevio.school.weex.event.ChatEvent
import com.dratevio.school.weex.event.MentionedEvent
import com.dratevio.school.weex.event.ProgressEvent
import com.dratevio.school.weex.event.QuitGroupEvent
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.updater.JSUpdater
import com.dratevio.school.weex.updater.ZipUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertFalse
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.jpush.android.api.JPushInterface
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.event.TokenInvalidEvent
import com.dratevio.school.config.App
import com.dratevio.school.config.DataController
import com.dratevio.school.im.activity.AddFriendActivity
import com.dratevio.school.im.activity.JoinFamilyActivity
import com.dratevio.school.start.Host
import com.dratevio.school.test.TestActivity
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.weex.event.LogoutEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus.UNCONNECTED
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import q.rorbin.badgeview.QBadgeView
import java.util.concurrent.TimeUnit

/** Jobs S6–S13, N1 and D1: Main as the program opens it (`<package>.main.home`), signed in as a seed user. */
@RunWith(RobolectricTestRunner::class)
class MainTest {

    /**
     * One server serves the whole class; it is started before any test builds an activity.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            Host.startServer()
        }
    }

    /**
     * A getter, so every use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        // consent given (as the splash records it) and a fresh session for the seed teacher
        SPUtils.put(app, "SP_IS_FIRST_ENTER_APP", false)
        // The consent flag is stored first, then App.isFirstEnterApp runs with it, then the old
        // session is cleared and the new token stored last.
        Host.providers()
        (app as App).isFirstEnterApp(app)
        DataController.clearInfo()
        GlobalTokenHolder.setToken(Host.signIn())
    }

    /**
     * Every controller built by main() is kept here so close() can finish it; a test that closes
     * one early removes it from the list first.
     */
    private val mains = ArrayList<ActivityController<MainActivity>>()

    /**
     * The intent is implicit (the home action) but limited to this package, so Main starts the way
     * the program opens it; setup() takes the activity through its start-up callbacks before
     * returning.
     */
    private fun main(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app.packageName + ".main.home").setPackage(app.packageName)).also { mains += it }.setup()

    /**
     * A Main left alive would still take the next test's EventBus events (logout, token invalid); answers still
     * on their way (e.g. token-invalid after a logout wipe) land now, while no screen listens.
     */
    @After
    fun close() {
        // Controllers are closed before Host.destroyAll, so no Main survives to take events posted
        // in the next test.
        mains.forEach { it.close() }
        Host.destroyAll()
        // Ten rounds of a waitFor whose condition is already met, each followed by 50 ms of sleep,
        // give late answers at least half a second to land.
        repeat(10) { Host.waitFor("answers in flight") { true }; Thread.sleep(50) }
    }

    /**
     * Depth-first search of the view tree that returns matches in child order; a matching view is
     * returned without searching inside it.
     */
    private fun <T> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /**
     * Pulls started intents off the application's queue until it is empty, so calling it also
     * discards earlier starts, as the push test does before its broadcast.
     */
    private fun startedFromApp(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun startUpDataFillsTheProfileConnectsImAndShowsTheFriendRequestBadge() {
        // the friend requests are polled on Rx's computation clock: the test moves that clock
        val clock = TestScheduler()
        // While set, every Rx task on the computation scheduler runs only when the test moves this
        // clock; the finally block restores the default schedulers for later tests.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val main = main().get()
            Host.waitFor("the profile") { UserInfoHolder.currentUser?.nickname == "王老师" }
            Host.waitFor("IM") { RongIMClient.getInstance().currentConnectionStatus == CONNECTED }
            // triggerActions runs only the tasks already due at the clock's current time, so the
            // first poll is run without moving time.
            Host.waitFor("the friend-request badge") { clock.triggerActions(); find(main.window.decorView, QBadgeView::class.java).any { it.badgeNumber == 1 } }
            fun polls() = Host.server.actions.count { it == "lx.im.friend.apply.init" }
            val first = polls()
            // 179 seconds past the first poll must bring no new request; the sleep gives a wrongly
            // fired poll time to reach the server before the count is compared.
            clock.advanceTimeBy(179, TimeUnit.SECONDS)
            Thread.sleep(300)
            assertEquals(first, polls())
            // The 180th second makes exactly one more poll.
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            Host.waitFor("the next poll") { polls() == first + 1 }
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun eachScanResultTypeLeadsWhereItShould() {
        val controller = main()
        val main = controller.get()
        // The scan result is read from shared preferences, so each scan stores its text and then
        // delivers the "scan" action to the running Main.
        fun scan(text: String) {
            SPUtils.put(main, "data_scan_save", text)
            controller.newIntent(Intent(main, MainActivity::class.java).setAction("scan"))
        }
        scan("""{"type":"admin_login","datas":{"uuid":"c0ffee00-admin"}}""")
        scan("""{"type":"m_login","datas":{"uuid":"c0ffee01-m"}}""")
        // Both logins travel to the server asynchronously, so the two scans go out back to back
        // and are checked together.
        Host.waitFor("both scan logins") { Host.server.scanLogins.keys.containsAll(listOf("c0ffee00-admin", "c0ffee01-m")) }
        scan("""{"type":"add_friend","datas":{"user_id":"1003"}}""")
        // Friend and contact codes start their screens at once, so the started intent is checked
        // without waiting.
        shadowOf(main).nextStartedActivity.let {
            assertEquals(AddFriendActivity::class.java.name, it.component!!.className)
            assertEquals("1003", it.getStringExtra("user_id"))
        }
        scan("""{"type":"add_contact","datas":{"contact_Ids":["1002"]}}""")
        assertEquals(JoinFamilyActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // the door opens after polling; an offline door reports busy after four pending checks
        scan("""{"type":"qrcode_unlocked","datas":{"key":"door-east"}}""")
        Host.waitFor("the door") { ShadowToast.getLatestToast()?.view?.let { Host.texts(it).contains("开门成功") } == true }
        scan("""{"type":"qrcode_unlocked","datas":{"key":"door-west"}}""")
        Host.waitFor("busy", stepMs = 200) { ShadowToast.getTextOfLatestToast() == "网络繁忙，请重试" }
        // The west door's server log holds the number of pending checks made before the app gave
        // up.
        assertEquals(4, Host.server.doorLogs.values.first { it.get("key").asString == "door-west" }.get("checks").asInt)
        // an unknown code; in debug it also opens the test screen (D1)
        System.setProperty("school.debug", "true")
        // The property is cleared before the results are awaited, so the test depends on it being
        // read during the scan call; finally clears it even if the scan throws.
        try {
            scan("not a school code")
        } finally {
            System.clearProperty("school.debug")
        }
        Host.waitFor("the invalid-code toast") { ShadowToast.getTextOfLatestToast() == "无效的二维码" }
        val test = Host.next(main)!!
        assertEquals(TestActivity::class.java, test.javaClass)
        assertEquals("not a school code", Host.texts(test).first())
        // its "back to home" reaches Main on the tab it names
        test.findViewById<View>(R.id.btnBackToMain).performClick()
        // Main's tab_index extra defaults to 0 here, so reading 2 proves the screen passed its
        // tab.
        assertEquals(2, (Host.next() as MainActivity).intent.getIntExtra("tab_index", 0))
    }

    @Test
    fun thePopAdShowsOnMainAndATapOpensItWithItsStatistics() {
        // the user known from an earlier start (the pop ad shows only for a known user); that
        // start may have shown it already, so its record is made an earlier day's
        main()
        Host.waitFor("the profile") { UserInfoHolder.currentUser != null }
        // The first Main is closed and dropped from mains so the teardown does not close it a
        // second time.
        mains.removeAt(0).close()
        Host.waitFor("answers in flight") { true }
        // The DAO work runs on its own thread and is joined, so the changed record is stored
        // before the next Main reads it.
        Thread {
            val dao = AppDataBaseHelper.getMainPopAdDAO()
            dao.getMainPopAd(UserInfoHolder.currentUser!!.user_id)?.let { it.currentDate = "2000/01/01"; dao.updateMainPopAd(it) }
        }.apply { start(); join() }
        // Cleared so only statistics sent by the coming start are counted.
        Host.server.statistics.clear()
        val main = main().get()
        val ad = com.lx.backhome.R.id.ivAd
        Host.waitFor("the pop ad") { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(ad) != null } }
        // Statistic type 1 marks the show and type 2 the click, both for ad 7002.
        Host.waitFor("its show statistic") { adStat("7002", 1) }
        // The last showing dialog with the ad image is the one the tap goes to.
        ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(ad) != null }.findViewById<View>(ad).performClick()
        assertEquals(AdActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        Host.waitFor("its click statistic") { adStat("7002", 2) }
        // shown once that day: a second start of Main shows none
        Host.server.statistics.clear()
        main()
        // peekContent reads the value without consuming it; false means this start decided to show
        // no pop ad.
        Host.waitFor("the check") { AdHelper.showMainPopAdLiveData.value?.peekContent() == false }
        assertFalse(adStat("7002", 1))
    }

    /**
     * Each recorded statistic is a JSON object holding an ad_id string and a numeric type.
     */
    private fun adStat(id: String, type: Int) = Host.server.statistics.any { it.get("ad_id").asString == id && it.get("type").asInt == type }

    @Test
    fun theFloatAdShowsOnAPageAndOnceClosedStaysHiddenThatDay() {
        // the page files the launcher's first run unzipped, where the app's page URLs point
        val files = WeexConstants.LOGIN_URL.removePrefix("file://").substringBefore("/passport/")
        Thread { ZipUtils.unZipFile(app.assets.open(JSUpdater.WEEX_ZIP_NAME), files) }.apply { start(); join() }
        val main = main().get()
        Host.waitFor("the profile") { UserInfoHolder.currentUser != null }
        // a person page, as Main opens it
        fun page(): android.app.Activity { EventBus.getDefault().post(CartEvent("1003")); return Host.next(main)!! }
        val first = page()
        Host.waitFor("the float ad") { first.findViewById<View>(R.id.ivClose) != null }
        first.findViewById<View>(R.id.ivClose).performClick()
        // Closing removes the close button from the page's view tree.
        assertEquals(null, first.findViewById<View>(R.id.ivClose))
        // stored in school.db for today: the next page checks it and shows none
        Host.waitFor("the record") {
            // The flag starts true and is read on a joined thread, so the wait holds until the
            // stored record says hidden.
            var display = true
            Thread { display = AppDataBaseHelper.getFloatAdvDAO().getFloatAd(UserInfoHolder.currentUser!!.user_id)!!.display }.apply { start(); join() }
            !display
        }
        val second = page()
        // The second page's check reports false, and no close button appears on it.
        Host.waitFor("the check") { AdHelper.showFloatAdLiveData.value == false }
        assertEquals(null, second.findViewById<View>(R.id.ivClose))
    }

    @Test
    fun aDismissWithNoFloatAdOnMainDoesNotBlockTheNextShow() {
        val main = main().get()
        // The profile and the float ad data both have to be loaded before the dismisses are sent.
        Host.waitFor("the profile and the float ad data") { UserInfoHolder.currentUser != null && AdHelper.floatAdLiveData.value?.peekContent()?.id != null }
        // Ten more passes give Main's pending float ad check time to run before the broadcasts.
        repeat(10) { Host.waitFor("the float ad check") { true } }
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        // another page's close broadcasts the dismiss: the first takes Main's ad (if shown), the second finds none
        repeat(2) { LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(AdHelper.INTENT_DISMISS_AD).putExtra("dismiss", true)) }
        // The ad view is gone from Main's content once the first dismiss has been handled.
        Host.waitFor("the dismiss") { content.findViewById<View>(R.id.adView) == null }
        // Setting the show flag after two dismisses must add the ad view again at once; the second
        // dismiss found no ad and must leave nothing that blocks this show.
        AdHelper.showFloatAdLiveData.value = true
        assertTrue(content.findViewById<View>(R.id.adView) != null)
    }

    @Test
    fun theUpdateCheckOffersANewerVersion() {
        main()
        // The dialog is found by its text naming the version the server offers.
        Host.waitFor("the update dialog") { ShadowDialog.getShownDialogs().any { d -> Host.texts(d).any { it.contains("v9.0.0") } } }
    }

    @Test
    fun pushBindsAndUnbindsTheRegistrationIdAndAnOpenedNotificationGoesHome() {
        main()
        Host.waitFor("the profile") { UserInfoHolder.currentUser != null }
        // the registration id JPush gave at start-up (App.isFirstEnterApp); the profile binds it
        val regId = JPushInterface.getRegistrationID(app)
        // The server keeps the bound registration ids per user id; 1001 is the seed user signed in
        // before each test.
        Host.waitFor("the binding") { Host.server.pushBindings["1001"]?.contains(regId) == true }
        EventBus.getDefault().post(LogoutEvent())
        // A logout must remove the same id from that user's bindings.
        Host.waitFor("the unbinding") { Host.server.pushBindings["1001"]?.contains(regId) == false }
        // an opened notification goes home
        startedFromApp()
        // The JPush notification-opened action, limited to this package, with notification id 7.
        app.sendBroadcast(Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.packageName).putExtra("cn.jpush.android.NOTIFICATION_ID", 7))
        var home: Intent? = null
        // The start comes asynchronously after the broadcast, so the queue is polled until an
        // intent appears.
        Host.waitFor("home") { home = shadowOf(app).nextStartedActivity; home != null }
        // The home intent may be implicit, so the package manager resolves which activity it
        // names.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(home!!, 0)!!.activityInfo.name)
    }

    @Test
    fun logoutAndTokenInvalidOpenTheLoginPageOnce() {
        val first = main()
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        val im = RongIMClient.getInstance()
        // The shortcut and the IM link have to exist first, so the logout's wipe of both can be
        // checked.
        Host.waitFor("the scan shortcut and IM") { shortcuts.dynamicShortcuts.any { it.id == "scan" } && im.currentConnectionStatus == CONNECTED }
        EventBus.getDefault().post(LogoutEvent())
        EventBus.getDefault().post(LogoutEvent())
        // Two events, but exactly one login page start: a duplicate event must not open a second
        // one.
        assertEquals(1, startedFromApp().count { it.getStringExtra("page_name") == "LoginPage" })
        assertTrue(first.get().isFinishing)
        // the logout wipe: token, user, IM session, the scan shortcut
        assertEquals("", GlobalTokenHolder.getToken())
        assertEquals(null, UserInfoHolder.currentUser)
        assertEquals(UNCONNECTED, im.currentConnectionStatus)
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
        first.close()
        // signed in again, the session then runs out
        GlobalTokenHolder.setToken(Host.signIn())
        val main = main().get()
        EventBus.getDefault().post(TokenInvalidEvent())
        EventBus.getDefault().post(TokenInvalidEvent())
        // Same rule for token-invalid: two events, one login page.
        assertEquals(1, startedFromApp().count { it.getStringExtra("page_name") == "LoginPage" })
        Host.waitFor("the toast") { ShadowToast.showedToast("登录已失效，请重新登录") }
        assertTrue(main.isFinishing)
    }

    @Test
    fun tabIndexOpensItsTabAndBackTwiceCloses() {
        val controller = main()
        val main = controller.get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // The bottom navigation holds five tabs.
        assertEquals(5, nav.menu.size())
        // Main is singleTask: a page's "activeTab" reaches the running Main with tab_index
        controller.newIntent(Intent(app.packageName + ".main.home").putExtra("tab_index", 4))
        // tab_index 4 selects the navigation_mine tab in the running Main rather than a new one.
        assertEquals(R.id.navigation_mine, nav.selectedItemId)
        // The first back press does not finish Main; only the second in a row does.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun sessionEventsOpenTheirScreens() {
        val main = main().get()
        fun next() = shadowOf(main).nextStartedActivity
        val bus = EventBus.getDefault()
        bus.post(ChatEvent("1002", "privateChat", "李老师"))
        next().let {
            // The chat intent is resolved through the package manager, and the target id travels
            // as a query parameter of its data URI.
            assertEquals(ChatActivity::class.java.name, app.packageManager.resolveActivity(it, 0)!!.activityInfo.name)
            assertEquals("1002", it.data!!.getQueryParameter("targetId"))
        }
        bus.post(MentionedEvent("2001"))
        next().let {
            assertEquals(ChooseMemberActivity::class.java.name, it.component!!.className)
            assertEquals("2001", it.getStringExtra("targetId"))
        }
        bus.post(CartEvent("1003"))
        next().let {
            assertEquals(ChatUserActivity::class.java.name, it.component!!.className)
            assertEquals("1003", it.getStringExtra("target_id"))
        }
        bus.post(QuitGroupEvent("2001"))
        // Quitting a group starts Main again.
        assertEquals(MainActivity::class.java.name, next().component!!.className)
        // download progress shows the progress dialog until the download ends
        bus.post(ProgressEvent(40))
        // The progress dialog is the latest one shown after progress 40; progress 100 with the
        // done flag dismisses it.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        bus.post(ProgressEvent(100, true))
        assertFalse(progress.isShowing)
        // a discovery link with target=blank opens the web screen
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navigation_discovery
        Host.waitFor("the discovery page") { main.findViewById<WebView>(R.id.webView) != null }
        val web = main.findViewById<WebView>(R.id.webView)
        // Returning true means the WebView does not load the link itself; the app starts its web
        // screen instead, checked next.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://localhost:1/news?id=1&target=blank"))
        next().let {
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
        }
    }
}
