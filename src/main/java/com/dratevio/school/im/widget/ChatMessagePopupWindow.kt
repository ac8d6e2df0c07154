/*
 * Builds the long-press action popup for one chat message and runs the chosen action through the
 * RongIM SDK. The init block inflates the layout, wires every action view to this class's onClick,
 * and decides which actions show from the message's content type, direction, conversation type,
 * send status and age. The "see only" toggle reads and writes a per-conversation filter in
 * GroupInfoFilterHelper, keyed by the message's targetId. onAnchorTop and onAnchorBottom swap two
 * arrow views so the pointer faces the anchored message. Each click handler dismisses the popup
 * before doing its work.
 */
package com.dratevio.school.im.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dratevio.school.common.toastDefault
import com.dratevio.school.im.R
import com.dratevio.school.im.utils.GroupInfoFilterHelper
import com.dratevio.school.utils.ClipBoardUtils
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.module.CommonWeexModule
import io.rong.common.RLog
import io.rong.imkit.RongIM
import io.rong.imkit.manager.AudioPlayManager
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.RongIMClient
import io.rong.imlib.location.message.RealTimeLocationStartMessage
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UnknownMessage
import io.rong.message.HandshakeMessage
import io.rong.message.NotificationMessage
import io.rong.message.PublicServiceMultiRichContentMessage
import io.rong.message.PublicServiceRichContentMessage
import io.rong.message.RecallNotificationMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AlphaConfig
import razerdp.util.animation.AnimationHelper

/**
 * Chat message弹窗
 *
 */
class ChatMessagePopupWindow(context: Context, private val message: Message) : BasePopupWindow(context), View.OnClickListener {

    /**
     * Both arrows are assigned in initViews during construction. The anchor callbacks dereference
     * them with !!, so they rely on the layout containing these ids.
     */
    private var ivUp: View? = null
    private var ivDown: View? = null
    private var chatMessageOperationCallback: ChatMessageOperationCallback? = null

    /**
     * setContentView must run before initViews, because every findViewById there searches the
     * inflated popup content.
     */
    init {
        setContentView(onCreateContentView())
        setOutSideDismiss(true)
        setBackPressEnable(true)
        initViews()
    }

    private fun initViews() {
        // 只看他
        val tvSeeOnlyOne = findViewById<TextView>(R.id.tvSeeOnlyOne)
        // A non-null value means this conversation is already filtered to one sender. The button
        // then offers to show everyone again, with the "no see" icon and a blue label. Otherwise
        // it offers to filter, with a white label.
        val seeOneUserId = GroupInfoFilterHelper.getSeeOne(message.targetId)
        if (seeOneUserId != null) {
            var drawable = ContextCompat.getDrawable(context, R.mipmap.im_icon_chat_nosee)
            drawable?.let {
                // setCompoundDrawables draws nothing for a drawable without bounds, so the
                // intrinsic size is set first.
                it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
                tvSeeOnlyOne.setCompoundDrawables(null, it, null, null)
            }
            tvSeeOnlyOne.setTextColor(ContextCompat.getColor(context, R.color.c_0084FF))
            tvSeeOnlyOne.setText(R.string.im_chat_message_popup_see_all)
        } else {
            var drawable = ContextCompat.getDrawable(context, R.mipmap.im_icon_chat_see)
            drawable?.let {
                it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
                tvSeeOnlyOne.setCompoundDrawables(null, it, null, null)
            }
            tvSeeOnlyOne.setTextColor(Color.WHITE)
            tvSeeOnlyOne.setText(R.string.im_chat_message_popup_see_only)
        }
        tvSeeOnlyOne.setOnClickListener(this)

        // 复制
        val tvCopy = findViewById<View>(R.id.tvCopy)
        tvCopy.setOnClickListener(this)

        // 撤回
        val tvWithDraw = findViewById<View>(R.id.tvWithDraw)
        tvWithDraw.setOnClickListener(this)

        // 转发
        val tvForward = findViewById<View>(R.id.tvForward)
        tvForward.setOnClickListener(this)

        // 删除
        val tvDelete = findViewById<View>(R.id.tvDelete)
        tvDelete.setOnClickListener(this)

        ivUp = findViewById(R.id.ivUp)
        ivDown = findViewById(R.id.ivDown)

        // Visibility is decided after all listeners are attached. A hidden action keeps its
        // listener but cannot be clicked.
        setSeeOnlyOneVisibility(tvSeeOnlyOne)
        setCopyVisibility(tvCopy)
        setWithDrawVisibility(tvWithDraw)
        setForwardVisibility(tvForward)
        setDeleteVisibility(tvDelete)
    }

