package com.dratevio.school.common

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.JsInteraction
import com.dratevio.school.common.web.TbsReaderActivity
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.start.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The web screen opens a URL with the parameters it is given; an office document is downloaded and shown. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    // FileProvider keeps the folders it first met for the process (a phone's never move): this test's go with it
    @After
    fun forgetFileRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @Test
    fun webScreenOpensTheUrlWithItsParameters() {
        val app = RuntimeEnvironment.getApplication()
        val parameter = WebViewParameter.WebParameterBuilder().setUrl("http://localhost:1/page.html?x=1")
            .setShowWebPageTitle(true).setShowProgress(true).setReloadable(true).setAllowAutoStartPlayMedia(true)
            .setReloadType(ERefreshWebType.ClickRefresh).setCanHistoryGoBackOrForward(true).build()
        WebViewActivity.showActivity(app, parameter)
        val started = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()

        val web = activity.findViewById<WebView>(R.id.webView)
        assertEquals("http://localhost:1/page.html?x=1", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertFalse(web.settings.mediaPlaybackRequiresUserGesture)
        assertTrue(shadowOf(web).getJavascriptInterface("jsInterface") is JsInteraction)
        // the page title goes to the title bar
        shadowOf(web).webChromeClient.onReceivedTitle(web, "校内通知")
        assertEquals("校内通知", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun officeDocumentIsDownloadedAndShown() {
        val app = RuntimeEnvironment.getApplication()
        val server = Host.startServer()
        val doc = "%PDF-1.4 校历".toByteArray()
        server.uploads["docs/calendar.pdf"] = doc // a document the backend holds
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED) // the device's storage, with its public folders in it as on a phone
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE) // the user allows storage
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        TbsReaderActivity.showActivity(caller, "${server.baseUrl()}docs/calendar.pdf")
        val reader = Robolectric.buildActivity(TbsReaderActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // without the X5 core the reader hands the downloaded file to a viewer app
        var shown: Intent? = null
        Host.waitFor("the document") { shown = shadowOf(reader).nextStartedActivity; shown != null }
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf"), listOf(shown!!.action, shown!!.type))
        assertEquals(doc.toList(), app.contentResolver.openInputStream(shown!!.data!!)!!.use { it.readBytes() }.toList())
        assertTrue(reader.isFinishing)
    }
}
