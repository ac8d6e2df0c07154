/*
 * Receives the results WeChat sends back after a login or share request and turns login outcomes
 * into calls on WeChatUtils. onCreate and onNewIntent hand the incoming intent to the SDK, which
 * calls back onReq or onResp on this activity. onResp sorts the response by errCode and type,
 * reports either a login code or a failure, and then finishes. The activity also finishes on
 * resume, so it does not stay visible, and on destroy it hides any soft keyboard that is still
 * open.
 */
package com.dratevio.jpush.demo.wxapi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import com.dratevio.school.common.pay.wxpay.WeChatUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.weixin.view.WXCallbackActivity
import timber.log.Timber

class WXEntryActivity : WXCallbackActivity(), IWXAPIEventHandler {

    companion object {
        private const val TAG = "WXEntryActivity"
        private const val WX_APP_ID = "YOUR_WX_APP_ID"
        //登录返回类型值为1
        private const val RETURN_MSG_TYPE_LOGIN = 1
        //分享返回类型值为2
        private const val RETURN_MSG_TYPE_SHARE = 2
    }

    /**
     * Assigned in onCreate, which the lifecycle runs before onNewIntent reads it.
     */
    private lateinit var wxAPI : IWXAPI

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards activity results to the Umeng share SDK so that its WeChat flow can complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxAPI = WXAPIFactory.createWXAPI(this, WX_APP_ID, true)
        wxAPI.registerApp(WX_APP_ID)
        // The SDK parses this intent and calls onReq or onResp on this handler.
        wxAPI.handleIntent(intent, this)
    }

    override fun onResume() {
        super.onResume()
        // Closes the activity as soon as it comes to the front, whether or not a response was
        // handled.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()

        hideKeyboard()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent return this one, not the launch
        // intent.
        setIntent(intent)
        wxAPI.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        Timber.tag(TAG).d("WXEntryActivity onReq:$req")
    }

    override fun onResp(resp: BaseResp) {
        Timber.tag(TAG).d(resp.toString())
        // Denied, banned and cancelled responses pass errStr to WeChatUtils.onWeChatLoginFail only
        // when the type is 1. ERR_UNSUPPORT, ERR_COMM, ERR_SENT_FAILED and any unlisted code
        // trigger no callback.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {//用户拒绝授权
                if (resp.type == RETURN_MSG_TYPE_LOGIN) {
                    WeChatUtils.onWeChatLoginFail(resp.errStr)
                }
            }

            BaseResp.ErrCode.ERR_BAN -> {
                if (resp.type == RETURN_MSG_TYPE_LOGIN) {
                    WeChatUtils.onWeChatLoginFail(resp.errStr)
                }
            }

            BaseResp.ErrCode.ERR_OK -> {
                // as? yields null for any response that is not a SendAuth.Resp, so the inner when
                // matches nothing. For example, a successful response of type 2 reaches no
                // callback.
                val sendAuthResp = resp as? SendAuth.Resp
                when (sendAuthResp?.type) {
                    RETURN_MSG_TYPE_LOGIN -> {//拿到了微信返回的code
                        // A null code is skipped, and no failure is reported.
                        sendAuthResp?.code?.let { WeChatUtils.onGetWeChatLoginCode(it) }
                    }
                }
            }

            BaseResp.ErrCode.ERR_UNSUPPORT -> {
            }

            BaseResp.ErrCode.ERR_COMM -> {//一般错误
            }

            BaseResp.ErrCode.ERR_USER_CANCEL -> {//用户取消
                if (resp.type == RETURN_MSG_TYPE_LOGIN) {
                    WeChatUtils.onWeChatLoginFail(resp.errStr)
                }
            }

            BaseResp.ErrCode.ERR_SENT_FAILED -> {
            }
        }
        // Runs for every errCode, so the activity closes once the response is handled.
        finish()
    }

    /*
     * 隐藏软键盘
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // This does nothing when there is no active input method, a null focused view, or a null
        // window token.
        if (imm != null && imm.isActive) {
            val currentFocus = currentFocus
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
            currentFocus?.windowToken?.let { imm.hideSoftInputFromWindow(it, InputMethodManager.HIDE_NOT_ALWAYS) }
        }
    }
}
