/*
 * Turns scanned text into a ScanInfoBean and reads single fields out of its datas map. When the
 * map, key or expected type is missing, the extract methods return an empty string or an empty
 * list instead of null. Callers are expected to parse first and pass the bean on to the extract
 * methods.
 */
package com.dratevio.school.common.oldScan

import com.dratevio.school.common.oldScan.result.ScanInfoBean
import com.dratevio.school.utils.JSONUtils

object ScanResultHandler {

    const val TYPE_UNKNOWN = "type_unknown" // 其它链接
    const val TYPE_QRCODE_UNLOCKED = "qrcode_unlocked" // 二维码门禁
    const val TYPE_M_LOGIN = "m_login" // 扫描后扫描登录
    const val TYPE_ADMIN_LOGIN = "admin_login" // 管理后台扫描登录
    const val TYPE_ADD_CONTACT = "add_contact" // 添加同事
    const val TYPE_ADD_FRIEND = "add_friend" // 添加同事二维码

    /**
     * 解析扫码结果为ScanInfoBean
     *
     * @param content 二维码内容字符串
     * @return 解析后的ScanInfoBean对象，解析失败返回null
     */
    fun parseScanInfo(content: String?): ScanInfoBean? {
        return JSONUtils.fromJson<ScanInfoBean>(content, ScanInfoBean::class.java)
    }

    /**
     * 从扫码结果中提取uuid
     */
    fun extractUuid(scanInfo: ScanInfoBean): String {
        // Any value type is accepted through toString, so a Double 12.0 comes back as "12.0".
        return scanInfo.datas?.get("uuid")?.toString() ?: ""
    }

    /**
     * 从扫码结果中提取key
     */
    fun extractKey(scanInfo: ScanInfoBean): String {
        return scanInfo.datas?.get("key")?.toString() ?: ""
    }

    /**
     * 从扫码结果中提取user_id
     */
    fun extractUserId(scanInfo: ScanInfoBean): String {
        val map = scanInfo.datas ?: return ""
        val userId = map.get("user_id")
        // Unlike extractUuid, a user_id that is not a String, such as a number, yields "" instead
        // of its text.
        return if (userId is String) userId else ""
    }

    /**
     * 从扫码结果中提取contact_Ids
     */
    @Suppress("UNCHECKED_CAST")
    fun extractContactIds(scanInfo: ScanInfoBean): List<String> {
        val map = scanInfo.datas ?: return emptyList()
        val contactIds = map.get("contact_Ids")
        // A missing or non-list contact_Ids gives an empty list. toLong truncates, so 3.7 becomes
        // "3".
        return if (contactIds is List<*>) {
            // Each element is turned into a string; whole numbers lose Gson's ".0". Null elements are skipped.
            contactIds.mapNotNull { (it as? Number)?.toLong()?.toString() ?: it?.toString() }
        } else {
            emptyList()
        }
    }
}
