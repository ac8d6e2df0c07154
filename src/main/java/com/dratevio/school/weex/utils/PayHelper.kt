/*
 * Starts a WeChat or Alipay payment from parameters sent by a Weex page and reports the outcome
 * back to that page. pay picks the channel by type string, and each channel checks its parameters,
 * toasts and stops on a bad set, then registers a listener and launches the SDK call. Success and
 * error both go through callback, which fires a global "call" event carrying a JSON payResult
 * message, while cancel only shows a toast.
 */
package com.dratevio.school.weex.utils

import android.app.Activity

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.R
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.pay.alipay.AliPayUtil
import com.dratevio.school.common.pay.alipay.IAliPayListener
import com.dratevio.school.common.pay.wxpay.IWXPayListener
import com.dratevio.school.common.pay.wxpay.WXPayParams
import com.dratevio.school.common.pay.wxpay.WXPayUtils
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.taobao.weex.WXSDKInstance

import java.math.BigDecimal

import timber.log.Timber

object PayHelper {

    private const val TAG = "PayHelper"

    private const val TYPE_WECHAT = "WeChat"
    private const val TYPE_ALIPAY = "AliPay"

    fun pay(wxsdkInstance: WXSDKInstance, activity: Activity, type: String, params: Map<String, Any>) {
        // Any type other than these two exact strings is ignored silently, with no toast or
        // callback.
        when (type) {
            TYPE_WECHAT -> weChatPay(wxsdkInstance, activity, params)
            TYPE_ALIPAY -> aliPay(wxsdkInstance, activity, params)
        }
    }

    private fun weChatPay(wxsdkInstance: WXSDKInstance, activity: Activity, params: Map<String, Any>) {
        val noncestr = params["noncestr"]?.toString()
        // The "packagestr" key is read only when "package" is absent or null; an empty "package"
        // value is kept and then fails validation.
        val packageStrKey = params["package"]?.toString() ?: params["packagestr"]?.toString()
        val partnerid = params["partnerid"]?.toString()
        val prepayid = params["prepayid"]?.toString()
        val sign = params["sign"]?.toString()
        // The timestamp is parsed as a decimal number and its string form is passed on.
        val timestamp = BigDecimal(params["timestamp"].toString()).toString()

        // Any missing or empty field aborts before the SDK is touched, and no result is sent back
        // to the page.
        if (noncestr.isNullOrEmpty() || packageStrKey.isNullOrEmpty() || partnerid.isNullOrEmpty() || prepayid.isNullOrEmpty() || sign.isNullOrEmpty() || timestamp.isEmpty()) {
            val context = ContextHolder.getContext()
            toastDefault(context, "支付参数错误，终止支付")
            return
        }

        val wxPayListener = object : IWXPayListener {
            override fun paySuccess() {
                val context = ContextHolder.getContext()
                toastDefault(context, "支付完成，请检查订单状态")
                callback(wxsdkInstance, true)
            }

            // Cancellation toasts only and sends no callback, so the page gets no payResult for
            // it.
            override fun payCancel() {
                val context = ContextHolder.getContext()
                toastDefault(context, "用户中途取消")
            }

            override fun payError(errorMsg: String) {
                Timber.tag(TAG).e("payError: %s", errorMsg)
                val context = ContextHolder.getContext()
                toastDefault(context, "支付失败")
                callback(wxsdkInstance, false)
            }
        }

        // Initialization hands over the listener that receives the outcome, so it runs before the
        // install check and pay.
        WXPayUtils.initialize(activity, "YOUR_WECHAT_APP_ID", wxPayListener)
        if (WXPayUtils.isWXAppInstalledAndSupported) {
            val wxPayParams = WXPayParams().apply {
                appid = "YOUR_WECHAT_APP_ID"
                this.partnerid = partnerid
                this.prepayid = prepayid
                this.noncestr = noncestr
                this.timestamp = timestamp
                packageValue = packageStrKey
                this.sign = sign
            }
            WXPayUtils.pay(wxPayParams)
        } else {
            val context = ContextHolder.getContext()
            // When WeChat is not installed or not supported, only a toast is shown and no callback
            // fires.
            toastDefault(context, R.string.payment_wechat_not_installed)
        }
    }

    private fun aliPay(wxsdkInstance: WXSDKInstance, activity: Activity, params: Map<String, Any>) {
        // A code value that is not a String is treated like a missing one and aborts the payment.
        val orderString = params["code"] as? String
        if (orderString.isNullOrEmpty()) {
            val context = ContextHolder.getContext()
            toastDefault(context, "支付参数错误，终止支付")
            return
        }

        val alipayListener = object : IAliPayListener {
            override fun paySuccess() {
                val context = ContextHolder.getContext()
                toastDefault(context, "支付完成，请检查订单状态")
                callback(wxsdkInstance, true)
            }

            override fun payCancel() {
                val context = ContextHolder.getContext()
                toastDefault(context, "用户中途取消")
            }

            override fun payError(errorMsg: String) {
                Timber.tag(TAG).e("payError: %s", errorMsg)
                val context = ContextHolder.getContext()
                toastDefault(context, "支付失败")
                callback(wxsdkInstance, false)
            }
        }

        AliPayUtil.getInstance().initialize(activity, alipayListener)
        AliPayUtil.getInstance().pay(orderString)
    }

    private fun callback(wxsdkInstance: WXSDKInstance, success: Boolean) {
        val bean = JavaCallJsBean().apply {
            action = "payResult"
            // Example payload: action payResult with data status "success" or "fail", serialized
            // to JSON.
            data.apply {
                put("status", if (success) "success" else "fail")
            }
        }
        val s = JSONUtils.toJSON(bean)
        // The JSON text is wrapped under the single key "json" in the event's map.
        wxsdkInstance.fireGlobalEventCallback("call", hashMapOf<String, Any>().apply {
            put("json", s)
        })
    }
}
