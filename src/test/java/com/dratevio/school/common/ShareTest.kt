/*
 * Checks two sharing paths under Robolectric with native graphics. The first is a text share that
 * either toasts a missing-client message or starts an intent aimed at the client's package. The
 * second is the QR business card image that ShareBitmapCreator writes to a file. The card tests
 * make RxJava's io and main schedulers run inline and call the creator from a thread that is
 * joined, so the callback has stored the file path before the assertions read it. The first card
 * test decodes the image back with ZXing to prove the QR payload; the second only checks the size
 * when the avatar answer is not an image.
 */
package com.dratevio.school.common

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.share.ShareBitmapCreator
import com.dratevio.school.share.ShareUtils
import com.dratevio.school.start.Host
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.umeng.socialize.bean.SHARE_MEDIA
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** A share goes to the platform's client (or says it is missing) and the QR business card image is made. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun shareTextReachesTheClientOrSaysItIsMissing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no package named com.tencent.mm installed yet, this first share can only produce
        // the not-installed toast.
        ShareUtils.shareText(activity, SHARE_MEDIA.WEIXIN, "来看看")
        // the app's toast hops to the main thread through a coroutine
        repeat(100) { if (ShadowToast.getTextOfLatestToast() == null) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        // The loop above polls up to 100 times, 20 ms apart, which is about two seconds, idling
        // the main looper until a toast appears.
        assertEquals("您尚未安装微信", ShadowToast.getTextOfLatestToast())
        // Registering a package with WeChat's package name on the shadow PackageManager is what
        // lets the second share find the client.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        ShareUtils.shareText(activity, SHARE_MEDIA.WEIXIN, "来看看")
        // The second share starts an activity instead of toasting; the test reads that intent from
        // the activity's shadow.
        val sent = shadowOf(activity).nextStartedActivity
        // The intent must target the client's package and carry the shared text as EXTRA_TEXT.
        assertEquals(listOf("com.tencent.mm", "来看看"), listOf(sent.`package`, sent.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun qrCardImageIsMade() {
        ContextHolder.initial(app)
        // Trampoline runs scheduled work on the calling thread, so the whole creation finishes
        // inside the worker thread before join returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        var made: String? = null
        // the avatar can't be fetched here: the card falls back to the default avatar
        Thread { ShareBitmapCreator.createBitmapAsync(Any(), 'U', "张三", "http://localhost:1/a.png", "1", "add_friend:7", "扫一扫加好友") { p, _ -> made = p } }
            .apply { start(); join() }
        // made is the path that the callback passed; decoding that file gives the card as the app
        // saved it.
        val card = BitmapFactory.decodeFile(made)
        assertEquals(listOf(640, 800), listOf(card.width, card.height))
        // getPixels copies all 640 × 800 = 512000 ARGB values, row by row with a stride of 640,
        // into the array that ZXing's luminance source reads.
        val px = IntArray(640 * 800).also { card.getPixels(it, 0, 640, 0, 0, 640, 800) }
        // The QR code drawn on the card must decode to exactly the content string passed to
        // createBitmapAsync.
        assertEquals("add_friend:7", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(640, 800, px)))).text)
    }

    @Test
    fun qrCardImageIsMadeWhenTheAvatarIsNotAnImage() {
        ContextHolder.initial(app)
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        // the avatar address answers 200, but with a page instead of an image: the default avatar is drawn
        val server = Host.startServer()
        // The body is HTML text, so it cannot decode as an image, although the request itself
        // succeeds.
        server.uploads["avatar/broken.png"] = "<html>moved</html>".toByteArray()
        var made: String? = null
        Thread { ShareBitmapCreator.createBitmapAsync(Any(), 'U', "张三", "${server.baseUrl()}avatar/broken.png", "2", "add_friend:7", "扫一扫加好友") { p, _ -> made = p } }
            .apply { start(); join() }
        // A non-null path shows that the callback still ran after the avatar failed to decode.
        assertNotNull(made)
        // The fallback card keeps the same 640 by 800 size as the card in the previous test.
        assertEquals(listOf(640, 800), BitmapFactory.decodeFile(made).let { listOf(it.width, it.height) })
    }
}
