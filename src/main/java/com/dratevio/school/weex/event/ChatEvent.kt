/*
 * Holds a target id, a conversation type and a nullable title that defaults to empty.
 */
package com.dratevio.school.weex.event

data class ChatEvent(
    val targetId: String,
    val conversationType: String,
    val title: String? = ""
)
