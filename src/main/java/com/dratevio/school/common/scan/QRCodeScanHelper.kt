package com.dratevio.school.common.scan

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

object QRCodeScanHelper {

    /**
     * Convenient for QR code parsing
     */
    const val DATA_SCAN_SAVE = "data_scan_save"
    private const val MIN_CLICK_DELAY_TIME = 1000
    /**
     * This is shared by every caller of the object, so one delay covers both openQRScanner
     * overloads.
     */
    private var lastClickTime: Long = 0

    /**
     * Prevent spam clicks
     */
    private fun isFastClick(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val flag = (currentTimeMillis - lastClickTime) >= MIN_CLICK_DELAY_TIME
        lastClickTime = currentTimeMillis
        return flag
    }

    /**
     * Open the QR code scanning library Activity
     */
    fun openQRScanner(fromActivity: Activity, requestCode: Int) {
        if (isFastClick()) {
            CameraXQrCodeScannerActivity.showThisActivityForResult(fromActivity, requestCode)
        }
    }

    /**
     * Open the QR code scanning library Fragment
     */
    fun openQRScanner(fromFragment: Fragment, requestCode: Int) {
        if (isFastClick()) {
            fromFragment.startActivityForResult(
                Intent(fromFragment.activity, CameraXQrCodeScannerActivity::class.java),
                requestCode
            )
        }
    }

    /**
     * Get QR code parsing results
     *
     * @return QR code parsing result
     */
    fun obtainScanResult(resultCode: Int, data: Intent?): String? {
        // Returns null unless the result is RESULT_OK and an intent is present; the text comes
        // from the "scan_result" extra.
        return if (resultCode == Activity.RESULT_OK && null != data) {
            data.getStringExtra("scan_result")
        } else null
    }
}
