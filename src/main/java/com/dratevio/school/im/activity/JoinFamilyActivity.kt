/*
 * Reads a scan result from the intent and hands it to the Weex page it renders as the params
 * object.
 */
package com.dratevio.school.im.activity

import com.dratevio.school.common.scan.ScanInfoBean
import com.dratevio.school.weex.WeexActivity

/**
 * 根据扫码结果加入家庭
 */
class JoinFamilyActivity : WeexActivity() {

    private lateinit var scanResult: ScanInfoBean

    override fun initIntentData() {
        super.initIntentData()
        // The safe cast means that a missing extra and one of another type both fail the same
        // requireNotNull check.
        val scanResult = intent.getSerializableExtra("scan_result") as? ScanInfoBean
        requireNotNull(scanResult) {
            "scanResult cannot be null"
        }
        this.scanResult = scanResult
    }

    override fun onCreateRenderSuccessCallbackObject(params: MutableMap<String, Any>) {
        super.onCreateRenderSuccessCallbackObject(params)
        params["params"] = this.scanResult
    }
}
