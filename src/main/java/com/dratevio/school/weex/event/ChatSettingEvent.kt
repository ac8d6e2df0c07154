/*
 * Groups an id, a chat type, an integer status and a status type, all required.
 */
package com.dratevio.school.weex.event

data class ChatSettingEvent(
    val id: String,
    val chatType: String,
    val status: Int,
    val statusType: String
)
