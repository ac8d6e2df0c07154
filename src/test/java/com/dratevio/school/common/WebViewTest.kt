package com.dratevio.school.common

import android.webkit.WebView
import android.widget.TextView
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.JsInteraction
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job C5: the web screen opens a URL with the parameters it is given. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {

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
}
