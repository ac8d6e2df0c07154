/*
 * Search screen with four tabs, backed by MsgContentFragmentAdapter on a ViewPager. The keyword
 * and search flag live in companion fields, so other screens such as MessageRecordDetailsActivity
 * read them. The IME search action sets them for a new, non-blank keyword and pushes that keyword
 * into every MsgContentFragment page. onDestroy clears them. A SearchChangeTBEvent received
 * through EventBus moves the pager to another page.
 */
package com.dratevio.school.im.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.dratevio.school.common.AppBaseActivity
import com.dratevio.school.common.toastDefault
import com.dratevio.school.im.R
import com.dratevio.school.im.adapter.MsgContentFragmentAdapter
import com.dratevio.school.im.event.SearchChangeTBEvent
import com.dratevio.school.im.fragment.MsgContentFragment
import com.dratevio.school.im.viewmodel.IMViewModel
import com.dratevio.school.utils.KeyboardUtils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * ClassName     SealSearchActivity
 * Description   融云搜索界面
 */
class SealSearchActivity : AppBaseActivity<IMViewModel>(), View.OnClickListener, TextWatcher,
    TextView.OnEditorActionListener, TabLayout.OnTabSelectedListener {
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    private var et_search: EditText? = null
    private var tv_cancel: TextView? = null
    private var iv_clean: ImageView? = null
    private var names: MutableList<String>? = null
    private var adapter: MsgContentFragmentAdapter? = null

    companion object {
        /**
         * Companion fields are shared by every instance and by any screen that reads them, not per
         * activity.
         */
        var isSearch = false //判断是否处于搜索的状态
        var sContent = ""

        const val TAG = "SealSearchActivity"
    }

    override fun initIntentData() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        registerEventBus(true)
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_search
    }

    override fun initView() {
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.view_pager)
        et_search = findViewById(R.id.et_search)
        tv_cancel = findViewById(R.id.tv_cancel)
        iv_clean = findViewById(R.id.iv_clean)
        tv_cancel?.setOnClickListener(this)
        iv_clean?.setOnClickListener(this)
        et_search?.addTextChangedListener(this)
        et_search?.setOnEditorActionListener(this)
        names = ArrayList()
        names?.add("全部")
        names?.add("找人")
        names?.add("群组")
        names?.add("消息记录")
        adapter = MsgContentFragmentAdapter(supportFragmentManager)
        viewPager?.adapter = adapter
        tabLayout?.setupWithViewPager(viewPager)
        names?.let {
            adapter?.setList(it)
            // A limit equal to the tab count (4) keeps all pages alive, so each fragment remains
            // attached while the user switches tabs.
            viewPager?.offscreenPageLimit = it.size
        }

        tabLayout?.addOnTabSelectedListener(this)
        // The keyboard opens as soon as the screen is shown, ready for typing.
        et_search?.let { KeyboardUtils.openKeyboard(it) }

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_cancel -> {
                et_search?.let { KeyboardUtils.closeKeyboard(it) }
                finish()
            }
            R.id.iv_clean -> et_search?.setText("")
        }
    }


    override fun loadData() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchChanged(event: SearchChangeTBEvent) {
        // The target page is the event value plus one: a value of 0 selects page 1, the second
        // tab.
        viewPager?.currentItem = event.int + 1
    }

    override fun onTabSelected(tab: TabLayout.Tab) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    override fun onTabReselected(tab: TabLayout.Tab) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    /**
     * Emptying the field resets sContent but leaves isSearch unchanged and does not notify the
     * fragments.
     */
    override fun afterTextChanged(s: Editable) {
        if (TextUtils.isEmpty(s)) {
            iv_clean?.visibility = View.GONE
            sContent = ""
        } else {
            iv_clean?.visibility = View.VISIBLE
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The text is trimmed, so whitespace-only input counts as empty and shows the toast.
            val content = et_search?.text.toString().trim()
            if (TextUtils.isEmpty(content)) {
                toastDefault(this, "请输入搜索内容")
            } else {
                // Resubmitting the same keyword skips the fragment refresh but still closes the
                // keyboard.
                if (content != sContent) {
                    isSearch = true
                    sContent = content
                    adapter?.let {
                        // Each page that is a MsgContentFragment receives the new keyword, and
                        // other page types are skipped.
                        for (i in 0 until it.count) {
                            val fragment = adapter?.getItem(i)
                            if (fragment is MsgContentFragment) {
                                fragment.onSearchChanged(sContent)
                            }
                        }
                    }

                }
                et_search?.let { KeyboardUtils.closeKeyboard(it) }
            }
            // Returning true consumes the search action, while other actions return false and keep
            // their default handling.
            return true
        }
        return false
    }


    override fun onDestroy() {
        // Clearing here means a later search screen, and any details screen opened from it, starts
        // with no keyword.
        isSearch = false
        sContent = ""
        super.onDestroy()
    }
}
