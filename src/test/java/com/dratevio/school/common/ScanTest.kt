/*
 * Tests the QR scanner's analyzer with frames built from dynamic proxies instead of a camera. The
 * first test opens the scanner from a caller and feeds LuminosityAnalyzer a 400x400 frame drawn by
 * ZXing. It checks that the decoded text comes back as the scanner's OK result and is also saved
 * under data_scan_save. The second test feeds a blank frame that carries an android.media.Image
 * and checks that the frame is closed only after ML Kit answers, not while analyze runs.
 */
package com.dratevio.school.common

import android.app.Activity
import androidx.camera.core.ImageProxy
import androidx.lifecycle.ViewModelProvider
import com.dratevio.school.common.scan.CameraXQrCodeScannerActivity
import com.dratevio.school.common.scan.CameraXQrCodeViewModel
import com.dratevio.school.common.scan.LuminosityAnalyzer
import com.dratevio.school.common.scan.QRCodeScanHelper
import com.dratevio.school.start.Host
import com.dratevio.school.utils.SPUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

/** A camera frame holding a QR code is decoded by the scanner's analyzer and returned as scan_result. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /** The camera's part: one grey-scale frame (Y plane only; no media image, so ML Kit, native-only, is not reached). */
    private fun frame(text: String, size: Int): ImageProxy {
        // ZXing's BitMatrix is indexed [x, y] and is true where a dark module lies.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // The Y plane is row-major, so byte i is pixel (i % size, i / size). Dark modules become 0
        // and the rest become -1, which is 255 as an unsigned byte, that is, white.
        val y = ByteBuffer.wrap(ByteArray(size * size) { i -> if (m[i % size, i / size]) 0 else -1 })
        // Every plane method other than getBuffer, such as the strides, answers 0.
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m2, _ ->
            if (m2.name == "getBuffer") y else 0 } as ImageProxy.PlaneProxy
        // Every other ImageProxy method answers null, including close, which this frame does not
        // record.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m2, _ ->
            when (m2.name) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> size; else -> null } } as ImageProxy
    }

    /** ML Kit's start, once a process (its context outlives a test). */
    private fun mlKit() = runCatching { com.google.mlkit.common.MlKit.initialize(RuntimeEnvironment.getApplication()) }

    @Test
    fun analyzerDecodesTheFrameAndTheScannerReturnsIt() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // 100 is the request code that the scanner's result goes back with.
        QRCodeScanHelper.openQRScanner(caller, 100)
        val scanner = Robolectric.buildActivity(CameraXQrCodeScannerActivity::class.java, shadowOf(caller).nextStartedActivity)
            .create().start().resume().get() // not made visible: the camera (CameraX) is a device here
        mlKit()
        val vm = ViewModelProvider(scanner)[CameraXQrCodeViewModel::class.java]
        // The analyzer posts into the ViewModel's LiveData, and the scanner turns the posted text
        // into its OK result once the looper runs.
        LuminosityAnalyzer(vm.analyzerLiveData, vm.scanResultLiveData).analyze(frame("m_login:42", 400))
        ShadowLooper.idleMainLooper()
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("m_login:42", QRCodeScanHelper.obtainScanResult(Activity.RESULT_OK, shadowOf(scanner).resultIntent))
        assertEquals("m_login:42", SPUtils.get(RuntimeEnvironment.getApplication(), "data_scan_save", ""))
    }

    /** A frame ZXing finds nothing in goes to ML Kit, which reads the camera's image until it answers: the frame goes back only then. */
    @Test
    fun aFrameGoesBackToTheCameraOnlyOnceMlKitHasAnswered() {
        mlKit()
        var closed = false
        // This is a minimal YUV_420_888 image with three planes: a full 400x400 Y plane and two
        // 200x200 chroma planes, each backed by a fresh direct zeroed buffer.
        val image = object : android.media.Image() {
            override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
            override fun getWidth() = 400
            override fun getHeight() = 400
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(400, 200, 200).map { side ->
                object : Plane() {
                    override fun getRowStride() = side
                    override fun getPixelStride() = 1
                    override fun getBuffer() = ByteBuffer.allocateDirect(side * side)
                }
            }.toTypedArray<Plane>()
            override fun close() {}
        }
        // Every byte is -1, so the frame is uniformly white and ZXing finds no code in it.
        val y = ByteBuffer.wrap(ByteArray(400 * 400) { -1 })
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
            if (m.name == "getBuffer") y else 0 } as ImageProxy.PlaneProxy
        // Every ImageInfo call answers 0.
        val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(androidx.camera.core.ImageInfo::class.java)) { _, _, _ -> 0 }
        val proxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> 400; "getImage" -> image
                "getImageInfo" -> info; "close" -> { closed = true; null }; else -> null } } as ImageProxy
        LuminosityAnalyzer(androidx.lifecycle.MutableLiveData(), androidx.lifecycle.MutableLiveData()).analyze(proxy)
        // analyze returns with the frame still open, because ML Kit has not answered yet.
        assertFalse(closed)
        // waitFor polls until ML Kit's completion closes the frame.
        Host.waitFor("ML Kit's answer") { closed }
    }
}
