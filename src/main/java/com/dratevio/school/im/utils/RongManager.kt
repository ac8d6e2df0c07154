/*
 * Configures the RongCloud IM SDK for the app and wraps its connection calls. A single instance
 * comes from getInstance and keeps only a weak reference to the application context. init() sets
 * push config and the app key, swaps in a custom extension module, and installs listeners for
 * connection status, clicks, long presses and mentions. It also installs info providers that fetch
 * user and group data over Retrofit and push it into the SDK caches asynchronously. init() must
 * run before any of these providers or listeners take effect; connect, logout and
 * resetRongLoginStatus delegate to RongConnectServer.
 */
package com.dratevio.school.im.utils

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.View

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.im.activity.ChatActivity
import com.dratevio.school.im.activity.ChatUserActivity
import com.dratevio.school.im.activity.KickedOfflineActivity
import com.dratevio.school.im.customModule.CustomExtensionModule
import com.dratevio.school.im.listener.IRongConnectListener
import com.dratevio.school.im.model.GroupInfoBean
import com.dratevio.school.im.model.GroupMemberInfoBean
import com.dratevio.school.im.plugin.BusinessCardMessage
import com.dratevio.school.im.service.IMService
import com.dratevio.school.im.service.UserService
import com.dratevio.school.im.widget.ChatMessagePopupWindow
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.event.MentionedEvent
import com.dratevio.school.weex.module.CommonWeexModule

import io.rong.imkit.RongContext
import io.rong.imkit.RongExtensionManager
import io.rong.imkit.RongIM
import io.rong.imkit.mention.RongMentionManager
import io.rong.imkit.model.GroupUserInfo
import io.rong.imkit.model.UIConversation
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Group
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import io.rong.message.ImageMessage
import io.rong.message.SightMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage
import io.rong.push.RongPushClient
import io.rong.push.pushconfig.PushConfig

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Holds the SDK wiring; build it through getInstance so that only one set of SDK listeners and
 * providers is installed.
 */
class RongManager(context: Context) {

