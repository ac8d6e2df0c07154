/*
 * Extends the imkit message list adapter so that, after the base class binds a chat row, the row's
 * role badge, bubble colours and read-status label are adjusted by the message's content type and
 * direction. Received messages whose object name matches the "RC:…Msg" pattern look up the
 * sender's group member info and the group info through ChatUserInfoHolder. handleFlagDisplay then
 * picks a badge from the group type and the member's type or identity. Last, private conversations
 * have their read-status views hidden whatever the branches did, except when the AdMessage branch
 * returns early.
 */
package com.dratevio.school.im.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.im.R
import com.dratevio.school.im.ad.AdMessage
import com.dratevio.school.im.model.GroupInfoBean
import com.dratevio.school.im.model.GroupMemberInfoBean
import com.dratevio.school.im.plugin.BusinessCardMessage
import com.dratevio.school.im.utils.ChatUserInfoHolder

import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.adapter.MessageListAdapter
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import io.rong.imlib.model.UnknownMessage
import io.rong.message.ImageMessage
import io.rong.message.RecallNotificationMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage

class ChatMessageListAdapter(context: Context) : MessageListAdapter(context) {

    override fun bindView(v: View, position: Int, data: UIMessage?) {
        // The base class fills the row first, so every change below overrides what it set; running
        // these steps before it would let it overwrite them.
        super.bindView(v, position, data)
        // A null item still gets the base binding but no adjustments.
        val uiMessage = data ?: return
        val conversationType = uiMessage.conversationType

        // tvFlag and readStatus are used without null checks, so the row layouts must contain
        // them; sentContent and editText are accessed null-safely.
        val tvFlag = v.findViewById<TextView>(R.id.tvFlag)
        val sentContent = v.findViewById<TextView>(android.R.id.text1) // 已发送消息文本内容
        val tvMessageName = v.findViewById<TextView>(R.id.rc_title)    // 接收到的消息类型名称：[拼图消息]，[语音消息]，[请求语音聊天]
        val editText = v.findViewById<View>(R.id.rc_edit)              // 消息编辑状态：草稿和@
        val readStatus = v.findViewById<TextView>(R.id.rc_read_receipt_status) // 消息已读未读状态
        val progressBar = v.findViewById<View>(R.id.rc_progress)             // 消息发送状态：发送中和发送失败

        // Rows are recycled, so each branch resets the badge and read-status views rather than
        // relying on their previous state.
        when (val content: MessageContent = uiMessage.message.content) {
            is UnknownMessage,
            is RecallNotificationMessage -> {
                tvFlag.visibility = View.GONE
                progressBar.visibility = View.GONE
                tvFlag.text = null
                readStatus.visibility = View.GONE
                readStatus.text = null
                editText?.visibility = View.GONE
            }
            is AdMessage -> {
                readStatus.text = null
                readStatus.visibility = View.GONE
                tvFlag.visibility = View.GONE
                tvFlag.text = null
                // If the tag is not the imkit ViewHolder, bindView returns here, which also skips
                // the private-chat block at the end.
                val tag = v.tag
                if (tag !is ViewHolder) return
                val holder: ViewHolder = tag
                // 设置头像
                if (holder.leftIconView != null) {
                    // The ad's logo becomes the avatar, with the default portrait drawable as
                    // fallback.
                    holder.leftIconView.setAvatar(
                        content.logo, io.rong.imkit.R.drawable.rc_cs_default_portrait
                    )
                }
                // 设置昵称
                if (holder.nameView != null) {
                    holder.nameView.setVisibility(View.VISIBLE)
                }
                if (holder.nameView != null) {
                    holder.nameView.setText(content.title)
                }
            }
            else -> {
                if (uiMessage.messageDirection == Message.MessageDirection.RECEIVE) {
                    // 左边
                    sentContent?.setTextColor(ContextCompat.getColor(ContextHolder.getContext(), R.color.c_333333))
                    sentContent?.setBackgroundResource(R.drawable.rc_ic_bubble_left_bg)
                    // 仅用于群聊显示群昵称（群身份图标），其他角标都不显示
                    val objectName = uiMessage.objectName
                    // For example "RC:TxtMsg" passes this check, while an object name without the
                    // "RC:" prefix or the "Msg" suffix gets no badge.
                    if (objectName != null && objectName.startsWith("RC:") && objectName.endsWith("Msg")) {
                        // The conversation target id is used as the group id, so when no group
                        // info comes back, handleFlagDisplay takes its else branch and hides the
                        // badge.
                        val groupId = uiMessage.targetId
                        val userId = uiMessage.senderUserId
                        val groupMemberInfo = ChatUserInfoHolder.getGroupMemberInfo(groupId, userId)
                        val groupInfo = ChatUserInfoHolder.getGroupInfo(uiMessage.targetId)
                        handleFlagDisplay(groupMemberInfo, groupInfo, tvFlag, tvMessageName)
                    } else {
                        tvFlag.visibility = View.GONE
                        tvFlag.text = null
                    }
                    // Received messages never show a read-status label.
                    readStatus.text = null
                    readStatus.visibility = View.GONE
                } else {
                    // 右边
                    sentContent?.setTextColor(Color.WHITE)
                    sentContent?.setBackgroundResource(R.drawable.rc_ic_bubble_right_bg)
                    // In both branches the read-status view stays hidden; only the text differs
                    // between these four content types and the rest.
                    if (content is TextMessage || content is ImageMessage || content is VoiceMessage || content is BusinessCardMessage) {
                        // TODO 显示已读状态
                        readStatus.text = "0人已读"
                        readStatus.visibility = View.GONE
                    } else {
                        readStatus.text = null
                        readStatus.visibility = View.GONE
                    }
                    // Sent messages never show a role badge.
                    tvFlag.visibility = View.GONE
                    tvFlag.text = null
                }
            }
        }

        // 统一修改单聊的已读未读消息状态
        if (conversationType == Conversation.ConversationType.PRIVATE) {
            readStatus.text = null
            readStatus.visibility = View.GONE
            val tag = v.getTag()
            if (tag is ViewHolder) {
                tag.readReceipt?.visibility = View.GONE
            }
        }
    }

