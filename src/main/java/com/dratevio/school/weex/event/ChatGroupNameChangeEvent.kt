/*
 * Wraps a single required group name string in a value-compared data class.
 */
package com.dratevio.school.weex.event

data class ChatGroupNameChangeEvent(
    val groupName: String
)
