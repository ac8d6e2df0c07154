/*
 * Starts WeChat login and hands the returned authorization code, or an error, to one pending
 * listener. A single API handle is created and registered lazily, and login calls init on the
 * application context if needed. login stores the listener and sends an auth request.
 * onGetWeChatLoginCode or onWeChatLoginFail then delivers one result and clears the listener, so
 * later callbacks for the same request are dropped. authorization is a separate path through
 * UMShareAPI that only logs its results.
 */
package com.dratevio.school.common.pay.wxpay

import android.app.Activity
import android.content.Context

import com.dratevio.school.common.toastDefault
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

import timber.log.Timber

object WeChatUtils {

    private var wxAPI: IWXAPI? = null
    private var loginResultListener: LoginResultListener? = null

    /**
     * 初始化
     *
     * @param context
     */
    fun init(context: Context) {
        // Only the first call creates the handle. Later calls ignore the context they are given.
        if (wxAPI == null) {
            wxAPI = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
            wxAPI!!.registerApp("YOUR_WECHAT_APP_ID")
        }
    }

    /**
     * 登录获取微信code
     *
     * @param context
     * @param loginResultListener
     */
    fun login(context: Context, loginResultListener: LoginResultListener) {
        if (wxAPI == null) {
            init(context.applicationContext)
        }
        // A new login replaces any earlier listener that is still pending, and that earlier
        // listener never receives a result.
        WeChatUtils.loginResultListener = loginResultListener
        if (wxAPI!!.isWXAppInstalled) {
            val localReq = SendAuth.Req()
            localReq.scope = "snsapi_userinfo"
            // The state is the current time in milliseconds as a decimal string, so each request
            // carries a different value.
            localReq.state = System.currentTimeMillis().toString()
            wxAPI!!.sendReq(localReq)
        } else {
            // The listener is cleared before the toast, so a callback that arrives later cannot
            // reach it.
            WeChatUtils.loginResultListener = null
            toastDefault(context, "您尚未安装微信")
        }
    }

    /**
     * Nothing is returned to the caller. Each outcome of the platform-info request is only written
     * to the log.
     */
    fun authorization(activity: Activity) {
        UMShareAPI.get(activity).getPlatformInfo(activity, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            override fun onStart(share_media: SHARE_MEDIA?) {
                Timber.tag("Weex").d("授权开始")
            }

            override fun onComplete(share_media: SHARE_MEDIA?, i: Int, map: Map<String, String>?) {
                Timber.tag("Weex").d("授权完成")
                // A null map is logged as the text "null".
                Timber.tag("Weex").d(map.toString())
            }

            override fun onError(share_media: SHARE_MEDIA?, i: Int, throwable: Throwable?) {
                Timber.tag("Weex").e(throwable, "授权失败")
            }

            override fun onCancel(share_media: SHARE_MEDIA?, i: Int) {
                Timber.tag("Weex").d("授权取消")
            }
        })
    }

    /**
     * 获取微信code
     *
     * @param code code
     */
    fun onGetWeChatLoginCode(code: String) {
        loginResultListener?.onWeChatCodeObtained(code)
        // Clearing the listener after delivery means a second code or failure for the same login
        // is ignored.
        loginResultListener = null
    }

    /**
     * 微信登录失败
     *
     * @param errorMsg errorMsg
     */
    fun onWeChatLoginFail(errorMsg: String) {
        loginResultListener?.onWeChatLoginFail(errorMsg)
        loginResultListener = null
    }

    interface LoginResultListener {

        /**
         * 获取微信code
         *
         * @param code code
         */
        fun onWeChatCodeObtained(code: String)

        /**
         * 微信登录错误
         *
         * @param errorMsg errorMsg
         */
        fun onWeChatLoginFail(errorMsg: String)
    }

}
