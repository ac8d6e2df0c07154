/*
 * Wraps a UIConversation as a list item whose equality and hash depend only on the conversation
 * target id. Two items for the same target are equal even if their other conversation fields
 * differ.
 */
package com.dratevio.school.im.adapter

import io.rong.imkit.model.UIConversation

class CommonConversationItem(private val uiConversation: UIConversation) : AbstractConversationItem() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a subclass instance is never equal to this class.
        if (javaClass != other?.javaClass) return false
        other as CommonConversationItem
        if (uiConversation.conversationTargetId != other.uiConversation.conversationTargetId) return false
        return true
    }

    override fun hashCode(): Int {
        // A null target id hashes to 0, matching the case where equals compares two null ids.
        return uiConversation.conversationTargetId?.hashCode() ?: 0
    }

    override fun getItemType(): Int = 123

    fun getUiConversation(): UIConversation = uiConversation

}
