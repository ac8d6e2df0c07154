package com.dratevio.school.common.pay.wxpay

import java.io.Serializable

/**
 * <pre>
 * Description: [微信]支付请求参数
 * </pre>
 *
 */
class WXPayParams : Serializable {

    /** 微信分配的公众账号ID */
    var appid: String? = null
    /** 随机字符串 */
    var noncestr: String? = null
    /** 微信支付分配的商户号 */
    var partnerid: String? = null
    /** 微信返回的支付交易会话ID */
    var prepayid: String? = null
    /** 商家根据文档填写的数据和签名 */
    var packageValue = "Sign=WXPay"
    /** 签名 */
    var sign: String? = null
    /** 时间戳 */
    var timestamp: String? = null
}
