/*
 * Hosts the five-tab home screen, keeping one fragment per bottom-navigation tab in a SparseArray
 * and switching between them by hiding and showing. It also reacts to view-model LiveData,
 * EventBus events, scan results and web-view callbacks. Tab clicks run menuItemAnimationSelected
 * before setCurrentTab, because the animation compares against the previous value of position. Tab
 * fragments are rebuilt whenever they are not attached, so after recreation or a tab_index intent
 * a fresh instance is added the next time that tab is shown. Badges are created lazily per tab and
 * cached in badges.
 */
package com.dratevio.school.main

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.app.hubert.guide.NewbieGuide
import com.app.hubert.guide.core.Controller
import com.app.hubert.guide.listener.OnGuideChangedListener
import com.app.hubert.guide.model.GuidePage
import com.app.hubert.guide.model.HighLight
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.dratevio.school.R
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.base.dp2px
import com.dratevio.school.common.AppBaseActivity
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.scan.QRCodeScanHelper
import com.dratevio.school.common.scan.ScanResultHandler
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.token.event.TokenInvalidEvent
import com.dratevio.school.common.toastDefault
import com.dratevio.school.common.update.ProgressDialog
import com.dratevio.school.common.update.UpdateUtil
import com.dratevio.school.common.utils.ResourcesUtils
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewEventListener
import com.dratevio.school.common.web.WebViewFragment
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.config.DataController
import com.dratevio.school.config.ShortcutManager
import com.dratevio.school.im.activity.AddFriendActivity
import com.dratevio.school.im.activity.ChatUserActivity
import com.dratevio.school.im.activity.ChooseMemberActivity
import com.dratevio.school.im.activity.JoinFamilyActivity
import com.dratevio.school.im.fragment.IMFragment
import com.dratevio.school.im.receiver.IMMessageManager
import com.dratevio.school.im.utils.RongManager
import com.dratevio.school.push.PushManager
import com.dratevio.school.test.TestActivity
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.utils.StatusBarUtils
import com.dratevio.school.viewmodel.MainViewModel
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.WeexInstanceHolder
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.event.CartEvent
import com.dratevio.school.weex.event.ChatEvent
import com.dratevio.school.weex.event.ClearFriendApplyCountEvent
import com.dratevio.school.weex.event.LogoutEvent
import com.dratevio.school.weex.event.MentionedEvent
import com.dratevio.school.weex.event.ProgressEvent
import com.dratevio.school.weex.event.QuitGroupEvent
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.utils.EventObserver
import com.dratevio.school.widget.PopAdDialog
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import io.rong.push.RongPushClient
import java.io.Serializable
import java.util.LinkedHashMap
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView
import timber.log.Timber

