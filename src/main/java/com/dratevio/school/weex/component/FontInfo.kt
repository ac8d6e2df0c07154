/*
 * Pairs display text and a resource id with a font size level.
 */
package com.dratevio.school.weex.component

data class FontInfo(val content: String, val resId: Int, val fontSize: FONT_SIZE)
