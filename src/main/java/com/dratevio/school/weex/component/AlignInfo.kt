/*
 * One alignment choice: its ALIGN value, label, radio icon and selected icon.
 */
package com.dratevio.school.weex.component

data class AlignInfo(
    val align: ALIGN,
    val content: String,
    val resId: Int,
    val resSel: Int
)
