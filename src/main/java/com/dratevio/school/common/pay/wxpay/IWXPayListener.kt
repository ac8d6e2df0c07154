package com.dratevio.school.common.pay.wxpay

/**
 * <pre>
 * Description: 微信支付结果
 * </pre>
 *
 */
interface IWXPayListener {

    /**
     * 支付成功
     */
    fun paySuccess()

    /**
     * 支付失败
     */
    fun payError(errorMsg: String)

    /**
     * 支付取消
     */
    fun payCancel()
}
