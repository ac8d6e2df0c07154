package com.dratevio.school.common.pay.event

/**
 * <pre>
 * Description: 支付完成的事件
 * </pre>
 *
 */
data class PayEvent(
        val orderId: String,
        val success: Boolean,
        val normalMode: Boolean
)
