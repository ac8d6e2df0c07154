/*
 * Starts the program through its launcher intent with Host's server and checks the first screens:
 * the consent dialog, the guide ending on the login page, and for a signed-in user the launch ad
 * with its countdown, skip, tap and statistics. The server starts once for the class, each test
 * begins from wiped user data, and after each test Host.destroyAll closes the activities
 * Host.launch started. signedInBefore seeds the stored flags, a real user token and the ad image,
 * then clears the server's statistics so stat sees only this test's reports.
 */
package com.dratevio.school.start

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.dratevio.school.R
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.config.App
import com.dratevio.school.config.DataController
import com.dratevio.school.main.MainActivity
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.weex.WeexActivity
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.widget.GuideViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The program from its launcher (the manifest's App, then LaunchActivity) with the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            Host.startServer()
        }
    }

    /**
     * A getter rather than a stored value, since each test gets its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** As on a fresh install: no user an earlier test left in memory (the program's logout wipe). */
    @Before
    fun wipe() = DataController.clearInfo()

    @After
    fun close() = Host.destroyAll()

    /**
     * The intent names no component; Host.launch resolves it through the package manager, as the
     * launcher would.
     */
    private fun launch() = Host.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))

    @Test
    fun firstLaunchShowsPrivacyDialogAndDeclineCloses() {
        // Shows Robolectric created the application class the manifest names.
        assertTrue(app is App)
        val launch = launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // the two policy links open the web screen (S3)
        val tv = dialog.findViewById<TextView>(R.id.tv_1)
        val text = tv.text as Spanned
        // Sorted by span start so the two links compare in the order they appear in the text.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《隐私政策》", "《用户协议》"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        links.forEach { it.onClick(tv) }
        // generateSequence drains every started intent until null; comparing as a set ignores
        // which link opened first, and each intent must target WebViewActivity.
        assertEquals(setOf("https://portal.example/privacy-policy/home.html", "https://portal.example/user-args/userarg-new.html"),
            generateSequence { shadowOf(launch).nextStartedActivity }.map {
                assertEquals(WebViewActivity::class.java.name, it.component!!.className)
                (it.getSerializableExtra(WebViewActivity.KEY_PARAMETER) as WebViewParameter).url
            }.toSet())
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(launch.isFinishing)
        // The first-launch flag is read with default true; declining leaves it reading true, as on
        // a fresh install.
        assertEquals(true, SPUtils.get(app, "SP_IS_FIRST_ENTER_APP", true))
    }

    @Test
    fun acceptGoesToGuideAndItsLastPageToLogin() {
        val launch = launch()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_agree).performClick()
        val guide = Host.awaitNext(launch, "the guide")
        assertEquals(StartGuideActivity::class.java, guide.javaClass)
        val pager = guide.findViewById<GuideViewPager>(R.id.vpGuide)
        // Four pages, so index 3 on the next line is the last one.
        assertEquals(4, pager.adapter!!.count)
        pager.currentItem = 3
        // A condition that holds at once: one 50 ms idle of the main looper lets the page change
        // settle before the tap.
        Host.waitFor("the last page") { true }
        Host.tap(pager)
        val login = Host.awaitNext(guide, "the login page")
        assertEquals(WeexActivity::class.java, login.javaClass)
        assertEquals(WeexConstants.LOGIN_URL, login.intent.getStringExtra("uri"))
        // The guide-seen flag is written false once the guide ends.
        assertEquals(false, SPUtils.get(app, "is_guide", true))
    }

    /** Signed in on an earlier run: consent given, guide seen, the one-time data wipe done (it clears the token). */
    private fun signedInBefore() {
        // These flags skip the dialog and the guide, and data_clear_flag keeps the one-time wipe
        // from clearing the token set below.
        SPUtils.put(app, "SP_IS_FIRST_ENTER_APP", false)
        SPUtils.put(app, "is_guide", false)
        SPUtils.put(app, "data_clear_flag", true)
        GlobalTokenHolder.setToken(Host.signIn())
        // Serves the ad image; the statistics are cleared because the server is shared by all
        // tests of this class.
        Host.server.uploads["ad/launch.png"] = png()
        Host.server.statistics.clear()
    }

    /**
     * An 8 by 8 RGB image encoded as PNG bytes.
     */
    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * True once the server holds a report for ad 7001 of the given type; the tests wait for type 1
     * as the impression and type 2 as the click.
     */
    private fun stat(type: Int) = Host.server.statistics.any { it.get("ad_id").asString == "7001" && it.get("type").asInt == type }

    @Test
    fun withTokenTheLaunchAdCountsDownAndSkipGoesToMain() {
        signedInBefore()
        val launch = launch()
        val skip = launch.findViewById<TextView>(R.id.tvSkip)
        Host.waitFor("the launch ad") { launch.findViewById<View>(R.id.flAd).visibility == View.VISIBLE && skip.text.isNotEmpty() }
        Host.waitFor("the impression") { stat(1) }
        val first = skip.text.toString()
        // Steps of 200 ms move the looper clock faster so the countdown ticks within the timeout.
        Host.waitFor("the countdown", stepMs = 200) { skip.text.toString() != first }
        // Char minus Int gives the previous digit character: if the label first ends in 3 it must
        // now end in 2; this holds for a single-digit count.
        assertEquals("跳过 ${first.last() - 1}", skip.text)
        skip.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        assertTrue(launch.isFinishing)
    }

    @Test
    fun adTapOpensTheLinkReportsTheClickAndCarriesOnHome() {
        signedInBefore()
        val launch = launch()
        val image = launch.findViewById<View>(R.id.ivAd)
        Host.waitFor("the launch ad") { stat(1) }
        image.performClick()
        val ad = Host.awaitNext(launch, "the ad page")
        assertEquals(AdActivity::class.java, ad.javaClass)
        assertEquals(Host.server.baseUrl() + "ad/launch.html", shadowOf(ad.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(launch.isFinishing)
        // The click report may arrive after the tap, so it is waited for rather than checked at
        // once.
        Host.waitFor("the click statistic") { stat(2) }
        ad.finish()
        // Leaving the ad screen with finish still carries on to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(ad).nextStartedActivity.component!!.className)
    }
}
