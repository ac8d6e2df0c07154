package com.dratevio.school.common.utils

/**
 * The same file helpers as com.dratevio.school.utils.FileUtils, under the package some callers import.
 */
typealias FileUtils = com.dratevio.school.utils.FileUtils
