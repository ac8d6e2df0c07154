package com.dratevio.school.common

import android.app.Activity
import androidx.camera.core.ImageProxy
import androidx.lifecycle.ViewModelProvider
import com.dratevio.school.common.scan.CameraXQrCodeScannerActivity
import com.dratevio.school.common.scan.CameraXQrCodeViewModel
import com.dratevio.school.common.scan.LuminosityAnalyzer
import com.dratevio.school.common.scan.QRCodeScanHelper
import com.dratevio.school.utils.SPUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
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
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val y = ByteBuffer.wrap(ByteArray(size * size) { i -> if (m[i % size, i / size]) 0 else -1 })
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m2, _ ->
            if (m2.name == "getBuffer") y else 0 } as ImageProxy.PlaneProxy
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m2, _ ->
            when (m2.name) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> size; else -> null } } as ImageProxy
    }

    @Test
    fun analyzerDecodesTheFrameAndTheScannerReturnsIt() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        QRCodeScanHelper.openQRScanner(caller, 100)
        val scanner = Robolectric.buildActivity(CameraXQrCodeScannerActivity::class.java, shadowOf(caller).nextStartedActivity)
            .create().start().resume().get() // not made visible: the camera (CameraX) is a device here
        com.google.mlkit.common.MlKit.initialize(RuntimeEnvironment.getApplication())
        val vm = ViewModelProvider(scanner)[CameraXQrCodeViewModel::class.java]
        LuminosityAnalyzer(vm.analyzerLiveData, vm.scanResultLiveData).analyze(frame("m_login:42", 400))
        ShadowLooper.idleMainLooper()
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("m_login:42", QRCodeScanHelper.obtainScanResult(Activity.RESULT_OK, shadowOf(scanner).resultIntent))
        assertEquals("m_login:42", SPUtils.get(RuntimeEnvironment.getApplication(), "data_scan_save", ""))
    }
}
