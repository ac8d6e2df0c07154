/*
 * Upload response: a code, a message, two string lists and a type, all but code nullable.
 */
package com.dratevio.school.weex.bean

class UploadResultBean(
    val code: Int,
    var msg: String?,
    val originList: List<String>?,
    val list: List<String>?,
    val type: String?
)
