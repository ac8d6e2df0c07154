package com.dratevio.school.common.update.api.result

/**
 * Newest app version: version ("v1.2.3" or "1.2.3"), package url, title, desc, its md5, and
 * is_check 1 for a forced update.
 */
class VersionInfoResponseBean(
    val version: String,
    val url: String,
    val title: String,
    val desc: String,
    val md5: String,
    val is_check: Int
)
