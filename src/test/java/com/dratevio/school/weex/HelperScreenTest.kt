/*
 * Acts as a Weex page: page calls go through BaseWeexEvent, the helper EmptyActivity each call
 * starts is set up by hand, and the album result is fed back to it. Replies are read from the Weex
 * instance's fired events, waited for on the main looper. The upload test runs its own server and
 * client set-up, moves io scheduler work onto the calling thread, and resets all of it at the end
 * along with the OSS client OssUploadHelper keeps.
 */
package com.dratevio.school.weex

import android.app.Activity
import android.graphics.Bitmap
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.oss.model.OssUploadHelper
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.picture.CustomPictureSelectorActivity
import com.dratevio.school.server.Server
import com.dratevio.school.start.Host
import com.dratevio.school.weex.base.BaseWeexEvent
import com.dratevio.school.weex.base.EmptyActivity
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.taobao.weex.WXSDKInstance
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

/** The helper screen opens the album with the page's crop shape, brings album picks to the page, and uploads them to the backend's OSS endpoint answering "uploadResult" with their keys. */
@RunWith(RobolectricTestRunner::class)
class HelperScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A bare Activity hosts the Weex instance; the intents the page's calls start are read from
     * it.
     */
    private val page = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val instance = WXSDKInstance(page)
    // what the "lxevent" module hands the page's calls to
    private val event = BaseWeexEvent(page, instance)

    // OssUploadHelper keeps its OSS client (and so the endpoint of the backend it first met) for the process
    private fun forgetOssClient() = OssUploadHelper::class.java.getDeclaredField("ossService").apply { isAccessible = true }.set(OssUploadHelper, null)

    /**
     * Writes a 40 by 30 JPEG at quality 90 into the cache for each name, returned in the given
     * order.
     */
    private fun photos(vararg names: String) = names.map { name ->
        File(app.cacheDir, name).apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    /** The page calls [action]; the helper screen it opens starts, as the system would start it. */
    private fun call(action: String, data: String): EmptyActivity {
        // [data] is pasted into the JSON unquoted, so it must already be JSON text.
        event.call("{\"action\":\"$action\",\"data\":$data}", null)
        // The call must have started an intent; it becomes the helper screen.
        return Robolectric.buildActivity(EmptyActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
    }

    /** The user picks [files] in the album the helper screen opened. */
    private fun pick(helper: EmptyActivity, files: List<File>) {
        val album = shadowOf(helper).nextStartedActivityForResult
        assertEquals(CustomPictureSelectorActivity::class.java.name, album.intent.component!!.className)
        // Answers the album with RESULT_OK and one LocalMedia per file, its real and compressed
        // paths both the file's own.
        shadowOf(helper).receiveResult(album.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(files.map {
            LocalMedia().apply { realPath = it.absolutePath; compressPath = it.absolutePath; mimeType = "image/jpeg" }
        }))
    }

    private fun replies(action: String, count: Int = 1): List<JSONObject> {
        // Parsed afresh on each poll, keeping only replies with the given action.
        val of = { instance.firedEvents.map { JSONObject(it.data["json"] as String) }.filter { it.getString("action") == action } }
        // Waits for at least [count] replies; any beyond count are returned too.
        Host.waitFor("\"$action\"") { of().size >= count }
        return of().map { it.getJSONObject("data") }
    }

    @Test
    fun albumPicksReachThePageAndAreUploadedToOss() {
        // A server of its own, not Host's shared one, so its uploads hold only this test's files.
        val server = Server.start(0)
        // Cleared before any upload so the OSS client is made for this server's endpoint.
        forgetOssClient()
        ContextHolder.initial(app)
        // io work runs on the calling thread, so uploads happen while the test waits.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        Host.network(server.baseUrl())
        server.userTokens["ut-w3"] = "1001"
        GlobalTokenHolder.setToken("ut-w3")
        // A real access token from this server, fetched through the client just built.
        GlobalTokenHolder.setAccessToken(XRetrofitManager.Get()[TokenApi::class.java].getAccessToken().blockingFirst().data.access_token)
        val files = photos("class_photo.jpg", "sports_day.jpg")
        // the user allows storage
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

        pick(call("open.album", "{\"amount\":2}"), files)
        val images = replies("getImages").single().getJSONArray("imageList")
        // Each mark is the picked file's absolute path, in pick order, and url carries the file's
        // bytes in Base64.
        assertEquals(files.map { it.absolutePath }, (0 until images.length()).map { images.getJSONObject(it).getString("mark") })
        assertEquals("image", images.getJSONObject(1).getString("type"))
        assertArrayEquals(files[1].readBytes(), Base64.getDecoder().decode(images.getJSONObject(1).getString("url")))

        // the page uploads the marks it got
        val marks = (0 until images.length()).joinToString(",") { "{\"type\":\"image\",\"mark\":\"${images.getJSONObject(it).getString("mark")}\"}" }
        // The marks handed to the page go back as the markList of an upload with dir 1.
        call("upload.source", "{\"dir\":1,\"markList\":[$marks]}")
        val result = replies("uploadResult").single()
        assertEquals(0, result.getInt("code"))
        val keys = result.getJSONArray("list")
        // Each returned key names an upload on the server whose bytes equal the matching file.
        assertEquals(files.map { it.readBytes().toList() }, (0 until keys.length()).map { server.uploads[keys.getString(it)]!!.toList() })
        // Undoes the set-up so later tests meet no stopped server, base URL property, scheduler
        // hook or OSS client from this one.
        server.stop()
        System.clearProperty("school.base.url")
        RxJavaPlugins.reset()
        forgetOssClient()
    }

    @Test
    fun splitAlbumPicksReachThePageOneByOne() {
        val files = photos("a.jpg", "b.jpg")
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With split set, each pick arrives in its own getImages reply, so two are awaited, each
        // listing one mark.
        pick(call("open.album", "{\"amount\":2,\"split\":true}"), files)
        val each = replies("getImages", 2).map { it.getJSONArray("imageList") }
        assertEquals(files.map { listOf(it.absolutePath) }, each.map { l -> (0 until l.length()).map { l.getJSONObject(it).getString("mark") } })
    }

    @Test
    fun aCircleCropReachesTheAlbum() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        call("open.album", "{\"amount\":1,\"isCut\":true,\"imgShape\":\"circle\"}")
        // The crop choice is read from the picture library's config singleton once the helper
        // screen has been set up.
        PictureSelectionConfig.getInstance().let { assertTrue(it.enableCrop && it.circleDimmedLayer) }
    }
}
