package com.dratevio.school.common.scan

import com.dratevio.school.base.annotations.NotProguard
import java.io.Serializable

/**
 * The scanned JSON: the same bean as oldScan/result/ScanInfoBean, in the package its callers import.
 */
@NotProguard
open class ScanInfoBean: Serializable {
    var type: String? = null
    var contact_Id // 扫添加同事二维码带回来的id
            : String? = null
    var user_name // 当前用户登录的帐号
            : String? = null
    var datas: Map<String, Any>? = null
}
