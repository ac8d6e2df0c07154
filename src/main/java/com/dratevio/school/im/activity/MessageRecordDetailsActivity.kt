/*
 * Shows the search hits inside one conversation. It reads a MessageRecord from the intent extra
 * "MessageRecordDetails" and shows its name and match count. It also shows the keyword kept in
 * SealSearchActivity's companion. It then asks RongIMClient for the messages in that conversation
 * that match the keyword. Each hit becomes a new MessageRecord, named from ChatUserInfoHolder or,
 * for private chats, from RongUserInfoManager, and is fed into MessageRecordDetailsAdapter.
 * Tapping a row opens that conversation with the hit's sent time, and the back icon finishes the
 * screen. The keyword must still be set on the search screen when this screen opens.
 */
package com.dratevio.school.im.activity

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.dratevio.school.common.models.UserInfo
import com.dratevio.school.im.R
import com.dratevio.school.im.adapter.MessageRecordDetailsAdapter
import com.dratevio.school.im.event.MessageRecord
import com.dratevio.school.im.model.GroupInfoBean
import com.dratevio.school.im.utils.ChatUserInfoHolder
import com.dratevio.school.utils.StatusBarUtils

import io.rong.imkit.RongIM
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

import timber.log.Timber

/**
 * ClassName     MessageRecordDetailsActivity
 * Description   消息记录详情
 */
class MessageRecordDetailsActivity : Activity(), View.OnClickListener,
    AdapterView.OnItemClickListener {
    private var listView: ListView? = null
    private var tv_title: TextView? = null
    private var iv_back: ImageView? = null
    private var tv_num: TextView? = null
    private var tv_content: TextView? = null
    /**
     * Assigned only in the search callback. onItemClick can index it because the row click
     * listener is attached in that same callback, after the assignment.
     */
    lateinit var messageRecords: ArrayList<MessageRecord>
    var messageRecordDetailsAdapter: MessageRecordDetailsAdapter? = null
    private var messageRecord: MessageRecord = MessageRecord()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_record_details)
        StatusBarUtils.setColor(this, Color.WHITE)
        StatusBarUtils.setStatusBarBlackColor(this, true);
        listView = findViewById(R.id.lv_record)
        tv_title = findViewById(R.id.tv_title)
        iv_back = findViewById(R.id.iv_back)
        tv_num = findViewById(R.id.tv_num)
        tv_content = findViewById(R.id.tv_content)
        iv_back?.setOnClickListener(this)
        // The non-null cast throws if the extra is missing or is not a MessageRecord.
        messageRecord =
            intent.getSerializableExtra("MessageRecordDetails") as MessageRecord
        tv_title?.text = messageRecord.name
        tv_num?.text = messageRecord.matchCount.toString() + ""
        // SealSearchActivity sets this when a new keyword is submitted and clears it in its
        // onDestroy.
        tv_content?.text = SealSearchActivity.Companion.sContent
        /**
         * 根据关键字，返回该会话中满足条件的消息。
         * count 与 beginTime 均传 0。
         */
        RongIMClient.getInstance().searchMessages(
            messageRecord.conversationType,
            messageRecord.targetId,
            SealSearchActivity.Companion.sContent,
            0,
            0,
            object : RongIMClient.ResultCallback<List<Message?>>() {
                override fun onSuccess(list: List<Message?>) {
                    // A new list on each callback, so a repeated callback replaces the rows rather
                    // than appending to them.
                    messageRecords = ArrayList()
                    var i = 0
                    while (i < list.size) {
                        val messageRecord = MessageRecord()
                        // The row text is the first searchable word of the message content.
                        messageRecord.content = (list[i]!!
                            .content.searchableWord[0] as String)
                        messageRecord.targetId = list[i]!!.targetId
                        messageRecord.conversationType = list[i]!!.conversationType
                        messageRecord.sentTime = list[i]!!.sentTime
                        if (messageRecord.conversationType == Conversation.ConversationType.PRIVATE) {
                            val targetId = list[i]!!.targetId
                            val privateChatUser: UserInfo? =
                                ChatUserInfoHolder.getPrivateChatUser(targetId)
                            // Not held locally, so the name and portrait come from the
                            // RongUserInfoManager cache. If that also returns null, name and
                            // avatar keep their MessageRecord defaults.
                            if (privateChatUser == null) {
                                val selectPrivateChatUser =
                                    RongUserInfoManager.getInstance()
                                        .getUserInfo(list[i]!!.targetId)
                                if (selectPrivateChatUser != null) {
                                    messageRecord.name = selectPrivateChatUser.name
                                    messageRecord.encodedSchemeSpecificPart =
                                        selectPrivateChatUser.portraitUri.toString()
                                }
                            } else {
                                // A remark name, when set, takes priority over the nickname.
                                val userName: String =
                                    if (privateChatUser.markname == null) privateChatUser.nickname else privateChatUser.markname!!
                                messageRecord.name = userName
                                messageRecord.encodedSchemeSpecificPart =
                                    privateChatUser.avatar
                            }
                        } else {
                            // Every non-private conversation type is looked up as a group. A group
                            // that is not held leaves name and avatar at their defaults.
                            val groupInfo: GroupInfoBean? =
                                ChatUserInfoHolder.getGroupInfo(messageRecord.targetId)
                            if (groupInfo != null) {
                                messageRecord.name = groupInfo.title
                                messageRecord.encodedSchemeSpecificPart = groupInfo.icon
                            }
                        }
                        messageRecords.add(messageRecord)
                        // The adapter is built on the first hit and refreshed after each later
                        // one. For 3 hits it is created once, then updated and notified twice.
                        // With no hits no adapter is set and the list stays empty.
                        if (messageRecordDetailsAdapter == null) {
                            messageRecordDetailsAdapter =
                                MessageRecordDetailsAdapter(
                                    messageRecords,
                                    SealSearchActivity.Companion.sContent
                                )
                            listView?.adapter = messageRecordDetailsAdapter
                        } else {
                            messageRecordDetailsAdapter?.setAmountDetailList(
                                messageRecords, SealSearchActivity.Companion.sContent
                            )
                            messageRecordDetailsAdapter?.notifyDataSetChanged()
                        }
                        // Set once per hit, so with zero hits rows never get a click listener.
                        listView?.onItemClickListener = this@MessageRecordDetailsActivity
                        i++
                    }
                }

                override fun onError(e: RongIMClient.ErrorCode) {
                    // On failure only the code and message are logged, and the list remains empty.
                    Timber.tag(TAG).e("错误码: %d, 错误内容: %s", e.getValue(), e.message)
                }
            })
    }

    override fun onClick(v: View) {
        finish()
    }

    /**
     * The position indexes messageRecords directly, because the adapter was given that same list
     * in the same order.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        RongIM.getInstance().startConversation(
            this@MessageRecordDetailsActivity,
            messageRecords[position].conversationType,
            messageRecords[position].targetId,
            messageRecords[position].name,
            messageRecords[position].sentTime
        )
    }

    companion object {
        const val TAG = "MessageRecordDetail"
    }
}
