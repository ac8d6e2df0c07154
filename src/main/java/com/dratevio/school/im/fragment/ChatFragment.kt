package com.dratevio.school.im.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.TextView
import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.im.R
import com.dratevio.school.im.ad.AdMessage
import com.dratevio.school.im.adapter.ChatMessageListAdapter
import com.dratevio.school.im.listener.ConversationListViewScrollListener
import com.dratevio.school.im.service.IMService
import com.dratevio.school.im.service.SchoolService
import com.dratevio.school.im.utils.ChatUserInfoHolder
import com.dratevio.school.im.utils.GroupInfoFilterHelper
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.weex.event.ChatSettingEvent
import io.rong.imkit.RongExtension
import io.rong.imkit.RongIM
import io.rong.imkit.fragment.IHistoryDataResultCallback
import io.rong.imkit.fragment.UriFragment
import io.rong.imkit.model.Event
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.AutoRefreshListView
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * The chat of one conversation: the message list (history, new and sent messages, recall and delete)
 * and the input bar with its plugins; configured by rong://<pkg>/conversation/<type>?targetId=.
 */
class ChatFragment : UriFragment() {

    companion object {
        private const val TAG = "ChatFragment"
        private const val HISTORY_COUNT = 20
    }

    var isCallFinish = false
    var firstUnreadMessage: Message? = null
    var unReadCount = 0
    var unreadMsgLayout: View? = null
        private set
    lateinit var conversationType: Conversation.ConversationType
        private set
    var targetId: String = ""
        private set
    var indexMessageTime = 0L
    var hasMoreLocalMessagesDown = false
        private set
    var messageAdapter: ChatMessageListAdapter? = null
        private set
    var autoRefreshListView: AutoRefreshListView? = null
        private set
    var isClickUnread = false

    private var extension: RongExtension? = null
    private val scrollListeners = mutableListOf<ConversationListViewScrollListener>()

