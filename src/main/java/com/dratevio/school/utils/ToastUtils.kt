package com.dratevio.school.utils

/**
 * The same toast helper as common.utils.ToastUtil, under the name some callers import.
 */
typealias ToastUtils = com.dratevio.school.common.utils.ToastUtil
