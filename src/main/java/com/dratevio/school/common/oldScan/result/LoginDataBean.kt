package com.dratevio.school.common.oldScan.result

import com.dratevio.school.base.annotations.NotProguard

/**
 * 扫码登录信息，datas 中的 uuid 为唯一标识
 */
@NotProguard
class LoginDataBean: ScanInfoBean() {

     // 每次访问时从 datas 读取
     val uuid: String = ""
          get() = datas?.get("uuid")?.toString() ?: field
}