    /** "See only him" set or cleared in the message menu: the list is loaded again through the filter. */
    private val filterListener = object : GroupInfoFilterHelper.FilterConditionChangedListener {
        override fun onFilterConditionChanged() {
            messageAdapter?.clear()
            getHistoryMessage(conversationType, targetId, HISTORY_COUNT, AutoRefreshListView.Mode.START, 1, -1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.im_fragment_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        autoRefreshListView = view.findViewById(R.id.rc_list)
        unreadMsgLayout = view.findViewById(R.id.rc_unread_message_layout)
        extension = view.findViewById(R.id.rc_extension)
        messageAdapter = ChatMessageListAdapter(requireContext())
        autoRefreshListView?.adapter = messageAdapter
        autoRefreshListView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(v: AbsListView?, state: Int) = scrollListeners.forEach { it.onScroll() }
            override fun onScroll(v: AbsListView?, first: Int, visible: Int, total: Int) = Unit
        })
        unreadMsgLayout?.setOnClickListener {
            it.visibility = View.GONE
            ScrollToUnreadAnimationListener(this).onAnimationEnd(android.view.animation.AlphaAnimation(1f, 0f))
        }
        io.rong.eventbus.EventBus.getDefault().register(this)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun initFragment(uri: Uri?) {
        uri ?: return
        conversationType = Conversation.ConversationType.valueOf(uri.lastPathSegment!!.uppercase())
        targetId = uri.getQueryParameter("targetId") ?: ""
        extension?.setFragment(this)
        extension?.setConversation(conversationType, targetId)
        GroupInfoFilterHelper.addFilterConditionChangedListener(filterListener)
        loadSubTitle()
        RongIMClient.getInstance().getUnreadCount(conversationType, targetId, object : RongIMClient.ResultCallback<Int>() {
            override fun onSuccess(count: Int?) {
                unReadCount = count ?: 0
                RongIMClient.getInstance().getTheFirstUnreadMessage(conversationType, targetId, FirstUnreadMessageCallback(this@ChatFragment))
            }

            override fun onError(e: RongIMClient.ErrorCode) = Unit
        })
        getHistoryMessage(conversationType, targetId, HISTORY_COUNT, AutoRefreshListView.Mode.START, 1, -1)
        if (conversationType == Conversation.ConversationType.GROUP) loadGroupMembers()
        sendReadReceipt()
    }

    /**
     * Loads history into the list; mode END (from the first unread message) keeps the newer messages too.
     */
    fun getHistoryMessage(type: Conversation.ConversationType, targetId: String, count: Int, mode: AutoRefreshListView.Mode, scrollMode: Int, messageId: Int) {
        val callback = IHistoryDataResultCallback<List<Message>> { messages ->
            val adapter = messageAdapter ?: return@IHistoryDataResultCallback
            messages?.reversed()?.filter { isShown(it) }?.forEach { if (adapter.findPosition(it.messageId.toLong()) < 0) adapter.add(UIMessage.obtain(it)) }
            adapter.notifyDataSetChanged()
            autoRefreshListView?.setSelection(if (scrollMode == 2) 0 else adapter.count - 1)
        }
        if (mode == AutoRefreshListView.Mode.END && firstUnreadMessage != null) {
            hasMoreLocalMessagesDown = true
            RongIMClient.getInstance().getHistoryMessages(type, targetId, firstUnreadMessage!!.sentTime, count, Int.MAX_VALUE,
                HistoryMessageWithTimeCallback(callback, this))
        } else {
            RongIMClient.getInstance().getHistoryMessages(type, targetId, messageId, count, HistoryMessageCallback(callback))
        }
    }

    fun insertAdData(adItem: AdItem) {
        val content = AdMessage.obtain(adItem.id, adItem.name, adItem.advertiser_logo, adItem.image?.firstOrNull(), adItem.link, null)
        RongIMClient.getInstance().insertIncomingMessage(conversationType, targetId, targetId, Message.ReceivedStatus(true),
            content, System.currentTimeMillis(), object : RongIMClient.ResultCallback<Message>() {
                override fun onSuccess(message: Message?) {
                    message?.let { add(it) }
                }

                override fun onError(e: RongIMClient.ErrorCode) = Unit
            })
    }

    fun registerOnConversationListScrollListener(listener: ConversationListViewScrollListener) {
        scrollListeners.add(listener)
    }

    fun showSoftInput() {
        val input = extension?.inputEditText ?: return
        input.requestFocus()
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }

    fun showUnreadMsgLayout() {
        unreadMsgLayout?.visibility = View.VISIBLE
    }

    fun refreshUnreadUI() {
        unreadMsgLayout?.findViewById<TextView>(R.id.rc_unread_message_count)?.text = unReadCount.toString()
    }

    fun saveSendReadReceiptStatusToSp(status: Boolean, time: Long) {
        SPUtils.put(requireContext(), "readReceipt_$targetId", if (status) time else 0L)
    }

    fun removeSendReadReceiptStatusToSp() {
        SPUtils.remove(requireContext(), "readReceipt_$targetId")
    }

    fun onResendItemClick(message: Message) {
        RongIM.getInstance().sendMessage(message, null, null, InitFragmentSendCallback())
    }

    /**
     * Settings of this chat changed on the chat settings page: a pin goes to the IM kit.
     */
    fun onEventMainThread(event: ChatSettingEvent) {
        if (event.id == targetId && event.statusType == "isTop") {
            RongIM.getInstance().setConversationToTop(conversationType, targetId, event.status == 1, null)
        }
    }

    fun onEventMainThread(message: Message) {
        if (isMine(message)) add(message)
    }

    fun onEventMainThread(event: Event.OnReceiveMessageEvent) {
        if (!isMine(event.message)) return
        add(event.message)
        RongIM.getInstance().clearMessagesUnreadStatus(conversationType, targetId, null)
        sendReadReceipt()
    }

    fun onEventMainThread(event: Event.MessageRecallEvent) {
        replace(event.messageId) { it.content = event.recallNotificationMessage }
    }

    fun onEventMainThread(event: Event.RemoteMessageRecallEvent) {
        replace(event.messageId) { it.content = event.recallNotificationMessage }
    }

    fun onEventMainThread(event: Event.MessageDeleteEvent) {
        val adapter = messageAdapter ?: return
        event.messageIds.forEach { id -> adapter.findPosition(id.toLong()).takeIf { it >= 0 }?.let { adapter.remove(it) } }
        adapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        extension?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        io.rong.eventbus.EventBus.getDefault().unregister(this)
        GroupInfoFilterHelper.removeFilterConditionChangedListener(filterListener)
        super.onDestroyView()
    }

    private fun isMine(message: Message) =
        message.conversationType == conversationType && message.targetId == targetId

    /** Whether the message shows: all do, unless "see only him" limits this chat to one sender. */
    private fun isShown(message: Message) =
        GroupInfoFilterHelper.getSeeOne(targetId)?.let { it == message.senderUserId } ?: true

    private fun add(message: Message) {
        val adapter = messageAdapter ?: return
        val position = adapter.findPosition(message.messageId.toLong())
        if (position < 0 && isShown(message)) adapter.add(UIMessage.obtain(message))
        adapter.notifyDataSetChanged()
        autoRefreshListView?.setSelection(adapter.count - 1)
    }

    private fun replace(messageId: Int, change: (Message) -> Unit) {
        val adapter = messageAdapter ?: return
        val position = adapter.findPosition(messageId.toLong())
        if (position < 0) return
        change(adapter.getItem(position).message)
        adapter.notifyDataSetChanged()
    }

    private fun sendReadReceipt() {
        if (conversationType != Conversation.ConversationType.PRIVATE) return
        RongIMClient.getInstance().getConversation(conversationType, targetId, object : RongIMClient.ResultCallback<Conversation>() {
            override fun onSuccess(conversation: Conversation?) {
                conversation ?: return
                RongIMClient.getInstance().sendReadReceiptMessage(conversationType, targetId, conversation.sentTime,
                    ReadReceiptSendCallback(this@ChatFragment, conversation))
            }

            override fun onError(e: RongIMClient.ErrorCode) = Unit
        })
    }

    /**
     * The subtitle under the chat's title, for ChatActivity: the other user's school and role, or the group's school and class.
     */
    private fun loadSubTitle() {
        val service = XRetrofitManager.Get()[SchoolService::class.java]
        val subTitle = when (conversationType) {
            Conversation.ConversationType.PRIVATE -> service.getPrivateChatSubTitle(mapOf("target_user_id" to targetId), GlobalTokenHolder.getAccessToken())
                .map { ResponseHandler.handleResponse(it).title ?: "" }
            Conversation.ConversationType.GROUP -> service.getGroupChatSubTitle(mapOf("group_id" to targetId), GlobalTokenHolder.getAccessToken())
                .map { ResponseHandler.handleResponse(it).subtitle ?: "" }
            else -> return
        }
        subTitle.compose(RxHelper.applyDefaultSchedulers())
            .subscribe({ EventBus.getDefault().post(it) }, { Timber.tag(TAG).e(it) })
    }

    /**
     * Group members (for names, roles and mentions) from the group's member list and the school's member data.
     */
    private fun loadGroupMembers() {
        val groupId = targetId
        XRetrofitManager.Get()[IMService::class.java]
            .getGroupMemberInfoList(groupId, GlobalTokenHolder.getAccessToken())
            .map { ResponseHandler.handleResponse(it) }
            .flatMap { data ->
                ChatUserInfoHolder.setGroupMemberInfo(groupId, data)
                val body = mapOf<String, Any>("data" to mapOf("items" to (data.group_members?.data?.items ?: emptyList()).map { it.user_id }))
                XRetrofitManager.Get()[SchoolService::class.java].getSchoolMembers(GlobalTokenHolder.getAccessToken(), body = body)
            }
            .map { ResponseHandler.handleResponse(it) }
            .compose(RxHelper.applyDefaultSchedulers())
            .subscribe({ ChatUserInfoHolder.setGroupMemberInfo(groupId, it) }, { Timber.tag(TAG).e(it) })
    }
}
