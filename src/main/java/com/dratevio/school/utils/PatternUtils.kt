package com.dratevio.school.utils

import java.util.regex.Pattern

object PatternUtils {
    /** 11 digits starting with 1, with no separators. */
    fun isSimpleMobile(text: String?): Boolean = isValid("^1\\d{10}$", text)

    /** True when the whole text matches regex; false for null. */
    fun isValid(regex: String, text: String?): Boolean = text != null && Pattern.matches(regex, text)
}
