package com.dratevio.school.weex

import android.app.Application
import androidx.lifecycle.Observer
import androidx.room.Room
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.server.Server
import com.dratevio.school.start.Host
import com.dratevio.school.utils.MD5Utils
import com.dratevio.school.viewmodel.LauncherViewModel
import com.dratevio.school.weex.updater.JSUpdater
import com.dratevio.school.weex.updater.db.AbstractUpdateRecordDatabase
import com.dratevio.school.weex.updater.service.response.FileMd5
import com.dratevio.school.weex.updater.service.response.UpdateResponse
import com.dratevio.school.weex.utils.Event
import com.google.gson.Gson
import com.liulishuo.okdownload.OkDownload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

/**
 * Newer bundles downloaded and moved into place, a damaged download told and fetched again at the next launch, then
 * nothing to do; bundles of the same file name kept apart, and a bundle the server lacks told as a failure.
 */
@RunWith(RobolectricTestRunner::class)
class JSUpdaterTest {

    // what the launcher would hear; an activity of an earlier test may still observe (and handle) the same events
    private val results = mutableListOf<Pair<Boolean, Throwable?>>()
    private val observer = Observer<Event<Pair<Boolean, Throwable?>>> { results.add(it.peekContent()) }

    private fun result(): Pair<Boolean, Throwable?> {
        val seen = results.size
        Host.waitFor("the update result", 20000) { results.size > seen }
        return results[seen]
    }

    /**
     * What a new process starts with. JSUpdater keeps the dirs and the database, OkDownload its singleton, of the first
     * App of this JVM (whose files and database Robolectric has dropped since): they are given this test's App.
     */
    private fun newProcess(app: Application) {
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        fun lazyValue(name: String, value: Any) = field(JSUpdater::class.java, "$name\$delegate").get(JSUpdater).let { field(it.javaClass, "_value").set(it, value) }
        lazyValue("ROOT_DIR", app.filesDir)
        lazyValue("ROOT_TEMP_DIR", app.cacheDir)
        lazyValue("databaseInstance", Room.databaseBuilder(app, AbstractUpdateRecordDatabase::class.java, "update_data.db").build())
        // what OkDownload's manifest provider leads to at process start
        field(OkDownload::class.java, "singleton").set(null, OkDownload.Builder(app).build())
    }

    /** An update of [time] listing the server's files at these paths, with the MD5 of their given content. */
    private fun update(server: Server, time: String, vararg files: Pair<String, String>) = UpdateResponse.DataBean().apply {
        this.time = time
        page = files.map { (path, content) -> FileMd5().apply { page = server.baseUrl() + path; md5 = MD5Utils.getMd5String(content) } }
    }

    @Test
    fun downloadsNewerFilesFetchesADamagedDownloadAgainNextLaunchThenHasNothingToDo() {
        val app = RuntimeEnvironment.getApplication()
        val server = Server.start(0)
        System.setProperty("school.module.url", server.baseUrl())
        Host.network(server.baseUrl())
        ContextHolder.initial(app)
        // the device's free space, which OkDownload checks before writing
        org.robolectric.shadows.ShadowStatFs.registerStats(app.cacheDir, 1000, 1000, 1000)
        newProcess(app)
        JSUpdater.updateResultLiveData.observeForever(observer)
        results.clear()
        val token = Gson().fromJson(URL(server.baseUrl() + "v4/gettoken?appid=school-app&appsecret=school-secret").readText(),
            com.google.gson.JsonObject::class.java).getAsJsonObject("data")["access_token"].asString
        val body = URL(server.baseUrl() + "v4?goms_action=lx.version.app.fe.info&time=&access_token=$token").readText()
        val first = Gson().fromJson(body, UpdateResponse::class.java).data
        assertEquals(2, first.page.size)
        // that download comes damaged; the next launches are served the whole file
        val damaged = first.page[1].page.removePrefix(server.baseUrl())
        server.uploads[damaged] = "damaged".toByteArray()
        JSUpdater.checkUpdateInfo(first)
        assertFalse(result().first)
        server.uploads.remove(damaged)
        val files = JSUpdater.ROOT_DIR
        assertTrue(File(files, "im/static/js/homeList.js").isFile)
        assertFalse(File(files, "mine/static/js/mine.js").exists())

        // the next launches ask with the newest record's time
        LauncherViewModel().checkJsUpdate()
        assertTrue(result().first)
        val mine = File(files, "mine/static/js/mine.js")
        assertTrue(mine.isFile)
        mine.setLastModified(0)
        LauncherViewModel().checkJsUpdate()
        assertTrue(result().first)
        assertEquals(0, mine.lastModified())

        // a newer update of two bundles of the same file name: each is installed with its own bytes
        server.uploads["a/x/index.js"] = "var a = 1".toByteArray()
        server.uploads["b/x/index.js"] = "var b = 2".toByteArray()
        JSUpdater.checkUpdateInfo(update(server, "1700000300", "a/x/index.js" to "var a = 1", "b/x/index.js" to "var b = 2"))
        assertTrue(result().first)
        assertEquals("var a = 1", File(files, "a/x/index.js").readText())
        assertEquals("var b = 2", File(files, "b/x/index.js").readText())
        // then one with a bundle the server does not have: not a success
        JSUpdater.checkUpdateInfo(update(server, "1700000400", "c/x/gone.js" to "var c = 3"))
        assertFalse(result().first)
        JSUpdater.updateResultLiveData.removeObserver(observer)
        server.stop()
        System.clearProperty("school.module.url")
    }
}
