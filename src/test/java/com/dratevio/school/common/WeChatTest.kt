/*
 * Feeds simulated WeChat answers into the wxapi entry activities and records, in seen, what the
 * pay and login listeners hear. answer() sends the response through the OpenSDK's MMessageActV2
 * from a context that reports WeChat's package name, then builds the activity from the intent that
 * the send started. installWeChat() registers a package signed with the value the SDK compares
 * against, read by reflection from a private static field, so that login proceeds. The single test
 * expects three pay outcomes in order, then a login code and a denied login.
 */
package com.dratevio.school.common

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.pay.wxpay.IWXPayListener
import com.dratevio.school.common.pay.wxpay.WXPayUtils
import com.dratevio.school.common.pay.wxpay.WeChatUtils
import com.lx.backhome.wxapi.WXEntryActivity
import com.lx.backhome.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WeChat's answers reach the pay and login listeners through the wxapi callback activities. */
@RunWith(RobolectricTestRunner::class)
class WeChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private val seen = mutableListOf<String>()

    /** The WeChat app's part (a device here): it answers the app's callback activity the way the OpenSDK sends. */
    private fun answer(activity: Class<out Activity>, resp: BaseResp) {
        // Only getPackageName is overridden, so the send appears to come from WeChat while
        // everything else is the application's.
        val weChat = object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }
        // Clearing earlier started intents makes nextStartedActivity below return exactly the one
        // this send started.
        shadowOf(app).clearNextStartedActivities()
        MMessageActV2.send(weChat, MMessageActV2.Args().apply {
            // The target is this app's package and the given entry activity, and the content marks
            // the message as a response.
            targetPkgName = app.packageName; targetClassName = activity.name; content = "weixin://sendresp"
            bundle = Bundle().also { resp.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        // setup runs the entry activity's creation on the delivered intent, which is where it
        // hands the answer to the listeners.
        Robolectric.buildActivity(activity, shadowOf(app).nextStartedActivity).setup()
    }

    /** A package named as WeChat, signed with the certificate that the OpenSDK checks, so login sends its request. */
    private fun installWeChat() {
        // The signature string is read from a private static field, so the installed package
        // carries the same value the SDK checks.
        val cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"; signatures = arrayOf(Signature(cert))
        })
    }

    @Test
    fun payAndLoginAnswersReachTheirListeners() {
        ContextHolder.initial(app) // App's part
        // the support check outside initialize..destroy answers too: no WeChat here yet
        WXPayUtils.destroy()
        // After destroy and before initialize, with no WeChat package installed, the support check
        // reports false.
        assertFalse(WXPayUtils.isWXAppInstalledAndSupported)
        WXPayUtils.initialize(app, "wx-app", object : IWXPayListener {
            override fun paySuccess() { seen.add("paid") }
            override fun payError(errorMsg: String) { seen.add(errorMsg) }
            override fun payCancel() { seen.add("pay cancelled") }
        })
        // The three answers come in order: success, user cancel and a generic error. ERR_COMM is
        // -1, which the assertion expects inside payError's message.
        for (code in listOf(BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM))
            answer(WXPayEntryActivity::class.java, PayResp().apply { errCode = code; errStr = "x" })
        val login = object : WeChatUtils.LoginResultListener {
            override fun onWeChatCodeObtained(code: String) { seen.add("code $code") }
            override fun onWeChatLoginFail(errorMsg: String) { seen.add("login failed $errorMsg") }
        }
        // WeChat is installed only now, so the earlier support check still saw it missing.
        installWeChat()
        WeChatUtils.login(app, login)
        // A successful SendAuth answer carries the code, which reaches onWeChatCodeObtained.
        answer(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "c0de" })
        WeChatUtils.login(app, login)
        // login is called again before the second answer, so a fresh request gets the denied
        // response.
        answer(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED; errStr = "denied" })
        // The order of seen is the order of the answers: three pay outcomes, then the two login
        // outcomes.
        assertEquals(listOf("paid", "pay cancelled", "errCode:-1;errStr::x", "code c0de", "login failed denied"), seen)
    }
}
