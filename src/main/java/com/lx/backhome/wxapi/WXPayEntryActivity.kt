/*
 * Receives WeChat Pay results and reports them through WXPayUtils. onCreate builds the SDK handle
 * and passes it the launch intent, and onNewIntent repeats this for later intents. The SDK then
 * calls onResp, which turns the errCode into success, cancel or error and finishes the activity.
 */
package com.lx.backhome.wxapi

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import com.dratevio.school.common.pay.wxpay.WXPayUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import timber.log.Timber
import java.util.Locale

/**
 * 微信支付回调界面
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private const val TAG = "WXPayEntryActivity"
        private const val WX_APP_ID = "YOUR_WX_APP_ID"
    }

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api = WXAPIFactory.createWXAPI(this, WX_APP_ID)
        // api is set here, and the !! in onNewIntent relies on onCreate having run first.
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        Timber.tag(TAG).d("onPayFinish, errCode = %s", resp.errCode)
        // A response that is not a payment closes the activity without calling WXPayUtils.
        if (resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) {
            finish()
            return
        }
        // Any other code becomes an error text. For example, errCode -5 with a null errStr yields
        // "errCode:-5;errStr::null". Locale.CHINA fixes how the %d digits are written on any
        // device locale.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> WXPayUtils.paySuccess()
            BaseResp.ErrCode.ERR_USER_CANCEL -> WXPayUtils.payCancel()
            else -> WXPayUtils.payError(String.format(Locale.CHINA, "errCode:%d;errStr::%s", resp.errCode, resp.errStr))
        }
        // Each payment outcome ends by closing the activity.
        finish()
    }
}
