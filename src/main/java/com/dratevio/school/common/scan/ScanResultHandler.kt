package com.dratevio.school.common.scan

import com.dratevio.school.utils.JSONUtils

/**
 * 扫码结果工具类
 */
object ScanResultHandler {

    /**
     * 管理员扫码登录
     */
    const val TYPE_ADMIN_LOGIN = "admin_login"

    /**
     * 添加联系人
     */
    const val TYPE_JOIN_FAMILY = "add_contact"

    /**
     * 手机端扫码登录
     */
    const val TYPE_M_LOGIN = "m_login"

    /**
     * 加好友
     */
    const val TYPE_ADD_FRIEND = "add_friend"

    /**
     * 二维码开锁
     */
    const val TYPE_UNLOCK = "qrcode_unlocked"

    /**
     * 未知类型
     */
    const val TYPE_UNKNOWN = "type_unknown"

    /**
     * 将扫码结果解析为扫码信息
     */
    fun checkScanInfo(scanResultString: String?): ScanInfoBean? =
        JSONUtils.toObject(scanResultString, ScanInfoBean::class.java)

    /**
     * 获取开锁key
     */
    fun getOpenLockKey(scanInfo: ScanInfoBean): String =
        scanInfo.datas?.get("key")?.toString() ?: ""

    /**
     * 获取登录UUID
     */
    fun getLoginUUID(scanInfo: ScanInfoBean): String =
        scanInfo.datas?.get("uuid")?.toString() ?: ""

    /**
     * 获取家庭联系人
     */
    fun getFamilyContactIds(scanInfo: ScanInfoBean): List<String> =
        (scanInfo.datas?.get("contact_Ids") as? List<*>)?.mapNotNull { (it as? Number)?.toLong()?.toString() ?: it?.toString() }
            ?: emptyList()

    /**
     * 获取用户id
     */
    fun getUserId(scanInfo: ScanInfoBean): String =
        scanInfo.datas?.get("user_id") as? String ?: ""

}
