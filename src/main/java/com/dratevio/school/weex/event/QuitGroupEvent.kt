package com.dratevio.school.weex.event

/**
 * The user left a self-built group on a Weex page; id is that group's id.
 */
data class QuitGroupEvent(
    val id: String
)
