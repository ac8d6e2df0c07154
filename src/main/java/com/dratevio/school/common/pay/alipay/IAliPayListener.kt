package com.dratevio.school.common.pay.alipay

/**
 * <pre>
 * Description: 支付宝结果
 * </pre>
 *
 */
interface IAliPayListener {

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
