/*
 * Hosts a single Rong IM conversation. It reads the target id, title and conversation type from
 * the launching URI. It then either mounts a ChatFragment at once or first reconnects the IM
 * client and mounts it on success. Around that fragment it runs a title bar whose left and right
 * drawables show do-not-disturb and function-board state, a horizontally paged toolkit board that
 * animates open and closed, and a top ad banner that closes on a timer or on tap. EventBus
 * subscribers keep the title, subtitle, mute state and member names in step, and send business
 * cards and forwarded messages. onNewIntent reruns initIntentData, initView and loadData in that
 * order, because the later two read the fields the first one sets.
 */
package com.dratevio.school.im.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.android.library.recyclerview.utils.PagingScrollHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.base.dp2px
import com.dratevio.school.common.AppBaseActivity
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.export.ImageLoader
import com.dratevio.school.im.R
import com.dratevio.school.im.event.SetCanTalkStatusEvent
import com.dratevio.school.im.fragment.ChatFragment
import com.dratevio.school.im.listener.ConversationListViewScrollListener
import com.dratevio.school.im.listener.IRongConnectListener
import com.dratevio.school.im.plugin.BusinessCardMessage
import com.dratevio.school.im.service.response.ToolKitListResponse
import com.dratevio.school.im.utils.ChatUserInfoHolder
import com.dratevio.school.im.utils.ForwardMessageHolder
import com.dratevio.school.im.utils.RongManager
import com.dratevio.school.im.viewmodel.ChatViewModel
import com.dratevio.school.utils.ScreenUtils
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.event.ChatGroupNameChangeEvent
import com.dratevio.school.weex.event.ChatSettingEvent
import com.dratevio.school.weex.event.ContactSelectEvent
import com.dratevio.school.weex.event.DeleteUserEvent
import com.dratevio.school.weex.event.ForwardEvent
import com.dratevio.school.weex.event.SetUserMarkNameEvent
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.utils.EventObserver
import io.rong.imkit.RongContext
import io.rong.imkit.RongIM
import io.rong.imkit.model.ConversationKey
import io.rong.imkit.model.GroupUserInfo
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Group
import io.rong.imlib.model.Message
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Serves as the click listener for header and ad views and the item click listener for the toolkit
 * board. It is also the scroll listener that onAttachFragment registers on each ChatFragment, so
 * scrolling the message list can collapse the board.
 */
