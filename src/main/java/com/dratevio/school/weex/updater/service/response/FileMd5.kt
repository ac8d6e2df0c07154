/*
 * Holds a page name, its MD5 string and a check-result flag that defaults to true.
 */
package com.dratevio.school.weex.updater.service.response

class FileMd5 {
    var page: String = ""
    var md5: String = ""
    var checkMd5Result: Boolean = true

    /**
     * Equality and hashCode ignore checkMd5Result, so entries differing only in that flag count as
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FileMd5
        if (page != other.page) return false
        if (md5 != other.md5) return false
        return true
    }

    override fun hashCode(): Int {
        var result = page.hashCode()
        result = 31 * result + md5.hashCode()
        return result
    }
}
