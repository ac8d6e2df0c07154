package com.dratevio.school.main
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import cn.jpush.android.api.JPushInterface
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.common.models.UserInfo
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.event.TokenInvalidEvent
import com.dratevio.school.config.App
import com.dratevio.school.config.DataController
import com.dratevio.school.database.AppDataBaseHelper
import com.dratevio.school.database.model.MainPopAdModel
import com.dratevio.school.im.activity.AddFriendActivity
import com.dratevio.school.im.activity.JoinFamilyActivity
import com.dratevio.school.start.Host
import com.dratevio.school.test.TestActivity
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.weex.event.LogoutEvent
import com.dratevio.school.weex.utils.Event
import com.dratevio.school.widget.PopAdDialog
import io.rong.imlib.RongIMClient
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import q.rorbin.badgeview.QBadgeView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

// Pending tests of MainTest (src/test/java/com/dratevio/school/main/MainTest.kt holds the class, its set-up and helpers);
// they go into that class once they pass in the suite.

    @Test
    fun logoutAndTokenInvalidOpenTheLoginPageOnce() {
        val first = main()
        EventBus.getDefault().post(LogoutEvent())
        EventBus.getDefault().post(LogoutEvent())
        assertEquals(1, startedFromApp().count { it.getStringExtra("page_name") == "LoginPage" })
        assertTrue(first.get().isFinishing)
        assertEquals("", GlobalTokenHolder.getToken())
        first.pause().stop().destroy()
        val main = main().get()
        EventBus.getDefault().post(TokenInvalidEvent())
        EventBus.getDefault().post(TokenInvalidEvent())
        assertEquals(1, startedFromApp().count { it.getStringExtra("page_name") == "LoginPage" })
        Host.waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "登录已失效，请重新登录" }
        assertTrue(main.isFinishing)
    }

    @Test
    fun thePopAdShowsOncePerDayPerUser() {
        main()
        Host.waitFor("the profile") { UserInfoHolder.currentUser != null }
        val ad = AdItem().apply { id = "7002"; image = listOf(Host.server.baseUrl() + "ad/pop.png") }
        fun offer(): Int {
            AdHelper.showMainPopAdLiveData.value = null
            AdHelper.mainPopAdLiveData.value = Event(ad)
            Host.waitFor("the daily check") { AdHelper.showMainPopAdLiveData.value != null }
            return ShadowDialog.getShownDialogs().count { it is PopAdDialog }
        }
        // the day's record in school.db (Room, off the main thread)
        fun record(change: (MainPopAdModel) -> Unit = {}): MainPopAdModel {
            var model: MainPopAdModel? = null
            thread { val dao = AppDataBaseHelper.getMainPopAdDAO(); model = dao.getMainPopAd("1001")!!.also { change(it); dao.updateMainPopAd(it) } }.join()
            return model!!
        }
        val today = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date())
        assertEquals(1, offer())
        assertEquals(today, record().currentDate)
        record { it.display = false }
        assertEquals(1, offer())
        record { it.currentDate = "2020/01/01" }
        assertEquals(2, offer())
        assertTrue(record().display)
        UserInfoHolder.currentUser = UserInfo().apply { user_id = "1002" }
        assertEquals(3, offer())
    }