class ChatActivity : AppBaseActivity<ChatViewModel>(),
        View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener, ConversationListViewScrollListener {


    /**
     * Peer or group id from the "targetId" query parameter. It is also the key for every
     * ChatUserInfoHolder group lookup in this class.
     */
    private var targetId: String? = null

    private var targetTitle: String = ""

    /**
     * Parsed from the URI's last path segment after upper-casing, so a segment "group" yields
     * GROUP.
     */
    private var conversationType: Conversation.ConversationType? = null

    /**
     * The chat fragment currently mounted in fragmentContainer. enterFragment tears it down by
     * hand before adding a replacement.
     */
    private var fragment: ChatFragment? = null

    private var fromPush = false

    /**
     * True when this conversation's notifications are DO_NOT_DISTURB. It selects whether the
     * shield icon sits at the left of the title.
     */
    private var shield = false

    /**
     * Flipped only in the animation end callback, so while a toggle animation runs it still
     * reports the state from before the tap.
     */
    private var functionBoardDisplay = false

    /**
     * Set just before a toggle animation starts and cleared when it ends, so taps and scrolls
     * during the 200 ms run are ignored.
     */
    private var functionAnimatorRunning = false

    private var firstTime = 0L

    /**
     * Each title drawable gets explicit 14 dp bounds because setCompoundDrawables uses the bounds
     * already set on a drawable, and a drawable with empty bounds shows nothing. This down arrow
     * marks a collapsed board.
     */
    private val downDrawable by lazy {
        val drawable = ContextCompat.getDrawable(this, R.mipmap.im_icon_chat_down)
        val size = dp2px(this, 14f)
        drawable?.setBounds(0, 0, size.toInt(), size.toInt())
        drawable
    }

    /**
     * The up arrow is swapped in at the right of the title when the board finishes opening.
     */
    private val upDrawable by lazy {
        val drawable = ContextCompat.getDrawable(this, R.mipmap.im_icon_chat_up)
        val size = dp2px(this, 14f)
        drawable?.setBounds(0, 0, size.toInt(), size.toInt())
        drawable
    }

    /**
     * The left-side title icon shown while the conversation is set to do-not-disturb.
     */
    private val shieldDrawable by lazy {
        val drawable = ContextCompat.getDrawable(this, R.mipmap.im_icon_shielding)
        val size = dp2px(this, 14f)
        drawable?.setBounds(0, 0, size.toInt(), size.toInt())
        drawable
    }


    /**
     * A one-shot 5000 ms timer; its one-second ticks do nothing. onCreate starts it only on the
     * user's first visit, and when it finishes it hides the top ad.
     */
    private val countDownTimer: CountDownTimer by lazy {
        object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                closeTop()
            }
        }
    }

    /**
     * Fades the top ad layout to transparent over 400 ms, then hides it and detaches it from its
     * parent. After that, findViewById for layoutAdTop returns null, which is why handleAd returns
     * early.
     */
    fun closeTop() {
        findViewById<View>(R.id.layoutAdTop)
                .animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<View>(R.id.layoutAdTop).visibility = View.GONE
                        (findViewById<View>(R.id.layoutAdTop).parent as ViewGroup)
                                .removeView(findViewById<View>(R.id.layoutAdTop))
                    }
                })
                .start()
    }

    /**
     * Every cell is forced to a quarter of the screen width, so four items make one page of the
     * horizontal list. PagingScrollHelper snaps that list page by page. Load-more is off because
     * onInitViewModel replaces the whole list with setNewData, and item clicks go to onItemClick.
     */
    private val functionBoardAdapter by lazy {
        val screenWidth = ScreenUtils.getScreenWidth(this)
        val adapter =
                object :
                        BaseQuickAdapter<ToolKitListResponse.DataBean.ItemBean, BaseViewHolder>(R.layout.im_item_chat_function_board) {
                    override fun convert(helper: BaseViewHolder?, item: ToolKitListResponse.DataBean.ItemBean?) {
                        helper ?: return
                        item ?: return
                        val itemView = helper.itemView

                        val layoutParams = itemView.layoutParams
                        // Integer division: a 1080 px wide screen gives 270 px cells, and 1081 px
                        // also gives 270.
                        layoutParams.width = screenWidth / 4
                        itemView.layoutParams = layoutParams

                        val tvTitle = helper.getView<TextView>(R.id.tvTitle)
                        val ivIcon = helper.getView<ImageView>(R.id.ivIcon)
                        ImageLoader.get().loadUrl(ivIcon, item.icon)
                        tvTitle.text = item.title
                    }
                }
        adapter.setEnableLoadMore(false)
        adapter.setOnItemClickListener(this)
        return@lazy adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        registerEventBus(true)
        Timber.tag(TAG).e("连接状态：%s", RongIM.getInstance().currentConnectionStatus.toString())
        super.onCreate(savedInstanceState)
        firstTime = System.currentTimeMillis()
        // The preference file is named after the current user's id, and its boolean under the key
        // "userId" records whether the top ad has been shown. On the first visit the 5 s countdown
        // starts and the flag is cleared. Every later visit closes the banner immediately.
        val spName = UserInfoHolder.getCurrentUser()?.user_id ?: ""
        val sp = getSharedPreferences(spName, Context.MODE_PRIVATE)
        val first = sp.getBoolean("userId", true)
        if (first) {
            countDownTimer.start()
            sp
                    .edit()
                    .putBoolean("userId", false)
                    .apply()
        } else {
            closeTop()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come first: initIntentData reads the activity's intent, so otherwise it
        // would parse the old URI instead of the new one.
        setIntent(intent)
        initIntentData()
        initView()
        loadData()
    }

    override fun onDestroy() {
        // Cancelling stops onFinish from calling closeTop after the activity is gone.
        countDownTimer.cancel()
        super.onDestroy()
    }

    /**
     * If the URI, targetId, title or last path segment is missing, this throws
     * IllegalArgumentException. An unknown segment makes valueOf throw as well. Example: the
     * segment "private" becomes "PRIVATE", which is ConversationType.PRIVATE.
     */
    override fun initIntentData() {
        val uri = intent?.data
                ?: throw IllegalArgumentException("intent data must include uri data, check your manifest file configuration")
        targetId = uri.getQueryParameter("targetId") ?: throw IllegalArgumentException("targetId cannot be null or empty")
        targetTitle = uri.getQueryParameter("title") ?: throw IllegalArgumentException("targetTitle cannot be null or empty")
        val type = intent?.data?.lastPathSegment?.uppercase() ?: throw IllegalArgumentException("conversationType cannot be null or empty")
        conversationType = Conversation.ConversationType.valueOf(type)

        // Decides from the IM connection status whether the fragment is mounted now or after a
        // reconnect.
        isPushMessage(intent)
    }

    override fun getLayoutResId(): Int {
        return R.layout.im_activity_chat
    }

    /**
     * Compound drawable indexes are 0 left, 1 top, 2 right, 3 bottom. Each call below keeps the
     * slot owned by the other feature: the right slot is the board arrow and the left slot is the
     * shield.
     */
    override fun initView() {

        findViewById<TextView>(R.id.tvTitle).text = targetTitle
        val groupInfo = ChatUserInfoHolder.getGroupInfo(targetId)

        // Only group info of type 0 gets the down arrow, matching loadData, which fetches a
        // toolkit list only for that type. A null group info takes the else branch and clears the
        // arrow.
        if (groupInfo?.type == 0) {
            findViewById<TextView>(R.id.tvTitle)
                    .setCompoundDrawables(
                            findViewById<TextView>(R.id.tvTitle).compoundDrawables[0],
                            null,
                            downDrawable,
                            null
                    )
        } else {
            findViewById<TextView>(R.id.tvTitle)
                    .setCompoundDrawables(
                            findViewById<TextView>(R.id.tvTitle).compoundDrawables[0],
                            null,
                            null,
                            null
                    )
        }
        // Group chats apply the cached notification status at once, so the shield appears without
        // waiting. The asynchronous query below then sets it again from the IM client for every
        // conversation type.
        if (conversationType == Conversation.ConversationType.GROUP) {
            val key = ConversationKey.obtain(targetId, conversationType)
            if (RongContext.getInstance().getConversationNotifyStatusFromCache(key)
                    == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB) {
                findViewById<TextView>(R.id.tvTitle)
                        .setCompoundDrawables(
                                shieldDrawable,
                                null,
                                findViewById<TextView>(R.id.tvTitle).compoundDrawables[2],
                                null
                        )
            } else {
                findViewById<TextView>(R.id.tvTitle)
                        .setCompoundDrawables(
                                null,
                                null,
                                findViewById<TextView>(R.id.tvTitle).compoundDrawables[2],
                                null
                        )
            }
        }

        findViewById<TextView>(R.id.tvTitle).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivManager).setOnClickListener(this)
        //先隐藏掉更多按钮
        findViewById<ImageView>(R.id.ivMore).visibility = View.GONE
        // The listener is attached while the button is hidden. onInitViewModel shows the button
        // only for group chats whose toolkit list is non-empty.
        findViewById<ImageView>(R.id.ivMore).setOnClickListener(this)

        (findViewById<RecyclerView>(R.id.rvChatFunctionBoard).layoutManager as LinearLayoutManager)
                .orientation = LinearLayoutManager.HORIZONTAL
        // Snaps the board one page at a time, which together with the quarter-width cells moves
        // four items per swipe.
        val pagingScrollHelper = PagingScrollHelper()
        pagingScrollHelper.setUpRecycleView(findViewById<RecyclerView>(R.id.rvChatFunctionBoard))
        findViewById<RecyclerView>(R.id.rvChatFunctionBoard).adapter = functionBoardAdapter

        // The callback sets shield and replaces only the left drawable, copying the other three
        // slots as they are. This keeps the arrow chosen above. An error is only logged, so the
        // cached-status icon stays.
        RongIM
                .getInstance()
                .getConversationNotificationStatus(
                        conversationType, targetId, object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                    override fun onSuccess(status: Conversation.ConversationNotificationStatus?) {
                        shield = status == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
                        val compoundDrawables = findViewById<TextView>(R.id.tvTitle).compoundDrawables
                        if (shield) {
                            findViewById<TextView>(R.id.tvTitle)
                                    .setCompoundDrawables(
                                            shieldDrawable,
                                            compoundDrawables[1],
                                            compoundDrawables[2],
                                            compoundDrawables[3]
                                    )
                        } else {
                            findViewById<TextView>(R.id.tvTitle)
                                    .setCompoundDrawables(
                                            null,
                                            compoundDrawables[1],
                                            compoundDrawables[2],
                                            compoundDrawables[3]
                                    )
                        }
                    }

                    override fun onError(errorCode: RongIMClient.ErrorCode?) {
                        Timber.tag(TAG).e("错误：(%d) %s", errorCode?.value, errorCode?.message)
                    }
                })
    }

    /**
     * Only groups whose info has type 0 request a toolkit list for their school. Any other target
     * empties the board, and onClick then ignores toggle taps. The top ad is queried now and the
     * in-conversation ad one second later; results arrive through the LiveData observed in
     * onInitViewModel.
     */
    override fun loadData() {
        val groupInfo = ChatUserInfoHolder.getGroupInfo(targetId)

        if (groupInfo?.type == 0) {
            //获取工具箱列表数据
            viewModel.initFunctionList(groupInfo.school_id)
        } else {
            functionBoardAdapter.setNewData(null)
        }

        AdHelper.queryChatTopAdData()
        Handler().postDelayed(
                {
                    AdHelper.queryChatConversationAdData()
                }, 1000
        )
    }

    /**
     * A new toolkit list replaces the board contents, and ivMore becomes visible only when the
     * list is non-empty and the chat is a group. Ads whose id is null are ignored. A conversation
     * ad is inserted into the current fragment and reported with statistic code 1, the same code
     * handleAd sends when the top banner is shown.
     */
    override fun onInitViewModel() {
        viewModel.functionListLiveData.observe(this, EventObserver {
            functionBoardAdapter.setNewData(it)

            if (it.isNotEmpty() && conversationType == Conversation.ConversationType.GROUP) {
                findViewById<ImageView>(R.id.ivMore).visibility = View.VISIBLE
            }
        })

        AdHelper.chatTopAdLiveData.observe(this, EventObserver {
            if (null != it.id) {
                handleAd(it)
            }
        })

        AdHelper.chatConversationAdLiveData.observe(this, EventObserver {
            val adId = it.id
            if (null != adId) {
                fragment?.insertAdData(it)
                AdHelper.adStatistics(adId, 1)
            }
        })

    }

    /**
     * Returns at once if closeTop has already removed the banner. Only the first image of the ad
     * is loaded. The action button is hidden when button_title is null or empty. The banner, the
     * button and the close icon all route to onClick, and display is reported with code 1 when the
     * ad has an id.
     */
    private fun handleAd(adItem: AdItem) {
        // 广告显示
        val layoutAdTop: View = findViewById<View>(R.id.layoutAdTop) ?: return
        layoutAdTop.visibility = View.VISIBLE
        val imgList = adItem.image
        if (imgList != null && imgList.isNotEmpty()) {
            ImageLoader.get().loadUrl(findViewById<ImageView>(R.id.ivAd), imgList[0])
        }

        findViewById<TextView>(R.id.tvAdTitle).text = adItem.name

        findViewById<TextView>(R.id.tvAdSubTitle).text = adItem.description

        val buttonTitle = adItem.button_title
        if (buttonTitle.isNullOrEmpty()) {
            findViewById<Button>(R.id.btnAdAction).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.btnAdAction).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnAdAction).text = adItem.button_title
        }
        findViewById<Button>(R.id.btnAdAction).setOnClickListener(this)
        findViewById<View>(R.id.layoutAdTop).setOnClickListener(this)

        findViewById<ImageView>(R.id.ivAdClose).setOnClickListener(this)

        val adId = adItem.id
        if (null != adId) {
            AdHelper.adStatistics(adId, 1)
        }
    }

    /**
     * Only the UNCONNECTED status triggers a reconnect, after a 300 ms delay, and the fragment is
     * then mounted only when the connection succeeds. Every other status, including connecting
     * states, mounts the fragment immediately.
     */
    private fun isPushMessage(intent: Intent?) {
        if (intent == null || intent.data == null) {
            return
        }
        //push 或通知过来
        if (RongIM.getInstance().currentConnectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.UNCONNECTED) {
            //开始重连
            Handler().postDelayed(
                    {
                        reconnect()
                    }, 300
            )
        } else {
            enterFragment()
        }
    }

    private fun enterFragment() {
        if (conversationType == null || targetId == null) return

        val fragment = ChatFragment()

        val uri = Uri.parse("rong://" + applicationInfo.packageName).buildUpon()
                .appendPath("conversation")
                .appendPath(conversationType!!.getName().lowercase())
                .appendQueryParameter("targetId", targetId)
                .build()
        fragment.setUri(uri)

        // A previous fragment from an earlier intent is marked with isCallFinish, then gets
        // onPause and onDestroy called directly. It is removed before the new fragment is added,
        // so only one fragment stays in the container.
        if (this.fragment != null) {
            this.fragment!!.isCallFinish = true
            this.fragment!!.onPause()
            this.fragment!!.onDestroy()
            supportFragmentManager.beginTransaction().remove(this.fragment!!).commitAllowingStateLoss()
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragmentContainer, fragment)
        transaction.commitAllowingStateLoss()
        this.fragment = fragment
    }

    /**
     * Does nothing when no Rong cloud user is stored. A failure or an invalid token is only
     * logged, and no fragment is mounted in that case.
     */
    private fun reconnect() {
        val rongCloudUserInfo = UserInfoHolder.getCurrentRongCloudUser() ?: return
        RongManager.getInstance(applicationContext)
                .connect(
                        rongCloudUserInfo.token,
                        object : IRongConnectListener {
                            override fun success(userId: String) {
                                enterFragment()
                            }

                            override fun fail() {
                                Timber.tag(TAG).e("connect rong fail")
                            }

                            override fun tokenInvalidate() {
                                Timber.tag(TAG).e("connect rong token invalidate")
                            }
                        }
                )
    }

    /**
     * ivManager opens the group info page for GROUP and the user info page for PRIVATE, passing
     * targetId as "target_id" to both. Other conversation types do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                finish()
            }

            R.id.ivManager -> {
                // 跳转群详情或用户详情
                if (conversationType == Conversation.ConversationType.GROUP) {
                    val intent = IntentBuilder()
                            .context(this)
                            .uri(WeexConstants.CHAT_GROUP_INFO_URL)
                            .actionView("contact/groupChatInfo")
                            .pageName("ChatUserInfoPage")
                            .moduleClass(CommonWeexModule::class.java)
                            .buildIntent(ChatUserActivity::class.java)
                    intent.putExtra("target_id", targetId)
                    startActivity(intent)
                } else if (conversationType == Conversation.ConversationType.PRIVATE) {
                    val intent = IntentBuilder()
                            .context(this)
                            .uri(WeexConstants.CHAT_USER_INFO_URL)
                            .actionView("contact/personItemDetail")
                            .pageName("ChatUserInfoPage")
                            .moduleClass(CommonWeexModule::class.java)
                            .buildIntent(ChatUserActivity::class.java)
                    intent.putExtra("target_id", targetId)
                    startActivity(intent)
                }
            }

            R.id.ivMore, R.id.tvTitle -> {
                // An empty board ignores both the title tap and the more button, so non-type-0
                // groups and private chats never expand it.
                if (functionBoardAdapter.data.size == 0) return
                toggleFunctionBoard()
            }

            // Reads the most recent top ad from the LiveData. Nothing happens if there is no ad,
            // its open_type is 0 or its link is empty. Otherwise the link opens in the web view
            // and the click is reported with code 2.
            R.id.layoutAdTop, R.id.btnAdAction -> {
                // 广告点击，执行跳转逻辑后打点
                val adItem = AdHelper.chatTopAdLiveData.value?.peekContent()
                if (adItem != null && adItem.open_type != 0) {
                    val link = adItem.link
                    if (!link.isNullOrEmpty()) {
                        //跳转到hybrid
                        WebViewActivity.showActivity(
                                this,
                                WebViewParameter.WebParameterBuilder()
                                        .setUrl(link)
                                        .setShowWebPageTitle(true)
                                        .setShowProgress(true)
                                        .setAllowAutoStartPlayMedia(true)
                                        .setReloadable(true)
                                        .setReloadType(ERefreshWebType.ClickRefresh)
                                        .setCanHistoryGoBackOrForward(true)
                                        .build()
                        )
                        //回传打点
                        val adId = adItem.id
                        if (null != adId) {
                            AdHelper.adStatistics(adId, 2)
                        }
                    }
                }
            }

            R.id.ivAdClose -> {
                closeTop()
                // Cancelling here stops the countdown from calling closeTop a second time on the
                // banner that has just been removed.
                countDownTimer.cancel()
            }
        }
    }

    /**
     * Items without a uri are ignored. Board items exist only when loadData found type-0 group
     * info for targetId, so that lookup is expected to succeed here. The params carry the user's
     * role and the group's class and school ids.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        val itemBean = adapter?.getItem(position) as? ToolKitListResponse.DataBean.ItemBean ?: return
        if (itemBean.uri.isNullOrEmpty()) {
            return
        }

        val groupInfo = ChatUserInfoHolder.getGroupInfo(targetId)

        val user = UserInfoHolder.getCurrentUser()
        val params = hashMapOf<String, Any>()
        params["role"] = UserInfoHolder.getCurrentUser()?.role ?: ""
        params["classId"] = groupInfo!!.class_id
        params["schoolId"] = groupInfo.school_id

        // Substring checks run in order, so a uri containing both words becomes "recipe". Only
        // recipe pages also receive memberId, the current user's id. Any other uri gets a null
        // page name.
        val pageName = if (itemBean.uri.contains("recipe")) {
            params["memberId"] = user!!.user_id
            "recipe"
        } else if (itemBean.uri.contains("classBulletin")) {
            "classBulletin"
        } else {
            null
        }

        val intent = IntentBuilder()
                .uri(itemBean.uri)
                .pageName(pageName)
                .actionView(itemBean.param["actionView"] ?: "")
                .params(params)
                .context(this)
                .moduleClass(CommonWeexModule::class.java)
                .buildIntent()
        startActivity(intent)
        params.clear()
    }

    /**
     * Animates the board height between 0 and dp2px(80) over 200 ms, setting layoutParams on each
     * frame. When opening, the board is made visible before it grows. At the end, a closing board
     * gets the down arrow and is hidden, and an opening board gets the up arrow. Then the state
     * flag flips, the lock is released and the cells are rebound.
     */
    private fun toggleFunctionBoard() {
        if (functionAnimatorRunning) return

        val targetHeight = dp2px(this, 80f).toInt()
        val animator = if (functionBoardDisplay) {
            ValueAnimator.ofInt(targetHeight, 0)
        } else {
            findViewById<RecyclerView>(R.id.rvChatFunctionBoard).visibility = View.VISIBLE
            ValueAnimator.ofInt(0, targetHeight)
        }

        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (functionBoardDisplay) {
                    findViewById<TextView>(R.id.tvTitle)
                            .setCompoundDrawables(
                                    findViewById<TextView>(R.id.tvTitle).compoundDrawables[0],
                                    null,
                                    downDrawable,
                                    null
                            )
                    findViewById<RecyclerView>(R.id.rvChatFunctionBoard).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tvTitle)
                            .setCompoundDrawables(
                                    findViewById<TextView>(R.id.tvTitle).compoundDrawables[0],
                                    null,
                                    upDrawable,
                                    null
                            )
                }

                functionBoardDisplay = !functionBoardDisplay
                functionAnimatorRunning = false

                functionBoardAdapter.notifyDataSetChanged()
            }
        })
        animator
                .setDuration(200)
                .addUpdateListener {
                    val layoutParams = findViewById<RecyclerView>(R.id.rvChatFunctionBoard).layoutParams
                    layoutParams.height = it.animatedValue as Int
                    findViewById<RecyclerView>(R.id.rvChatFunctionBoard).layoutParams = layoutParams
                }

        functionAnimatorRunning = true
        animator.start()

    }

    /**
     * Scrolling the message list collapses an expanded board. When the board is already collapsed,
     * scrolling does nothing.
     */
    override fun onScroll() {
        if (functionBoardDisplay) {
            toggleFunctionBoard()
        }
    }

    /**
     * Registering here covers every ChatFragment that enterFragment adds, including the
     * replacements made by onNewIntent.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is ChatFragment) {
            fragment.registerOnConversationListScrollListener(this)
        }
    }

    //=================================================================EventBus=======================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onObtainSubTitleEvent(subTitle: String?) {
        // EventBus matches subscribers by parameter type, so any String posted on the bus lands
        // here. Null or empty hides the subtitle and clears its text.
        if (subTitle.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvSubTitle).visibility = View.GONE
            findViewById<TextView>(R.id.tvSubTitle).text = null
        } else {
            findViewById<TextView>(R.id.tvSubTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvSubTitle).text = subTitle
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendAdEvent(adData: AdItem) {
        // Any AdItem posted on the bus is inserted into the current fragment without sending
        // statistics. Nothing happens when no fragment is mounted.
        fragment?.insertAdData(adData)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendBusinessCardEvent(event: ContactSelectEvent) {
        // Builds a business card from the selected contact and sends it to this conversation. The
        // sender is taken from the IM user cache for the current IM user. The push text is the
        // im_recommend_clause_to_me string filled with the sender's name and the card's name.
        val fromUserInfo = RongUserInfoManager.getInstance().getUserInfo(RongIMClient.getInstance().currentUserId)
        val fromUser = fromUserInfo.name
        val content = event.nickname
        val portraitUri = event.avatar
        val id = event.userId
        val fromId = fromUserInfo.userId

        val message = BusinessCardMessage.obtain(id, content, portraitUri, fromId, fromUser, event.desc)
        val s = ContextHolder.getContext().resources.getString(R.string.im_recommend_clause_to_me)
        val msg = s.format(fromUser, message.name)
        RongIM.getInstance().sendMessage(
                Message.obtain(targetId, conversationType, message),
                msg,
                null,
                object : IRongCallback.ISendMessageCallback {
                    override fun onAttached(message: Message) {
                    }

                    override fun onSuccess(message: Message) {
                    }

                    // Success and attach need no action. A failure is logged and shown as a toast.
                    override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {
                        Timber.tag(TAG).e("发送名片失败，code=%d message=%s", errorCode.value, errorCode.message)
                        toastDefault(this@ChatActivity, "发送名片失败")
                    }

                }
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGroupNameChangedEvent(event: ChatGroupNameChangeEvent) {
        // The new name updates the title, targetTitle, the cached group title and the IM group
        // cache. The group's stored icon is kept, and an empty Uri is used when the icon is null.
        findViewById<TextView>(R.id.tvTitle).text = event.groupName
        targetTitle = event.groupName

        val groupInfo = ChatUserInfoHolder.getGroupInfo(targetId)
        if (groupInfo != null) {
            groupInfo.title = event.groupName
            RongIM.getInstance().refreshGroupInfoCache(Group(targetId, event.groupName, Uri.parse(groupInfo.icon ?: "")))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPrivateChatUserMarkNameChangeEvent(event: SetUserMarkNameEvent) {
        // An event id equal to targetId means this is the private chat with that user, so only the
        // title changes. Any other id is treated as a member of this group: the cached member's
        // markname is updated when found, and the IM group user cache is refreshed. Nothing
        // happens without group info.
        if (targetId == event.id) {
            // 单聊
            findViewById<TextView>(R.id.tvTitle).text = event.markName
        } else {
            //更新群成员缓存
            val groupInfo = ChatUserInfoHolder.getGroupInfo(targetId)
            if (groupInfo != null) {
                val groupMemberInfo = ChatUserInfoHolder.getGroupMemberInfo(groupInfo.group_id, event.id)
                if (groupMemberInfo != null) {
                    //更新用户缓存
                    groupMemberInfo.markname = event.markName
                }
                RongIM.getInstance().refreshGroupUserInfoCache(GroupUserInfo(targetId, event.id, event.markName))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGroupSettingEvent(event: ChatSettingEvent) {
        // For "isIgnore", status 1 means DO_NOT_DISTURB and any other value means NOTIFY. Only the
        // left shield slot changes, and the other three drawables are kept. Every other status
        // type is passed to the fragment.
        if (event.statusType == "isIgnore") {
            val status = if (event.status == 1)
                Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
            else
                Conversation.ConversationNotificationStatus.NOTIFY
            shield = status == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
            val compoundDrawables = findViewById<TextView>(R.id.tvTitle).compoundDrawables
            if (shield) {
                findViewById<TextView>(R.id.tvTitle)
                        .setCompoundDrawables(
                                shieldDrawable,
                                compoundDrawables[1],
                                compoundDrawables[2],
                                compoundDrawables[3]
                        )
            } else {
                findViewById<TextView>(R.id.tvTitle)
                        .setCompoundDrawables(
                                null,
                                compoundDrawables[1],
                                compoundDrawables[2],
                                compoundDrawables[3]
                        )
            }
        } else {
            fragment?.onEventMainThread(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteUserEvent(event: DeleteUserEvent) {
        // Only the private chat with the deleted user closes.
        if (conversationType == Conversation.ConversationType.PRIVATE && targetId == event.id) finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onForwardEvent(event: ForwardEvent) {
        // A null or empty target list, or no message held in ForwardMessageHolder, sends nothing.
        // Example: targets [SingleChat a, GroupChat b] send the held content as PRIVATE to a and
        // as GROUP to b, each with its own toast.
        val forwardList = event.forwardList ?: return
        if (forwardList.isEmpty()) return

        val content = ForwardMessageHolder.message ?: return
        for (target in forwardList) {

            val type = when (target.chatType) {
                "SingleChat" -> Conversation.ConversationType.PRIVATE
                "GroupChat" -> Conversation.ConversationType.GROUP
                else -> null
            }

            // An unrecognised chatType returns from the whole method, so targets after it in the
            // list are not sent.
            if (type == null) {
                return
            }

            // The same held content object is wrapped in a new Message for each target. No push
            // text is given, and each result shows its own success or failure toast.
            val message = Message.obtain(target.id, type, content.content)
            RongIM.getInstance().sendMessage(message,
                    null,
                    null,
                    object : IRongCallback.ISendMessageCallback {

                        override fun onAttached(message: Message) {

                        }

                        override fun onSuccess(message: Message) {
                            toastDefault(this@ChatActivity, "转发成功")
                        }

                        override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {
                            Timber.tag(TAG).e("转发消息失败 code=%d, error=%s", errorCode.value, errorCode.message)
                            toastDefault(this@ChatActivity, "转发失败")
                        }

                    })
        }

    }

    companion object {
        private const val TAG = "ChatActivity"
    }

    fun showSoftInput() {
        // Delegates to the mounted fragment, and does nothing when no fragment has been mounted
        // yet.
        fragment?.showSoftInput()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSetSilenceStatusChanged(event: SetCanTalkStatusEvent) {
    }
}
