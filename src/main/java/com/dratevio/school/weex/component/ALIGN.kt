/*
 * Alignment options, each tied to a command string such as justifyCenter.
 */
package com.dratevio.school.weex.component

enum class ALIGN(val value: String) {
    LEFT("justifyLeft"),
    CENTER("justifyCenter"),
    RIGHT("justifyRight")
}