class MainActivity : AppBaseActivity<MainViewModel>(),
    IMMessageManager.IMMessageObserver,
    WebViewEventListener {
    /**
     * Set in onCreate from whether a saved state exists; initView uses it to decide whether to
     * clear fragments restored by the system instead of showing the start tab.
     */
    private var isSaveInstanceState = false
    /**
     * Index of the tab currently shown; saved and restored under NAV_INDEX and used by
     * menuItemAnimationSelected to skip re-animating the same tab.
     */
    private var position: Int = 0
    private var progressDialog: ProgressDialog? = null
    /**
     * Start tab for a fresh launch; nothing here assigns it after its declaration, so it stays 0
     * (INDEX_IM).
     */
    private var tabIndex: Int = 0
    /**
     * Tab fragments keyed by INDEX_* constants; each slot may hold an instance not yet added to
     * the FragmentManager.
     */
    private val fragments = SparseArray<Fragment>()
    /**
     * Cache of badge views per tab, so each tab's badge is built once and only updated afterwards.
     */
    private val badges = SparseArray<Badge>()
    /**
     * Time of the last back press in milliseconds, with -1 meaning no earlier press.
     */
    private var lastBackPressTime = -1L

    override fun getLayoutResId() = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        // Recorded before super.onCreate, so it is already set for whatever the base class runs
        // from there.
        isSaveInstanceState = savedInstanceState != null
        registerEventBus(true)
        IMMessageManager.addObserver(this, this)
        // Re-arms onLogoutEvent so that one later logout can open the login page.
        Constants.IS_CAN_BACK_LOGIN = true
        super.onCreate(savedInstanceState)
    }

    override fun initIntentData() {
        // An intent with action "scan" replays a scan value stored in SPUtils; any other intent
        // discards that stored value.
        if (intent?.action == "scan") {
            val scanVaule =
                SPUtils.get(this, "data_scan_save", "") as? String
            if (!TextUtils.isEmpty(scanVaule)) {
                // Feeds the stored value through the request-100 branch of onActivityResult as
                // though a scan had just finished, which also removes the stored value.
                onActivityResult(
                    100, RESULT_OK, Intent().putExtra(
                        "scan_result",
                        scanVaule
                    )
                )
            }
        } else {
            SPUtils.remove(
                ContextHolder.getContext(),
                "data_scan_save"
            )
        }

        // A tab_index extra of -1 (absent) or out of range is ignored. While fragments is still
        // empty, the range 0 until 0 is empty, so the extra has no effect.
        val intentIndex = intent.getIntExtra("tab_index", -1)
        if (intentIndex in 0 until fragments.size()) {
            supportFragmentManager.beginTransaction().remove(fragments[intentIndex])
                .commitAllowingStateLoss()
            // Replaces the slot with a new, unattached fragment; setCurrentTab sees isAdded ==
            // false and adds it.
            fragments.setValueAt(intentIndex, fragmentDecode(intentIndex))
            // Setting selectedItemId runs the item-selected listener from initView, which animates
            // the item and calls setCurrentTab for that index.
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId =
                when (intentIndex) {
                    INDEX_IM -> R.id.navigation_message
                    INDEX_ADDRESS_LIST -> R.id.navigation_address_list
                    INDEX_TOOLKIT_BOX -> R.id.navigation_toolkit_box
                    INDEX_DISCOVERY -> R.id.navigation_discovery
                    INDEX_MINE -> R.id.navigation_mine
                    else -> R.id.navigation_message
                }
        }
    }

    override fun onInitViewModel() {
        super.onInitViewModel()
        // Counts above zero show a number on the contacts tab; zero or negative counts pass 0,
        // which hides the badge.
        viewModel.friendApplyCountLiveData.observe(this, EventObserver {
            if (it > 0) {
                showBottomBadgeView(INDEX_ADDRESS_LIST, it)
            } else {
                showBottomBadgeView(INDEX_ADDRESS_LIST, 0)
            }
        })
        viewModel.checkDoorStateLiveData.observe(this, EventObserver {
            it?.let {
                // Only this exact success text gets the custom image toast; any other non-null
                // message is shown as a plain toast.
                if (it == "开门成功") {
                    createToastWindow()
                } else {
                    toastDefault(this, it)
                }
            }
        })

        AdHelper.mainPopAdLiveData.observe(this, EventObserver {
            // once the main pop ad has an id, check whether it should be shown
            if (it.id != null) {
                AdHelper.checkMainPopAd(this)
            }
        })

        AdHelper.showMainPopAdLiveData.observe(this, EventObserver {
            if (it) {
                // peekContent reads the ad item without consuming the event, so the dialog shows
                // the item held by mainPopAdLiveData.
                AdHelper.mainPopAdLiveData.value?.peekContent()?.let { adItem ->
                    PopAdDialog(this, adItem).show()
                }
            }
        })
    }

    /**
     * Plays a short scale bounce on the chosen navigation item. It relies on position still
     * holding the previous tab, which is why callers run it before setCurrentTab.
     */
    private fun menuItemAnimationSelected(index: Int) {
        if (position == index) return
        var menuView: BottomNavigationMenuView =
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).getChildAt(0) as BottomNavigationMenuView
        // Scale goes 1.1 → 0.9 → 1, so the item ends at its normal size.
        val animator1 = ObjectAnimator.ofFloat(
            menuView.getChildAt(index),
            "ScaleX",
            1.1f,
            0.9f,
            1f
        )
        val animator2 = ObjectAnimator.ofFloat(
            menuView.getChildAt(index),
            "ScaleY",
            1.1f,
            0.9f,
            1f
        )
        val animationSet = AnimatorSet()
        animationSet.playTogether(animator1, animator2)
        animationSet.interpolator = AccelerateDecelerateInterpolator()
        animationSet.duration = WebViewFragment.ANIMATION_DURATION_TIME
        animationSet.start()
    }

    override fun initView() {
        // A null tint list keeps the menu icons' own colours.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).itemIconTintList = null

        // Every branch returns true, so each tapped item is shown as selected.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_message -> {
                    menuItemAnimationSelected(INDEX_IM)
                    setCurrentTab(INDEX_IM)
                }
                R.id.navigation_address_list -> {
                    menuItemAnimationSelected(INDEX_ADDRESS_LIST)
                    setCurrentTab(INDEX_ADDRESS_LIST)
                }
                R.id.navigation_toolkit_box -> {
                    menuItemAnimationSelected(INDEX_TOOLKIT_BOX)
                    setCurrentTab(INDEX_TOOLKIT_BOX)
                }
                R.id.navigation_discovery -> {
                    menuItemAnimationSelected(INDEX_DISCOVERY)
                    setCurrentTab(INDEX_DISCOVERY)
                }
                R.id.navigation_mine -> {
                    menuItemAnimationSelected(INDEX_MINE)
                    setCurrentTab(INDEX_MINE)
                }
            }

            true
        }

        // Fills all five slots up front. These instances are added only when setCurrentTab first
        // shows their tab.
        fragments.put(0, fragmentDecode(0))
        fragments.put(1, fragmentDecode(1))
        fragments.put(2, fragmentDecode(2))
        fragments.put(3, fragmentDecode(3))
        fragments.put(4, fragmentDecode(4))

        // After recreation, every fragment the system restored is removed. onRestoreInstanceState
        // then shows the saved tab with a fresh instance. On a fresh start, the start tab is shown
        // at once.
        if (isSaveInstanceState) {
            supportFragmentManager.fragments.forEach {
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        } else {
            setCurrentTab(tabIndex)
        }
    }

    /**
     * Builds a new fragment for a tab index. Indices 1, 2 and 4 are Weex pages, 0 is the IM list
     * and 3 is a web page. Any other index throws IllegalArgumentException.
     */
    private fun fragmentDecode(position: Int): Fragment = when (position) {
        INDEX_IM -> {
            IMFragment.newInstance()
        }
        INDEX_ADDRESS_LIST -> {
            IntentBuilder()
                .uri(WeexConstants.CONTACT_URL)
                .pageName("contactPage")
                .actionView("contact/homeList")
                .moduleClass(CommonWeexModule::class.java)
                .buildFragment()
        }

        INDEX_TOOLKIT_BOX -> {
            IntentBuilder()
                .uri(WeexConstants.TOOLKIT_BOX_URL)
                .pageName("toolkitBox")
                .moduleClass(CommonWeexModule::class.java)
                .buildFragment()
        }

        INDEX_DISCOVERY -> {
            // The token is read when the fragment is built, so the URL carries whatever token is
            // current at that moment.
            val params = WebViewParameter.WebParameterBuilder()
                .setUrl("${Constants.DISCOVERY_URL}?token=${GlobalTokenHolder.getToken()}&isNew=1")
                .setReloadable(true)
                .setReloadType(ERefreshWebType.ClickRefresh)
                .setShowWebPageTitle(true)
                .setShowProgress(true)
                .setCanHistoryGoBackOrForward(true)
                .setAllowAutoStartPlayMedia(true)
                .build()
            // Registers this activity so shouldOverrideUrlLoading gets the discovery page's URL
            // loads.
            WebViewFragment.newInstance(params).apply {
                this.setWebViewEventListener(this@MainActivity)
            }
        }

        INDEX_MINE -> {
            IntentBuilder()
                .uri(WeexConstants.MINE_URL)
                .pageName("mine")
                .moduleClass(CommonWeexModule::class.java)
                .buildFragment()
        }

        else -> throw IllegalArgumentException("fragment position can not match")
    }

    /**
     * Starts the version check, resets the IM login status, loads view-model data, requests the
     * main pop-up ad, and then starts polling for friend applications.
     */
    override fun loadData() {
        UpdateUtil.checkVersion(this)
        RongManager.getInstance(applicationContext).resetRongLoginStatus()
        viewModel.initData(this)
        AdHelper.queryMainPopAdData()
        // pollingNewFriendApply
        viewModel.pollingNewFriendApply(this)
    }

    /**
     * Makes position the current tab. If its fragment is not attached, a new instance is built,
     * stored and added to fragmentContainer. Every other slot is then hidden and the chosen one
     * shown, in separate transactions.
     */
    private fun setCurrentTab(position: Int) {
        this.position = position
        var fragment = fragments[position]
        if (!fragment.isAdded) {
            // Removes the unattached instance before it is replaced by the new one.
            supportFragmentManager.beginTransaction().remove(fragment).commit()
            fragment = fragmentDecode(position)
            fragments.setValueAt(position, fragment)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, fragment)
                .commit()
        }
        val transaction = supportFragmentManager.beginTransaction()
        // Hides all four other slots, including ones never added.
        for (i in 0 until fragments.size()) {
            if (i != position) {
                transaction.hide(fragments[i])
            }
        }
        transaction.commit()
        supportFragmentManager.beginTransaction().show(fragments[position]).commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the visible tab so onRestoreInstanceState can show it again.
        outState.putInt(NAV_INDEX, position)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Falls back to tab 0 if the key is missing.
        position = savedInstanceState.getInt(NAV_INDEX, 0)
        // initView skipped setCurrentTab on recreation, so this call adds and shows the saved tab.
        setCurrentTab(position)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Shows num on the tab's badge, or hides it when num is 0. The badge is built on first use and
     * reused later. If tabIndex is not below the menu's child count, nothing is cached and the
     * call does nothing.
     */
    private fun showBottomBadgeView(tabIndex: Int, num: Int) {
        var badge = badges[tabIndex]?.apply {
        } ?: let {
            var menuView = findViewById<BottomNavigationView>(R.id.bottomNavigationView).getChildAt(
                0
            ) as BottomNavigationMenuView
            // guard against IndexOutOfBoundsException
            if (tabIndex < menuView.childCount) {
                val iconView = menuView.getChildAt(tabIndex)

                // Both ranges together cover 0..99, giving a 24f horizontal offset; 100 and above
                // give 10f. The offset is fixed at creation, so a badge first built for 150 keeps
                // 10f when later showing 5.
                val offsetX = if (num in 0..9 || num in 10..99) {
                    24f
                } else {
                    10f
                }
                QBadgeView(this)
                    .bindTarget(iconView)
                    .setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.c_FF3B30))
                    .stroke(Color.WHITE, 1f, true)
                    .setShowShadow(false)
                    .setBadgeTextSize(12f, true)
                    .setBadgeTextColor(Color.WHITE)
                    .setGravityOffset(offsetX, 4f, false)
                    .also {
                        // Caches the badge so later calls skip creation and only update or hide
                        // it.
                        badges.put(tabIndex, it)
                    }
            } else {
                null
            }
        }

        // Zero hides the badge with animation. Any other value, including one above 99, goes to
        // setBadgeNumber.
        if (num == 0) {
            badge?.hide(true)
        } else {
            badge?.setBadgeNumber(num)
        }
    }

    override fun onUnReadCountChanged(count: Int) {
        // The IM tab badge sums unread chats and the three notice counters. For example, 3 unread
        // chats with notice counts 1, 0 and 2 show 6.
        showBottomBadgeView(INDEX_IM, count + IMFragment.classNoticeCount + IMFragment.schoolNoticeCount + IMFragment.systematicNoticeCount)
    }

    /**
     * Shows a three-step guide: the scan button rectangle passed in with a 4 dp highlight padding,
     * then bottom tab 2, then bottom tab 3. Only the close view named in each layout dismisses a
     * page, because tapping elsewhere is disabled.
     */
    override fun onShowGuideView(scanButton: RectF, groupButton: RectF) {
        //显示新手引导页
        val offset = dp2px(this, 4.0f).toInt()
        val scanPage = GuidePage.newInstance()
            .addHighLight(scanButton, HighLight.Shape.ROUND_RECTANGLE, offset)
            .setLayoutRes(R.layout.im_guide_1, R.id.ivGuide1Close)
            .setEverywhereCancelable(false)
        var menuView =
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).getChildAt(0) as BottomNavigationMenuView
        // Child indices follow menu order, so 2 is the toolkit-box tab and 3 is the discovery tab.
        val bottomLiveRecordView = menuView.getChildAt(2)
        val liveRecordPage = GuidePage.newInstance()
            .addHighLight(bottomLiveRecordView, HighLight.Shape.ROUND_RECTANGLE)
            .setLayoutRes(R.layout.im_guide_3, R.id.ivGuide3Close)
            .setEverywhereCancelable(false)

        val bottomPERSONCenterButton = menuView.getChildAt(3)
        val PERSONCenterPage = GuidePage.newInstance()
            .addHighLight(bottomPERSONCenterButton, HighLight.Shape.ROUND_RECTANGLE)
            .setLayoutRes(R.layout.im_guide_4, R.id.ivGuide4Close)
            .setEverywhereCancelable(false)

        // Pages are shown in the order they are added.
        NewbieGuide.with(this)
            .addGuidePage(scanPage)
            .addGuidePage(liveRecordPage)
            .addGuidePage(PERSONCenterPage)
            .setLabel("im_page_guide")
            .setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller?) {
                    // dim the status bar while the guide is shown
                    StatusBarUtils.setColor(
                        this@MainActivity,
                        ContextCompat.getColor(this@MainActivity, R.color.half_transparent_black)
                    )
                }

                override fun onRemoved(controller: Controller?) {
                    // Restores the white status bar set aside while the guide was shown.
                    StatusBarUtils.setColor(
                        this@MainActivity,
                        Color.WHITE
                    )
                    // Without a token, no float-ad work is done after the guide closes.
                    if (TextUtils.isEmpty(GlobalTokenHolder.getToken())) {
                        // do nothing
                    } else {
                        // With no float-ad data yet, this fetches it. Otherwise, the ad is checked
                        // unless this activity's class name is in the exclusion list.
                        if (AdHelper.floatAdLiveData.value == null) {
                            AdHelper.queryFloatAdData(this@MainActivity)
                        } else {
                            if (!AdHelper.excludePageNamesForFloatAd.contains(this@MainActivity.javaClass.name)) {
                                AdHelper.checkFloatAd(this@MainActivity)
                            }
                        }
                    }
                }
            })
            .show()
    }

    override fun onDestroy() {
        // Unregisters the observer added in onCreate.
        IMMessageManager.removeObserver(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so initIntentData reads the new action and extras.
        this.intent = intent
        initIntentData()
    }

    /**
     * Handles two scan request codes. 101 forwards the parsed result to the Weex layer as a global
     * event. 100 acts on the scan type itself. Results other than RESULT_OK fall through without
     * action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Clears the stored scan value first, so a replayed scan is handled only once.
        SPUtils.remove(ContextHolder.getContext(), "data_scan_save")
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // Parses the scan text as a JSON map; a null result becomes an empty string in the
            // payload.
            val result =
                JSONUtils.toObject(
                    QRCodeScanHelper.obtainScanResult(
                        resultCode,
                        data
                    ), Map::class.java
                ) as Map<String, Any?>?
            val resultJson = LinkedHashMap<String, Any>().apply {
                // The payload nests as {"action":"scanResult","data":{"result":…}}. It is
                // serialised and placed under "json" before being sent.
                this["action"] = "scanResult"
                this["data"] = LinkedHashMap<String, Any>().apply {
                    this["result"] = result ?: ""
                }
            }
            LinkedHashMap<String, Any>().apply {
                this["json"] = JSONUtils.toJSON(resultJson)
            }.also {
                // Uses the global event name "call". If no Weex instance is held, nothing is sent.
                WeexInstanceHolder.getWxSDKInstance()?.fireGlobalEventCallback("call", it)
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            val result = QRCodeScanHelper.obtainScanResult(resultCode, data)
            // A null scanInfoBean has a null type and lands in the else branch.
            val scanInfoBean = ScanResultHandler.checkScanInfo(result)
            when (scanInfoBean?.type) {
                "admin_login" -> {
                    val key = ScanResultHandler.getLoginUUID(scanInfoBean)
                    // Both login types use the same UUID lookup; the second argument is 0 for
                    // admin_login and 1 for m_login.
                    viewModel.scanToAdminLogin(key, 0)
                }
                "m_login" -> {
                    val key = ScanResultHandler.getLoginUUID(scanInfoBean)
                    viewModel.scanToAdminLogin(key, 1)
                }
                "add_friend" -> {
                    val friendUserId = ScanResultHandler.getUserId(scanInfoBean)
                    // An empty user id opens nothing.
                    if (friendUserId.isNotEmpty()) {
                        IntentBuilder()
                            .context(this)
                            .uri(WeexConstants.ADD_FRIEND_URL)
                            .pageName("AddFriendPage")
                            .actionView("contact/personItemDetail")
                            .moduleClass(CommonWeexModule::class.java)
                            .buildIntent(AddFriendActivity::class.java)
                            .apply {
                                putExtra("user_id", friendUserId)
                                startActivity(this)
                            }
                    }
                }
                "add_contact" -> {
                    IntentBuilder()
                        .context(this)
                        .uri(WeexConstants.JOIN_FAMILY_URL)
                        .pageName("JoinFamilyPage")
                        .actionView("contact/joinFamily")
                        .moduleClass(CommonWeexModule::class.java)
                        .buildIntent(JoinFamilyActivity::class.java)
                        .apply {
                            // Passes the whole parsed scan object to the join page.
                            putExtra("scan_result", scanInfoBean as Serializable)
                            startActivity(this)
                        }
                }
                "qrcode_unlocked" -> {
                    val lockKey = ScanResultHandler.getOpenLockKey(scanInfoBean)
                    viewModel.openDoor(lockKey)
                }
                "type_unknown" -> {
                    toastDefault(this, R.string.scan_result_invalid)
                }
                else -> {
                    // Unrecognised types show the same invalid-scan toast as type_unknown. Debug
                    // builds also open TestActivity with the raw result.
                    toastDefault(this, R.string.scan_result_invalid)
                    if (Constants.ENVIRONMENT_DEBUG) {
                        TestActivity.showActivity(this, result)
                    }
                }
            }
        }
    }

    /**
     * Returns true when this activity takes over the URL. That happens when the part after the
     * first "?" contains target=blank. For example, "page?target=blank&id=7" splits into "page"
     * and "target=blank&id=7" and opens in a new WebViewActivity. URLs without a query return
     * false, so the web view loads them itself.
     */
    override fun shouldOverrideUrlLoading(url: String): Boolean {
        Timber.tag(TAG).e("shouldOverrideUrlLoading url: %s", url)
        if (url.contains("?")) {
            // Empty trailing pieces are dropped, so "page?" yields a single element and returns
            // false.
            val urls = url.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (urls.size > 1 && urls[1].contains("target=blank")) {
                val parameter = WebViewParameter.WebParameterBuilder()
                    .setUrl(url)
                    .setShowWebPageTitle(true)
                    .setReloadable(true)
                    .setAllowAutoStartPlayMedia(true)
                    .setShowProgress(true)
                    .setCanHistoryGoBackOrForward(true)
                    .setAllowAutoStartPlayMedia(true)
                    .build()
                WebViewActivity.showActivity(this, parameter)
                return true
            }
        }
        return false
    }

    /**
     * Exits only on a second press within 2000 ms. For example, presses at 10000 and 11500 ms
     * finish the activity. Presses at 10000 and 12500 ms show the toast again and restart the
     * window.
     */
    override fun onBackPressed() {
        val backTime = System.currentTimeMillis()
        if (lastBackPressTime == -1L || backTime - lastBackPressTime >= 2000L) {
            lastBackPressTime = backTime
            toastDefault(applicationContext, "再按一次退出" + resources.getString(R.string.app_name))
        } else {
            finish()
        }
    }

    /**
     * logout
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutEvent(event: LogoutEvent) {
        // Clears the app shortcut, optionally unbinds the push registration, wipes stored data and
        // zeroes the IM badge. It then opens the login page as a new, cleared task only if
        // IS_CAN_BACK_LOGIN is set.
        ShortcutManager.removeShortcut(this)
        if (event.isUnBind) {
            // With no current user, the unbind step is skipped.
            UserInfoHolder.currentUser?.let { userInfo ->
                PushManager.unBindRegId(
                    userInfo.user_id,
                    PushManager.getRegistrationId(ContextHolder.getContext()),
                    GlobalTokenHolder.getToken()
                )
            }
        }
        DataController.clearInfo()
        onUnReadCountChanged(0)
        if (Constants.IS_CAN_BACK_LOGIN) {
            val intent = IntentBuilder()
                .uri(WeexConstants.LOGIN_URL)
                .pageName("LoginPage")
                .context(ContextHolder.getContext())
                .moduleClass(CommonWeexModule::class.java)
                .buildIntent()
                .apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            // Cleared before launching, so a repeated logout or token-invalid event does not open
            // the login page a second time; onCreate sets it again.
            Constants.IS_CAN_BACK_LOGIN = false
            // Started from the holder context; FLAG_ACTIVITY_NEW_TASK allows that start outside an
            // activity.
            ContextHolder.getContext().startActivity(intent)
            finish()
        }
    }

    /**
     * Shows a token-invalid toast, then logs out without unbinding the push registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTokenInvalidEvent(event: TokenInvalidEvent) {
        toastDefault(applicationContext, R.string.common_str_user_token_invalid)
        onLogoutEvent(LogoutEvent(false))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearFriendApplyCountEvent(event: ClearFriendApplyCountEvent) {
        // Hides the contacts-tab badge.
        showBottomBadgeView(INDEX_ADDRESS_LIST, 0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStartChat(event: ChatEvent) {
        // Only "privateChat" and "groupChat" map to a type; other values start no conversation.
        val conversationType: Conversation.ConversationType? = when (event.conversationType) {
            "privateChat" -> Conversation.ConversationType.PRIVATE
            "groupChat" -> Conversation.ConversationType.GROUP
            else -> null
        }

        conversationType?.let {
            RongIM.getInstance().startConversation(
                this@MainActivity,
                conversationType,
                event.targetId,
                event.title
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQuitGroupEvent(event: QuitGroupEvent) {
        // Starts this activity with an intent that has no action or extras. If that arrives
        // through onNewIntent, the stored scan is cleared and the tab stays as it is.
        startActivity(Intent(this, MainActivity::class.java))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowCart(event: CartEvent) {
        // Opens the chat user detail page for event.targetId.
        IntentBuilder()
            .context(this)
            .uri(WeexConstants.CHAT_USER_INFO_URL)
            .actionView("contact/personItemDetail")
            .pageName("ChatUserInfoPage")
            .moduleClass(CommonWeexModule::class.java)
            .buildIntent(ChatUserActivity::class.java)
            .putExtra("target_id", event.targetId)
            .apply {
                startActivity(this)
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowMentionActivity(event: MentionedEvent) {
        Intent(this@MainActivity, ChooseMemberActivity::class.java).apply {
            // The member picker is always opened for a group conversation.
            putExtra("conversationType", RongPushClient.ConversationType.GROUP.value)
            putExtra("targetId", event.targetId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(this)
        }
    }

    /**
     * A finish event dismisses the dialog. Other events create the dialog on first use, set the
     * progress and show it. Once isDismiss() reports true, later progress events leave it
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressLoading(event: ProgressEvent) {
        if (event.isFinish) {
            progressDialog?.dismiss()
        } else {
            if (progressDialog == null || progressDialog?.isDismiss() == false) {
                progressDialog = progressDialog ?: ProgressDialog(this@MainActivity)
                progressDialog?.apply {
                    setProgress(event.progress)
                    show()
                }
            }
        }
    }

    /*********** open door result toast ***********/
    private fun createToastWindow() {
        // Builds a custom long toast, centred on screen, whose inner layout is sized to 120 × 120
        // dp.
        val toastLayout: View =
            LayoutInflater.from(this@MainActivity).inflate(R.layout.custom_toast, null)
        val toast_img: LinearLayout = toastLayout.findViewById(R.id.toast_linear)

        //设置参数
        val params = RelativeLayout.LayoutParams(
            ResourcesUtils.dpToPx(this@MainActivity, 120).toInt(),
            ResourcesUtils.dpToPx(this@MainActivity, 120).toInt()
        )
        toast_img.layoutParams = params
        val toast = Toast(this@MainActivity)
        toast.duration = Toast.LENGTH_LONG
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.view = toastLayout
        toast.show()
    }

    companion object {
        /**
         * Bundle key for the visible tab index.
         */
        private const val NAV_INDEX = "nav_index"
        private const val TAG = "MainActivity"
        /**
         * Tab indices match the order of the bottom-navigation menu items. Badge lookups, the
         * guide highlights and tab selection use them as child positions.
         */
        private const val INDEX_IM = 0
        private const val INDEX_ADDRESS_LIST = 1
        private const val INDEX_TOOLKIT_BOX = 2
        private const val INDEX_DISCOVERY = 3
        private const val INDEX_MINE = 4
    }
}
