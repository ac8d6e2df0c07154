/*
 * Feeds Alipay result maps straight into AliPayUtil's private handler and checks how each
 * resultStatus reaches the listener. After the looper idles, 9000 gives success and 6001 gives
 * cancel. 4000, 8000 and the unknown 1234 each give payError, with the messages listed in order.
 */
package com.dratevio.school.common

import android.os.Message
import com.dratevio.school.common.pay.alipay.AliPayUtil
import com.dratevio.school.common.pay.alipay.IAliPayListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Alipay's result codes reach the pay listener. */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val seen = mutableListOf<String>()

    @Test
    fun aliPayResultCodesMapToTheListener() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).create().get()
        AliPayUtil.getInstance().initialize(activity, object : IAliPayListener {
            override fun paySuccess() { seen.add("success") }
            override fun payError(errorMsg: String) { seen.add("error $errorMsg") }
            override fun payCancel() { seen.add("cancel") }
        })
        // what PayTask.payV2 answers; the pay thread hands it to the util's handler
        val handler = AliPayUtil::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(AliPayUtil.getInstance()) as android.os.Handler
        for (status in listOf("9000", "6001", "4000", "8000", "1234")) {
            handler.sendMessage(Message.obtain(handler, 1, mapOf("resultStatus" to status, "result" to "", "memo" to "")))
        }
        // The messages stay queued until the main looper is idled, and they are delivered in the
        // order they were sent.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("success", "cancel", "error 订单支付失败", "error 支付结果确认中", "error 支付失败"), seen)
    }
}
