/*
 * Gates how often the QR scanner can be opened and reads back the text it returns. Both startScan
 * overloads share one interval check on the singleton's state, then start the scanner activity for
 * a result. Once that activity finishes, parseScanResult is called from onActivityResult with its
 * result code and intent.
 */
package com.dratevio.school.common.oldScan

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

object QRCodeScanHelper {

    private const val SCAN_INTERVAL_MS = 1000
    private var lastScanTime = 0L
    // 二维码扫描的key
    const val DATA_SCAN_SAVE_KEY = "data_scan_save"

    // 距上次调用不足 SCAN_INTERVAL_MS 时返回 false，并记录本次调用时间
    private fun isScanIntervalElapsed(): Boolean {
        val currentTime = System.currentTimeMillis()
        // A rejected call still moves lastScanTime forward, so taps 500 ms apart keep failing: a
        // tap at 0 opens the scanner, but taps at 500 and 1000 are refused because each is
        // measured from the tap before it.
        val elapsed = currentTime - lastScanTime >= SCAN_INTERVAL_MS
        lastScanTime = currentTime
        return elapsed
    }

    /**
     * 从Activity启动二维码扫描模块（带时间间隔校验）
     */
    fun startScan(fromActivity: Activity, requestCode: Int) {
        if (isScanIntervalElapsed()) {
            ZxingQRCodeScannerActivity.startScan(fromActivity, requestCode)
        }
    }

    /**
     * 从Fragment启动二维码扫描模块（带时间间隔校验）
     */
    fun startScan(fromFragment: Fragment, requestCode: Int) {
        if (isScanIntervalElapsed()) {
            val intent = Intent(fromFragment.activity, ZxingQRCodeScannerActivity::class.java)
            fromFragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * 解析Activity扫码结果
     * 获取扫码完后，在 onActivityResult()中还需要拿到扫码结果并解析：
     * @param resultCode activity result code
     * @param data intent data
     * @return 二维码扫描返回的数据,如果为null,可能不是scan_result的结果
     */
    fun parseScanResult(resultCode: Int, data: Intent?): String? =
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Null also comes back when the scanner set no scan_result extra.
            data.getStringExtra("scan_result")
        } else {
            null
        }
}