    companion object {

        const val scheme = "rong://"

        private const val TAG = "RongManager"

        /**
         * Shared instance filled by getInstance; it is a public var, so assigning it from
         * elsewhere replaces the instance that later getInstance calls return.
         */
        var instance: RongManager? = null

        @JvmStatic
        fun getInstance(context: Context) =
            instance ?: synchronized(RongManager::class.java) {
                // Re-checks inside the lock so two threads that both saw null create only one
                // instance; applicationContext is passed so no Activity is retained.
                instance ?: RongManager(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Weak so the manager never keeps the context alive; init() returns early once it has been
     * cleared.
     */
    private var context: WeakReference<Context>? = null
    /**
     * The getter yields an empty string when the stored value is empty and the stored value
     * otherwise.
     */
    var userId: String = ""
        get() = if (TextUtils.isEmpty(field)) "" else field

    /**
     * Mirrors RongConnectServer.isLogout, which resetRongLoginStatus sets back to false.
     */
    val isRongLogout: Boolean
        get() = RongConnectServer.isLogout

    init {
        if (this.context != null) {
            this.context!!.clear()
        }
        // Always stores the application context, whatever context the caller supplied.
        this.context = WeakReference(context.applicationContext)
    }

    /**
     * True only for CONNECTED; CONNECTING or NETWORK_UNAVAILABLE count as not connected, so
     * connect() would start a new attempt in those states.
     */
    private val isConnected: Boolean
        get() = RongIMClient.getInstance().currentConnectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED

    /**
     * Order matters: push config is set before RongIM.init, and extension modules and listeners
     * are installed after it, because they use RongIM.getInstance().
     */
    fun init() {
        val context = this.context?.get() ?: return
        initPushConfig()
        RongIM.init(context, Constants.IM_APP_KEY)
        // 这里添加自定义模块
        val tempExtensionModules = RongExtensionManager.getInstance().extensionModules
        // Unregisters every module the SDK currently has, so that after the next step
        // CustomExtensionModule is the only registered extension.
        for (module in tempExtensionModules) {
            RongExtensionManager.getInstance().unregisterExtensionModule(module)
        }
        val extensionModule = CustomExtensionModule()
        RongExtensionManager.getInstance().registerExtensionModule(extensionModule)
        RongIM.getInstance().enableNewComingMessageIcon(true)//显示新消息提醒
        RongIM.getInstance().enableUnreadMessageIcon(true)//显示未读消息数目
        initInfoProvider()
        initConnectListener()
        initConversationListener()
        initConversationItemClickListener()
        initMentionInputListener()
        setReadReceiptConversationType()
    }

    private fun initPushConfig() {
        val pushConfig = PushConfig.Builder().build()
        RongPushClient.setPushConfig(pushConfig)

    }

    /**
     * Each provider returns null at once and starts a network fetch; the SDK shows placeholder
     * data until refreshUserInfoCache or refreshGroupInfoCache delivers the result. The trailing
     * true asks the SDK to cache what is provided.
     */
    private fun initInfoProvider() {
        //设置用户信息提供者
        RongIM.setUserInfoProvider({ userId ->
            Timber.tag(TAG).d("setUserInfoProvider userId = %s", userId)
            //获取用户信息
            XRetrofitManager.Get().get(UserService::class.java)
                .userInfo(GlobalTokenHolder.getAccessToken(), userId = userId)
                .compose(RxHelper.applyDefaultSchedulers())
                .map { ResponseHandler.handleResponse(it) }
                .subscribe({ userInfo: com.dratevio.school.common.models.UserInfo? ->
                    val name = if (TextUtils.isEmpty(userInfo?.markname)) userInfo?.nickname else userInfo?.markname
                    // The display name is markname when it is non-empty and nickname otherwise;
                    // for example, markname "" and nickname "nick" gives "nick". A null avatar
                    // becomes Uri.parse("").
                    RongIM.getInstance().refreshUserInfoCache(
                            io.rong.imlib.model.UserInfo(
                                    userInfo?.user_id,
                                    name,
                                    Uri.parse(userInfo?.avatar ?: "")
                            )
                    )
                    //获取私聊用户信息
                    XRetrofitManager.Get().get(IMService::class.java)
                        .getPrivateChatUserInfo(userId, GlobalTokenHolder.getAccessToken())
                        .compose(RxHelper.applyDefaultSchedulers())
                        .map { ResponseHandler.handleResponse(it) }
                        .subscribe({ dataBean ->
                            val userName =
                                if (TextUtils.isEmpty(dataBean?.mark_name)) name else dataBean?.mark_name
                            // A second request may override the name: a non-empty private-chat
                            // mark_name wins, otherwise the name from the first step is kept. The
                            // cache is therefore refreshed twice, and the second refresh replaces
                            // the first.
                            RongIM.getInstance().refreshUserInfoCache(
                                io.rong.imlib.model.UserInfo(
                                    userInfo?.user_id,
                                    userName,
                                    Uri.parse(userInfo?.avatar ?: "")
                                )
                            )
                        }, { error -> Timber.tag("ChatFragment").e(error) })
                }, { error -> Timber.tag(TAG).e(error, "获取用户信息失败") })
            // Null tells the SDK that nothing is available yet; the subscriptions above fill the
            // cache later.
            null
        }, true)
        //设置群组信息提供者
        RongIM.setGroupInfoProvider({ groupId ->
            Timber.tag(TAG).d("setGroupInfoProvider groupId = %s, thread = %s", groupId, Thread.currentThread().name)
            // The group name and icon come from title and icon; the SDK's groupId is reused as the
            // Group id rather than any id in the response.
            XRetrofitManager.Get().get(IMService::class.java)
                .getGroupInfo(GlobalTokenHolder.getAccessToken(), groupId = groupId)
                .compose(RxHelper.applyDefaultSchedulers())
                .map { ResponseHandler.handleResponse(it) }
                .subscribe({ groupInfoBean: GroupInfoBean? ->
                    RongIM.getInstance().refreshGroupInfoCache(
                        Group(
                            groupId,
                            groupInfoBean?.title,
                            Uri.parse(groupInfoBean?.icon ?: "")
                        )
                    )
                }, { error ->
                    Timber.tag(TAG).e(error, "获取群组信息失败")
                })
            null
        }, true)
        //设置群组用户信息提供者
        RongIM.setGroupUserInfoProvider({ groupId, userId ->
            Timber.tag(TAG).d("setGroupUserInfoProvider groupId = %s, userId = %s", groupId, userId)
            // Fetches the user profile for a member of one group and caches it per group through
            // GroupUserInfo, which carries no avatar.
            XRetrofitManager.Get().get(UserService::class.java)
                .userInfo(GlobalTokenHolder.getAccessToken(), userId = userId)
                .compose(RxHelper.applyDefaultSchedulers())
                .map { response -> ResponseHandler.handleResponse(response) }
                .subscribe({ userInfo: com.dratevio.school.common.models.UserInfo? ->
                    val name = if (TextUtils.isEmpty(userInfo?.markname)) userInfo?.nickname else userInfo?.markname
                    // The group-member entry first gets the markname-or-nickname rule used for
                    // private users.
                    RongIM.getInstance()
                        .refreshGroupUserInfoCache(GroupUserInfo(groupId, userInfo?.user_id, name))
                    //获取私聊用户信息
                    XRetrofitManager.Get().get(IMService::class.java)
                        .getPrivateChatUserInfo(userId, GlobalTokenHolder.getAccessToken())
                        .compose(RxHelper.applyDefaultSchedulers())
                        .map { ResponseHandler.handleResponse(it) }
                        .subscribe({ dataBean ->
                            val userName =
                                if (TextUtils.isEmpty(dataBean?.mark_name)) name else dataBean?.mark_name
                            // Replaces the group-member name with a non-empty private-chat
                            // mark_name when the server returns one.
                            RongIM.getInstance().refreshGroupUserInfoCache(
                                GroupUserInfo(
                                    groupId,
                                    userInfo?.user_id,
                                    userName
                                )
                            )
                            // Same choice as userName, applied to the global user cache as well,
                            // so a member's mark name also shows outside this group.
                            val groupUserName =
                                if (!TextUtils.isEmpty(dataBean?.mark_name)) dataBean?.mark_name else name
                            RongIM.getInstance().refreshUserInfoCache(
                                io.rong.imlib.model.UserInfo(
                                    userInfo?.user_id,
                                    groupUserName,
                                    Uri.parse(userInfo?.avatar ?: "")
                                )
                            )
                        }, { error -> Timber.tag("ChatFragment").e(error) })
                }, { error ->
                    Timber.tag(TAG).e(error, "获取用户信息失败")
                })
            // As with the other providers, the result is delivered only through the asynchronous
            // cache refresh.
            null
        }, true)
    }

    private fun setReadReceiptConversationType() {
        // 设置需要将消息状态设置为已读的会话类型
        val conversationTypes = arrayOf(
                Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.GROUP,
                Conversation.ConversationType.SYSTEM
        )
        // Read receipts apply only to these three conversation types; any other type is left out.
        RongIM.getInstance().setReadReceiptConversationTypeList(*conversationTypes)
    }

    private fun initConversationItemClickListener() {
        // Returning false lets the SDK run its default action and true consumes the event. A tap
        // opens the conversation normally, while long presses and portrait taps in the list do
        // nothing.
        RongContext.getInstance().conversationListBehaviorListener = object : RongIM.ConversationListBehaviorListener {
            override fun onConversationClick(context: Context, view: View, conversation: UIConversation): Boolean {
                return false
            }

            override fun onConversationLongClick(context: Context, view: View, conversation: UIConversation): Boolean {
                return true
            }

            override fun onConversationPortraitClick(
                context: Context,
                conversationType: Conversation.ConversationType,
                s: String
            ): Boolean {
                return true
            }

            override fun onConversationPortraitLongClick(
                context: Context,
                conversationType: Conversation.ConversationType,
                s: String
            ): Boolean {
                return true
            }
        }
    }

    /**
     * 设置会话监听
     */
    private fun initConversationListener() {
        RongContext.getInstance().setConversationClickListener(object : RongIM.ConversationClickListener {
            override fun onUserPortraitClick(
                context: Context,
                conversationType: Conversation.ConversationType,
                userInfo: io.rong.imlib.model.UserInfo?,
                targetId: String
            ): Boolean {
                // Without user info the SDK's default handling runs; otherwise the app opens its
                // own profile page and consumes the tap.
                if (userInfo == null) return false
                //跳转weex个人信息
                val intent = IntentBuilder()
                    .context(context)
                    .uri(WeexConstants.CHAT_USER_INFO_URL)
                    .actionView("contact/personItemDetail")
                    .pageName("ChatUserInfoPage")
                    .moduleClass(CommonWeexModule::class.java)
                    .buildIntent(ChatUserActivity::class.java)

                // The profile page reads the tapped user's id from "target_id".
                intent.putExtra("target_id", userInfo.userId)
                context.startActivity(intent)
                return true
            }

            override fun onUserPortraitLongClick(
                context: Context,
                conversationType: Conversation.ConversationType,
                userInfo: io.rong.imlib.model.UserInfo,
                targetId: String
            ): Boolean {
                // Runs on the main thread because it changes the input box; runCatching discards
                // any exception, such as one from the member lookup, so a failed mention is
                // silent.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        runCatching {
                            // Mentions apply only in group chats and only to other users;
                            // long-pressing your own avatar does nothing.
                            if (userInfo.userId != UserInfoHolder.getCurrentUser()?.user_id && conversationType === Conversation.ConversationType.GROUP) {
                                // Looks up the member in the cached member list of the group whose
                                // id is targetId; a member missing from that list produces no
                                // mention.
                                val userInfoBean = ChatUserInfoHolder.getGroupMemberInfos(targetId).find { bean: GroupMemberInfoBean ->
                                    bean.user_id == userInfo.userId
                                }
                                if (userInfoBean != null) {
                                    val newUserInfo = io.rong.imlib.model.UserInfo(userInfo.userId, userInfoBean.nickname, userInfo.portraitUri)
                                    // The SDK mention uses the name with an "@" prefix; for a
                                    // nickname "nick" the inserted text is "@nick".
                                    newUserInfo.name = "@" + userInfoBean.nickname
                                    RongMentionManager.getInstance().mentionMember(newUserInfo)
                                    (context as? ChatActivity)?.showSoftInput()
                                }

                            }
                        }
                    }


                }
                // Always consumes the long press, even when no mention was made.
                return true
            }
            override fun onMessageClick(context: Context, view: View, message: Message): Boolean {
                return false
            }

            override fun onMessageLinkClick(context: Context, link: String, message: Message): Boolean {
                return false
            }

            // Only text, image, voice, business card and short-video (sight) messages get the
            // action popup; any other content is consumed with true, so no menu at all appears.
            override fun onMessageLongClick(context: Context, view: View, message: Message): Boolean {
                if (message.content !is TextMessage && message.content !is ImageMessage
                        && message.content !is VoiceMessage && message.content !is BusinessCardMessage
                        && message.content !is SightMessage) {
                    return true
                }
                // Stored before the popup is shown so that a forward action chosen from it can
                // read the message.
                ForwardMessageHolder.message = message
                val popup = ChatMessagePopupWindow(context, message)
                PopupWindowPositionHelper.showPopupWindow(popup, view)
                return true
            }
        })
    }

