/*
 * Runs the upload path end to end against a Server started on a free port. An access token is
 * fetched through Retrofit, the seed user signs in over plain HTTP, and EmptyViewModel then
 * uploads two small files and logs their keys. The test checks the stored bytes, the logged keys
 * and the key format against the server's records.
 */
package com.dratevio.school.common

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.oss.model.OssUploadHelper
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.server.Server
import com.dratevio.school.start.Host
import com.dratevio.school.weex.base.EmptyViewModel
import com.google.gson.JsonParser
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL

/** The upload config is fetched, two files go to the stand-in's OSS endpoint, their keys are logged. */
@RunWith(RobolectricTestRunner::class)
class OssTest {
    companion object {
        lateinit var server: Server

        @BeforeClass @JvmStatic
        fun start() { server = Server.start(0) }

        @AfterClass @JvmStatic
        fun stop() {
            server.stop()
            // OssUploadHelper keeps its first OSS client (and endpoint) for the process; the next test's backend listens elsewhere
            OssUploadHelper::class.java.getDeclaredField("ossService").apply { isAccessible = true }.set(OssUploadHelper, null)
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun twoFilesAreUploadedAndTheirKeysLogged() {
        ContextHolder.initial(app)
        // The IO scheduler becomes trampoline, so Rx work runs on the calling thread and the
        // upload chain has finished by the time the looper is idled.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        Host.network(server.baseUrl())
        // The access token must be fetched and set first, because the login URL below carries it.
        val at = XRetrofitManager.Get()[TokenApi::class.java].getAccessToken().blockingFirst().data.access_token
        GlobalTokenHolder.setAccessToken(at)
        // the login page's part: sign in the seed user
        val login = URL("${server.baseUrl()}v4?goms_action=lx.passport.account.login&access_token=$at&mobile=13800000001&password=123456").readText()
        // The sign-in token is taken from data.token in the login reply.
        GlobalTokenHolder.setToken(JsonParser.parseString(login).asJsonObject["data"].asJsonObject["token"].asString)
        val files = listOf("a.jpg", "b.png").map { File(app.cacheDir, it).apply { writeText("photo $it") }.path }
        val vm = EmptyViewModel()
        vm.getUploadConfig(files, 1)
        ShadowLooper.idleMainLooper()
        val result = vm.uploadResultLiveData.value!!.peekContent()
        assertEquals(listOf(0, "添加上传日志成功"), listOf(result.code, result.msg))
        // Each returned key must map to what the server stored under it. The keys come back in the
        // same order as the input files.
        assertEquals(listOf("photo a.jpg", "photo b.png"), result.list!!.map { String(server.uploads[it]!!) })
        assertEquals(result.list!!.map { it }, server.uploadLogs.last()["keys"].asJsonArray.map { it.asString })
        // Each key is image/, eight digits, android_, digits and word characters, and it keeps the
        // source file's extension.
        result.list!!.forEach { assert(it.matches(Regex("image/\\d{8}/android_\\d+_\\w+\\.(jpg|png)"))) }
    }
}
