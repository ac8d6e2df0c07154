package com.dratevio.school.weex

import android.app.Activity
import android.graphics.Bitmap
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.oss.model.OssUploadHelper
import com.dratevio.school.common.token.DefaultTokenHandleCallback
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.retrofit.base.NetworkConfig
import com.dratevio.school.server.Server
import com.dratevio.school.weex.base.EmptyActivity
import com.dratevio.school.weex.bean.MarkBean
import com.taobao.weex.WXSDKInstance
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** W3: the helper screen uploads the page's image to the backend's OSS endpoint and answers "uploadResult" with the key. */
@RunWith(RobolectricTestRunner::class)
class HelperScreenTest {
    // OssUploadHelper keeps its OSS client (and so the endpoint of the backend it first met) for the process
    private fun forgetOssClient() = OssUploadHelper::class.java.getDeclaredField("ossService").apply { isAccessible = true }.set(OssUploadHelper, null)

    @Test
    fun uploadSendsTheImageToOssAndRepliesWithItsKey() {
        val app = RuntimeEnvironment.getApplication()
        val server = Server.start(0)
        forgetOssClient()
        ContextHolder.initial(app)
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        System.setProperty("school.base.url", server.baseUrl())
        XRetrofitManager.Get().init(NetworkConfig.Builder().setBaseUrl(Constants.BASE_URL)
            .setNeedHandleTokenException(true).setNeedHandleAccessTokenException(true)
            .setGlobalTokenParameterName("goms_user").setTokenInvalidStatusCode(90401).setTokenOutOfDateStatusCode(90401)
            .setGlobalAccessTokenParameterName("access_token").setAccessTokenInvalidStatusCode(90407)
            .setTokenHandleCallback(DefaultTokenHandleCallback()).setRetryOnFail(false).build())
        server.userTokens["ut-w3"] = "1001"
        GlobalTokenHolder.setToken("ut-w3")
        GlobalTokenHolder.setAccessToken(XRetrofitManager.Get()[TokenApi::class.java].getAccessToken().blockingFirst().data.access_token)
        val image = File(app.cacheDir, "class_photo.jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // the user allows storage
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val instance = WXSDKInstance(page)
        // what BaseWeexEvent does for "upload.source"
        EmptyActivity.ActionBuilder().action("action_upload").uploadFile(listOf(MarkBean("image", image.absolutePath)), 1)
            .wxSdkInstance(instance).start(page)
        Robolectric.buildActivity(EmptyActivity::class.java, shadowOf(page).nextStartedActivity).setup()
        val end = System.currentTimeMillis() + 30000
        while (instance.firedEvents.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        val reply = JSONObject(instance.firedEvents.single().data["json"] as String)
        assertEquals("uploadResult", reply.getString("action"))
        val data = reply.getJSONObject("data")
        assertEquals(0, data.getInt("code"))
        val key = data.getJSONArray("list").getString(0)
        assertTrue(server.uploads.containsKey(key))
        server.stop()
        System.clearProperty("school.base.url")
        RxJavaPlugins.reset()
        forgetOssClient()
    }
}
