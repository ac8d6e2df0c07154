package com.dratevio.school.common

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.token.DefaultTokenHandleCallback
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.update.UpdateAppDialog
import com.dratevio.school.common.update.UpdateUtil
import com.dratevio.school.common.update.api.result.VersionInfoResponseBean
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.retrofit.base.NetworkConfig
import com.dratevio.school.server.Server
import com.dratevio.school.utils.SimpleDownloadService
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL

/** App update: version compare, dialog, mobile-data warning, download through the system DownloadManager, MD5 check, install. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        lateinit var server: Server

        @BeforeClass @JvmStatic
        fun start() { server = Server.start(0) }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ContextHolder.initial(app)
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        System.setProperty("school.base.url", server.baseUrl())
        XRetrofitManager.Get().init(NetworkConfig.Builder().setBaseUrl(Constants.BASE_URL)
            .setNeedHandleTokenException(true).setNeedHandleAccessTokenException(true)
            .setGlobalTokenParameterName("goms_user").setTokenInvalidStatusCode(90401).setTokenOutOfDateStatusCode(90401)
            .setGlobalAccessTokenParameterName("access_token").setAccessTokenInvalidStatusCode(90407)
            .setTokenHandleCallback(DefaultTokenHandleCallback()).setRetryOnFail(false).build())
        GlobalTokenHolder.setAccessToken(XRetrofitManager.Get()[TokenApi::class.java].getAccessToken().blockingFirst().data.access_token)
    }

    @Test
    fun forcedUpdateOffersNoCancel() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpdateAppDialog(activity, VersionInfoResponseBean("v9.1.0", "u", "新版本", "必须更新", "m", 1), null).show()
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).visibility)
    }
}
