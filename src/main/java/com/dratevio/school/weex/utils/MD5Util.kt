package com.dratevio.school.weex.utils

/**
 * The app's MD5 helpers (utils.MD5Utils) under the name some callers import.
 */
typealias MD5Util = com.dratevio.school.utils.MD5Utils
