/*
 * Represents one fixed system conversation entry whose identity is its ItemType. The label and
 * icon are taken from that type, while the content, the unread count and the times are mutable
 * fields that clear resets.
 */
package com.dratevio.school.im.adapter

class SystemConversationItem(
    val itemType_2: ItemType,
    var content: String,
    var unReadCount: Int = 0,
    var createDate: String? = null,
    var latestMessageTime: Long = 0L,
    var welcomeContent: String? = null,
    var schoolUrl: String? = null
) : AbstractConversationItem() {

    /**
     * Both values are read from the type once, at construction.
     */
    val labelText: String = itemType_2.labelText
    val iconResId: Int = itemType_2.iconResId

    /**
     * Every instance reports the same view type, 789.
     */
    override fun getItemType(): Int = 789

    /**
     * Two items are equal when they share an ItemType, whatever their content, and hashCode
     * follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SystemConversationItem
        return itemType_2 == other.itemType_2
    }

    override fun hashCode(): Int {
        return itemType_2.hashCode()
    }

    // ======================== 清空数据 ========================
    fun clear() {
        // Resets the message state but keeps welcomeContent and schoolUrl.
        content = ""
        unReadCount = 0
        createDate = null
        latestMessageTime = 0L
    }

    // ======================== 排序序号 ========================
    fun getSortIndex(): Int = when (itemType_2) {
        ItemType.TYPE_CLASS_NEWS -> 1
        ItemType.TYPE_SCHOOL_NEWS -> 2
        ItemType.TYPE_SYSTEM_NOTIFICATION -> 3
    }
}
