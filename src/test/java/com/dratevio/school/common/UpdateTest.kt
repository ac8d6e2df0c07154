/*
 * Drives the app-update flow against a backend Server that is started once per class with port 0.
 * Before each test, the app is pointed at that server, RxJava io work runs inline, and an access
 * token fetched through TokenApi is stored so that later API calls are authorised. One test checks
 * that a forced-update dialog hides its cancel button. The other goes from checkVersion through
 * the dialog, the mobile-data warning and the download service to the install intent, acting out
 * the DownloadManager's part by hand. A download whose bytes differ from the served ones is
 * refused and deleted; the exact one is installed.
 */
package com.dratevio.school.common

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.update.UpdateAppDialog
import com.dratevio.school.common.update.UpdateUtil
import com.dratevio.school.common.update.api.result.VersionInfoResponseBean
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.server.Server
import com.dratevio.school.start.Host
import com.dratevio.school.utils.SimpleDownloadService
import com.google.gson.JsonParser
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** App update: version compare, dialog, mobile-data warning, download through the system DownloadManager, MD5 check, install. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        /**
         * One instance is shared by every test in the class; it is set before the first test and
         * stopped after the last.
         */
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
        Host.network(server.baseUrl())
        // blockingFirst waits for the token call, so the access token is in place before any test
        // body runs.
        GlobalTokenHolder.setAccessToken(XRetrofitManager.Get()[TokenApi::class.java].getAccessToken().blockingFirst().data.access_token)
    }

    @Test
    fun forcedUpdateOffersNoCancel() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The dialog is built directly from a response bean, without a server round trip, and the
        // cancel view's visibility is read from the latest dialog.
        UpdateAppDialog(activity, VersionInfoResponseBean("v9.1.0", "u", "新版本", "必须更新", "m", 1), null).show()
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).visibility)
    }

    @Test
    fun acceptedUpdateWarnsOnMobileDataDownloadsAndInstallsOnlyAPackageWithItsMd5() {
        // Main checks for a signed-in user: the backend answers the version to a user token only
        val login = URL("${server.baseUrl()}v4?goms_action=lx.passport.account.login&access_token=${GlobalTokenHolder.getAccessToken()}&mobile=13800000001&password=123456").readText()
        // data.token from the login answer is stored as the user token, which the version check
        // then sends.
        GlobalTokenHolder.setToken(JsonParser.parseString(login).asJsonObject["data"].asJsonObject["token"].asString)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // checkVersion answers asynchronously through the backend, so the test waits below until a
        // dialog is actually showing.
        UpdateUtil.checkVersion(activity)
        Host.waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Only the first three texts are compared: the title, the version line and the first
        // change note.
        assertEquals(listOf("发现新版本", "新版本: v9.0.0", "1. 修复已知问题"), Host.texts(ShadowDialog.getLatestDialog()).take(3))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick() // warned: on mobile data (the device default here)
        // Confirming the warning starts the download service; the test takes that service intent
        // instead of letting the system run it.
        val task = shadowOf(app).nextStartedService
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        /** The system DownloadManager's part: fetches the request's URL to its destination and reports it done. */
        fun downloaded(tamper: Boolean): File {
            // Building the service from the captured intent and sending startCommand makes it
            // enqueue its request; the newest request is read back at index requestCount - 1.
            val download = Robolectric.buildService(SimpleDownloadService::class.java, task).create().startCommand(0, 1)
            val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
            // tamper appends one zero byte, so the file no longer matches the served package,
            // while tamper = false writes the served bytes unchanged.
            val file = File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeBytes(URL(request.uri.toString()).readBytes() + if (tamper) byteArrayOf(0) else byteArrayOf()) }
            request.status = DownloadManager.STATUS_SUCCESSFUL
            // The completion broadcast carries the request's id, which is how the service matches
            // it to its own download; idling the main looper delivers it.
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
            ShadowLooper.idleMainLooper()
            // Each call builds and destroys its own service instance, so the two downloads do not
            // share one.
            download.destroy()
            return file
        }
        val tampered = downloaded(tamper = true)
        Host.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.stop_install) }
        // After the refusal, the tampered file has been removed and no install activity was
        // started.
        assertEquals(listOf(false, null), listOf(tampered.exists(), shadowOf(app).nextStartedActivity))
        val apk = downloaded(tamper = false)
        val install = shadowOf(app).nextStartedActivity
        // The verified file is kept and handed to an ACTION_VIEW intent with the Android
        // package-archive MIME type.
        assertEquals(listOf(true, Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(apk.exists(), install.action, install.type))
    }
}
