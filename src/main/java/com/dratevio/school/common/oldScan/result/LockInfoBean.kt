package com.dratevio.school.common.oldScan.result

import com.dratevio.school.base.annotations.NotProguard

/**
 * key is read from datas on each access, so datas filled after construction still counts.
 */
@NotProguard
class LockInfoBean: ScanInfoBean() {
    // 每次访问时从 datas 读取
    val key: String = ""
        get() = datas?.get("key")?.toString() ?: field
}
