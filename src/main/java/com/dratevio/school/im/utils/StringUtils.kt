/*
 * Marks keyword matches in text with one colour for display.
 */
package com.dratevio.school.im.utils

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import com.dratevio.school.im.R

object StringUtils {

    /**
     * Colours every occurrence of keyword in text (case-insensitive).
     */
    fun highlight(text: String?, keyword: String, context: Context): CharSequence {
        val content = text ?: ""
        val span = SpannableString(content)
        // An empty keyword matches at every index and would advance by zero, looping forever, so
        // the text comes back uncoloured.
        if (keyword.isEmpty()) return span
        val color = ContextCompat.getColor(context, R.color.c_0084FF)
        var start = content.indexOf(keyword, ignoreCase = true)
        while (start >= 0) {
            span.setSpan(ForegroundColorSpan(color), start, start + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Searching resumes after each match, so matches never overlap: "aaaa" with "aa"
            // colours 0–2 and 2–4.
            start = content.indexOf(keyword, start + keyword.length, ignoreCase = true)
        }
        return span
    }
}
