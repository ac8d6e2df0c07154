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

/** Jobs S1–S5: the program from its launcher (the manifest's App, then LaunchActivity) with the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            Host.startServer()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch() = Host.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))

    @Test
    fun firstLaunchShowsPrivacyDialogAndDeclineCloses() {
        assertTrue(app is App)
        val launch = launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(launch.isFinishing)
        assertEquals(true, SPUtils.get(app, "SP_IS_FIRST_ENTER_APP", true))
    }
}
