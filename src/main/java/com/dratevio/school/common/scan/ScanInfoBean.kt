package com.dratevio.school.common.scan

/**
 * The scanned JSON bean, in the package its callers import: oldScan/result/ScanInfoBean.
 */
typealias ScanInfoBean = com.dratevio.school.common.oldScan.result.ScanInfoBean