    /**
     * Chooses the badge from the group's numeric type and writes the member description into the
     * title view. A null group info falls through to the else branch.
     */
    private fun handleFlagDisplay(
        member: GroupMemberInfoBean?, groupInfo: GroupInfoBean?, tvFlag: TextView, tvTitle: TextView
    ) {
        when (groupInfo?.type) {
            0 -> {
                // Only these three member type strings produce a visible badge; any other value,
                // or a null member, hides it.
                when (member?.type) {
                    "headmaster" -> {
                        tvFlag.text = "班主任"
                        tvFlag.visibility = View.VISIBLE
                    }
                    "teacher" -> {
                        tvFlag.text = "老师"
                        tvFlag.visibility = View.VISIBLE
                    }
                    "principal" -> {
                        tvFlag.text = "园长"
                        tvFlag.visibility = View.VISIBLE
                    }
                    else -> {
                        tvFlag.text = null
                        tvFlag.visibility = View.GONE
                    }
                }
                // A non-empty description implies member is non-null, so the cast below always
                // yields desc. When desc is empty, tvTitle keeps whatever text it already had.
                if (!member?.desc.isNullOrEmpty()) {
                    val text = if (member is GroupMemberInfoBean) member.desc.toString() else ""
                    tvTitle.text = text
                }
            }

            // Groups of type 1 never show a badge.
            1 -> {
                tvFlag.visibility = View.GONE
                tvFlag.text = null
            }

            2 -> {
                // Only the exact, case-sensitive identity "Admin" gets the group-owner badge.
                if (member?.identity == "Admin") {
                    tvFlag.text = "群主"
                    tvFlag.visibility = View.VISIBLE
                } else {
                    tvFlag.visibility = View.GONE
                    tvFlag.text = null
                }
            }

            else -> {
                tvFlag.visibility = View.GONE
                tvFlag.text = null
            }
        }
    }

}
