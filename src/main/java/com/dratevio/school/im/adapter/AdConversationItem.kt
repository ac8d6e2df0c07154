package com.dratevio.school.im.adapter

import com.dratevio.school.ad.model.AdItem

/**
 * An ad shown as a row of the conversation list.
 */
class AdConversationItem(val adData: AdItem) : AbstractConversationItem() {

    override fun getItemType(): Int = TYPE_AD
}
