/*
 * Shows the messages in one conversation that match the current search keyword. onCreate reads a
 * MessageRecord from the intent and fills the header with its name, its match count and the
 * keyword held by SealSearchActivity. It then asks the Rong IM client to search that conversation.
 * The success callback turns each Message found into a MessageRecord with a display name and
 * avatar, and passes the growing list to the adapter. messageRecords is set only in that callback,
 * and the item click listener is attached there too, so row taps always find the list filled.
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

import com.dortaria.android.library.utils.StatusBarUtils
import com.dratevio.school.im.R
import com.dratevio.school.im.adapter.MessageRecordDetailsAdapter
import com.dratevio.school.im.event.MessageRecord
import com.dratevio.school.im.utils.ChatUserInfoHolder

import io.rong.imkit.RongIM
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message

import timber.log.Timber

class MessageRecordDetails : Activity(), View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Stays null until the first search result arrives; after that the same adapter is given new
     * data instead of being rebuilt.
     */
    var adapter: MessageRecordDetailsAdapter? = null
    private var listView: ListView? = null
    private var titleView: TextView? = null
    private var backView: ImageView? = null
    /**
     * Positions in this list match the list view rows one to one, which onItemClick relies on.
     */
    lateinit var messageRecords: ArrayList<MessageRecord>

    private var contentView: TextView? = null
    private var numView: TextView? = null

    /**
     * Only the back icon uses this listener, so any click here closes the screen.
     */
    override fun onClick(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_record_details)
        StatusBarUtils.setStatusBarColor2(this, Color.WHITE)
        StatusBarUtils.setStatusBarLightMode(this, true)
        listView = findViewById<ListView>(R.id.lv_record)
        titleView = findViewById<TextView>(R.id.tv_title)
        backView = findViewById<ImageView>(R.id.iv_back)
        numView = findViewById<TextView>(R.id.tv_num)
        contentView = findViewById<TextView>(R.id.tv_content)
        backView!!.setOnClickListener(this)

        val intent = intent
        // The cast is non-nullable, so a missing extra or one of another type throws here.
        messageRecord = intent.getSerializableExtra("MessageRecordDetails") as MessageRecord

        titleView!!.setText(messageRecord.getName())
        // Joining with an empty string turns the count into text, so setText takes a CharSequence
        // and not an Int resource id.
        numView!!.setText("" + messageRecord.getMatchCount())
        contentView!!.setText(SealSearchActivity.searchKeyword)
        RongIMClient.getInstance()
            .searchMessages(messageRecord.getConversationType(), messageRecord.getTargetId(), SealSearchActivity.searchKeyword, 0, 0, object : RongIMClient.ResultCallback<List<Message>>() {
                override fun onSuccess(messages: List<Message>?) {
                    messageRecords = ArrayList<MessageRecord>()
                    var i = 0
                    val count = messages!!.size
                    while (i < count) {
                        val message = messages[i]
                        val record = MessageRecord()
                        // Uses the first searchable word of the message content as the row's text.
                        val msgConte = message.getContent().getSearchableWord()[0]
                        record.setContent(msgConte)
                        record.setTargetId(message.getTargetId())
                        record.setConversationType(message.getConversationType())
                        record.setSentTime(message.getSentTime())
                        // Private chats look up the user cache first and fall back to Rong's user
                        // info manager. Other conversation types use group info keyed by the
                        // target id. If no source has data, the name and avatar stay unset.
                        if (record.getConversationType().toString().equals("PRIVATE")) {
                            val info = ChatUserInfoHolder.getUserInfo(message.getTargetId())
                            if (info == null) {
                                val user = RongUserInfoManager.getInstance().getUserInfo(message.getTargetId())
                                if (user != null) {
                                    record.setName(user.getName())
                                    record.setEncodedSchemeSpecificPart("https:" + user.getPortraitUri().getEncodedSchemeSpecificPart())
                                }
                            } else {
                                record.setName(info.nickname)
                                record.setEncodedSchemeSpecificPart("https:" + info.avatar)
                            }
                        } else {
                            val bean = ChatUserInfoHolder.getGroupInfo(record.getTargetId())
                            if (bean != null) {
                                record.setName(bean.title)
                                record.setEncodedSchemeSpecificPart(bean.icon)
                            }
                        }
                        messageRecords.add(record)
                        if (adapter == null) {
                            adapter = MessageRecordDetailsAdapter(this@MessageRecordDetails, messageRecords, SealSearchActivity.searchKeyword)
                            listView!!.setAdapter(adapter)
                        } else {
                            adapter!!.updateData(messageRecords, SealSearchActivity.searchKeyword)
                            adapter!!.notifyDataSetChanged()
                        }
                        // Attached only once data exists, so a tap can't index an uninitialized
                        // messageRecords.
                        listView!!.setOnItemClickListener(this@MessageRecordDetails)
                        i++
                    }
                }

                override fun onError(errorCode: RongIMClient.ErrorCode?) {
                    // Failures are only logged under SealSearchActivity's tag, and the list stays
                    // empty.
                    Timber.tag(SealSearchActivity.tag).e("错误码: %d, 错误内容: %s", errorCode!!.getValue(), errorCode.getMessage())
                }
            })
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        // The row position indexes messageRecords directly. The record's type, target, name and
        // sent time are passed on to open that conversation.
        RongIM.getInstance().startConversation(this@MessageRecordDetails, messageRecords.get(position).getConversationType(), messageRecords[position].getTargetId(), messageRecords[position].getName(), messageRecords[position].getSentTime())
    }

    /**
     * Gets a placeholder value at construction, and onCreate replaces it with the record from the
     * intent before any use.
     */
    private var messageRecord: MessageRecord = MessageRecord()
}
