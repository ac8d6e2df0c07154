/*
 * Shows a conversation's member list, which can be searched by text and jumped through with an
 * alphabet side bar. Tapping a member records it as a mention target through the view model and
 * closes the screen. onCreate builds the views before the view model, so the adapter exists before
 * any LiveData update arrives. The view model is keyed by targetId and conversationType from the
 * intent and supplies both a full list and a filtered list. Both lists feed the same adapter.
 */
package com.dratevio.school.im.activity

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dratevio.school.im.R
import com.dratevio.school.im.adapter.ChooseMemberAdapter
import com.dratevio.school.im.model.GroupMemberInfoBean
import com.dratevio.school.im.viewmodel.ChooseMemberViewModel
import com.dratevio.school.utils.StatusBarUtils
import io.rong.imkit.mention.SideBar
import io.rong.imlib.model.Conversation

class ChooseMemberActivity : AppCompatActivity() {

    private lateinit var adapter: ChooseMemberAdapter
    private lateinit var chooseMemberViewModel: ChooseMemberViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 用于发消息时选择提醒成员的界面
        setContentView(R.layout.activity_choose_members)
        initView()
        initViewModel()
        StatusBarUtils.setColor(this, Color.WHITE)
        StatusBarUtils.setStatusBarBlackColor(this, true)
    }

    private fun initView() {
        val mSearchView = findViewById<EditText>(R.id.et_menber_search)
        val mMemeberList = findViewById<ListView>(R.id.lv_list)
        val mMemberSearch = findViewById<TextView>(R.id.tv_popup_bg)
        val mSideBar = findViewById<View>(R.id.sb_sidebar) as SideBar
        mSideBar.setTextView(mMemberSearch)
        adapter = ChooseMemberAdapter()
        mMemeberList.adapter = adapter
        // Filters on every keystroke, not only after editing ends.
        mSearchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filterMember(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // Picking an item ends the screen: the member is stored through the view model first, then
        // finish() returns to the caller.
        mMemeberList.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                setMentionMember(adapter.getItem(position))
                finish()
            }
        mSideBar.setOnTouchingLetterChangedListener { s ->
            val pos = adapter.getPositionForSection(s[0].code)
            if (pos != -1) {
                mMemeberList.setSelection(pos)
            }
        }
        findViewById<View>(R.id.ivBack).setOnClickListener {
            finish()
        }
    }

    /**
     * 加载Member
     */
    private fun initViewModel() {
        // A missing targetId becomes an empty string, and a missing conversationType falls back to
        // 0 before conversion.
        val targetId = intent.getStringExtra("targetId") ?: ""
        val conversationType =
            Conversation.ConversationType.setValue(intent.getIntExtra("conversationType", 0))
        val factory = ChooseMemberViewModel.Factory(
            targetId,
            conversationType,
            application
        )
        chooseMemberViewModel =
            ViewModelProviders.of(this, factory).get(ChooseMemberViewModel::class.java)
        // Both streams update the same adapter, so whichever emits last decides what is shown; a
        // later full-list emission replaces a filtered view.
        chooseMemberViewModel.memberList.observe(
            this,
            Observer { list -> adapter.updateList(list) })
        chooseMemberViewModel.filterMemberList.observe(
            this,
            Observer { list -> adapter.updateList(list) })
    }

    private fun filterMember(SearchStr: String) {
        chooseMemberViewModel.filterMember(SearchStr)
    }

    private fun setMentionMember(mentionMember: GroupMemberInfoBean) {
        chooseMemberViewModel.setMentionMember(mentionMember)
    }

}
