package com.dratevio.school.weex.utils

/**
 * The app's network helpers (utils.NetworkUtils) under the name some callers import.
 */
typealias NetworkUtil = com.dratevio.school.utils.NetworkUtils
