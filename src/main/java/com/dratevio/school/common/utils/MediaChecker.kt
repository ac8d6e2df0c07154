package com.dratevio.school.common.utils

object MediaChecker {
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic")

    /**
     * Judged by the extension, with a URL's query left out: "a.PNG?x=1" is an image, "a.mp4" is not.
     */
    fun isImage(path: String): Boolean =
        path.substringBefore("?").substringAfterLast(".").lowercase() in IMAGE_EXTENSIONS
}
