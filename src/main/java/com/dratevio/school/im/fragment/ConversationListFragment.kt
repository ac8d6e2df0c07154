/*
 * Shows chat conversations, school, class and system notice rows, and ad rows in one RecyclerView,
 * and keeps that list in step with the RongCloud SDK. onCreate gets the ConversationViewModel,
 * connects its LiveData streams to the adapter, and registers the fragment on two buses: the
 * greenrobot bus for the @Subscribe app events, and io.rong.eventbus for the unannotated
 * onEventMainThread overloads. Each SDK event handler finds the matching row, updates it, removes
 * it, or removes it and inserts it again. It looks rows up by conversation type and target id, or
 * by type alone when that type is gathered into one row. Row taps post a ChatEvent, open a notice
 * page or open an ad web page, and row action buttons call the SDK, whose callbacks update the
 * list.
 */
package com.dratevio.school.im.fragment

import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.base.hasEmoji
import com.dratevio.school.base.toTrim
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.im.R
import com.dratevio.school.im.activity.NoticeActivity
import com.dratevio.school.im.adapter.AdConversationItem
import com.dratevio.school.im.adapter.CommonConversationItem
import com.dratevio.school.im.adapter.ConversationListAdapter
import com.dratevio.school.im.adapter.ItemType
import com.dratevio.school.im.adapter.SystemConversationItem
import com.dratevio.school.im.receiver.IMMessageManager
import com.dratevio.school.im.utils.RongManager
import com.dratevio.school.im.viewmodel.ConversationViewModel
import com.dratevio.school.im.widget.ADConversationItemDecoration
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.event.ChatEvent
import com.dratevio.school.weex.event.ChatSettingEvent
import com.dratevio.school.weex.event.DeleteUserEvent
import com.dratevio.school.weex.event.NoticeEvent
import com.dratevio.school.weex.event.QuitGroupEvent
import com.dratevio.school.weex.event.SetUserMarkNameEvent
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.utils.EventObserver

import io.rong.imkit.RongContext
import io.rong.imkit.RongIM
import io.rong.imkit.fragment.UriFragment
import io.rong.imkit.manager.IUnReadMessageObserver
import io.rong.imkit.model.Event
import io.rong.imkit.model.GroupUserInfo
import io.rong.imkit.model.UIConversation
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Group
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import io.rong.push.RongPushClient

import kotlin.math.abs

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

/**
 *  会话列表的 fragment ，用于展示会话列表界面。
 */
