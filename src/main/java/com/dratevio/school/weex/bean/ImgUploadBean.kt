/*
 * Carries image paths, an upload flag and error text; the short constructor leaves paths empty.
 */
package com.dratevio.school.weex.bean

data class ImgUploadBean(
    val paths: List<String> = ArrayList(),
    val isUpload: Boolean,
    var errorMsg: String = ""
) {
    constructor(isUpload: Boolean, msg: String) : this(isUpload = isUpload, errorMsg = msg)
}
