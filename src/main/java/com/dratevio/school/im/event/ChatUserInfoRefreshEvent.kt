/*
 * Event carrying a target id, optional conversation type and title.
 */
package com.dratevio.school.im.event

import io.rong.imlib.model.Conversation

class ChatUserInfoRefreshEvent(
        val targetId: String,
        val conversationType: Conversation.ConversationType?,
        val title: String?
)
