package com.dratevio.school.start
import android.content.Intent
import android.view.View
import com.dratevio.school.R
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.config.App
import com.dratevio.school.main.MainActivity
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.weex.WeexActivity
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.widget.GuideViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Pending tests of LaunchTest (src/test/java/com/dratevio/school/start/LaunchTest.kt holds the class, its set-up and helpers);
// they go into that class once they pass in the suite.

    @Test
    fun acceptGoesToGuideAndItsLastPageToLogin() {
        val launch = launch()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_agree).performClick()
        val guide = Host.awaitNext(launch, "the guide")
        assertEquals(StartGuideActivity::class.java, guide.javaClass)
        val pager = guide.findViewById<GuideViewPager>(R.id.vpGuide)
        assertEquals(4, pager.adapter!!.count)
        pager.currentItem = 3
        Host.tap(pager)
        val login = shadowOf(guide).nextStartedActivity
        assertEquals(WeexActivity::class.java.name, login.component!!.className)
        assertEquals(WeexConstants.LOGIN_URL, login.getStringExtra("uri"))
        assertEquals(false, SPUtils.get(app, "is_guide", true))
    }

    @Test
    fun withTokenTheLaunchAdCountsDownAndSkipGoesToMain() {
        SPUtils.put(app, "SP_IS_FIRST_ENTER_APP", false)
        SPUtils.put(app, "is_guide", false)
        GlobalTokenHolder.setToken(Host.signIn())
        val launch = launch()
        val skip = launch.findViewById<android.widget.TextView>(R.id.tvSkip)
        Host.waitFor("the launch ad") { launch.findViewById<View>(R.id.flAd).visibility == View.VISIBLE && skip.text.isNotEmpty() }
        val first = skip.text.toString()
        Host.waitFor("the countdown", stepMs = 200) { skip.text.toString() != first }
        assertTrue(skip.text.startsWith("跳过"))
        skip.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        assertTrue(launch.isFinishing)
    }

    @Test
    fun adTapOpensTheLinkReportsTheClickAndCarriesOnHome() {
        SPUtils.put(app, "SP_IS_FIRST_ENTER_APP", false)
        SPUtils.put(app, "is_guide", false)
        GlobalTokenHolder.setToken(Host.signIn())
        val launch = launch()
        Host.waitFor("the launch ad") { launch.findViewById<View>(R.id.flAd).visibility == View.VISIBLE }
        launch.findViewById<View>(R.id.ivAd).performClick()
        val ad = Host.next(launch)!!
        assertEquals(AdActivity::class.java, ad.javaClass)
        Host.waitFor("the click statistic") { Host.server.statistics.any { it.get("ad_id").asString == "7001" && it.get("type").asInt == 2 } }
        ad.finish()
        assertEquals(MainActivity::class.java.name, shadowOf(ad).nextStartedActivity.component!!.className)
    }
