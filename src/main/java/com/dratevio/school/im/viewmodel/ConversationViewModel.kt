/*
 * Backs a conversation list screen. A URI sets which conversation types are shown and which are
 * gathered. getConversationList loads RongIM conversations for those types and falls back to
 * cached groups. handleConversationList fills in missing latest messages and caches member roles,
 * then posts the list to commonConversationList. User and group lookups go through Retrofit
 * services into ChatUserInfoHolder or the RongIM caches. A timer polls school, class and system
 * notices into LiveData until the disposable is cleared.
 */
package com.dratevio.school.im.viewmodel

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.common.models.UserInfo
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.im.R
import com.dratevio.school.im.model.NoticeBean
import com.dratevio.school.im.service.IMService
import com.dratevio.school.im.service.PlatformService
import com.dratevio.school.im.service.SchoolService
import com.dratevio.school.im.service.UserService
import com.dratevio.school.im.utils.ChatUserInfoHolder
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.weex.utils.Event
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.rong.imkit.RongIM
import io.rong.imkit.model.UIConversation
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.imlib.model.Group
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo as RCUserInfo
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Most results go out through LiveData, and throwableLiveData from BaseViewModel takes the errors.
 * Callers must run initConversationTypes before getConversationList, because the type filter comes
 * from conversationsConfigs.
 */
class ConversationViewModel : BaseViewModel() {
    /**
     * Holds the single polling subscription, so pollingNewMessages can cancel the old timer before
     * it starts another. onCleared disposes of it.
     */
    private var pollingDisposable: Disposable? = null

    /**融云会话类型*/
    private val defConversationType = arrayOf(
        ConversationType.PRIVATE,
        ConversationType.GROUP,
        ConversationType.DISCUSSION,
        ConversationType.SYSTEM,
        ConversationType.CUSTOMER_SERVICE,
        ConversationType.CHATROOM,
        ConversationType.PUBLIC_SERVICE,
        ConversationType.APP_PUBLIC_SERVICE,
        ConversationType.ENCRYPTED
    )

    /**通知适配器刷新*/
    val adapterNotifyLiveData = MutableLiveData<Event<Boolean>>()

    /**预配置会话集合*/
    private val conversationsConfigs by lazy { arrayListOf<ConversationConfig>() }

    /**基本信息数据*/
    val commonConversationList = MutableLiveData<List<Conversation>>()

    /**按新消息更新的时间排列的会话列表*/
    val conversationList = MutableLiveData<Event<List<Conversation>>>()

    /**私聊用户数据*/
    val privateUserInfo = MutableLiveData<Event<ArrayList<String>>>()

    /**群聊群组数据*/
    val groupInfo = MutableLiveData<Event<ArrayList<String>>>()

    /**学校通知*/
    val schoolNoticeLiveData = MutableLiveData<NoticeBean>()

    /**班级通知*/
    val classNoticeLiveData = MutableLiveData<NoticeBean>()

    /**系统通知*/
    val systemNoticeLiveData = MutableLiveData<NoticeBean>()

