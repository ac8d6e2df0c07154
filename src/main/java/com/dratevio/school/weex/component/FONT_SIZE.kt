/*
 * Three font size levels, each with an integer size.
 */
package com.dratevio.school.weex.component

enum class FONT_SIZE(val size: Int) {
    /**
     * 小
     */
    SMALL(3),

    /**
     * 中
     */
    MEDIUM(4),

    /**
     * 大
     */
    BIG(5)
}