    /**
     * 只看他，只在群聊的接收消息时才会起作用
     */
    private fun setSeeOnlyOneVisibility(tvSeeOnlyOne: TextView) {
        val isGroupChat = message.conversationType == Conversation.ConversationType.GROUP
        val isMessageReceive = message.messageDirection == Message.MessageDirection.RECEIVE
        if (isGroupChat && isMessageReceive) {
            tvSeeOnlyOne.visibility = View.VISIBLE
        } else {
            tvSeeOnlyOne.visibility = View.GONE
        }
    }

    /**
     * 复制文本消息
     */
    private fun setCopyVisibility(tvCopy: View) {
        // Copy depends on this check: onClick casts the content to TextMessage, and that cast only
        // holds because the button shows for text messages alone.
        if (message.content is TextMessage && message.conversationType != Conversation.ConversationType.ENCRYPTED) {
            tvCopy.visibility = View.VISIBLE
        } else {
            tvCopy.visibility = View.GONE
        }
    }

    /**
     * 有些消息，融云不支持识别，无法撤回，比如通知
     */
    private fun setWithDrawVisibility(tvWithDraw: View) {
        // These content types, cancelled sends, and encrypted conversations hide recall at once.
        // The timing checks below are skipped for them.
        if (message.content is NotificationMessage
                || message.content is HandshakeMessage
                || message.content is PublicServiceRichContentMessage || message.content is RealTimeLocationStartMessage
                || message.content is UnknownMessage || message.content is PublicServiceMultiRichContentMessage
                || message.sentStatus == Message.SentStatus.CANCELED
                || message.conversationType == Conversation.ConversationType.ENCRYPTED) {
            tvWithDraw.visibility = View.GONE
            return
        }

        // Subtracts the SDK's deltaTime from the local clock, so the message age is measured
        // against an adjusted clock rather than raw device time.
        val timeLapse = RongIM.getInstance().deltaTime
        val currentTime = System.currentTimeMillis() - timeLapse
        val success = message.sentStatus != Message.SentStatus.SENDING && message.sentStatus != Message.SentStatus.FAILED
        var enableRecallMessage = false
        // If the interval resource is missing, the -1 stays. The limit then becomes -1000 ms, so
        // nearly every message counts as too old and recall stays hidden.
        var messageRecallInterval = -1
        try {
            enableRecallMessage = context.getResources().getBoolean(R.bool.rc_enable_message_recall)
            messageRecallInterval = context.getResources().getInteger(R.integer.rc_message_recall_interval)
        } catch (e: Resources.NotFoundException) {
            RLog.e("ChatMessagePopupWindow", "rc_message_recall_interval not configure in rc_config.xml")
            e.printStackTrace()
        }

        // The interval is in seconds. For example, with an interval of 120 and a message sent 90 s
        // ago, 90000 > 120000 is false, so recall is still allowed.
        val hasSentMoreThanTwoMin = currentTime - message.sentTime > messageRecallInterval * 1000
        val isMyMessage = message.senderUserId == RongIM.getInstance().currentUserId
        val isCusService = message.conversationType == Conversation.ConversationType.CUSTOMER_SERVICE
        val isPublic = message.conversationType == Conversation.ConversationType.APP_PUBLIC_SERVICE || message.conversationType == Conversation.ConversationType.PUBLIC_SERVICE
        val isSystem = message.conversationType == Conversation.ConversationType.SYSTEM

        val chatroom = message.conversationType == Conversation.ConversationType.CHATROOM

        // 撤回消息，如果有二次编辑需求，自行实现
        if (success && enableRecallMessage) {
            if (!hasSentMoreThanTwoMin && (isMyMessage)) {
                if (!isCusService && !isPublic && !isSystem && !chatroom) {
                    tvWithDraw.visibility = View.VISIBLE
                } else if (isMyMessage) {
                    tvWithDraw.visibility = View.GONE
                }
            } else if (isMyMessage) {
                tvWithDraw.visibility = View.GONE
            } else {
                tvWithDraw.visibility = View.GONE
            }
        } else if (isMyMessage) {
            tvWithDraw.visibility = View.GONE
        } else {
            tvWithDraw.visibility = View.GONE
        }
    }

