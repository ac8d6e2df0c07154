package com.dratevio.school.common.oldScan.result

import com.dratevio.school.base.annotations.NotProguard

/**
 * key is copied once at construction. Later changes to datas do not change it.
 */
@NotProguard
class LockInfoBean: ScanInfoBean() {
    // 构造时从 datas 读取一次
    val key: String = datas?.get("key")?.toString() ?: ""
}
