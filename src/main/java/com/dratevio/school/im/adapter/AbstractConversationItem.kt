/*
 * Base for multi-type list entries, with three item type codes named for conversation, system and
 * ad rows.
 */
package com.dratevio.school.im.adapter

import com.chad.library.adapter.base.entity.MultiItemEntity

abstract class AbstractConversationItem : MultiItemEntity {
    companion object {

        const val TYPE_CONVERSATION = 123

        const val TYPE_SYSTEM = 789

        const val TYPE_AD = 456
    }
}
