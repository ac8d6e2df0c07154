package com.dratevio.school.common.scan

/**
 * 二维码解码结果
 *
 * <p>该对象用于存放二维码解码结果。
 *
 * @param result 解码后的二维码字符串
 * @param scale 二维码与屏幕的缩放比
 */
data class QrcodeResult(val result: String, val scale: Float)