    /**
     * Builds one ConversationConfig for each default type whose getName() value appears as a query
     * parameter. isGathered is true only when that parameter's value is exactly "true". For
     * example, if the GROUP key holds "true" and the PRIVATE key holds anything else, GROUP is
     * gathered and PRIVATE is not. Entries are appended, and the list is never cleared.
     */
    fun initConversationTypes(uri: Uri) {
        val scheme = uri.scheme
        if (scheme == null || "rong://".contains(scheme)) {
            defConversationType.filter { uri.getQueryParameter(it.getName()) != null }.forEach {
                ConversationConfig().apply {
                    conversationType = it
                    isGathered = ("true" == uri.getQueryParameter(it.getName()))
                }.also { config ->
                    conversationsConfigs.add(config)
                }
            }
            // Fallback used only when no per-type parameters matched. The single "type" parameter
            // picks the first default type with that name, and the type is added ungathered.
            if (conversationsConfigs.isEmpty()) {
                val type: String? = uri.getQueryParameter("type")
                for (value in defConversationType) {
                    if (value.getName() == type) {
                        ConversationConfig().apply {
                            conversationType = value
                            isGathered = false
                        }.also {
                            conversationsConfigs.add(it)
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * Starts an ad data query for the conversation list. Nothing in this view model reads its
     * result.
     */
    fun initData(context: Context) {
        AdHelper.queryConversationAdDataList(context)
    }

    /**
     * 获取会话列表
     */
    fun getConversationList() {
        // The callback holds the LiveData only through weak references. A late RongIM callback can
        // then post only if the LiveData objects are still reachable.
        val weakConversationList = WeakReference(conversationList)
        val weakThrowableLiveData = WeakReference(throwableLiveData)
        Timber.tag(TAG).d("融云连接状态 %s", RongIM.getInstance().currentConnectionStatus)
        RongIMClient.getInstance()
            .getConversationList(object : RongIMClient.ResultCallback<List<Conversation>>() {
                override fun onSuccess(conversations: List<Conversation>?) {
                    Timber.tag(TAG).d("获取会话列表大小：%d", conversations?.size ?: 0)
                    val conversationList = arrayListOf<Conversation>()
                    // Copies into a fresh mutable list, so a null or empty result simply becomes
                    // an empty list that the group fallback can fill.
                    if (!conversations.isNullOrEmpty()) {
                        conversations.forEach {
                            conversationList.add(it)
                        }
                    }

                    // 会话为空时用群组补充
                    if (conversationList.isEmpty()) {
                        // 新消息数据为空
                        val groupList =
                            ChatUserInfoHolder.getGroupList().map {
                                Conversation.obtain(
                                    ConversationType.GROUP, it.group_id, it.title
                                )
                            }
                        // for fix duplication
                        val conversationKeys = conversationList.map { it.targetId }.toSet()
                        val nonDuplicatedItems = groupList.filter {
                            it.targetId !in conversationKeys
                        }
                        conversationList.addAll(nonDuplicatedItems)
                    }

                    // The list is posted before the private ids are gathered. privateUserInfo then
                    // receives the targetIds of every PRIVATE entry, which may be an empty list.
                    weakConversationList.get()?.postValue(Event(conversationList))
                    val privateIds = arrayListOf<String>()
                    conversationList.forEach {
                        if (it.conversationType == ConversationType.PRIVATE) {
                            privateIds.add(it.targetId)
                        }
                    }
                    privateUserInfo.postValue(Event(privateIds))
                }

                // Turns the RongIM error code into an Exception that carries the numeric value and
                // message, so the UI layer sees it through throwableLiveData.
                override fun onError(e: RongIMClient.ErrorCode) {
                    weakThrowableLiveData.get()?.postValue(
                        Exception("错误码：${e.value}, 错误信息：${e.message}")
                    )
                }
            }, *getConfigConversationTypes())
    }

    /**
     * 获取私聊用户和群聊信息
     * @param targetId id
     * @param conversationType 会话类型
     */
    fun getChatUserInfo(targetId: String, conversationType: ConversationType) {
        // PRIVATE starts a two-step chain: the user profile, then the chat-specific mark name.
        // GROUP caches the group in ChatUserInfoHolder. Every other type is ignored.
        when (conversationType) {
            ConversationType.PRIVATE -> {
                XRetrofitManager.Get().get(UserService::class.java)
                    .userInfo(GlobalTokenHolder.getAccessToken(), userId = targetId)
                    .compose(RxHelper.applyDefaultSchedulers())
                    .map { ResponseHandler.handleResponse(it) }
                    .subscribe({
                        // The profile nickname is passed as the fallback mark name, which is used
                        // when the chat info has no mark_name.
                        initPrivateChatUserMarkName(it.user_id, it.nickname, it.avatar)
                    }, {
                        Timber.tag(TAG).e(it)
                        throwableLiveData.value = (it)
                    })
            }
            ConversationType.GROUP -> {
                XRetrofitManager.Get().get(IMService::class.java)
                    .getGroupInfo(GlobalTokenHolder.getAccessToken(), groupId = targetId)
                    .compose(RxHelper.applyDefaultSchedulers())
                    .map { ResponseHandler.handleResponse(it) }
                    .subscribe({
                        ChatUserInfoHolder.addGroupInfo(it)
                    }, {
                        Timber.tag(TAG).e(it)
                        throwableLiveData.value = (it)
                    })
            }
            else -> {
            }
        }
    }

    /**
     * Prefers the server's mark_name when it is non-empty and otherwise uses the markName
     * argument. The record is stored with the given userId and avatar.
     */
    private fun initPrivateChatUserMarkName(userId: String, markName: String, avatar: String) {
        XRetrofitManager.Get().get(IMService::class.java)
            .getPrivateChatUserInfo(userId, GlobalTokenHolder.getAccessToken())
            .compose(RxHelper.applyDefaultSchedulers())
            .map { ResponseHandler.handleResponse(it) }
            .subscribe({
                val userInfo = UserInfo()
                userInfo.user_id = userId
                userInfo.avatar = avatar
                userInfo.markname =
                    if (!TextUtils.isEmpty(it.mark_name)) it.mark_name else markName

                ChatUserInfoHolder.savePrivateChatUser(userInfo)

                // The role lookup runs only when ChatUserInfoHolder has no role info for this id,
                // which avoids a request for users already cached.
                if (ChatUserInfoHolder.getPrivateChatUserInfo(userInfo.user_id) == null) {
                    // 本地无角色信息时再查询
                    initPrivateChatUserRole(userInfo.user_id)
                }
            }, {
                Timber.tag("ChatFragment").e(it)
            })
    }

    /**
     * Fetches one school member, caches it and posts an adapter refresh event, so visible rows can
     * redraw with the role. On failure it only logs.
     */
    private fun initPrivateChatUserRole(userId: String) {
        XRetrofitManager.Get().get(SchoolService::class.java)
            .getSchoolMember(GlobalTokenHolder.getAccessToken(), userId = userId)
            .compose(RxHelper.applyDefaultSchedulers())
            .map { ResponseHandler.handleResponse(it) }
            .subscribe({
                ChatUserInfoHolder.savePrivateChatUserInfo(it)
                adapterNotifyLiveData.postValue(Event(true))
            }, {
                Timber.tag("ChatFragment").e(it)
            })
    }

    /**
     * 初始化用户角色信息
     */
    private fun initPrivateChatUserRole(list: List<Conversation>) {
        // Only PRIVATE targetIds are sent. The body nests them as data → items → list of ids.
        val userIds =
            list
                .filter { it.conversationType == ConversationType.PRIVATE }
                .map { it.targetId }

        if (userIds.isNotEmpty()) {
            val map: MutableMap<String, Any> = HashMap()
            val items: MutableMap<String, Any> = HashMap(1)
            items["items"] = userIds
            map["data"] = items
            XRetrofitManager.Get().get(SchoolService::class.java)
                .getSchoolMembers(GlobalTokenHolder.getAccessToken(), body = map)
                .compose(RxHelper.applyDefaultSchedulers())
                .map { ResponseHandler.handleResponse(it) }
                .subscribe(
                    { chatUserBean ->
                        // 先存缓存后提交列表
                        chatUserBean.forEach {
                            ChatUserInfoHolder.savePrivateChatUserInfo(it)
                        }
                        // The cache is filled before the list is posted, so observers rendering
                        // the list can read the roles. The error branch posts the same list, and
                        // so does the empty-id branch. commonConversationList therefore always
                        // gets the list, with or without roles.
                        commonConversationList.postValue(list)
                    },
                    {
                        commonConversationList.postValue(list)
                        Timber.tag("ChatFragment").e(it)
                    }
                )
        } else {
            commonConversationList.postValue(list)
        }
    }

    /**获取配置的会话类型*/
    private fun getConfigConversationTypes(): Array<ConversationType?> {
        // Returns one entry per config, in insertion order, including duplicates. A config whose
        // type was never set gives null.
        return Array(conversationsConfigs.size) {
            conversationsConfigs[it].conversationType
        }
    }

    /**
     * 判断所处的会话是否已经配置
     */
    fun isConfigured(conversationType: ConversationType): Boolean {
        // Linear scan of the configs, returning true on the first config with the same type.
        for (i in conversationsConfigs.indices) {
            if (conversationType == conversationsConfigs[i].conversationType) {
                return true
            }
        }
        return false
    }

    /**
     * 刷新私聊用户信息
     */
    fun refreshPrivateConversation(targetIds: List<String>) {
        // The coroutine only starts the Rx requests, one per id. It does not wait for them, and
        // the returned disposables are not kept.
        viewModelScope.launch {
            if (targetIds.isNotEmpty()) {
                targetIds.map {
                    XRetrofitManager.Get().get(UserService::class.java)
                        .userInfo(GlobalTokenHolder.getAccessToken(), userId = it)
                        .compose(RxHelper.applyDefaultSchedulers())
                        .map { return@map ResponseHandler.handleResponse(it) }
                        .subscribe({ user ->
                            val name = if (user.markname != null) user.markname else user.nickname
                            // The display name is the markname when it is non-null, and otherwise
                            // the nickname. A null avatar becomes an empty Uri string.
                            RongIM.getInstance().refreshUserInfoCache(
                                RCUserInfo(
                                    user.user_id,
                                    name,
                                    Uri.parse(user.avatar ?: "")
                                )
                            )
                        }, {
                            Timber.tag(TAG).e(it, "获取用户信息失败")
                        })
                }
            }
        }
    }

    /**
     * 刷新群聊信息
     */
    fun refreshGroupConversation(targetIds: List<String>) {
        viewModelScope.launch {
            if (targetIds.isNotEmpty()) {
                targetIds.map {
                    XRetrofitManager.Get().get(IMService::class.java)
                        .getGroupInfo(GlobalTokenHolder.getAccessToken(), groupId = it)
                        .compose(RxHelper.applyDefaultSchedulers())
                        .map { group -> return@map ResponseHandler.handleResponse(group) }
                        .subscribe({ group ->
                            try {
                                // Any exception from updating RongIM's group cache is caught and
                                // dropped, so one bad group does not reach the Rx error handler.
                                RongIM.getInstance().refreshGroupInfoCache(
                                    Group(
                                        group.group_id, group.title, Uri.parse(group.icon ?: "")
                                    )
                                )
                            } catch (e: Exception) {
                            }
                        }, {
                            Timber.tag(TAG).e(it, "获取群组信息失败")
                        })
                }
            }
        }
    }

    /**
     * 构建会话列表数据
     * @param context
     * @param conversations 融云会话数据
     */
    fun makeUIConversation(context: Context, conversations: List<Conversation>): UIConversation {
        // The list must not be empty, because conversations[0] throws otherwise. The first element
        // is the starting candidate for the conversation whose data the row shows.
        var first = conversations[0]
        var unreadCount = 0
        var hasMentioned = false
        conversations.forEach {
            run {
                // A pinned candidate is replaced only by a later pinned one. An unpinned candidate
                // is replaced by any pinned one or any later one. For example, with A(unpinned,
                // time 5), B(pinned, time 1) and C(unpinned, time 9), B wins: it is pinned, and C
                // is not.
                if (if (first.isTop) {
                        it.isTop && it.sentTime > first.sentTime
                    } else {
                        it.isTop || it.sentTime > first.sentTime
                    }
                ) {
                    first = it
                }
                // Any mention in the group sets the flag. Unread counts are summed, so 2, 0 and 3
                // give 5.
                if (it.mentionedCount > 0) hasMentioned = true
                unreadCount += it.unreadMessageCount
            }
        }
        val type = first.conversationType
        return UIConversation.obtain(context, first, getGatherState(type)).apply {
            setUnReadMessageCount(unreadCount)
            // The merged row is always marked unpinned, whatever the pin state of the chosen
            // conversation.
            setTop(false)
            setMentionedFlag(hasMentioned)
        }
    }

    /**
     * Uses the first config matching the type. Types that were not configured count as not
     * gathered.
     */
    fun getGatherState(conversationType: ConversationType): Boolean {
        conversationsConfigs.forEach {
            if (it.conversationType == conversationType) {
                return it.isGathered
            }
        }
        return false
    }

    /**
     * currentIsTop is the state before the toggle. "0" is sent to unpin a pinned conversation and
     * "1" to pin an unpinned one. Groups go to setGroupTop, and every other type goes to
     * setFriendTop.
     */
    fun setTopOrNot(conversation: UIConversation, currentIsTop: Boolean) {
        val task = if (ConversationType.GROUP == conversation.conversationType) {
            XRetrofitManager.Get().get(IMService::class.java)
                .setGroupTop(
                    GlobalTokenHolder.getAccessToken(),
                    groupId = conversation.conversationTargetId,
                    status = (if (currentIsTop) "0" else "1")
                )
        } else {
            XRetrofitManager.Get().get(IMService::class.java)
                .setFriendTop(
                    GlobalTokenHolder.getAccessToken(),
                    targetUserId = conversation.conversationTargetId,
                    status = (if (currentIsTop) "0" else "1")
                )
        }
        task
            .compose(RxHelper.applyDefaultSchedulers())
            .map { ResponseHandler.handleBaseResponse(it) }
            .subscribe({
                // The toast follows the state before the call. Unpinning shows the cancel-top
                // string with a prefix, and pinning shows the set-top string.
                if (currentIsTop) {
                    ContextHolder.getContext().toastDefault(
                        "已" + ContextHolder.getContext()
                            .getString(R.string.rc_conversation_list_popup_cancel_top)
                    )
                } else {
                    ContextHolder.getContext().toastDefault(
                        R.string.rc_conversation_list_popup_set_top
                    )
                }
            }, {
                Timber.tag(TAG).e(it)
                // The real error is only logged. Observers receive a generic failure Exception.
                throwableLiveData.value = (Exception("操作失败"))
            })
    }

    /**
     * Per-type settings made by initConversationTypes. isGathered chooses whether conversations of
     * that type are merged into one UIConversation.
     */
    class ConversationConfig {
        internal var conversationType: ConversationType? = null
        internal var isGathered = false
    }

    /**
     * 每3分钟轮询一次学校与班级消息。
     * @param host
     */
    fun pollingNewMessages(host: Fragment) {
        // Disposes any earlier timer, so repeated calls never leave two polling loops running.
        pollingDisposable?.dispose()

        // An initial delay of 0 fetches at once. After that it polls every 180 seconds, on the
        // same schedule as the KDoc's three minutes.
        pollingDisposable = Observable.interval(0, 3 * 60, TimeUnit.SECONDS)
            .compose(RxHelper.compose(host))
            .subscribe {
                polling(host)
            }
    }

    private fun polling(host: Fragment) {
        XRetrofitManager.Get().get(PlatformService::class.java)
            .getSchoolAndClassNotices(accessToken = GlobalTokenHolder.getAccessToken())
            .compose(RxHelper.compose(host))
            .map { ResponseHandler.handleResponse(it) }
            .subscribe(
                {
                    // A school notice whose date equals the fixed string, or a missing one, is not
                    // published. The fallback notice logic runs instead.
                    if (it.schoolNotice != null) {
                        if ("1970-01-01" != it.schoolNotice.date) {
                            schoolNoticeLiveData.value = it.schoolNotice
                        } else {
                            isShowEmptySchoolNotice(ContextHolder.getContext())
                        }
                    } else {
                        isShowEmptySchoolNotice(ContextHolder.getContext())
                    }
                    // Invalid class and system notices are skipped without a fallback, so their
                    // LiveData keep the last valid value.
                    if (it.classNotice != null && "1970-01-01" != it.classNotice.date) {
                        classNoticeLiveData.value = it.classNotice
                    }
                    if (it.systemNotice != null && "1970-01-01" != it.systemNotice.date) {
                        systemNoticeLiveData.value = it.systemNotice
                    }
                },
                { Timber.tag(TAG).e(it) }
            )
    }

    /**
     * 显示空的学校通知
     * 已有学校通知时重新发布，否则查询学校信息并拼接当前学校名称
     */
    private fun isShowEmptySchoolNotice(context: Context) {
        // If a school notice is already held, it is posted again so observers get a fresh
        // emission. Only when none exists is the school info fetched.
        val noticeBean = schoolNoticeLiveData.value
        if (noticeBean != null) {
            schoolNoticeLiveData.postValue(noticeBean)
        } else {
            XRetrofitManager.Get().get(PlatformService::class.java)
                .getSchoolInfo(GlobalTokenHolder.getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map { ResponseHandler.handleResponse(it) }
                .subscribe({
                    // Parent memberships win unless they are null or empty, and then teacher
                    // memberships are used. For example, asParent = [] and asTeacher = [X] gives
                    // X.
                    var member = it.asParent ?: it.asTeacher
                    if (member != null && member.isEmpty()) {
                        member = it.asTeacher
                    }
                    if (member != null) {
                        // Only the first membership is used, for both its school_name and
                        // school_logo. Nothing is posted when the list is empty or the name is
                        // null.
                        val schoolName = if (member.isNotEmpty()) member[0].school_name else null
                        if (schoolName != null) {
                            val notice = NoticeBean()
                            notice.content =
                                String.format(context.getString(R.string.im_notice_empty_content), schoolName)
                            notice.schoolLogo = member[0].school_logo
                            schoolNoticeLiveData.postValue(notice)
                        }
                    }
                }, {
                    Timber.tag(TAG).e(it, "获取学校信息失败")
                })
        }
    }

    /**
     * Stops the polling timer before the base cleanup. Clearing the field leaves no reference to
     * the finished subscription.
     */
    override fun onCleared() {
        if (pollingDisposable != null && !pollingDisposable!!.isDisposed) {
            pollingDisposable?.dispose()
        }
        pollingDisposable = null
        super.onCleared()
    }

    companion object {
        /**
         * Shared log tag. Some handlers log under "ChatFragment" instead.
         */
        private const val TAG = "ConversationList"
        private const val CLASS_NOTICE_FILE_PREFIX = "class_notice" //班级通知文件名
        private const val SCHOOL_NOTICE_FILE_PREFIX = "school_notice" //学校通知文件名
        private const val SYSTEM_NOTICE_FILE_PREFIX = "system_notice" //系统通知文件名
    }

    /**
     * 处理单聊信息获取与用户信息获取
     */
    fun handleConversationList(context: Context, list: List<Conversation>) {
        // The blocking latch wait runs on the IO dispatcher, so the main thread is not held while
        // history requests complete.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // One count per conversation. Each conversation counts down exactly once: in
                // onSuccess, in onError, or at once when it already has a latest message.
                val latch = CountDownLatch(list.size)
                for (conversation in list) {
                    if (!TextUtils.isEmpty(conversation.conversationType.toString()) && conversation.latestMessage == null) {
                        // Asks for the single newest stored message, and on success copies its
                        // content, sender, time and received status onto the conversation.
                        RongIM.getInstance().getHistoryMessages(
                            conversation.conversationType,
                            conversation.targetId,
                            -1, 1,
                            object : RongIMClient.ResultCallback<List<Message>>() {
                                override fun onSuccess(msgs: List<Message>?) {
                                    if (msgs != null && !msgs.isEmpty()) {
                                        conversation.latestMessage = msgs[0].content
                                        conversation.senderUserId = msgs[0].senderUserId
                                        conversation.sentTime = msgs[0].sentTime
                                        conversation.receivedStatus = msgs[0].receivedStatus
                                    }
                                    latch.countDown()
                                }

                                override fun onError(errorCode: RongIMClient.ErrorCode) {
                                    latch.countDown()
                                }
                            })
                    } else {
                        latch.countDown()
                    }
                }
                //最多等待10秒 超时不候
                latch.await(10, TimeUnit.SECONDS)

                // Runs after every callback has finished or the 10-second wait has expired,
                // whichever comes first. Conversations still waiting are passed on without a
                // latest message.
                initPrivateChatUserRole(list = list)
            }
        }
    }
}
