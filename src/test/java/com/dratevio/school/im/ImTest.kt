package com.dratevio.school.im

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.token.DefaultTokenHandleCallback
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.im.activity.KickedOfflineActivity
import com.dratevio.school.im.listener.IRongConnectListener
import com.dratevio.school.im.service.UserService
import com.dratevio.school.im.utils.RongManager
import com.dratevio.school.retrofit.base.NetworkConfig
import com.dratevio.school.server.Server
import com.dratevio.school.weex.event.LogoutEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.rong.imlib.IMServer
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** IM jobs M1-M7 through the program's own classes, with the IM stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ImTest {
    companion object {
        lateinit var server: Server

        @BeforeClass @JvmStatic
        fun start() { server = Server.start(0) }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Any>()

    @Subscribe
    fun on(event: LogoutEvent) { events.add(event) }

    @Before
    fun setUp() {
        ContextHolder.initial(app)
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        System.setProperty("school.base.url", server.baseUrl())
        XRetrofitManager.Get().init(NetworkConfig.Builder().setBaseUrl(Constants.BASE_URL)
            .setNeedHandleTokenException(true).setNeedHandleAccessTokenException(true)
            .setGlobalTokenParameterName("goms_user").setTokenInvalidStatusCode(90401).setTokenOutOfDateStatusCode(90401)
            .setGlobalAccessTokenParameterName("access_token").setAccessTokenInvalidStatusCode(90407)
            .setTokenHandleCallback(DefaultTokenHandleCallback()).setRetryOnFail(false).build())
        server.userTokens["ut-im"] = "1001"
        GlobalTokenHolder.setToken("ut-im")
        GlobalTokenHolder.setAccessToken(XRetrofitManager.Get()[TokenApi::class.java].getAccessToken().blockingFirst().data.access_token)
        RongManager.instance = null
        RongManager.getInstance(app).init()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        RongManager.getInstance(app).logout()
        System.clearProperty("school.base.url")
    }

    /** M1: the backend gives the IM token, the app connects with it; logout; a kick posts the logout. */
    private fun connect(): String {
        val token = XRetrofitManager.Get()[UserService::class.java]
            .rongCloudUserInfo(GlobalTokenHolder.getAccessToken()).blockingFirst().data.token
        var connected: String? = null
        RongManager.getInstance(app).connect(token, object : IRongConnectListener {
            override fun success(userId: String) { connected = userId }
            override fun fail() {}
            override fun tokenInvalidate() {}
        })
        assertEquals("1001", connected)
        return token
    }

    @Test
    fun connectLogoutAndKickedOffline() {
        connect()
        assertEquals(ConnectionStatus.CONNECTED, RongIMClient.getInstance().currentConnectionStatus)
        RongManager.getInstance(app).logout()
        assertTrue(RongManager.getInstance(app).isRongLogout)
        assertEquals(ConnectionStatus.UNCONNECTED, RongIMClient.getInstance().currentConnectionStatus)

        connect()
        IMServer.getInstance().kickOffline("1001")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(KickedOfflineActivity::class.java.name, started.component!!.className)
        val dialog = Robolectric.buildActivity(KickedOfflineActivity::class.java, started).setup().get()
        dialog.findViewById<android.view.View>(R.id.tvOK).performClick()
        assertTrue(dialog.isFinishing)
        assertEquals(false, (events.single() as LogoutEvent).isUnBind)
    }
}