    /**
     * 转发
     */
    private fun setForwardVisibility(tvForward: View) {
        tvForward.visibility = View.VISIBLE
    }

    /**
     * 删除
     */
    private fun setDeleteVisibility(tvDelete: View) {
        tvDelete.visibility = View.VISIBLE
    }

    fun onCreateContentView(): View {
        return createPopupById(R.layout.im_chat_message_popup);
    }

    override fun onCreateDismissAnimation(): Animation {
        return AnimationHelper.asAnimation().withAlpha(AlphaConfig.OUT).toDismiss()
    }

    /**
     * The popup sits above the anchor, so only the downward arrow shows.
     */
    override fun onAnchorTop() {
        ivDown!!.visibility = View.VISIBLE
        ivUp!!.visibility = View.GONE
    }

    override fun onAnchorBottom() {
        ivDown!!.visibility = View.GONE
        ivUp!!.visibility = View.VISIBLE
    }

    override fun onClick(v: View?) {
        // A null view yields a null id, which matches no branch, so nothing happens.
        v?.id.let {
            when (it) {
                R.id.tvSeeOnlyOne -> {
                    dismiss()
                    // The filter is re-read at click time, so the toggle follows the current state
                    // rather than the state when the popup was built. Enabling it stores this
                    // message's sender as the only visible user.
                    val userId = GroupInfoFilterHelper.getSeeOne(message.targetId)
                    if (userId != null) {
                        GroupInfoFilterHelper.removeSeeOne(message.targetId)
                    } else {
                        GroupInfoFilterHelper.putSeeOne(message.targetId, message.senderUserId)
                    }
                }
                R.id.tvCopy -> {
                    dismiss()
                    // A message recalled after the popup opened is no longer text; returning here
                    // avoids the TextMessage cast.
                    if (message.content is RecallNotificationMessage) return
                    ClipBoardUtils.copy(context, (message.content as TextMessage).content)
                    toastDefault(context, R.string.im_chat_message_popup_copy_result)
                }
                R.id.tvWithDraw -> {
                    dismiss()
                    // When the SDK reports no network, recall is not attempted and only a toast is
                    // shown.
                    if (RongIM.getInstance().currentConnectionStatus
                            == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
                        toastDefault(context, R.string.rc_recall_failed_for_network_unavailable)
                    } else {
                        // The sender name fills the recall notice text. An unknown user gives an
                        // empty name, not a failure.
                        val infobyId = RongUserInfoManager.getInstance().getUserInfo(message.senderUserId)
                        val senderName = infobyId?.getName() ?: ""
                        val contentFormat = context.getString(R.string.rc_user_recalled_message, senderName)
                        RongIM.getInstance().recallMessage(message, contentFormat)
                    }
                }
                R.id.tvForward -> {
                    dismiss()
                    // Opens the Weex contact picker page for forwarding. No message data is added
                    // to the intent here.
                    val intent = IntentBuilder()
                            .context(context)
                            .uri(WeexConstants.MESSAGE_FORWARD_URL)
                            .actionView("contact/selectFriend")
                            .pageName("MessageForwardPage")
                            .moduleClass(CommonWeexModule::class.java)
                            .buildIntent()
                    context.startActivity(intent)
                }
                R.id.tvDelete -> {
                    dismiss()
                    if (message.content is VoiceMessage) {
                        val voiceMessage = message.content as VoiceMessage
                        val voiceUri = voiceMessage.uri
                        val playingUri = AudioPlayManager.getInstance().playingUri
                        // Compares by value, so playback stops when the player holds an equal Uri.
                        if (playingUri != null && playingUri == voiceUri) {
                            AudioPlayManager.getInstance().stopPlay()
                        }
                    }
                    // Deletion runs after any matching voice playback has stopped. No completion
                    // callback is passed, so success or failure is not reported back to the popup.
                    RongIM.getInstance().deleteMessages(intArrayOf(message.messageId), null)
                }
            }
        }
    }

    interface ChatMessageOperationCallback {

        fun doOnlySeeOne(targetId: String, conversationType: Conversation.ConversationType, userId: String) {

        }

        fun doCopy() {

        }

        fun doWithDraw() {

        }

        fun doForward() {

        }

        fun doDelete() {

        }

    }

    fun setChatMessageOperationCallback(chatMessageOperationCallback: ChatMessageOperationCallback) {
        this.chatMessageOperationCallback = chatMessageOperationCallback
    }

}
