/*
 * Keeps the conversation list ordered by a numeric sort key and binds each of its three row kinds
 * to its layout. Callers add chat, notice and ad rows through the insertOrUpdate overloads, which
 * remove any earlier copy and place the item by key and time. findPosition and findGatheredItem
 * turn a conversation into a row index for removeItem and other position-based calls. Taps on row
 * parts reach the adapter's child-click listener through the ids registered in convert.
 */
package com.dratevio.school.im.adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dratevio.school.export.ImageLoader
import com.dratevio.school.im.R
import io.rong.imkit.model.UIConversation
import io.rong.imkit.widget.AsyncImageView
import io.rong.imlib.model.Conversation

/**
 * The IM tab's list: ads first, then the three notice boards, then the chats (pinned ones first,
 * newest first). Each chat row carries its pin / read / delete actions.
 */
class ConversationListAdapter(private val context: Context) :
    BaseMultiItemQuickAdapter<AbstractConversationItem, BaseViewHolder>(mutableListOf()) {

    private var callback: ConversationItemOperationCallback? = null

    init {
        addItemType(AbstractConversationItem.TYPE_CONVERSATION, R.layout.im_item_conversation)
        addItemType(AbstractConversationItem.TYPE_SYSTEM, R.layout.im_item_conversation_system)
        addItemType(AbstractConversationItem.TYPE_AD, R.layout.im_item_conversation_ad)
    }

    fun setConversationItemOperationCallback(callback: ConversationItemOperationCallback) {
        this.callback = callback
    }

    fun insertOrUpdate(context: Context, conversations: List<Conversation>) {
        conversations.forEach {
            // Each conversation is wrapped and placed one at a time, with a full refresh after
            // each.
            insertOrUpdate(CommonConversationItem(UIConversation.obtain(context, it, false)))
        }
    }

    fun insertOrUpdate(item: AbstractConversationItem) {
        // Chat rows are matched by conversation type and target id, so a fresh wrapper replaces
        // the old row; other rows are matched by equals.
        val old = when (item) {
            is CommonConversationItem -> item.getUiConversation().let { findPosition(it.conversationType, it.conversationTargetId) }
            else -> data.indexOf(item)
        }
        // Removing first lets the item be placed again; for example, a chat with a newer time
        // moves up within its group. Keys are 0 for ads, 1 plus getSortIndex()/10 for notices
        // (index 3 gives 1.3), 2 for pinned chats and 3 for other chats. A notice stays below the
        // pinned band only while its index is under 10.
        if (old >= 0) data.removeAt(old)
        // Inserts before the first row with a larger key or, among chat rows with the same key,
        // before the first one that is not newer. Example: pinned rows at times 500 and 300 and a
        // new pinned chat at 400 give the index of the 300 row, so the order becomes 500, 400,
        // 300.
        var index = data.indexOfFirst {
            sortKey(it) > sortKey(item) || (sortKey(it) == sortKey(item) && it is CommonConversationItem && item is CommonConversationItem &&
                it.getUiConversation().uiConversationTime <= item.getUiConversation().uiConversationTime)
        }
        // No such row exists, so the item goes at the end.
        if (index < 0) index = data.size
        data.add(index, item)
        notifyDataSetChanged()
    }

    fun insertOrUpdate(ads: List<AdConversationItem>) {
        // The given ads replace all existing ad rows and go to the top in list order; an empty
        // list just removes them.
        data.removeAll { it is AdConversationItem }
        data.addAll(0, ads)
        notifyDataSetChanged()
    }

    fun removeItem(position: Int) {
        // Out-of-range positions, such as -1 from a failed find, are ignored.
        if (position in data.indices) remove(position)
    }

    fun resetUnreadCount(position: Int) {
        (data.getOrNull(position) as? SystemConversationItem)?.unReadCount = 0
        notifyDataSetChanged()
    }

    fun findGatheredItem(type: Conversation.ConversationType): Int = data.indexOfFirst {
        // Returns -1 when no gathered row of that type exists.
        it is CommonConversationItem && it.getUiConversation().conversationType == type && it.getUiConversation().conversationGatherState
    }

    fun findPosition(type: Conversation.ConversationType, targetId: String): Int = data.indexOfFirst {
        it is CommonConversationItem && it.getUiConversation().conversationType == type && it.getUiConversation().conversationTargetId == targetId
    }

    // ads, notices, pinned chats, chats; newer first inside a group
    private fun sortKey(item: AbstractConversationItem): Double = when (item) {
        is AdConversationItem -> 0.0
        is SystemConversationItem -> 1.0 + item.getSortIndex() / 10.0
        is CommonConversationItem -> if (item.getUiConversation().isTop) 2.0 else 3.0
        else -> 4.0
    }

    override fun convert(helper: BaseViewHolder, item: AbstractConversationItem) {
        when (item) {
            is CommonConversationItem -> {
                val conversation = item.getUiConversation()
                // A null icon url falls back to the default portrait.
                helper.getView<AsyncImageView>(R.id.ivPortrait).setAvatar(conversation.iconUrl?.toString(), R.drawable.rc_ic_def_msg_portrait)
                helper.setText(R.id.tvTitle, conversation.uiConversationTitle)
                helper.setText(R.id.tvContent, conversation.conversationContent ?: "")
                helper.setText(R.id.tvTime, time(conversation.uiConversationTime))
                unread(helper.getView(R.id.tvUnread), conversation.unReadMessageCount)
                // The button labels follow state: the pin label switches with isTop, and the read
                // label with whether unread messages remain.
                helper.setText(R.id.tvSetKeepOrCancelTop, if (conversation.isTop) "取消置顶" else "置顶")
                helper.setText(R.id.tvSetRead, if (conversation.unReadMessageCount > 0) "标为已读" else "标为未读")
                // Taps on the row and on its three action buttons go to the adapter's child-click
                // listener with the row position.
                helper.addOnClickListener(R.id.rlConversationItem, R.id.tvSetKeepOrCancelTop, R.id.tvSetRead, R.id.tvDelete)
            }
            is SystemConversationItem -> {
                helper.getView<View>(R.id.ivIcon).setBackgroundResource(item.iconResId)
                helper.setText(R.id.tvTitle, item.labelText)
                helper.setText(R.id.tvContent, item.content)
                helper.setText(R.id.tvTime, item.createDate ?: "")
                unread(helper.getView(R.id.tvUnread), item.unReadCount)
                helper.addOnClickListener(R.id.clSystemItem)
            }
            is AdConversationItem -> {
                // Only the first image is loaded; with no images the view is left as it is.
                item.adData.image?.firstOrNull()?.let { ImageLoader.get().loadUrl(helper.getView<android.widget.ImageView>(R.id.ivAd), it) }
                helper.setText(R.id.tvAdTitle, item.adData.name ?: "")
                helper.setText(R.id.btnAdAction, item.adData.button_title ?: "")
                helper.addOnClickListener(R.id.clAdBottom, R.id.btnAdAction)
            }
        }
    }

    private fun unread(view: TextView, count: Int) {
        // Zero hides the badge; counts above 99 read 99+, so 150 shows as 99+.
        view.visibility = if (count > 0) View.VISIBLE else View.GONE
        view.text = if (count > 99) "99+" else count.toString()
    }

    /**
     * A time of zero or less shows nothing; any other time is formatted with both date and time
     * for the device locale.
     */
    private fun time(time: Long): String =
        if (time <= 0) "" else DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE)

    /**
     * Actions a host runs for a chat row; each is given that row's UIConversation.
     */
    interface ConversationItemOperationCallback {
        fun setTopOrNot(conversation: UIConversation)

        fun setReadOrNot(conversation: UIConversation)

        fun delete(conversation: UIConversation)
    }
}
