/*
 * Runs the instant-messaging features end to end through the app's own classes. It uses a backend
 * Server started once per class and the IMServer singleton that the Rong client talks to. setUp
 * wipes earlier login state, makes RxJava io work run inline, maps the token ut-im to user 1001,
 * fetches an access token, rebuilds the RongManager singleton and subscribes to EventBus; tearDown
 * destroys launched screens and undoes each of those. Most tests call connect() first, seed
 * messages or groups on IMServer, open screens through Host or startConversation, and drive them
 * by clicks before checking IMServer or the backend data. Idling the main looper after a click
 * lets posted work finish before the checks.
 */
package com.dratevio.school.im

import android.app.Activity
import android.content.Intent
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.config.DataController
import com.dratevio.school.im.activity.ChatActivity
import com.dratevio.school.im.activity.ChooseMemberActivity
import com.dratevio.school.im.activity.KickedOfflineActivity
import com.dratevio.school.im.adapter.CommonConversationItem
import com.dratevio.school.im.adapter.ConversationListAdapter
import com.dratevio.school.im.event.SearchListEvent
import com.dratevio.school.im.fragment.IMFragment
import com.dratevio.school.im.listener.IRongConnectListener
import com.dratevio.school.im.model.GroupMemberInfoBean
import com.dratevio.school.im.plugin.BusinessCardMessage
import com.dratevio.school.im.receiver.IMMessageManager
import com.dratevio.school.im.service.UserService
import com.dratevio.school.im.utils.RongManager
import com.dratevio.school.server.Server
import com.dratevio.school.start.Host
import com.dratevio.school.weex.event.ContactSelectEvent
import com.dratevio.school.weex.event.LogoutEvent
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.rong.imkit.RongExtension
import io.rong.imkit.RongIM
import io.rong.imkit.model.UIMessage
import io.rong.imlib.IMServer
import io.rong.imlib.RongIMClient
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.imlib.model.Message
import io.rong.message.ImageMessage
import io.rong.message.RecallNotificationMessage
import io.rong.message.TextMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The IM jobs through the program's own classes, with the IM stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ImTest {
    companion object {
        /**
         * A single server instance serves every test of the class, started with port 0 before the
         * first test and stopped after the last.
         */
        lateinit var server: Server

        @BeforeClass @JvmStatic
        fun start() { server = Server.start(0) }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collects the LogoutEvents that on() receives while this test is registered with EventBus.
     */
    private val events = mutableListOf<Any>()

    @Subscribe
    fun on(event: LogoutEvent) { events.add(event) }

    @Before
    fun setUp() {
        ContextHolder.initial(app)
        DataController.clearInfo() // the program's logout wipe: an earlier test (Main) may have left IM connected
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        Host.network(server.baseUrl())
        // Maps the user token ut-im to user id 1001 on the backend, so that calls made with it act
        // as that user.
        server.userTokens["ut-im"] = "1001"
        GlobalTokenHolder.setToken("ut-im")
        // The access token is fetched with blockingFirst, so it is set before RongManager is built
        // and the test runs.
        GlobalTokenHolder.setAccessToken(XRetrofitManager.Get()[TokenApi::class.java].getAccessToken().blockingFirst().data.access_token)
        // Clearing the singleton makes getInstance build a fresh manager, which init then sets up
        // for this test.
        RongManager.instance = null
        RongManager.getInstance(app).init()
        EventBus.getDefault().register(this)
    }

    /** Starts the screen the intent names or resolves to, as the system would; destroyed after the test. */
    private fun open(intent: Intent = Intent(app, androidx.fragment.app.FragmentActivity::class.java)) = Host.launch(intent)

    @After
    fun tearDown() {
        // Screens go first, then the EventBus subscription, then the IM session, so nothing left
        // open reacts to the logout.
        Host.destroyAll()
        EventBus.getDefault().unregister(this)
        RongManager.getInstance(app).logout()
        // Removes the school.base.url system property so it does not carry into later test
        // classes.
        System.clearProperty("school.base.url")
        // Restores RxJava's default schedulers after the trampoline set in setUp.
        RxJavaPlugins.reset()
    }

    /** The backend gives the IM token, the app connects with it; logout; a kick posts the logout. */
    private fun connect(): String {
        // The backend's rongCloudUserInfo answer, requested with the access token, carries the IM
        // token for user 1001.
        val token = XRetrofitManager.Get()[UserService::class.java]
            .rongCloudUserInfo(GlobalTokenHolder.getAccessToken()).blockingFirst().data.token
        var connected: String? = null
        RongManager.getInstance(app).connect(token, object : IRongConnectListener {
            override fun success(userId: String) {
                // The success callback runs before connect returns, which is why the assertion
                // below can read connected directly.
                connected = userId
                // as MainViewModel does once connected
                RongIM.getInstance().setCurrentUserInfo(io.rong.imlib.model.UserInfo(userId, "王老师", android.net.Uri.parse("")))
            }
            override fun fail() {}
            override fun tokenInvalidate() {}
        })
        // The connected id must be 1001, the user behind ut-im in setUp.
        assertEquals("1001", connected)
        return token
    }

    @Test
    fun connectLogoutAndKickedOffline() {
        connect()
        // connect leaves the client CONNECTED; logout must both flag the manager and drop the
        // connection.
        assertEquals(ConnectionStatus.CONNECTED, RongIMClient.getInstance().currentConnectionStatus)
        RongManager.getInstance(app).logout()
        assertTrue(RongManager.getInstance(app).isRongLogout)
        assertEquals(ConnectionStatus.UNCONNECTED, RongIMClient.getInstance().currentConnectionStatus)

        connect()
        // Kicking 1001 from IMServer makes the app start KickedOfflineActivity by itself, without
        // a test click.
        IMServer.getInstance().kickOffline("1001")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(KickedOfflineActivity::class.java.name, started.component!!.className)
        val dialog = open(started)
        dialog.findViewById<android.view.View>(R.id.tvOK).performClick()
        // Confirming with tvOK closes the dialog screen.
        assertTrue(dialog.isFinishing)
        // single() also asserts that exactly one LogoutEvent was posted, and its isUnBind flag is
        // false.
        assertEquals(false, (events.single() as LogoutEvent).isUnBind)
    }

    /** Opens a chat as the program does: startConversation, then the screen its URI resolves to. */
    private fun chat(type: ConversationType, targetId: String, title: String): ChatActivity {
        RongIM.getInstance().startConversation(app, type, targetId, title)
        // startConversation starts an intent whose data URI carries targetId. Earlier started
        // intents are skipped until that one; the sequence ends at the first null, so first throws
        // if no chat intent was started.
        val chat = open(generateSequence { shadowOf(app).nextStartedActivity }.first { it.data?.getQueryParameter("targetId") == targetId })
        ShadowLooper.idleMainLooper()
        return chat as ChatActivity
    }

    /** The message's row in the chat's list, laid out. */
    private fun row(chat: ChatActivity, message: Message): android.view.View {
        val list = chat.findViewById<android.widget.ListView>(R.id.rc_list)
        // The row is found by uId, the message's unique id, and setSelection scrolls it into view.
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as UIMessage).message.uId == message.uId }
        list.setSelection(at)
        // Measuring and laying out at 1080 by 1920 creates the child views; the child index is the
        // adapter position minus the first visible position.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return list.getChildAt(at - list.firstVisiblePosition)
    }

    /** Long-presses the message's bubble in the chat's list; returns the message menu that opens. */
    private fun menu(chat: ChatActivity, message: Message): android.view.View {
        // The bubble is the first child of rc_content. Its long press opens the menu as a popup
        // window, which the test reads after idling.
        row(chat, message).findViewById<android.view.ViewGroup>(R.id.rc_content).getChildAt(0).performLongClick()
        ShadowLooper.idleMainLooper()
        return shadowOf(app).latestPopupWindow.contentView
    }

    /** In the chat, recall an own message and delete a received one from the message menu. */
    @Test
    fun recallAndDeleteFromTheMessageMenu() {
        connect()
        // Sending from 1001 to 1002 makes a message of the test user's own; sending the other way
        // makes a received one.
        val mine = IMServer.getInstance().sendMessage("1001", ConversationType.PRIVATE, "1002", TextMessage.obtain("写错了"))
        val received = IMServer.getInstance().sendMessage("1002", ConversationType.PRIVATE, "1001", TextMessage.obtain("你好"))
        val chat = chat(ConversationType.PRIVATE, "1002", "李妈妈")
        menu(chat, mine).findViewById<android.view.View>(R.id.tvWithDraw).performClick()
        // The recall is checked on 1002's copy of the chat, where the content has become a
        // RecallNotificationMessage instead of being removed.
        assertTrue(IMServer.getInstance().getMessages("1002", ConversationType.PRIVATE, "1001").first { it.uId == mine.uId }.content is RecallNotificationMessage)
        menu(chat, received).findViewById<android.view.View>(R.id.tvDelete).performClick()
        // The delete removes the received message from 1001's side of the conversation.
        assertTrue(IMServer.getInstance().getMessages("1001", ConversationType.PRIVATE, "1002").none { it.uId == received.uId })
    }

    /** A sent image takes the right bubble, as sent voice and video do; a received one the left. */
    @Test
    fun imageBubblesSideWithTheSender() {
        connect()
        // No photo is written; only which bubble drawable each row gets is checked.
        val photo = android.net.Uri.fromFile(java.io.File(app.cacheDir, "photo.jpg"))
        val mine = IMServer.getInstance().sendMessage("1001", ConversationType.PRIVATE, "1003", ImageMessage.obtain(photo, photo, false))
        val received = IMServer.getInstance().sendMessage("1003", ConversationType.PRIVATE, "1001", ImageMessage.obtain(photo, photo, false))
        val chat = chat(ConversationType.PRIVATE, "1003", "张爸爸")
        // createdFromResId reports the drawable resource that the bubble's background was inflated
        // from.
        val bubble = { m: Message -> shadowOf(row(chat, m).findViewById<android.view.ViewGroup>(R.id.rc_content).getChildAt(0).background).createdFromResId }
        assertEquals(listOf(R.drawable.ic_custom_bubble_right, R.drawable.ic_custom_bubble_left), listOf(bubble(mine), bubble(received)))
    }

    /** Forward from the message menu; the contact picker page names two targets and both get the message. */
    @Test
    fun forwardToTwoTargets() {
        connect()
        // Group 305 holds 1001, 1002 and 1003, so it can be a forward target for 1001.
        IMServer.getInstance().joinGroup("305", "1001", "1002", "1003")
        val received = IMServer.getInstance().sendMessage("1002", ConversationType.PRIVATE, "1001", TextMessage.obtain("请转告各位家长"))
        val chat = chat(ConversationType.PRIVATE, "1002", "李妈妈")
        menu(chat, received).findViewById<android.view.View>(R.id.tvForward).performClick()
        val picker = open(shadowOf(chat).nextStartedActivity)
        // The picker page's MessageForwardPage call names one single chat, 1003, and one group
        // chat, 305, in the JSON shape the page sends.
        Host.call(picker, "MessageForwardPage", """{"action":"Forward","data":{"forwardList":[{"id":"1003","chatType":"SingleChat"},{"id":"305","chatType":"GroupChat"}]}}""")
        ShadowLooper.idleMainLooper()
        // The first message in each target, the private chat with 1003 and then group 305, must be
        // the forwarded text.
        assertEquals("请转告各位家长", (IMServer.getInstance().getMessages("1003", ConversationType.PRIVATE, "1001").first().content as TextMessage).content)
        assertEquals("请转告各位家长", (IMServer.getInstance().getMessages("1003", ConversationType.GROUP, "305").first().content as TextMessage).content)
    }

    /** "@" in a group chat opens the member choice (Main routes it); the chosen member is mentioned in the sent text. */
    @Test
    fun mentionAChosenMember() {
        connect()
        IMServer.getInstance().joinGroup("305", "1001", "1002", "1003")
        // The main screen is opened by its action string, restricted to this package, before the
        // group chat.
        open(Intent(app.packageName + ".main.home").setPackage(app.packageName))
        val chat = chat(ConversationType.GROUP, "305", "一年级二班家长群")
        val extension = chat.findViewById<RongExtension>(R.id.rc_extension)
        // Typing the '@' character is what opens the member choice; nothing is sent yet.
        extension.inputEditText.text.append("@")
        // Earlier started intents are skipped until the one for ChooseMemberActivity.
        val choose = open(generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == ChooseMemberActivity::class.java.name })
        val list = choose.findViewById<android.widget.ListView>(R.id.lv_list)
        // The member row is chosen by user_id 1003, not by its position in the list.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as GroupMemberInfoBean).user_id == "1003" }, 0)
        // Choosing a member closes the choice screen at once.
        assertTrue(choose.isFinishing)
        val bar = extension.getChildAt(0) as android.view.ViewGroup
        // The send control is taken as the last child of the extension's first child, the input
        // bar.
        bar.getChildAt(bar.childCount - 1).performClick()
        ShadowLooper.idleMainLooper()
        val sent = IMServer.getInstance().getMessages("1003", ConversationType.GROUP, "305").first().content as TextMessage
        // The inserted mention is '@', the member's nickname and a trailing space, and
        // mentionedUserIds lists only that member's id.
        assertEquals("@张爸爸 ", sent.content)
        assertEquals(listOf("1003"), sent.mentionedUserIds)
    }

    /** In a group chat a long press on a member's avatar in the message list mentions them by nickname. */
    @Test
    fun longPressAvatarMentions() {
        connect()
        IMServer.getInstance().joinGroup("305", "1001", "1002", "1003")
        val received = IMServer.getInstance().sendMessage("1003", ConversationType.GROUP, "305", TextMessage.obtain("收到"))
        val chat = chat(ConversationType.GROUP, "305", "一年级二班家长群")
        val extension = chat.findViewById<RongExtension>(R.id.rc_extension)
        // rc_left is taken from the received message's row; performLongClick returns true only
        // when a listener handled the press.
        assertTrue(row(chat, received).findViewById<android.view.View>(R.id.rc_left).performLongClick())
        Host.waitFor("the mention") { extension.inputEditText.text.isNotEmpty() }
        // The long press fills the input with the same '@nickname ' form as choosing from the
        // member list.
        assertEquals("@张爸爸 ", extension.inputEditText.text.toString())
        val bar = extension.getChildAt(0) as android.view.ViewGroup
        bar.getChildAt(bar.childCount - 1).performClick()
        ShadowLooper.idleMainLooper()
        val sent = IMServer.getInstance().getMessages("1003", ConversationType.GROUP, "305").first().content as TextMessage
        // Sending the text carries the mention as the member id 1003.
        assertEquals(listOf("1003"), sent.mentionedUserIds)
    }

    /** A group chat shows its subtitle; "see only him" in the message menu shows only that sender's messages, 查看全部 all again. */
    @Test
    fun seeOnlyHimInAGroupChat() {
        connect()
        IMServer.getInstance().joinGroup("305", "1001", "1002", "1003")
        val his = IMServer.getInstance().sendMessage("1003", ConversationType.GROUP, "305", TextMessage.obtain("收到"))
        IMServer.getInstance().sendMessage("1002", ConversationType.GROUP, "305", TextMessage.obtain("好的"))
        val chat = chat(ConversationType.GROUP, "305", "一年级二班家长群")
        // The subtitle names the group's school and class.
        assertEquals("实验小学 一年级二班", chat.findViewById<android.widget.TextView>(R.id.tvSubTitle).text.toString())
        val list = chat.findViewById<android.widget.ListView>(R.id.rc_list)
        // senders() reads the adapter each time it is called, so each call sees the list after the
        // latest filter change.
        fun senders() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as UIMessage).message.senderUserId }.toSet()
        assertTrue(senders().containsAll(listOf("1002", "1003")))
        // The first press limits the list to messages from 1003.
        menu(chat, his).findViewById<android.view.View>(R.id.tvSeeOnlyOne).performClick()
        assertEquals(setOf("1003"), senders())
        // The same menu entry, pressed a second time, brings back every sender.
        menu(chat, his).findViewById<android.view.View>(R.id.tvSeeOnlyOne).performClick()
        assertTrue(senders().containsAll(listOf("1002", "1003")))
    }

    /** A message arrives, the IM tab lists its conversation and the unread count reaches the badge; pin, mark read, delete. */
    @Test
    fun conversationListPinReadDelete() {
        connect()
        val activity = open() as androidx.fragment.app.FragmentActivity
        val counts = mutableListOf<Int>()
        // The observer receives every unread-count change; only the latest value is checked.
        IMMessageManager.addObserver(activity, object : IMMessageManager.IMMessageObserver {
            override fun onUnReadCountChanged(count: Int) { counts.add(count) }
            override fun onShowGuideView(scanButton: android.graphics.RectF, groupButton: android.graphics.RectF) {}
        })
        // commitNow attaches the IM tab synchronously, so it is listening before the message
        // arrives.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, IMFragment.newInstance()).commitNow()
        IMServer.getInstance().sendMessage("1002", ConversationType.PRIVATE, "1001", TextMessage.obtain("明天开会"))
        ShadowLooper.idleMainLooper()
        // One message from 1002 makes the badge count 1.
        assertEquals(1, counts.last())

        // row() lays out the list and returns the first child that has a pin control, which marks
        // a conversation row, or null if none is shown.
        fun row(): android.view.View? {
            val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvList)
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<android.view.View>(R.id.tvSetKeepOrCancelTop) != null }
        }
        fun conversation() = IMServer.getInstance().getConversation("1001", ConversationType.PRIVATE, "1002")
        assertEquals("明天开会", row()!!.findViewById<android.widget.TextView>(R.id.tvContent).text.toString())
        row()!!.findViewById<android.view.View>(R.id.tvSetKeepOrCancelTop).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(conversation().isTop)
        // The pin is stored in two places: on the IM conversation, and as is_top = 1 on the
        // backend friends entry from 1001 to 1002.
        assertEquals(1, server.data.getAsJsonArray("friends").map { it.asJsonObject }
            .first { it["user_id"].asString == "1001" && it["target_user_id"].asString == "1002" }["is_top"].asInt)
        row()!!.findViewById<android.view.View>(R.id.tvSetRead).performClick()
        ShadowLooper.idleMainLooper()
        // Marking as read clears both the conversation's unread count and the count reported to
        // the badge observer.
        assertEquals(0, conversation().unreadMessageCount)
        assertEquals(0, counts.last())
        row()!!.findViewById<android.view.View>(R.id.tvDelete).performClick()
        ShadowLooper.idleMainLooper()
        // After the delete, IMServer no longer has the conversation.
        assertEquals(null, conversation())
    }

    /** A chat that gets a new message moves to the top of the chats, even with millisecond times. */
    @Test
    fun updatedConversationMovesToTheTop() {
        connect()
        val activity = open() as androidx.fragment.app.FragmentActivity
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, IMFragment.newInstance()).commitNow()
        // The order is 1002, 1003, then 1002 again, so 1002 must end above 1003 although its
        // conversation started first.
        for (from in listOf("1002", "1003", "1002")) {
            IMServer.getInstance().sendMessage(from, ConversationType.PRIVATE, "1001", TextMessage.obtain("明天开会"))
            ShadowLooper.idleMainLooper()
        }
        val adapter = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvList).adapter as ConversationListAdapter
        // Only conversation items are kept, and only their target ids are compared.
        val chats = adapter.data.filterIsInstance<CommonConversationItem>().map { it.getUiConversation().conversationTargetId }
        // Only the top two entries are compared, so other conversations further down do not
        // matter.
        assertEquals(listOf("1002", "1003"), chats.take(2))
        // the IM stand-in outlives the test: leave these chats read for the unread counts of later cases
        for (id in listOf("1002", "1003")) RongIM.getInstance().clearMessagesUnreadStatus(ConversationType.PRIVATE, id, null)
    }

    /** The chat screen opened through startConversation sends a text and a business card and lists them. */
    @Test
    fun chatScreenSendsTextAndBusinessCard() {
        connect()
        val chat = chat(ConversationType.PRIVATE, "1002", "李妈妈")
        // The private chat's subtitle names the contact's school and child.
        assertEquals("实验小学 李娜妈妈", chat.findViewById<android.widget.TextView>(R.id.tvSubTitle).text.toString())
        val extension = chat.findViewById<RongExtension>(R.id.rc_extension)
        extension.inputEditText.setText("收到")
        val bar = extension.getChildAt(0) as android.view.ViewGroup
        // The send control is taken as the last child of the input bar, as in the mention tests.
        bar.getChildAt(bar.childCount - 1).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("收到", (IMServer.getInstance().getMessages("1002", ConversationType.PRIVATE, "1001").first().content as TextMessage).content)

        // A ContactSelectEvent posted on EventBus is what the open chat turns into a business card
        // for 1003.
        EventBus.getDefault().post(ContactSelectEvent("1003", "张爸爸", "", "家长"))
        ShadowLooper.idleMainLooper()
        // The newest message to 1002 is now the card, sent after the text.
        assertTrue(IMServer.getInstance().getMessages("1002", ConversationType.PRIVATE, "1001").first().content is BusinessCardMessage)
        val list = chat.findViewById<android.widget.ListView>(R.id.rc_list)
        // The list holds at least the text and the card.
        assertTrue(list.adapter.count >= 2)
    }

    /** A later open of a chat closes the top ad at once; a top-ad answer that comes after it is gone is ignored. */
    @Test
    fun reopenedChatIgnoresLateTopAd() {
        connect()
        // The first open starts a top-ad request for this chat.
        chat(ConversationType.PRIVATE, "1002", "李妈妈")
        Host.destroyAll() // the user leaves the chat
        val chat = chat(ConversationType.PRIVATE, "1002", "李妈妈")
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS) // the top ad fades out and is removed
        AdHelper.queryChatTopAdData() // a late top-ad answer
        ShadowLooper.idleMainLooper()
        // layoutAdTop stays absent: the late answer does not bring the ad back into the reopened
        // chat.
        assertEquals(null, chat.findViewById<android.view.View>(R.id.layoutAdTop))
    }

    /** A private chat opened while a group chat is open comes to the same screen (singleTask, onNewIntent); it survives and keeps none of the group's tools. */
    @Test
    fun privateChatOpenedOverAGroupChatDropsTheGroupTools() {
        connect()
        IMServer.getInstance().joinGroup("305", "1001", "1002", "1003")
        val tab = open() as androidx.fragment.app.FragmentActivity
        tab.supportFragmentManager.beginTransaction().add(android.R.id.content, IMFragment.newInstance()).commitNow()
        ShadowLooper.idleMainLooper() // the IM tab has loaded the groups
        val chat = chat(ConversationType.GROUP, "305", "一年级二班家长群")
        val board = chat.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvChatFunctionBoard)
        // In the group chat, the function board shows two tools.
        assertEquals(2, board.adapter!!.itemCount) // the group's tools
        RongIM.getInstance().startConversation(app, ConversationType.PRIVATE, "1002", "李妈妈")
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.data?.getQueryParameter("targetId") == "1002" }
        // The private chat's intent resolves to ChatActivity, the screen that is already open.
        assertEquals(ChatActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // singleTask: the system hands the open ChatActivity the new intent
        Host.started.single { it.get() === chat }.newIntent(intent)
        ShadowLooper.idleMainLooper()
        // The same screen now shows the private chat's title.
        assertEquals("李妈妈", chat.findViewById<android.widget.TextView>(R.id.tvTitle).text.toString())
        // board is the view found before the new intent; emptying it shows the screen was reused
        // and the group tools were dropped.
        assertEquals(0, board.adapter!!.itemCount)
    }

    /** A photo the user cancels in the camera is not sent. */
    @Test
    fun cancelledCapturePhotoIsNotSent() {
        connect()
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA) // the user allows the camera
        val chat = chat(ConversationType.PRIVATE, "1002", "李妈妈")
        val extension = chat.findViewById<RongExtension>(R.id.rc_extension)
        // The extension's second child is the plugin panel; the capture entry is found by its
        // title text, not by position.
        val panel = extension.getChildAt(1) as android.view.ViewGroup
        (0 until panel.childCount).map { panel.getChildAt(it) as android.widget.TextView }.first { it.text == app.getString(R.string.text_im_custom_capture_plugin_title) }.performClick()
        // The camera is started for a result, and the test answers it with RESULT_CANCELED and no
        // data.
        val camera = shadowOf(chat).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        // No image message from 1001 reaches 1002's side after the cancel.
        assertTrue(IMServer.getInstance().getMessages("1002", ConversationType.PRIVATE, "1001").none { it.content is ImageMessage })
    }

    /** From the IM tab's search entry a search finds a user and a group (server) and a message (IM); each result opens its chat. */
    @Test
    fun searchFindsAUserAGroupAndAMessageAndOpensThem() {
        connect()
        IMServer.getInstance().joinGroup("305", "1001", "1002", "1003")
        // Gives user 1004 a cached name through the IM client.
        RongIM.getInstance().refreshUserInfoCache(io.rong.imlib.model.UserInfo("1004", "赵妈妈", android.net.Uri.parse("")))
        for (from in listOf("1002", "1003", "1004")) IMServer.getInstance().sendMessage(from, ConversationType.PRIVATE, "1001", TextMessage.obtain("明天见"))
        IMServer.getInstance().sendMessage("1001", ConversationType.GROUP, "306", TextMessage.obtain("明天教研"))
        // The same search word appears in private messages, a group message from 1001 in 306, and
        // a group message in 305.
        IMServer.getInstance().sendMessage("1002", ConversationType.GROUP, "305", TextMessage.obtain("明天要带水壶吗"))
        val tab = open() as androidx.fragment.app.FragmentActivity
        tab.supportFragmentManager.beginTransaction().add(android.R.id.content, IMFragment.newInstance()).commitNow()
        ShadowLooper.idleMainLooper()
        tab.findViewById<android.view.View>(R.id.llSearch).performClick()
        val search = open(shadowOf(tab).nextStartedActivity)
        val field = search.findViewById<android.widget.EditText>(R.id.et_search)
        field.setText("明天")
        // The search runs on the keyboard's search action, not on each text change.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        ShadowLooper.idleMainLooper()
        val list = search.findViewById<android.widget.ExpandableListView>(R.id.elv_Search)
        val results = list.expandableListAdapter
        // open(group, name) clicks the child with that nickname and returns the targetId of the
        // chat intent it starts, after checking that the intent resolves to ChatActivity.
        fun open(group: Int, name: String): String? {
            val child = (0 until results.getChildrenCount(group)).first { (results.getChild(group, it) as SearchListEvent).nickname == name }
            // performItemClick takes a flat list position, converted here from the packed group
            // and child position.
            list.performItemClick(android.view.View(search), list.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(group, child)), 0)
            val intent = shadowOf(search).nextStartedActivity
            assertEquals(ChatActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
            return intent.data!!.getQueryParameter("targetId")
        }
        // Groups 0, 1 and 2 hold users, groups and message records; the 305 group is reached both
        // as a group result and through a message record.
        assertEquals(listOf("1002", "305", "305"), listOf(open(0, "李妈妈"), open(1, "一年级二班家长群"), open(2, "一年级二班家长群")))
        // five message records: four shown and the "see more" row, which only switches to the records' tab
        assertEquals(5, results.getChildrenCount(2))
        // Child index 4 is the last row in the records group.
        list.performItemClick(android.view.View(search), list.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(2, 4)), 0)
        assertEquals(null, shadowOf(search).nextStartedActivity)
        // That row switches the view pager to page 3 without starting any screen.
        assertEquals(3, search.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager).currentItem)
    }
}
