package com.dratevio.school.common.oldScan.result

import com.dratevio.school.base.annotations.NotProguard

/**
 * 扫码登录信息，datas 中的 uuid 为唯一标识
 */
@NotProguard
class LoginDataBean: ScanInfoBean() {

     // 构造时从 datas 读取一次
     val uuid: String = datas?.get("uuid")?.toString() ?: ""
}
