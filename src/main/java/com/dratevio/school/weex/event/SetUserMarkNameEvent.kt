/*
 * Pairs a required id with a required mark name, both immutable and compared by value.
 */
package com.dratevio.school.weex.event

data class SetUserMarkNameEvent(
    val id: String,
    val markName: String
)
