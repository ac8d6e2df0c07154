/*
 * Keeps one WeChat Pay API handle, the app context and a result listener in shared static state,
 * and uses them to start WeChat Pay. initialize must run before pay, and pay throws otherwise. pay
 * copies a WXPayParams into a PayReq and sends it. The outcome comes back through paySuccess,
 * payError and payCancel, which forward to the registered listener. destroy unregisters the app
 * and clears all three fields, so any result callback after that does nothing.
 */
package com.dratevio.school.common.pay.wxpay

import android.content.Context

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.R
import com.dratevio.school.utils.ToastUtils
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import timber.log.Timber

/**
 * <pre>
 * Description: [微信]支付
 * </pre>
 *
 */
object WXPayUtils {

    private val TAG = "WXPayUtils"

    private var applicationContext: Context? = null
    private var wxapi: IWXAPI? = null
    private var iwxPayResult: IWXPayListener? = null

    /**
     * 检测当前微信版本是否支持微信支付
     */
    @JvmStatic
    val isWXAppInstalledAndSupported: Boolean
        get() {
            // Before initialize, or after destroy, a throwaway API is created on the app's context
            // with no app id, so the check still works without registering.
            return if (wxapi != null) {
                // With a registered handle, both the install check and the version check use that
                // same handle.
                wxapi!!.isWXAppInstalled && isWXAppSupportAPI
            } else {
                val localWXAPI = WXAPIFactory.createWXAPI(ContextHolder.getContext(), null)
                localWXAPI.isWXAppInstalled && isWXAppSupportAPI
            }
        }

    /**
     * 获取当前微信的版本是否支持开放的接口
     */
    @JvmStatic
    val isWXAppSupportAPI: Boolean
        get() {
            // wxAppSupportAPI is an Int, so the chain is null only when wxapi is null. In that
            // case the run block checks the version through a temporary API instead.
            return wxapi?.wxAppSupportAPI?.let {
                it >= Build.PAY_SUPPORTED_SDK_INT
            } ?: run {
                val localWXAPI = WXAPIFactory.createWXAPI(ContextHolder.getContext(), null)
                localWXAPI.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT
            }
        }

    /**
     * 初始化
     *
     * @param context      上下文对象
     * @param appId        微信Id
     * @param iwxPayResult 支付结果的回调接口
     */
    @JvmStatic
    fun initialize(context: Context, appId: String, iwxPayResult: IWXPayListener) {
        applicationContext = context.applicationContext
        this.iwxPayResult = iwxPayResult
        // The handle is built on the application context, not the caller's, so an Activity passed
        // in is not held.
        wxapi = WXAPIFactory.createWXAPI(applicationContext, appId)
        wxapi!!.registerApp(appId)
    }

    /**
     * 调起微信支付
     *
     * @param wxPayParams 支付信息对象
     */
    @JvmStatic
    fun pay(wxPayParams: WXPayParams) {
        // All three fields are set together by initialize and cleared together by destroy, so
        // calling pay after destroy also fails here.
        if (applicationContext == null || wxapi == null || iwxPayResult == null) {
            throw IllegalStateException("you must call initialize to init WXPay first!")
        }
        if (wxapi!!.isWXAppInstalled && isWXAppSupportAPI) {
            try {
                val payRequest = PayReq()
                payRequest.appId = wxPayParams.appid
                payRequest.partnerId = wxPayParams.partnerid
                payRequest.prepayId = wxPayParams.prepayid
                payRequest.packageValue = wxPayParams.packageValue
                payRequest.nonceStr = wxPayParams.noncestr
                payRequest.timeStamp = wxPayParams.timestamp
                payRequest.sign = wxPayParams.sign
                wxapi!!.sendReq(payRequest)
            } catch (e: Exception) {
                // Any exception from building or sending the request goes to the listener. A
                // missing message becomes an empty string.
                Timber.tag(TAG).e(e)
                iwxPayResult!!.payError(e.message ?: "")
            }

        } else {
            // When WeChat is missing or too old, only a toast is shown and the listener gets no
            // callback.
            ToastUtils.showShort(applicationContext!!, R.string.payment_wechat_not_installed)
        }
    }

    /**
     * 销毁微信支付的信息
     */
    @JvmStatic
    fun destroy() {
        // unregisterApp runs only if a handle exists. The context and listener are still cleared
        // when initialize was never called.
        wxapi?.let {
            it.unregisterApp()
            wxapi = null
        }
        applicationContext = null
        iwxPayResult = null
    }

    /**
     * 支付成功
     */
    @JvmStatic
    fun paySuccess() {
        // The safe call makes this and the next two forwards do nothing when no listener is
        // registered.
        iwxPayResult?.paySuccess()
    }

    /**
     * 支付失败
     *
     * @param errorMsg
     */
    @JvmStatic
    fun payError(errorMsg: String) {
        iwxPayResult?.payError(errorMsg)
    }

    /**
     * 支付取消
     */
    @JvmStatic
    fun payCancel() {
        iwxPayResult?.payCancel()
    }

}
