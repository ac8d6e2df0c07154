package com.dratevio.school.weex

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.server.Server
import com.dratevio.school.weex.updater.JSUpdater
import com.dratevio.school.weex.updater.service.response.UpdateResponse
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL

/** W5: newer bundles downloaded and moved into place, an MD5 mismatch rejected and fetched again, then nothing to do. */
@RunWith(RobolectricTestRunner::class)
class JSUpdaterTest {

    private fun result(): Pair<Boolean, Throwable?> {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            var got: Pair<Boolean, Throwable?>? = null
            JSUpdater.updateResultLiveData.value?.getContentIfNotHandled { got = it }
            got?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no update result")
    }

    @Test
    fun downloadsNewerFilesRejectsBadMd5ThenHasNothingToDo() {
        val server = Server.start(0)
        System.setProperty("school.module.url", server.baseUrl())
        ContextHolder.initial(RuntimeEnvironment.getApplication())
        // the device's free space, which OkDownload checks before writing
        org.robolectric.shadows.ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().cacheDir, 1000, 1000, 1000)
        // what OkDownload's manifest provider does at process start
        runCatching { com.liulishuo.okdownload.OkDownload.setSingletonInstance(com.liulishuo.okdownload.OkDownload.Builder(RuntimeEnvironment.getApplication()).build()) }
        val token = Gson().fromJson(URL(server.baseUrl() + "v4/gettoken?appid=school-app&appsecret=school-secret").readText(),
            com.google.gson.JsonObject::class.java).getAsJsonObject("data")["access_token"].asString
        val info = { time: Long ->
            val body = URL(server.baseUrl() + "v4?goms_action=lx.version.app.fe.info&time=$time&access_token=$token").readText()
            Gson().fromJson(body, UpdateResponse::class.java).data
        }
        val first = info(0)
        assertEquals(2, first.page.size)
        first.page[1].md5 = "0".repeat(32)
        JSUpdater.checkUpdateInfo(first)
        assertTrue(result().first) // recorded; the record stays incomplete
        val files = JSUpdater.ROOT_DIR
        assertTrue(File(files, "im/static/js/homeList.js").isFile)
        assertFalse(File(files, "mine/static/js/mine.js").exists())

        JSUpdater.checkUpdateInfo(info(0))
        assertTrue(result().first)
        assertTrue(File(files, "mine/static/js/mine.js").isFile)

        val none = info(first.time.toLong())
        assertEquals(0, none.page.size)
        JSUpdater.checkUpdateInfo(none)
        assertTrue(result().first)
        server.stop()
    }
}
