package com.dratevio.school.common

import android.content.Intent
import android.os.Bundle
import android.os.Message
import com.dratevio.school.common.pay.alipay.AliPayUtil
import com.dratevio.school.common.pay.alipay.IAliPayListener
import com.dratevio.school.common.pay.wxpay.IWXPayListener
import com.dratevio.school.common.pay.wxpay.WXPayUtils
import com.dratevio.school.common.pay.wxpay.WeChatUtils
import com.lx.backhome.wxapi.WXEntryActivity
import com.lx.backhome.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Job C4: WeChat pay and login answers reach their listeners through the wxapi activities; Alipay's result codes. */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val seen = mutableListOf<String>()

    /** The intent WeChat sends back to <applicationId>.wxapi.* with its answer. */
    private fun fromWeChat(resp: BaseResp, cls: Class<*>): Intent {
        val extras = Bundle().also { resp.toBundle(it) }
        val content = "weixin://sendresp?appid=YOUR_WX_APP_ID"
        return Intent(app, cls).putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 0x28000000)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 0x28000000, "com.tencent.mm"))
    }

    @Test
    fun weChatPayAnswersReachThePayListener() {
        WXPayUtils.initialize(app, "YOUR_WX_APP_ID", object : IWXPayListener {
            override fun paySuccess() { seen.add("success") }
            override fun payError(errorMsg: String) { seen.add("error $errorMsg") }
            override fun payCancel() { seen.add("cancel") }
        })
        for (code in listOf(BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM)) {
            val resp = PayResp().apply { errCode = code; errStr = "e$code" }
            Robolectric.buildActivity(WXPayEntryActivity::class.java, fromWeChat(resp, WXPayEntryActivity::class.java)).create()
        }
        assertEquals(listOf("success", "cancel", "error errCode:-1;errStr::e-1"), seen)
    }

    @Test
    fun weChatLoginCodeReachesTheLoginListener() {
        // WeChat.login sends SendAuth.Req only with the WeChat app installed; here the test is WeChat and sets the listener it would hold.
        WeChatUtils::class.java.getDeclaredField("loginResultListener").apply { isAccessible = true }
            .set(WeChatUtils, object : WeChatUtils.LoginResultListener {
                override fun onWeChatCodeObtained(code: String) { seen.add("code $code") }
                override fun onWeChatLoginFail(errorMsg: String) { seen.add("fail $errorMsg") }
            })
        val resp = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-1" }
        Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat(resp, WXEntryActivity::class.java)).create()
        assertEquals("code wx-code-1", seen.first())
    }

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
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("success", "cancel", "error 订单支付失败", "error 支付结果确认中", "error 支付失败"), seen)
    }
}
