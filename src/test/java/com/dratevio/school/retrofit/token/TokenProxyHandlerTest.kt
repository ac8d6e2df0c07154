/*
 * Drives service calls through the client XRetrofitManager builds, against a Server started once
 * for the class, and checks how token failures are handled. setUp clears the held tokens,
 * subscribes this test to EventBus and rebuilds the client, so each test starts with no token and
 * collects TokenInvalidEvent and NetworkError posts in events. Tests seed the server's user tokens
 * and the held tokens, call lx.user.get through getUser, then check the result, the server's
 * record of actions and the events. The last test runs the response converter alone on hand-made
 * JSON bodies.
 */
package com.dratevio.school.retrofit.token

import android.content.Context
import android.net.ConnectivityManager
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.token.DefaultTokenHandleCallback
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.NetworkError
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.token.api.result.AccessTokenResponse
import com.dratevio.school.common.token.event.TokenInvalidEvent
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.retrofit.api.WeexCallApiService
import com.dratevio.school.retrofit.base.NetworkConfig
import com.dratevio.school.retrofit.interceptor.HttpHeaderInterceptor
import com.dratevio.school.retrofit.token.exception.AccessTokenInvalidException
import com.dratevio.school.retrofit.token.exception.TokenInvalidException
import com.dratevio.school.server.Server
import com.dratevio.school.utils.PackageUtils
import okhttp3.MediaType
import okhttp3.ResponseBody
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.UnknownHostException

/** Token handling of every service call, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TokenProxyHandlerTest {

    companion object {
        /**
         * Shared by every test of the class, so its user tokens, actions and access tokens build
         * up; tests use their own token strings and look only at the newest actions.
         */
        lateinit var server: Server

        @BeforeClass @JvmStatic
        fun startServer() {
            // Started with port 0; tests reach it only through server.baseUrl().
            server = Server.start(0)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    /**
     * Filled by the two subscribers; JUnit builds a new instance for each test, so the list starts
     * empty each time.
     */
    private val events = mutableListOf<Any>()

    @Subscribe
    fun onTokenInvalid(event: TokenInvalidEvent) { events.add(event) }

    @Subscribe
    fun onNetworkError(event: NetworkError) { events.add(event) }

    @Before
    fun setUp() {
        ContextHolder.initial(RuntimeEnvironment.getApplication())
        // Tokens are cleared so one test's user or access token never carries into the next;
        // registration comes before any call so events the call posts are caught.
        GlobalTokenHolder.clearAll()
        EventBus.getDefault().register(this)
        initRetrofit(server.baseUrl())
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        // Drops the base URL property initRetrofit set so it does not reach later tests.
        System.clearProperty("school.base.url")
    }

    /** The network setup of config/App.kt, with the base URL setting pointed at [baseUrl]. */
    private fun initRetrofit(baseUrl: String) {
        // Set before Constants.BASE_URL is read on the next line; the unknown-host test relies on
        // the URL passed here reaching the client.
        System.setProperty("school.base.url", baseUrl)
        val app = RuntimeEnvironment.getApplication()
        // 90401 is configured as both the token-invalid and the token-out-of-date code and 90407
        // as the access-token-invalid code, with retry on failure off.
        XRetrofitManager.Get().init(NetworkConfig.Builder().setBaseUrl(Constants.BASE_URL)
            .setDebugMode(false)
            .setConnectionTimeoutSecond(50).setReadTimeoutSecond(50).setWriteTimeoutSecond(50)
            .setNeedHandleTokenException(true).setNeedHandleAccessTokenException(true)
            .setGlobalTokenParameterName("goms_user").setTokenInvalidStatusCode(90401).setTokenOutOfDateStatusCode(90401)
            .setGlobalAccessTokenParameterName("access_token").setAccessTokenInvalidStatusCode(90407)
            .setTokenHandleCallback(DefaultTokenHandleCallback())
            .addInterceptor(HttpHeaderInterceptor.Builder().addHeader("app-version", "Android/" + PackageUtils.getAppVersionName(app)).build())
            .setRetryOnFail(false)
            .build())
    }

    /**
     * Reads the held access token when the call is built, and test() subscribes at once; the tests
     * assert right after without waiting, so the call is expected to have finished by then.
     */
    private fun getUser() = XRetrofitManager.Get()[WeexCallApiService::class.java]
        .getStream("v4?goms_action=lx.user.get", GlobalTokenHolder.getAccessToken()).test()

    @Test
    fun accessTokenInvalidFetchesATokenAndRetries() {
        // ut-c6 is known to the server as user 1001, while "stale" is not among the access tokens
        // the server issued, so the first answer carries the access-token-invalid code.
        server.userTokens["ut-c6"] = "1001"
        GlobalTokenHolder.setToken("ut-c6")
        GlobalTokenHolder.setAccessToken("stale")

        val response = getUser().assertComplete().values().single()

        assertTrue(response.isSuccessful)
        assertEquals("1001", (response.data as Map<*, *>)["user_id"])
        // The user call reaches the server twice, once with the stale token and once after a fresh
        // one was fetched; the next line checks the held access token is now one the server
        // issued.
        assertEquals(listOf("lx.user.get", "lx.user.get"), server.actions.filter { it == "lx.user.get" }.takeLast(2))
        assertTrue(server.accessTokens.containsKey(GlobalTokenHolder.getAccessToken()))
    }

    @Test
    fun tokenInvalidPostsTokenInvalidEvent() {
        // The access token is real, taken from TokenApi, so only the user token "logged-out",
        // which the server was never given, can fail the call.
        GlobalTokenHolder.setToken("logged-out")
        GlobalTokenHolder.setAccessToken(XRetrofitManager.Get()[TokenApi::class.java]
            .getAccessToken().blockingFirst().data.access_token)

        getUser().assertError(TokenInvalidException::class.java)
        // Runs the work queued on the main looper so an event delivered there is counted.
        ShadowLooper.idleMainLooper()

        assertEquals(1, events.filterIsInstance<TokenInvalidEvent>().size)
    }

    @Test
    fun unknownHostWithoutNetworkPostsNetworkError() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network plus a host under .invalid, a name that never resolves, so the call
        // fails with UnknownHostException while offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        initRetrofit("http://school-backend.invalid/")

        getUser().assertError(UnknownHostException::class.java)

        assertEquals(1, events.filterIsInstance<NetworkError>().size)
    }

    @Test
    fun converterMapsTokenCodesToExceptions() {
        // The same codes as initRetrofit; no network is involved, the converter is fed raw JSON
        // bodies.
        val config = TokenStatusCodeConfig().apply { tokenInvalidCode = 90401; tokenOutOfDateCode = 90401; accessTokenInvalidCode = 90407 }
        val converter = ResponseGsonConverterFactory.create(config)
            .responseBodyConverter(AccessTokenResponse::class.java, emptyArray(), null)!!
        fun convert(code: Int) = runCatching {
            converter.convert(ResponseBody.create(MediaType.parse("application/json"), """{"code":$code,"msg":"m","data":null}"""))
        }

        assertTrue(convert(90407).exceptionOrNull() is AccessTokenInvalidException)
        assertTrue(convert(90401).exceptionOrNull() is TokenInvalidException)
        // Code 0 maps to no exception, so the body parses into the response type with its code
        // kept.
        assertEquals(0, (convert(0).getOrThrow() as AccessTokenResponse).code)
    }
}