    /**
     * 设置连接监听
     */
    private fun initConnectListener() {
        // Every status is logged, and only KICKED_OFFLINE_BY_OTHER_CLIENT changes the UI. It uses
        // ContextHolder's context because the listener is not tied to any screen.
        RongIM.setConnectionStatusListener { connectionStatus ->
            when (connectionStatus) {
                RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED -> {
                    Timber.tag(TAG).i("连接成功")
                }
                RongIMClient.ConnectionStatusListener.ConnectionStatus.UNCONNECTED -> {
                    Timber.tag(TAG).i("断开连接")
                }

                RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING -> {
                    // connection is in the process of being established
                    Timber.tag(TAG).i("连接中")
                }
                RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE -> {
                    Timber.tag(TAG).i("当前网络不可用")
                }
                RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT -> {
                    Timber.tag(TAG).i("账户在其他设备登录")
                    KickedOfflineActivity.showActivity(ContextHolder.getContext())
                }
                else -> {}
            }
        }
    }

    /**
     * 设置融云艾特监听
     */
    private fun initMentionInputListener() {
        // In group conversations, typing the mention trigger posts a MentionedEvent carrying the
        // group id so another screen can offer a member picker. Returning true in every case tells
        // the SDK the input was handled.
        RongMentionManager.getInstance().setMentionedInputListener { type, targetId ->
            if (type === Conversation.ConversationType.GROUP) {
                EventBus.getDefault().post(MentionedEvent(targetId))
            }
            true
        }
    }

    /**
     * 融云连接
     */
    fun connect(token: String, connectListener: IRongConnectListener) {
        // Does nothing while already CONNECTED, so in that case connectListener is never called.
        if (!isConnected) {
            RongConnectServer.connect(token, connectListener)
        }
    }

    /**
     * 融云断开连接
     */
    fun logout() {
        RongConnectServer.disconnect()
    }

    /**
     * 重置融云退出状态
     */
    fun resetRongLoginStatus() {
        // Clears the logout flag that isRongLogout reports.
        RongConnectServer.isLogout = false
    }

    /**
     * 删除融云群聊天窗
     */
    fun removeGroupConversations(targetIdList: List<Int>) {
        // One try covers the whole loop, so the first exception stops removal of the remaining
        // ids. Each Int id is turned into the string target id the SDK expects, and an empty list
        // removes nothing.
        try {
            for (targetId in targetIdList) {
                RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP, targetId.toString(), null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun removeGroupConversation(targetId: String) {
        try {
            // Removes only the group conversation with this target id; an exception is printed and
            // not rethrown.
            RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP, targetId, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
