/*
 * Turns decimal numeric HTML entities such as &#169; into the characters they name: each match is
 * parsed and replaced in the text, and any exception returns the input unchanged.
 */
package com.dratevio.school.utils

import java.util.ArrayList
import java.util.regex.Matcher
import java.util.regex.Pattern

object EmojiUtils {
    private fun fromCharCode(vararg codePoints: Int): String {
        return String(codePoints, 0, codePoints.size)
    }

    private fun compile(str: String, reno: String): ArrayList<String> {
        val pattern: Pattern = Pattern.compile(reno)
        val matcher: Matcher = pattern.matcher(str)
        val list: ArrayList<String> = ArrayList<String>()
        while (matcher.find()) {
            list.add(matcher.group())
        }
        return list
    }

    /**
     * Replaces each numeric entity with its UTF-16 text, a surrogate pair above 65535. For example, &#128512; gives
     * 62976 after subtracting 65536. High: floor(62976/1024)=61, plus 55296 is 55357. Low:
     * 62976%1024=512, plus 56320 is 56832.
     */
    fun entitiesToUtf16(result: String): String {
        try {
            var result = result
            // Collects every match in order, duplicates included; a repeated entity is already
            // gone after its first replace, so the later pass changes nothing.
            val list = compile(result, "&#(\\d+);")
            for (entity in list) {
                val numer = entity.replace("&#", "")
                    .replace(";", "")
                // Values below 65536 become a single char. Leading zeros stay in numer, so
                // "&#065;" is still found by the replace below.
                val s: String = if (numer.toDouble() < 65536) fromCharCode(numer.toInt()) else fromCharCode(
                    Math.floor((numer.toDouble() - 65536) / 1024).toInt() + 55296,
                    Math.floor((numer.toDouble() - 65536) % 1024).toInt() + 56320
                )
                result = result.replace("&#$numer;", s)
            }
            return result
        } catch (e: Exception) {
            // This result is the parameter, not the var inside try, so replacements made before
            // the exception are dropped.
            return result
        }
    }
}
