package com.dratevio.school.weex.event

/**
 * A friend was deleted on a Weex page; id is that user's id.
 */
data class DeleteUserEvent(
    val id: String
)
