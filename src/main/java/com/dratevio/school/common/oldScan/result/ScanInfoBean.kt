/*
 * Holds one scanned payload as a Serializable object. Subclass getters and ScanResultHandler read
 * its keyed values from datas.
 */
package com.dratevio.school.common.oldScan.result

import com.dratevio.school.base.annotations.NotProguard
import java.io.Serializable

@NotProguard
open class ScanInfoBean: Serializable {
    var type: String? = null
    var contact_Id // 扫添加同事二维码带回来的id
            : String? = null
    var user_name // 当前用户登录的帐号
            : String? = null
    var datas: Map<String, Any>? = null
}