class ConversationListFragment() : UriFragment(), IUnReadMessageObserver,
    ConversationListAdapter.ConversationItemOperationCallback,
    BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Assigned in onCreate before initViewModel runs, so every observer and event handler can rely
     * on it; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ConversationViewModel

    /**
     * Built on first access rather than at construction, because requireContext() needs the
     * fragment to be attached. The fragment is both the item-operation callback and the
     * child-click listener, so row actions come back to setTopOrNot, setReadOrNot, delete and
     * onItemChildClick.
     */
    private val adapter by lazy {
        ConversationListAdapter(this.requireContext()).apply {
            setConversationItemOperationCallback(this@ConversationListFragment)
            setOnItemChildClickListener(this@ConversationListFragment)
        }
    }

    /**
     * Set when getConversationList is asked to load while the SDK is not CONNECTED. The
     * ConnectionStatus and ConnectEvent handlers load the list once a connection comes up and then
     * clear the flag, so the deferred load runs once per failed attempt.
     */
    private var isShowWithoutConnected = false

    /**
     * Adapter position of the last notice row the user opened. The NoticeEvent handler reads it to
     * zero that row's unread count, so it must still point at that row when the event arrives.
     */
    private var itemPosition = 0

    /**
     * Copy of the left count carried by the most recent OnReceiveMessageEvent.
     */
    private var leftOfflineMsg = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model instance survives configuration changes
        // while the fragment lives.
        viewModel = ViewModelProviders.of(this).get<ConversationViewModel>(
            ConversationViewModel::class.java
        )
        // Runs after viewModel is set. It only attaches observers, so the lazy adapter is first
        // built when one of these streams emits or when onViewCreated attaches it.
        initViewModel()
        // Both buses are needed: greenrobot delivers only to the @Subscribe methods, and the
        // unannotated onEventMainThread overloads are reached through the Rong bus registered on
        // the next line. onDestroy undoes both registrations.
        EventBus.getDefault().register(this)
        io.rong.eventbus.EventBus.getDefault().register(this)
        // Only the PRIVATE and GROUP unread totals drive onCountChanged; changes in other
        // conversation types do not call it.
        RongIM.getInstance().addUnReadMessageCountChangedObserver(
            this,
            Conversation.ConversationType.PRIVATE,
            Conversation.ConversationType.GROUP
        )
    }

    /**
     * Mirrors the three registrations in onCreate, so neither bus nor the SDK keeps calling into a
     * destroyed fragment.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        io.rong.eventbus.EventBus.getDefault().unregister(this)
        RongIM.getInstance().removeUnReadMessageCountChangedObserver(this)
        super.onDestroy()
    }

    /**
     * Runs on every return to the screen. It can wipe pending push notifications, redraws the
     * connection bar for the current status and asks the view model to poll again.
     */
    override fun onResume() {
        super.onResume()
        Timber.tag(TAG).d("onResume %s", RongIM.getInstance().currentConnectionStatus)
        // The rc_wipe_out_notification_message boolean resource decides whether all pending push
        // notifications are cleared each time the list resumes.
        val clearNotification = resources.getBoolean(R.bool.rc_wipe_out_notification_message)
        if (clearNotification) {
            RongPushClient.clearAllNotifications(requireActivity())
        }

        val statusType = RongIM.getInstance().currentConnectionStatus

        // Called here so that a connection change that happened while the fragment was paused
        // shows as soon as it resumes.
        setNotificationBarVisibility(statusType)

        // pollingNewMessages is also called from onViewCreated. With the fragment as argument, it
        // therefore runs on view creation and again on every resume.
        viewModel.pollingNewMessages(this)
    }

    /**
     * Connects each view-model stream to the adapter. Every observer uses the fragment itself as
     * lifecycle owner, so the observers stay attached until onDestroy rather than only for the
     * view's lifetime.
     */
    private fun initViewModel() {
        // Every error is logged, but a toast appears only when the throwable carries a message.
        viewModel.throwableLiveData.observe(this, Observer {
            Timber.tag(TAG).e(it)
            it?.message?.let {
                toastDefault(it)
            }
        })

        // A request from the view model for a full redraw, with no item-level change information.
        viewModel.adapterNotifyLiveData.observe(this, EventObserver {
            adapter.notifyDataSetChanged()
        })

        // Ordinary chat rows arrive here as a list and go to insertOrUpdate together with the
        // context.
        viewModel.commonConversationList.observe(this, Observer {
            adapter.insertOrUpdate(requireContext(), it)
        })

        // The loaded SDK list is handed back to handleConversationList with a context; this
        // observer does not touch the adapter itself.
        viewModel.conversationList.observe(this, EventObserver {
            viewModel.handleConversationList(requireContext(), it)
        })

        // School notice row. An empty content is replaced by the im_notice_empty_text string, so
        // the row never shows blank text.
        viewModel.schoolNoticeLiveData.observe(this, Observer {
            it?.let { bean ->
                val content = if (!TextUtils.isEmpty(bean.content)) {
                    bean.content
                } else {
                    requireContext().getString(R.string.im_notice_empty_text)
                }

                // The school row alone receives the content as welcome text when the bean's id is
                // empty (null otherwise) plus the school logo. The class and system rows below
                // pass neither.
                val data = SystemConversationItem(
                    ItemType.TYPE_SCHOOL_NEWS,
                    hasEmoji(toTrim(content)),
                    bean.unread_num,
                    bean.date,
                    bean.created_at,
                    content.takeIf { TextUtils.isEmpty(bean.id) }, bean.schoolLogo
                )
                // Negative unread counts are clamped before they are stored as the badge count;
                // for example -1 is stored as 0. The adapter still receives the item with its
                // original count.
                IMFragment.setSchoolNoticeCount(if (data.unReadCount < 0) 0 else data.unReadCount)
                // The system item is updated in the adapter first; the global total is re-posted
                // afterwards.
                adapter.insertOrUpdate(data)
                activity?.run {
                    // Re-posts IMMessageManager.msgUnReadCount through
                    // postMessageUnreadCountChanged. This is skipped when the fragment has no
                    // activity at that moment.
                    IMMessageManager.postMessageUnreadCountChanged(
                        this,
                        IMMessageManager.msgUnReadCount
                    )
                }
            }
        })

        // Class notices follow the school-notice path, but they feed setClassNoticeCount and carry
        // no welcome text or logo.
        viewModel.classNoticeLiveData.observe(this, Observer {
            it?.let { bean ->
                val content = if (!TextUtils.isEmpty(bean.content)) {
                    bean.content
                } else {
                    requireContext().getString(R.string.im_notice_empty_text)
                }

                val data = SystemConversationItem(
                    ItemType.TYPE_CLASS_NEWS,
                    hasEmoji(toTrim(content)),
                    bean.unread_num,
                    bean.date,
                    bean.created_at
                )
                IMFragment.setClassNoticeCount(if (data.unReadCount < 0) 0 else data.unReadCount)
                adapter.insertOrUpdate(data)
                activity?.run {
                    IMMessageManager.postMessageUnreadCountChanged(
                        this,
                        IMMessageManager.msgUnReadCount
                    )
                }
            }
        })

        // System notices follow the same pattern and feed setSystematicNoticeCount.
        viewModel.systemNoticeLiveData.observe(this, Observer {
            it?.let { bean ->
                val content = if (!TextUtils.isEmpty(bean.content)) {
                    bean.content
                } else {
                    requireContext().getString(R.string.im_notice_empty_text)
                }

                val data = SystemConversationItem(
                    ItemType.TYPE_SYSTEM_NOTIFICATION,
                    hasEmoji(toTrim(content)),
                    bean.unread_num,
                    bean.date,
                    bean.created_at
                )

                IMFragment.setSystematicNoticeCount(if (data.unReadCount < 0) 0 else data.unReadCount)

                adapter.insertOrUpdate(data)
                activity?.run {
                    IMMessageManager.postMessageUnreadCountChanged(
                        this,
                        IMMessageManager.msgUnReadCount
                    )
                }
            }
        })
        // Ad rows are observed for the fragment's lifetime. A null list is turned into an empty
        // list, so insertOrUpdate always receives a list, possibly one with zero items.
        AdHelper.chatConversationAdListLiveData.observe(this) {
            val data = it?.map { adData ->
                AdConversationItem(adData)
            } ?: emptyList()
            adapter.insertOrUpdate(data)
        }
    }

    /**
     * Receives the fragment's Uri and passes it to initConversationTypes. A null Uri returns early
     * and leaves the configured conversation types as they were.
     */
    override fun initFragment(uri: Uri?) {
        if (uri == null) {
            return
        }
        Timber.tag(TAG).d("initFragment %s", uri)
        viewModel.initConversationTypes(uri)
    }

    /**
     * Public entry point for loading the chat rows. If the SDK is not CONNECTED, nothing is loaded
     * and isShowWithoutConnected is set, so the list stays blank until a CONNECTED status or a
     * successful ConnectEvent triggers the load.
     */
    fun getConversationList() {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            Timber.tag(TAG)
                .d("RongCloud haven't been connected yet, so the conversation list display blank !!!")
            isShowWithoutConnected = true
            return
        }
        viewModel.getConversationList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.im_conversationlist, container, false)

    /**
     * Adds the item decoration before attaching the adapter, which builds the lazy adapter here if
     * no LiveData emitted earlier. The view model then loads its initial data and starts polling.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvList)
            .addItemDecoration(ADConversationItemDecoration())
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter
        viewModel.initData(requireContext())
        viewModel.pollingNewMessages(this)
    }

    /**
     * Fires when the PRIVATE or GROUP unread total changes. The changed row is not known here, so
     * every row is redrawn.
     */
    override fun onCountChanged(count: Int) {
        adapter.notifyDataSetChanged()
    }

    /**
     * Routes clicks on child views of rows by view id. Both the adapter and the view must be
     * non-null and the adapter must be a ConversationListAdapter; otherwise nothing happens.
     */
    override fun onItemChildClick(
        adapter: BaseQuickAdapter<*, *>?,
        view: View?,
        position: Int
    ) {
        // The labels let return@view leave the inner lambda, which ends handling because nothing
        // follows it. The plain return below leaves the whole method.
        adapter?.let adapter@{
            view?.let view@{
                if (adapter !is ConversationListAdapter) {
                    return
                }
                val data = adapter.getItem(position)
                when (view.id) {
                    R.id.rlConversationItem -> {
                        if (data is CommonConversationItem) {
                            // Debounce: the time of the previous tap is kept in the view's tag.
                            // With last=5000 and curr=5600, the 600 ms gap is not above 1000, so
                            // the tap is ignored. The stored time still moves to 5600, so a run of
                            // fast taps keeps being ignored.
                            val last =
                                view.getTag(R.id.rc_debounceClick_last_timestamp) as? Long
                            val curr = SystemClock.uptimeMillis()
                            view.setTag(R.id.rc_debounceClick_last_timestamp, curr)
                            if (last == null || abs(curr - last) > 1000) {
                                startChat((data as? CommonConversationItem)?.getUiConversation() ?: return@view, view)
                            }
                        }
                    }
                    // The top, delete and read actions only act on chat rows. The same ids on
                    // notice or ad rows fall through with no effect.
                    R.id.tvSetKeepOrCancelTop -> {
                        (data as? CommonConversationItem)?.getUiConversation()?.let {
                            setTopOrNot(it)
                        }
                    }
                    R.id.tvDelete -> {
                        (data as? CommonConversationItem)?.getUiConversation()?.let {
                            // The SDK removal is started without a callback, and the row is
                            // dropped from the adapter right away instead of waiting for the SDK
                            // result.
                            delete(it)
                            adapter.removeItem(position)
                        }
                    }
                    R.id.tvSetRead -> {
                        (data as? CommonConversationItem)?.getUiConversation()?.let {
                            setReadOrNot(it)
                        }
                    }
                    R.id.clSystemItem -> {
                        if (data is SystemConversationItem) {
                            // Stored so that a later NoticeEvent resets the unread count of this
                            // row.
                            itemPosition = position
                            val url: String
                            val type: String
                            // The role falls back to an empty string when no user is held in
                            // UserInfoHolder.
                            val role = UserInfoHolder.currentUser?.role ?: ""
                            var welcomeContent: String? = null
                            var schoolUrl: String? = null
                            // Each of the three branches assigns url and the Weex action type;
                            // only the school branch also sets the welcome text and school url
                            // from the item.
                            when (data.itemType_2) {
                                ItemType.TYPE_SYSTEM_NOTIFICATION -> {
                                    url = WeexConstants.SYSTEM_NOTICE_URL
                                    type = "notice/systemBulletin"
                                }
                                ItemType.TYPE_SCHOOL_NEWS -> {
                                    url = WeexConstants.SCHOOL_NOTICE_URL
                                    type = "notice/campusBulletin"
                                    welcomeContent = data.welcomeContent
                                    schoolUrl = data.schoolUrl
                                }
                                ItemType.TYPE_CLASS_NEWS -> {
                                    url = WeexConstants.CLASS_NOTICE_URL
                                    type = "notice/classBulletin"
                                }
                            }
                            // Builds a Weex page intent for NoticeActivity with page name
                            // NoticePage and the bulletin type as its action. Role, welcome text
                            // and school url go along as extras; the last two are null outside
                            // school notices.
                            val intent =
                                IntentBuilder().context(requireContext())
                                    .uri(url)
                                    .pageName("NoticePage")
                                    .actionView(type)
                                    .moduleClass(CommonWeexModule::class.java)
                                    .buildIntent(NoticeActivity::class.java)
                            intent.putExtra("role", role)
                            intent.putExtra("welcomeContent", welcomeContent)
                            intent.putExtra("schoolUrl", schoolUrl)
                            startActivity(intent)
                        }
                    }
                    // Both the ad's bottom area and its action button open the ad. An ad with a
                    // null or empty id or link is ignored, and the statistic is reported only
                    // after the web page has been launched.
                    R.id.clAdBottom, R.id.btnAdAction -> {
                        (data as? AdConversationItem)?.run {
                            if (adData.id.isNullOrEmpty()) {
                                return@view
                            }
                            if (adData.link.isNullOrEmpty()) {
                                return@view
                            }

                            // The web page shows its title and load progress, may autoplay media,
                            // reloads on click and allows history back and forward.
                            WebViewActivity.showActivity(
                                requireContext(),
                                WebViewParameter.WebParameterBuilder().setUrl(adData.link)
                                    .setShowWebPageTitle(true)
                                    .setAllowAutoStartPlayMedia(true)
                                    .setShowProgress(true)
                                    .setReloadable(true)
                                    .setReloadType(ERefreshWebType.ClickRefresh)
                                    .setCanHistoryGoBackOrForward(true)
                                    .build()
                            )
                            adData.id?.let {
                                AdHelper.adStatistics(it, 2)
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Sends the opposite of the row's current top flag to the SDK. On success the view model gets
     * the conversation together with its isTop value; on error a failure toast appears. The row is
     * not moved here; the ConversationTopEvent handler moves it when its flag disagrees with an
     * event.
     */
    override fun setTopOrNot(conversation: UIConversation) {
        RongIM.getInstance().setConversationToTop(
            conversation.conversationType,
            conversation.conversationTargetId,
            !conversation.isTop,
            object : RongIMClient.ResultCallback<Boolean?>() {
                override fun onSuccess(aBoolean: Boolean?) {
                    viewModel.setTopOrNot(conversation, conversation.isTop)
                }

                override fun onError(errorCode: RongIMClient.ErrorCode) {
                    toastDefault("操作失败")
                }
            })
    }

    /**
     * Toggles the read state. If the row has unread messages, it clears the SDK unread status,
     * subtracts the row's count from the global total, clears the row and redraws; for example, a
     * total of 10 with 3 here posts 7. If the row has none, it tries to mark the row unread
     * through ReadOrNotHistoryCallback.
     */
    override fun setReadOrNot(conversation: UIConversation) {
        if (conversation.getUnReadMessageCount() > 0) {
            RongIMClient.getInstance()
                .clearMessagesUnreadStatus(
                    conversation.getConversationType(),
                    conversation.getConversationTargetId(),
                    object : RongIMClient.ResultCallback<Boolean?>() {
                        override fun onSuccess(aBoolean: Boolean?) {
                            // The subtraction reads the row's count before clearUnRead runs on the
                            // next step, so the value posted reflects the count that was just
                            // cleared.
                            IMMessageManager.postMessageUnreadCountChanged(
                                requireContext(),
                                IMMessageManager.msgUnReadCount - conversation.getUnReadMessageCount()
                            )
                            conversation.clearUnRead(
                                conversation.getConversationType(),
                                conversation.getConversationTargetId()
                            )
                            adapter.notifyDataSetChanged()
                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode) {
                            Timber.tag(TAG).e("错误码: %d, 错误消息: %s", errorCode.value, errorCode.message)
                            toastDefault("标记失败")
                        }
                    })
        } else {
            // Requests one history message with -1 as anchor before marking the row unread;
            // ReadOrNotHistoryCallback decides from the result.
            RongIMClient.getInstance().getHistoryMessages(
                conversation.getConversationType(),
                conversation.getConversationTargetId(),
                -1,
                1,
                ReadOrNotHistoryCallback(conversation, this)
            )
        }
    }

    /**
     * Passes a null callback, so the outcome of the removal is not reported here. onItemChildClick
     * removes the adapter row itself after calling this.
     */
    override fun delete(conversation: UIConversation) {
        RongIM.getInstance().removeConversation(
            conversation.getConversationType(), conversation.getConversationTargetId(), null
        )
    }

    /**
     * Main-thread greenrobot handler. It looks at the row stored in itemPosition; if that row is a
     * notice row, the matching badge count is set to 0, and any other item leaves the counts
     * alone. The adapter count at that position is reset either way, and the global total is
     * re-posted.
     */
    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: NoticeEvent) {
        // the read notice's count leaves Main's badge too
        when ((adapter.getItem(itemPosition) as? SystemConversationItem)?.itemType_2) {
            ItemType.TYPE_SCHOOL_NEWS -> IMFragment.setSchoolNoticeCount(0)
            ItemType.TYPE_CLASS_NEWS -> IMFragment.setClassNoticeCount(0)
            ItemType.TYPE_SYSTEM_NOTIFICATION -> IMFragment.setSystematicNoticeCount(0)
            null -> {}
        }
        adapter.resetUnreadCount(itemPosition)
        activity?.run {
            IMMessageManager.postMessageUnreadCountChanged(
                this,
                IMMessageManager.msgUnReadCount
            )
        }
    }

    /**
     * Applies chat settings changed on another screen. Status type "isTop" pins the chat when
     * status is 1 and unpins it otherwise; any other statusType string than the two handled is
     * ignored. Nothing happens when no chat row has the event id as its target.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(chatSettingEvent: ChatSettingEvent) {
        when (chatSettingEvent.statusType) {
            "isTop" -> {
                findUIConversation(chatSettingEvent.id)?.let {
                    val isTop =
                        chatSettingEvent.status == 1
                    // The row itself is not changed here. SetTopResultCallback only logs errors.
                    RongIM.getInstance()
                        .setConversationToTop(
                            it.conversationType,
                            it.conversationTargetId,
                            isTop,
                            SetTopResultCallback()
                        )
                }
            }
            "isIgnore" -> {
                findUIConversation(chatSettingEvent.id)?.let {
                    // status 为 1 时设为免打扰，否则恢复通知
                    val status = if (chatSettingEvent.status == 1)
                        Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
                    else
                        Conversation.ConversationNotificationStatus.NOTIFY
                    // The row's status is set before the SDK call, so the list shows the new state
                    // even if SetNotificationStatusCallback later logs an error.
                    it.notificationStatus = status
                    RongIMClient.getInstance()
                        .setConversationNotificationStatus(
                            it.conversationType,
                            it.conversationTargetId,
                            status,
                            SetNotificationStatusCallback()
                        )
                }
            }
        }
    }

    /**
     * Removes only the SDK's PRIVATE conversation with the deleted user.
     * RemoveUserConversationCallback just logs the outcome, and this method touches no adapter
     * row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(deleteUserEvent: DeleteUserEvent) {
        RongIM.getInstance().removeConversation(
            Conversation.ConversationType.PRIVATE,
            deleteUserEvent.id,
            RemoveUserConversationCallback(deleteUserEvent)
        )
    }

    /**
     * Applies a remark name. If the SDK cache holds the user, a new UserInfo with the remark name
     * and the old portrait replaces it, and the private row with that target is updated. Without a
     * cached user, that part is skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(markNameEvent: SetUserMarkNameEvent) {
        // 用备注名刷新用户信息缓存
        var conversationSenderId: UserInfo?
        RongUserInfoManager.getInstance().getUserInfo(markNameEvent.id)
            ?.let {
                conversationSenderId = UserInfo(markNameEvent.id, markNameEvent.markName, it.portraitUri)
                RongIM.getInstance().refreshUserInfoCache(conversationSenderId)
                val targetId = conversationSenderId?.userId
                targetId?.let { tId ->
                    findUIConversation(tId)?.run {
                        updateConversation(requireContext(), conversationSenderId)
                    }
                }
                adapter.notifyDataSetChanged()
            }

        // For each row whose conversation sender is this user, a GroupUserInfo keyed by that row's
        // target id carries the remark name into the group nickname cache. This part runs even
        // when no cached UserInfo was found.
        var groupUserInfo: GroupUserInfo
        findGroupUIConversation(markNameEvent.id).forEach {
            groupUserInfo = GroupUserInfo(it, markNameEvent.id, markNameEvent.markName)
            RongIM.getInstance().refreshGroupUserInfoCache(groupUserInfo)
        }
    }

    /**
     * Linear scan over the chat rows. It returns the first row whose target id equals targetId,
     * whatever the conversation type, or null when none matches.
     */
    private fun findUIConversation(targetId: String): UIConversation? {
        val count = adapter.getItemCount()
        for (i in 0 until count) {
            val uiConversationData = adapter.getItem(i)
            if ((uiConversationData is CommonConversationItem) &&
                TextUtils.equals(targetId, uiConversationData.getUiConversation().getConversationTargetId())) {
                return uiConversationData.getUiConversation()
            }
        }
        return null
    }

    /**
     * Same scan as findUIConversation, but it returns the adapter index, or -1 when nothing
     * matches.
     */
    private fun findUIConversationIndex(targetId: String): Int {
        val count = adapter.getItemCount()
        for (i in 0 until count) {
            val uiConversationData = adapter.getItem(i)
            if (uiConversationData is CommonConversationItem &&
                TextUtils.equals(targetId, uiConversationData.getUiConversation().getConversationTargetId())) {
                return i
            }
        }
        return -1
    }

    /**
     * Collects the target ids of every chat row whose conversation sender id equals userId, in
     * adapter order. An empty list means no row matched.
     */
    private fun findGroupUIConversation(userId: String): ArrayList<String> {
        val blackTargetIds = ArrayList<String>()
        val count = adapter.getItemCount()
        for (i in 0 until count) {
            val uiConversationData = adapter.getItem(i)
            if ((uiConversationData is CommonConversationItem)) {
                if (TextUtils.equals(userId, uiConversationData.getUiConversation().getConversationSenderId())) {
                    blackTargetIds.add(uiConversationData.getUiConversation().getConversationTargetId())
                }
            }
        }
        return blackTargetIds
    }

    //第一条会话到达事件通知  or  之后每条会话到达事件通知
    fun onEventMainThread(event: Event.OnReceiveMessageEvent) {
        // Rong-bus handler for each incoming message. It stores the left count and requests chat
        // user info for GROUP and PRIVATE chats. For configured types with a stored id above 0, it
        // then inserts a new row or refreshes the existing one when the message is newer, and when
        // left is 0 it re-reads the unread counts of all rows.
        leftOfflineMsg = event.left
        var conversation: UIConversation? = null
        val targetId = event.message.targetId
        val conversationType = event.message.conversationType
        Timber.tag(TAG).d(
            "OnReceiveMessageEvent: objectName = %s, left = %d, conversationType = %s, targetId = %s",
            event.message.objectName,
            event.left,
            conversationType,
            targetId
        )

        when (conversationType) {
            Conversation.ConversationType.GROUP -> {
                viewModel.getChatUserInfo(targetId, conversationType)

                // In group chats, the sender's cached name becomes their nickname in this group. A
                // sender missing from the cache is skipped.
                RongUserInfoManager.getInstance().getUserInfo(event.message.senderUserId)?.let {
                    RongIM.getInstance().refreshGroupUserInfoCache(GroupUserInfo(targetId, event.message.senderUserId, it.name))
                }
            }
            Conversation.ConversationType.PRIVATE -> {
                viewModel.getChatUserInfo(targetId, conversationType)
            }
            else -> {}
        }

        // Types not configured for this list only get the user-info work above; no row is touched
        // and no unread sync runs.
        if (viewModel.isConfigured(event.message.conversationType)) {
            // A message id of 0 or less changes no row, but the left check below still runs.
            if (event.message.messageId > 0) {
                // For gathered types, all conversations of the type share one row, so the row is
                // looked up by type alone; otherwise it is looked up by type and target id.
                val isGather = viewModel.getGatherState(conversationType)
                val position = if (isGather) {
                    adapter.findGatheredItem(conversationType)
                } else {
                    adapter.findPosition(conversationType, targetId)
                }

                // A negative position means there is no row yet, so a UIConversation is built from
                // the message with the gathered flag and inserted.
                if (position < 0) {
                    conversation = UIConversation.obtain(activity, event.message, isGather)
                    adapter.insertOrUpdate(CommonConversationItem(conversation))
                } else {
                    // If the item at that position is not a chat row, nothing changes,
                    // conversation stays null and the log below reports 0.
                    when (adapter.getItem(position)) {
                        is CommonConversationItem -> {
                            val data = adapter.getItem(position)
                            val prev = (data as CommonConversationItem).getUiConversation()
                            conversation = prev
                            // Only a message newer than the row's time updates it. With a row time
                            // of 2000, a sentTime of 1500 is logged and ignored, while 2500
                            // updates the row, which is then removed and inserted again instead of
                            // edited in place. Without a context the row is re-inserted unchanged.
                            if (event.message.sentTime > prev.getUIConversationTime()) {
                                conversation.let {
                                    context?.run {
                                        it.updateConversation(this, event.message, isGather)
                                    }
                                    adapter.removeItem(position)
                                    adapter.insertOrUpdate(CommonConversationItem(it))
                                }
                            } else {
                                Timber.tag(TAG).i(
                                    "ignore update message %s",
                                    event.message.objectName
                                )
                            }
                        }
                    }
                }
                Timber.tag(TAG).i(
                    "conversation unread count : %d, conversationType = %s, targetId = %s",
                    conversation?.getUnReadMessageCount() ?: 0,
                    conversationType,
                    targetId
                )
            }

            // Unread counts are re-read only when the batch reports nothing left; for example,
            // left values 3, 2, 1, 0 trigger one sync, at the last message.
            if (event.left == 0) {
                syncUnreadCount()
            }
        }
    }

    /**
     * For every chat row, asks the SDK for its unread count and stores the answer on that row's
     * UIConversation through a callback. Gathered types ask for the count of the whole type;
     * others ask per target id. Each answer redraws the whole list.
     */
    private fun syncUnreadCount() {
        if (adapter.getItemCount() > 0) {
            val count = adapter.getItemCount()
            for (i in 0 until count) {
                val data = adapter.getItem(i) as? CommonConversationItem ?: continue
                val conv = data.getUiConversation()

                val type = conv.getConversationType()
                val targetId = conv.getConversationTargetId()

                if (viewModel.getGatherState(type)) {
                    val gatherPos = adapter.findGatheredItem(type)
                    RongIMClient.getInstance().getUnreadCount(
                        SyncUnreadCallback(conv, this),
                        type
                    )
                } else {

                    val conPos = adapter.findPosition(type, targetId)

                    RongIMClient.getInstance().getUnreadCount(
                        type,
                        targetId,
                        SyncUnreadTargetCallback(conv, this)
                    )
                }
            }
        }
    }

    /**
     * Shows or hides the connection warning bar. Nothing happens when the fragment is not visible
     * or rc_is_show_warning_notification is false. CONNECTED hides the bar, statuses without a
     * title leave it as it is, and any resource or view error is logged and swallowed.
     */
    private fun setNotificationBarVisibility(status: ConnectionStatus) {
        if (!isVisible) {
            return
        }
        try {
            val show = resources.getBoolean(R.bool.rc_is_show_warning_notification)
            if (!show) {
                Timber.tag(TAG).e("rc_is_show_warning_notification is disabled.")
                return
            }
            val title: String?
            when (status) {
                ConnectionStatus.NETWORK_UNAVAILABLE ->
                    title = resources.getString(R.string.rc_notice_network_unavailable)
                ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT ->
                    title = resources.getString(R.string.rc_notice_tick)
                ConnectionStatus.CONNECTED ->
                    title = null.also {
                        requireView().findViewById<LinearLayout>(R.id.networkStatusBar).visibility =
                            View.GONE
                    }
                ConnectionStatus.UNCONNECTED ->
                    title = resources.getString(R.string.rc_notice_disconnect)
                ConnectionStatus.CONNECTING ->
                    title = resources.getString(R.string.rc_notice_connecting)
                else -> title = null
            }

            // Also covers statuses handled by the else branch, which leave the bar as it is.
            if (title.isNullOrEmpty()) {
                return
            }

            // A hidden bar appears only after 4000 ms, and only if the SDK is still not connected
            // then. For example, CONNECTING at 0 ms followed by CONNECTED at 2000 ms shows
            // nothing. The text is the title computed now, while the icon follows the status at
            // that later moment.
            if (requireView().findViewById<LinearLayout>(R.id.networkStatusBar).visibility ==
                View.GONE
            ) {
                handler.postDelayed({
                    // The delayed block can run after the view is gone; requireView then throws,
                    // and this catch logs the exception.
                    try {
                        if (RongIMClient.getInstance()
                                .getCurrentConnectionStatus() !== ConnectionStatus.CONNECTED
                        ) {
                            requireView().findViewById<LinearLayout>(R.id.networkStatusBar).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tvStatus).text = title
                            if (RongIMClient.getInstance()
                                    .getCurrentConnectionStatus() == ConnectionStatus.CONNECTING
                            ) {
                                requireView().findViewById<ImageView>(R.id.ivStatus)
                                    .setImageResource(R.drawable.rc_notification_connecting_animated)
                            } else {
                                requireView().findViewById<ImageView>(R.id.ivStatus)
                                    .setImageResource(R.drawable.rc_notification_network_available)
                            }
                        }
                    } catch (e: Exception) {
                        Timber.tag(TAG).e(e)
                    }
                }, 4000)
            } else {
                // A bar that is already showing is updated at once, both its text and its icon.
                requireView().findViewById<TextView>(R.id.tvStatus).text = title
                if (RongIMClient.getInstance()
                        .getCurrentConnectionStatus() == ConnectionStatus.CONNECTING
                ) {
                    requireView().findViewById<ImageView>(R.id.ivStatus)
                        .setImageResource(R.drawable.rc_notification_connecting_animated)
                } else {
                    requireView().findViewById<ImageView>(R.id.ivStatus)
                        .setImageResource(R.drawable.rc_notification_network_available)
                }
            }

        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Rong-bus handler. When no messages are left, the unread counts of all rows are re-read, as
     * after the last OnReceiveMessageEvent.
     */
    fun onEventMainThread(event: Event.MessageLeftEvent) {
        val left = event.left
        if (left == 0) {
            syncUnreadCount()
        }
    }

    /**
     * Handles a local recall. It finds the first chat row whose latest message id equals the
     * recalled one and rebuilds that row from the SDK: the whole-type list for gathered rows, the
     * single conversation otherwise. The row keeps its extra and is inserted again; the loop
     * breaks after the first match, so at most one row is refreshed.
     */
    fun onEventMainThread(event: Event.MessageRecallEvent) {
        Timber.tag(TAG).d("MessageRecallEvent")

        adapter.let {
            val count = it.getItemCount()
            for (i in 0 until count) {
                val data = it.getItem(i) as? CommonConversationItem ?: continue
                val uiConversation = data.getUiConversation()
                if (event.messageId ==
                    uiConversation.getLatestMessageId()
                ) {

                    val isGathered = uiConversation.getConversationGatherState()
                    val targetId = uiConversation.getConversationTargetId()
                    if (isGathered) {

                        // The list callback drops its result when there is no activity or it is
                        // finishing; a null or empty list changes nothing.
                        RongIM.getInstance().getConversationList(
                            object : RongIMClient.ResultCallback<List<Conversation>>() {
                                override fun onSuccess(conversations: List<Conversation>?) {
                                    activity?.run {
                                        if (!isFinishing) {
                                            if (conversations != null && conversations.isNotEmpty()) {
                                                val conversation =
                                                    viewModel.makeUIConversation(
                                                        requireContext(),
                                                        conversations
                                                    )

                                                // The row is looked up again inside the callback
                                                // rather than reusing i. The old row's extra is
                                                // copied to the rebuilt conversation before the old
                                                // row is removed; a non-chat item at that position
                                                // ends the callback with nothing inserted.
                                                val pos = adapter.findPosition(
                                                    conversation.getConversationType(), targetId
                                                )
                                                if (pos >= 0) {
                                                    conversation.setExtra(
                                                        (adapter.getItem(pos) as? CommonConversationItem
                                                            ?: return).getUiConversation()
                                                            .getExtra()
                                                    )
                                                    adapter.removeItem(pos)
                                                }

                                                adapter.insertOrUpdate(
                                                    CommonConversationItem(
                                                        conversation
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }

                                override fun onError(e: RongIMClient.ErrorCode) {
                                    Timber.tag(TAG)
                                        .e("错误码: %d, 错误内容: %s", e.value, e.message)
                                }
                            }, uiConversation.getConversationType()

                        )
                    } else {
                        // Non-gathered rows are rebuilt with gather set to false; a null
                        // conversation leaves the row as it is.
                        RongIM.getInstance().getConversation(
                            uiConversation.getConversationType(),
                            uiConversation.getConversationTargetId(),
                            object : RongIMClient.ResultCallback<Conversation?>() {
                                override fun onSuccess(conversation: Conversation?) {
                                    if (conversation != null) {
                                        val uiConversation = UIConversation.obtain(
                                            activity, conversation, false
                                        )
                                        val pos: Int =
                                            adapter.findPosition(
                                                conversation.getConversationType(),
                                                conversation.getTargetId()
                                            )
                                        if (pos >= 0) {
                                            uiConversation.setExtra(
                                                (adapter.getItem(pos) as? CommonConversationItem
                                                    ?: return).getUiConversation().getExtra()
                                            )
                                            adapter.removeItem(pos)
                                        }
                                        adapter.insertOrUpdate(
                                            CommonConversationItem(
                                                uiConversation
                                            )
                                        )
                                    }
                                }

                                override fun onError(e: RongIMClient.ErrorCode) {
                                    Timber.tag(TAG)
                                        .e("错误码: %d, 错误内容: %s", e.value, e.message)
                                }
                            })
                    }
                    break
                }
            }
        }
    }

    /**
     * Remote recall. The row is found by type and target id, and -1 means the row is not in the
     * list, so the event is dropped. Otherwise the row is rebuilt and inserted again, as in the
     * local recall handler.
     */
    fun onEventMainThread(event: Event.RemoteMessageRecallEvent) {
        Timber.tag(TAG).d("RemoteMessageRecallEvent")
        val conversationType = event.conversationType
        val targetId = event.targetId

        val position = adapter.findPosition(conversationType, targetId)
        if (position == -1) {
            Timber.tag(TAG).d("ConversationListFragment UI unprepared!")
            return
        } else {
            val uiConversation =
                (adapter.getItem(position) as? CommonConversationItem ?: return).getUiConversation()
            // A gathered row reloads every conversation of its type and merges them through
            // makeUIConversation.
            if (uiConversation.getConversationGatherState()) {
                RongIM.getInstance().getConversationList(
                    object : RongIMClient.ResultCallback<List<Conversation>>() {
                        override fun onSuccess(conversations: List<Conversation>?) {
                            activity?.run {
                                if (!isFinishing) {
                                    if (conversations != null && conversations.isNotEmpty()) {
                                        val conversation =
                                            viewModel.makeUIConversation(
                                                requireContext(),
                                                conversations
                                            )

                                        val pos: Int = adapter.findPosition(
                                            conversation.getConversationType(),
                                            targetId
                                        )
                                        if (pos >= 0) {
                                            conversation.setExtra(
                                                (adapter.getItem(pos) as? CommonConversationItem ?: return).getUiConversation().getExtra()
                                            )
                                            adapter.removeItem(pos)
                                        }

                                        adapter.insertOrUpdate(
                                            CommonConversationItem(
                                                conversation
                                            )
                                        )
                                    }
                                }
                            }
                        }

                        override fun onError(e: RongIMClient.ErrorCode) {
                            Timber.tag(TAG)
                                .e("错误码：%d，错误信息：%s", e.value, e.message)
                        }
                    }, uiConversation.getConversationType()
                )
            } else {
                RongIM.getInstance().getConversation(
                    uiConversation.getConversationType(),
                    uiConversation.getConversationTargetId(),
                    object : RongIMClient.ResultCallback<Conversation?>() {
                        override fun onSuccess(conversation: Conversation?) {
                            if (conversation != null) {
                                val uiConversation = UIConversation.obtain(
                                    activity, conversation, false
                                )
                                val pos = adapter.findPosition(
                                    conversation.getConversationType(),
                                    conversation.getTargetId()
                                )
                                if (pos >= 0) {
                                    uiConversation.setExtra(
                                        (adapter.getItem(pos) as? CommonConversationItem ?: return).getUiConversation().getExtra()
                                    )
                                    adapter.removeItem(pos)
                                }
                                adapter.insertOrUpdate(
                                    CommonConversationItem(
                                        uiConversation
                                    )
                                )
                            }
                        }

                        override fun onError(e: RongIMClient.ErrorCode) {
                            Timber.tag(TAG)
                                .e("错误码：%d，错误信息：%s", e.value, e.message)
                        }
                    })
            }
        }
    }

    /**
     * Rong-bus handler for a Message object. For configured types with an id above 0, it inserts a
     * new row when none exists. Otherwise it refreshes the row when the message is not older than
     * it or when the row's latest id is negative.
     */
    fun onEventMainThread(message: Message) {
        val conversationType = message.conversationType
        val targetId = message.targetId
        Timber.tag(TAG).d(
            "Message: objectName = %s, id = %d, conversationType = %s, sentStatus = %s",
            message.objectName,
            message.messageId,
            conversationType,
            message.sentStatus
        )

        val isAggregated = viewModel.getGatherState(conversationType)

        if (viewModel.isConfigured(conversationType) && message.messageId > 0) {
            val position = if (isAggregated)
                adapter.findGatheredItem(conversationType)
            else
                adapter.findPosition(conversationType, targetId)

            if (position < 0) {
                val uiConversation =
                    UIConversation.obtain(activity, message, isAggregated)
                adapter.insertOrUpdate(CommonConversationItem(uiConversation))
            } else {
                val prev = (adapter.getItem(position) as? CommonConversationItem ?: return)
                    .getUiConversation()

                var prevTime = prev.getUIConversationTime()
                // True only when the row already shows this same message as SENDING and the
                // message now arrives as SENT in the send direction.
                val isSentStatus =
                    prev.getLatestMessageId() == message.messageId &&
                            prev.getSentStatus() == Message.SentStatus.SENDING &&
                            message.sentStatus == Message.SentStatus.SENT &&
                            message.messageDirection == Message.MessageDirection.SEND

                // 同一条消息由发送中变为已发送时，按与服务器的时间差校正比较时间
                if (isSentStatus) {
                    prevTime -= RongIMClient.getInstance().getDeltaTime()
                }
                // Example: row time 1000 with a delta of 50 gives 950 for the comparison, so a
                // sentTime of 980 passes and the row is removed, updated and inserted again. A row
                // whose latest id is negative is refreshed whatever its time.
                if (prevTime <= message.sentTime ||
                    prev.getLatestMessageId() < 0
                ) {
                    adapter.removeItem(position)
                    context?.run {
                        prev.updateConversation(this, message, isAggregated)
                    }
                    adapter.insertOrUpdate(CommonConversationItem(prev))
                }
            }
        }
    }

    /**
     * Handles outgoing messages in configured, non-gathered types only. The row is refreshed when
     * the updated message is still its latest; other updates are ignored. A null message or
     * RECEIVE direction is logged and dropped.
     */
    fun onEventMainThread(event: Event.MessageSentStatusUpdateEvent) {
        val msg = event.message
        if (msg == null || msg.messageDirection == Message.MessageDirection.RECEIVE) {
            Timber.tag(TAG).e("MessageSentStatusUpdateEvent message is null or direction is RECEIVE")
            return
        }

        val conversationType = msg.getConversationType()
        val targetId = msg.getTargetId()
        Timber.tag(TAG).d(
            "MessageSentStatusUpdateEvent: targetId = %s, conversationType = %s, sentStatus = %s",
            event.message.targetId,
            conversationType,
            event.sentStatus
        )

        val isGather = viewModel.getGatherState(conversationType)
        if (!isGather && viewModel.isConfigured(conversationType)) {
            if (msg.messageId > 0) {
                // A missing row gives a negative position; if getItem then yields no chat row, the
                // handler returns.
                val position = adapter.findPosition(conversationType, targetId)
                val uiConversation =
                    (adapter.getItem(position) as? CommonConversationItem ?: return)
                        .getUiConversation()
                if (msg.getMessageId() == uiConversation.getLatestMessageId()) {
                    adapter.removeItem(position)

                    context?.run {
                        uiConversation.updateConversation(this, msg, isGather)
                    }
                    adapter.insertOrUpdate(CommonConversationItem(uiConversation))
                }
            }
        }
    }

    /**
     * Rong-bus handler for connection changes. It is ignored when no user is held in
     * UserInfoHolder. Otherwise it redraws the status bar and, on CONNECTED, performs the load
     * deferred by getConversationList.
     */
    fun onEventMainThread(status: ConnectionStatus) {
        Timber.tag(TAG).d("ConnectionStatus = %s", status.toString())
        if (UserInfoHolder.currentUser == null) {
            return
        }
        setNotificationBarVisibility(status)
        if (isShowWithoutConnected) {
            if (status === ConnectionStatus.CONNECTED) {
                viewModel.getConversationList()
                isShowWithoutConnected = false
            }
        }
    }

    /**
     * Performs the same deferred load, triggered by a ConnectEvent whose connectStatus is true.
     */
    fun onEventMainThread(connectEvent: Event.ConnectEvent) {
        Timber.tag(TAG).d(
            "ConnectEvent :status = %s, isShowWithoutConnected = %s",
            RongIMClient.getInstance().getCurrentConnectionStatus(),
            isShowWithoutConnected
        )
        if (isShowWithoutConnected) {
            if (connectEvent.connectStatus) {
                viewModel.getConversationList()
                isShowWithoutConnected = false
            }
        }
    }

    /**
     * Draft change. The row position is taken now and passed to ReceiveDraftCallback with the
     * event; the SDK conversation is fetched for every configured type.
     */
    fun onEventMainThread(de: Event.DraftEvent) {
        val conversationType = de.conversationType
        val targetId = de.targetId
        Timber.tag(TAG).i("Draft : conversationType = %s", conversationType)
        if (viewModel.isConfigured(conversationType)) {
            val isAggregated = viewModel.getGatherState(conversationType)
            val position = if (isAggregated)
                adapter.findGatheredItem(conversationType)
            else
                adapter.findPosition(conversationType, targetId)

            RongIMClient.getInstance().getConversation(
                conversationType,
                targetId,
                ReceiveDraftCallback(position, de, this, isAggregated)
            )
        }
    }

    /**
     * Updates the row whose target id is the group id. With an empty portrait path the Group is
     * passed as it is; otherwise a new Group with the same id, name and portrait is passed. The
     * list is redrawn even when no row matches.
     */
    fun onEventMainThread(groupInfo: Group) {
        Timber.tag(TAG).d("Group: name = %s, id = %s", groupInfo.getName(), groupInfo.getId())

        if (TextUtils.isEmpty(groupInfo.getPortraitUri().getPath())) {
            findUIConversation(groupInfo.getId())?.let {
                it.updateConversation(requireContext(), groupInfo)
            }
        } else {
            findUIConversation(groupInfo.getId())?.let {
                it.updateConversation(
                    requireContext(), Group(
                        groupInfo.getId(),
                        groupInfo.getName(),
                        groupInfo.getPortraitUri()
                    )
                )
            }
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Same pattern for users: the row targeting this user id gets the info, and the list is
     * redrawn whether or not a row matched.
     */
    fun onEventMainThread(userInfo: UserInfo) {
        Timber.tag(TAG).i("UserInfo id = %s, name = %s", userInfo.getUserId(), userInfo.getName())

        if (TextUtils.isEmpty(userInfo.getPortraitUri().getPath())) {
            findUIConversation(userInfo.getUserId())?.let {
                it.updateConversation(requireContext(), userInfo)
            }
        } else {
            findUIConversation(userInfo.getUserId())?.let {
                it.updateConversation(
                    requireContext(), UserInfo(
                        userInfo.getUserId(),
                        userInfo.getName(),
                        userInfo.getPortraitUri()
                    )
                )
            }
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Passes the group nickname to the row whose target is the group id; the redraw happens
     * regardless of a match.
     */
    fun onEventMainThread(userInfo: GroupUserInfo) {
        Timber.tag(TAG).i(
            "GroupUserInfo id = %s, name = %s",
            userInfo.getGroupId(),
            userInfo.getNickname()
        )

        findUIConversation(userInfo.getGroupId())?.let {
            it.updateConversation(requireContext(), userInfo)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Clears the unread count of the matching row, found by type alone when gathered. Nothing
     * happens when no row is found.
     */
    fun onEventMainThread(unreadEvent: Event.ConversationUnreadEvent) {
        Timber.tag(TAG).d("ConversationUnreadEvent")

        val type = unreadEvent.type
        val id = unreadEvent.targetId
        val position = if (viewModel.getGatherState(type)) {
            adapter.findGatheredItem(type)
        } else {
            adapter.findPosition(type, id)
        }

        if (position >= 0) {
            val uiConversation =
                (adapter.getItem(position) as? CommonConversationItem ?: return).getUiConversation()
            uiConversation.clearUnRead(type, id)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Applies an SDK top change. Gathered types are skipped, and so is an event whose flag equals
     * the row's current flag. Otherwise isTop is flipped and the row is removed and inserted
     * again; for example, a row with false and an event with true ends with true.
     */
    fun onEventMainThread(setTopEvent: Event.ConversationTopEvent) {
        Timber.tag(TAG).d("ConversationTopEvent")

        val type = setTopEvent.conversationType
        val id = setTopEvent.targetId

        val position = adapter.findPosition(type, id)
        if (position >= 0) {
            if (viewModel.getGatherState(type)) {
                return
            }
            val uiConversation =
                (adapter.getItem(position) as? CommonConversationItem ?: return).getUiConversation()
            if (uiConversation.isTop == setTopEvent.isTop) {
                return
            }
            uiConversation.isTop = !uiConversation.isTop

            adapter.removeItem(position)
            adapter.insertOrUpdate(CommonConversationItem(uiConversation))
        }
    }

    /**
     * Removes the row for the event's type and target id through removeConversation.
     */
    fun onEventMainThread(removeEvent: Event.ConversationRemoveEvent) {
        Timber.tag(TAG).d("ConversationRemoveEvent")
        val type = removeEvent.type
        val id = removeEvent.targetId

        removeConversation(type, id)
    }

    /**
     * Walks from the last index down to 0, so removing row i does not shift rows still to be
     * checked. Every chat row whose type is in the event's types is removed; non-chat rows stay.
     */
    fun onEventMainThread(clearConversationEvent: Event.ClearConversationEvent) {
        Timber.tag(TAG).d("ClearConversationEvent")
        val types = clearConversationEvent.types
        for (i in adapter.getItemCount() - 1 downTo 0) {
            val data = adapter.getItem(i)
            if (data is CommonConversationItem &&
                types.indexOf(data.getUiConversation().getConversationType()) >= 0) {
                adapter.removeItem(i)
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Uses the same re-fetch flow as a recall, triggered when any deleted id equals a row's latest
     * message id. Only the first matching row is refreshed.
     */
    fun onEventMainThread(event: Event.MessageDeleteEvent) {
        Timber.tag(TAG).d("MessageDeleteEvent")

        adapter.let {
            val count = it.getItemCount()
            for (i in 0 until count) {
                val data = it.getItem(i) as? CommonConversationItem ?: continue
                val uiConversation = data.getUiConversation()
                if (event.getMessageIds().contains(uiConversation.getLatestMessageId())) {
                    val isGathered = uiConversation.getConversationGatherState()
                    val targetId = uiConversation.getConversationTargetId()
                    if (isGathered) {
                        RongIM.getInstance().getConversationList(
                            object : RongIMClient.ResultCallback<List<Conversation>>() {
                                override fun onSuccess(conversations: List<Conversation>?) {
                                    activity?.run {
                                        if (!isFinishing) {
                                            if (conversations != null && conversations.isNotEmpty()) {
                                                // requireActivity serves as the context here, where
                                                // the recall handlers use requireContext.
                                                val conversation =
                                                    viewModel.makeUIConversation(
                                                        requireActivity(), conversations
                                                    )

                                                val pos = adapter.findPosition(
                                                    conversation.getConversationType(), targetId
                                                )
                                                if (pos >= 0) {
                                                    conversation.setExtra(
                                                        (adapter.getItem(pos) as? CommonConversationItem ?: return).getUiConversation().getExtra()
                                                    )
                                                    adapter.removeItem(pos)
                                                }

                                                adapter.insertOrUpdate(
                                                    CommonConversationItem(
                                                        conversation
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }

                                override fun onError(e: RongIMClient.ErrorCode) {
                                    Timber.tag(TAG)
                                        .e("错误码：%d，错误信息：%s", e.value, e.message)
                                }
                            }, uiConversation.getConversationType()

                        )
                    } else {
                        RongIM.getInstance().getConversation(
                            uiConversation.getConversationType(),
                            uiConversation.getConversationTargetId(),
                            object : RongIMClient.ResultCallback<Conversation?>() {
                                override fun onSuccess(conversation: Conversation?) {
                                    // A null conversation is only logged, and the existing row
                                    // stays as it is.
                                    if (conversation == null) {
                                        Timber.tag(TAG).d(
                                            "onEventMainThread getConversation : onSuccess, conversation = null"
                                        )
                                    } else {
                                        UIConversation.obtain(
                                            activity, conversation, false
                                        ).let {
                                            val pos: Int =
                                                adapter.findPosition(
                                                    conversation.getConversationType(),
                                                    conversation.getTargetId()
                                                )
                                            if (pos >= 0) {
                                                it.setExtra(
                                                    (adapter.getItem(pos) as? CommonConversationItem
                                                        ?: return).getUiConversation().getExtra()
                                                )
                                                adapter.removeItem(pos)
                                            }
                                            adapter.insertOrUpdate(
                                                CommonConversationItem(
                                                    it
                                                )
                                            )
                                        }
                                    }
                                }

                                override fun onError(e: RongIMClient.ErrorCode) {
                                    Timber.tag(TAG)
                                        .e("错误码：%d，错误信息：%s", e.value, e.message)
                                }
                            })
                    }
                    break
                }
            }
        }
    }

    /**
     * Updates a row's notification status only when it differs, compared by identity. The gathered
     * state is not considered, so the lookup always uses type and target id.
     */
    fun onEventMainThread(notificationEvent: Event.ConversationNotificationEvent) {
        val position = adapter.findPosition(
            notificationEvent.conversationType,
            notificationEvent.targetId
        )

        if (position >= 0) {
            val uiConversation =
                (adapter.getItem(position) as? CommonConversationItem ?: return).getUiConversation()
            if (uiConversation.getNotificationStatus() !==
                notificationEvent.status
            ) {
                uiConversation.setNotificationStatus(notificationEvent.status)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Clears the latest message shown on the matching row, found by type alone when gathered. The
     * list is redrawn only when a row exists.
     */
    fun onEventMainThread(clearMessagesEvent: Event.MessagesClearEvent) {
        Timber.tag(TAG).d("MessagesClearEvent")

        val type = clearMessagesEvent.type
        val id = clearMessagesEvent.targetId

        val position = if (viewModel.getGatherState(type)) {
            adapter.findGatheredItem(type)
        } else {
            adapter.findPosition(type, id)
        }

        if (position >= 0) {
            val uiConversation =
                (adapter.getItem(position) as? CommonConversationItem ?: return).getUiConversation()
            uiConversation.clearLastMessage()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Send failure: the event's message object is marked FAILED before the row is updated from it,
     * and then the list is redrawn. Nothing happens for unconfigured types or missing rows.
     */
    fun onEventMainThread(sendErrorEvent: Event.OnMessageSendErrorEvent) {
        val msg = sendErrorEvent.message
        val conversationType = msg.conversationType
        val targetId = msg.targetId

        if (viewModel.isConfigured(conversationType)) {
            val isGather = viewModel.getGatherState(conversationType)

            val position = if (isGather)
                adapter.findGatheredItem(conversationType)
            else
                adapter.findPosition(conversationType, targetId)

            if (position >= 0) {
                val uiConversation =
                    (adapter.getItem(position) as? CommonConversationItem ?: return)
                        .getUiConversation()
                msg.sentStatus = Message.SentStatus.FAILED
                context?.run {
                    uiConversation.updateConversation(this, msg, isGather)
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Leaving a discussion removes its DISCUSSION row through removeConversation.
     */
    fun onEventMainThread(event: Event.QuitDiscussionEvent) {
        Timber.tag(TAG).d("QuitDiscussionEvent")
        val type = Conversation.ConversationType.DISCUSSION
        val id = event.discussionId

        removeConversation(type, id)
    }

    /**
     * The SDK's group-quit event removes the GROUP row; the app-level QuitGroupEvent below takes a
     * different path.
     */
    fun onEventMainThread(event: Event.QuitGroupEvent) {
        Timber.tag(TAG).d("QuitGroupEvent")
        val type = Conversation.ConversationType.GROUP
        val id = event.groupId

        removeConversation(type, id)
    }

    /**
     * App-level quit: RongManager removes the group conversation, then the first chat row with
     * that target id, whatever its type, is removed from the adapter. -1 means no row matched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQuitGroupEvent(quitGroupEvent: QuitGroupEvent) {
        RongManager.getInstance(requireContext()).removeGroupConversation(quitGroupEvent.id)
        val index = findUIConversationIndex(quitGroupEvent.id)
        if (index != -1) {
            adapter.removeItem(index)
        }

    }

    /**
     * For gathered types with an existing row, the type's conversations are reloaded; in the
     * callback the gathered row is removed and, if any conversations remain, a rebuilt row is
     * inserted, so an emptied type ends with no row. For other types, the single row is removed
     * with adapter.remove rather than removeItem.
     */
    private fun removeConversation(conversationType: Conversation.ConversationType, targetId: String) {
        if (viewModel.getGatherState(conversationType)) {
            val privatePos = adapter.findGatheredItem(conversationType)
            if (privatePos >= 0) {
                RongIM.getInstance().getConversationList(object :
                    RongIMClient.ResultCallback<List<Conversation>>() {
                    override fun onSuccess(conversations: List<Conversation>?) {
                        activity?.run {
                            if (!isFinishing) {
                                // The gathered row is looked up again inside the callback rather
                                // than reusing privatePos.
                                val pos: Int =
                                    adapter.findGatheredItem(conversationType)
                                if (pos >= 0) {
                                    adapter.removeItem(pos)
                                    if (conversations != null && conversations.isNotEmpty()) {
                                        val conversation =
                                            viewModel.makeUIConversation(requireContext(), conversations)
                                        adapter.insertOrUpdate(CommonConversationItem(conversation))
                                    }
                                }
                            }
                        }
                    }

                    override fun onError(e: RongIMClient.ErrorCode) {
                        Timber.tag(TAG).e("错误码：%d, 错误信息：%s", e.value, e.message)
                    }
                }, conversationType)
            }
        } else {
            val pos = adapter.findPosition(conversationType, targetId)
            if (pos >= 0) {
                adapter.remove(pos)
            }
        }
    }

    /**
     * Opens a chat. If a registered behavior listener returns true from onConversationClick, it
     * has handled the click and this method stops. Otherwise the row's unread count is zeroed
     * locally and a ChatEvent with target id, chat key and title is posted on the greenrobot bus.
     */
    private fun startChat(uiConversation: UIConversation, view: View) {
        val conType = uiConversation.getConversationType()

        if (RongContext.getInstance().getConversationListBehaviorListener() !== null) {
            val isDefault =
                RongContext.getInstance().getConversationListBehaviorListener()
                    .onConversationClick(requireContext(), view, uiConversation)
            if (isDefault) {
                return
            }
        }
        uiConversation.setUnReadMessageCount(0)

        // Types other than PRIVATE and GROUP keep an empty chat key.
        var chatKey = ""
        when (conType) {
            Conversation.ConversationType.PRIVATE -> chatKey = "privateChat"
            Conversation.ConversationType.GROUP -> chatKey = "groupChat"
            else -> {}
        }

        EventBus.getDefault().post(
            ChatEvent(
                uiConversation.getConversationTargetId(),
                chatKey,
                uiConversation.getUIConversationTitle()
            )
        )
    }

    /**
     * Public hook that redraws every row.
     */
    fun onRefreshUserInfo() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Result of the one-message history request in setReadOrNot. When a message comes back, the
     * row gets unread count 1 and the global total rises by one, for example 7 to 8; errors are
     * logged and shown as a toast. It holds the fragment, so requireContext is called when the
     * result arrives.
     */
    private class ReadOrNotHistoryCallback(
        private val conversation: UIConversation,
        private val fragment: ConversationListFragment
    ) : RongIMClient.ResultCallback<List<Message>>() {
        override fun onSuccess(messages: List<Message>?) {
            // 没有历史消息时无法标记为未读
            if (messages.isNullOrEmpty()) {
                return
            }
            conversation.setUnReadMessageCount(1)
            IMMessageManager.postMessageUnreadCountChanged(
                fragment.requireContext(),
                IMMessageManager.msgUnReadCount + 1
            )
            fragment.adapter.notifyDataSetChanged()
        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {
            Timber.tag(TAG).e("错误码: %d, 错误消息: %s", errorCode.value, errorCode.message)
            fragment.toastDefault("标记失败")
        }
    }

    /**
     * Used for top changes from ChatSettingEvent. Success does nothing and errors are only logged.
     */
    private class SetTopResultCallback : RongIMClient.ResultCallback<Boolean>() {
        override fun onSuccess(result: Boolean?) {
        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {
            Timber.tag(TAG).e("错误码: %d, 错误消息: %s", errorCode.value, errorCode.message)
        }
    }

    /**
     * Used for notification-status changes, where the row was already changed before the SDK call.
     * Errors are only logged.
     */
    private class SetNotificationStatusCallback :
        RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
        override fun onSuccess(status: Conversation.ConversationNotificationStatus?) {
        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {
            Timber.tag(TAG).e("错误码: %d, 错误消息: %s", errorCode.value, errorCode.message)
        }
    }

    /**
     * Holds the event only to log its id when the removal succeeds.
     */
    private class RemoveUserConversationCallback(
        private val event: DeleteUserEvent
    ) : RongIMClient.ResultCallback<Boolean>() {
        override fun onSuccess(result: Boolean?) {
            Timber.tag(TAG).d("remove conversation %s", event.id)
        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {
            Timber.tag(TAG).e("错误码: %d, 错误消息: %s", errorCode.value, errorCode.message)
        }
    }

    /**
     * Whole-type unread count for gathered rows. A null count is stored as 0, and the list is
     * redrawn.
     */
    private class SyncUnreadCallback(
        private val conversation: UIConversation,
        private val fragment: ConversationListFragment
    ) : RongIMClient.ResultCallback<Int>() {
        override fun onSuccess(count: Int?) {
            conversation.setUnReadMessageCount(count ?: 0)
            fragment.adapter.notifyDataSetChanged()
        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {
            Timber.tag(TAG).e("错误码: %d, 错误消息: %s", errorCode.value, errorCode.message)
        }
    }

    /**
     * Per-target unread count for non-gathered rows, handled the same way: null becomes 0, then a
     * redraw.
     */
    private class SyncUnreadTargetCallback(
        private val conversation: UIConversation,
        private val fragment: ConversationListFragment
    ) : RongIMClient.ResultCallback<Int>() {
        override fun onSuccess(count: Int?) {
            conversation.setUnReadMessageCount(count ?: 0)
            fragment.adapter.notifyDataSetChanged()
        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {
            Timber.tag(TAG).e("错误码: %d, 错误消息: %s", errorCode.value, errorCode.message)
        }
    }

    /**
     * position was computed when the DraftEvent arrived. A negative position inserts a new row
     * built from the fetched conversation with the gathered flag, without setting the event's
     * draft text. Otherwise the draft is set on the row at that position; a non-chat item there
     * ends the callback.
     */
    private class ReceiveDraftCallback(
        private val position: Int,
        private val draft: Event.DraftEvent,
        private val fragment: ConversationListFragment,
        private val isGather: Boolean
    ) : RongIMClient.ResultCallback<Conversation>() {
        override fun onSuccess(conversation: Conversation?) {
            if (conversation == null) {
                return
            }
            if (position < 0) {
                fragment.adapter.insertOrUpdate(
                    CommonConversationItem(UIConversation.obtain(fragment.activity, conversation, isGather))
                )
            } else {
                val uiConversation =
                    (fragment.adapter.getItem(position) as? CommonConversationItem ?: return).getUiConversation()
                uiConversation.setDraft(draft.content)
                fragment.adapter.notifyDataSetChanged()
            }
        }

        override fun onError(errorCode: RongIMClient.ErrorCode) {
            Timber.tag(TAG).e("错误码: %d, 错误消息: %s", errorCode.value, errorCode.message)
        }
    }

    companion object {

        /**
         * Log tag shared by the fragment and its nested callback classes.
         */
        private const val TAG = "ConversationList"
    }
}
