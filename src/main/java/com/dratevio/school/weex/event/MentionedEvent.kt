/*
 * Wraps a single required target id string in a value-compared data class.
 */
package com.dratevio.school.weex.event

data class MentionedEvent(val targetId: String)
