package com.dratevio.school.weex.utils

/**
 * The app's date helpers (utils.DateTimeUtils) under the name the Weex components import.
 */
typealias DateTimeConverter = com.dratevio.school.utils.DateTimeUtils
