/*
 * Bundles required user id, nickname, avatar and description strings, compared by value.
 */
package com.dratevio.school.weex.event

data class ContactSelectEvent(
        val userId:String,
        val nickname:String,
        val avatar:String,
        val desc:String
)
