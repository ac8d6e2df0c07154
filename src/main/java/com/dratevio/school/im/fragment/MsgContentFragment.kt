/*
 * Shows one tab of a search screen, picked by the "name" argument: "全部" shows an expandable list
 * of contacts, groups and message records, and any other tab shows a flat list of one kind. After
 * the view is created, setParam starts viewModel.sealSearch with SealSearchActivity.sContent and
 * observes searchListResponseData. Each list response starts a conversation search, whose result
 * reaches handleSearchConversationResult through onInitViewModel. That handler fills
 * messageRecords, childList and list. The click handlers read rows back from these same lists by
 * position, so they must stay in the order the adapters show them.
 */
package com.dratevio.school.im.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ListView
import com.dratevio.school.common.SearchBaseFragment
import com.dratevio.school.im.R
import com.dratevio.school.im.activity.MessageRecordDetailsActivity
import com.dratevio.school.im.activity.SealSearchActivity
import com.dratevio.school.im.adapter.AllAdapter
import com.dratevio.school.im.adapter.LinkmanAndGroupAdapter
import com.dratevio.school.im.adapter.MessageRecordAdapter
import com.dratevio.school.im.event.MessageRecord
import com.dratevio.school.im.event.SearchChangeTBEvent
import com.dratevio.school.im.event.SearchListEvent
import com.dratevio.school.im.service.response.SearchListResponse
import com.dratevio.school.im.utils.ChatUserInfoHolder
import com.dratevio.school.im.viewmodel.MsgContentViewModel
import io.rong.imkit.RongIM
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.SearchConversationResult
import org.greenrobot.eventbus.EventBus

/**
 * Acts as its own listener for child clicks in the grouped view and item clicks in the flat view.
 */
class MsgContentFragment : SearchBaseFragment<MsgContentViewModel>(),
    ExpandableListView.OnChildClickListener,
    AdapterView.OnItemClickListener {

    var flNoSearch: FrameLayout? = null
    var eListView: ExpandableListView? = null
    var listView: ListView? = null
    /**
     * Rebuilt from each conversation search result. Its order is the row order of the
     * message-record list and of group 2 in the grouped view.
     */
    var messageRecords: ArrayList<MessageRecord> = arrayListOf()
    /**
     * Assigned only on the "全部" path, and setAdapter reads it. Calling setAdapter before that path
     * runs throws because the property is lateinit.
     */
    lateinit var fatherList: ArrayList<String>
    /**
     * Holds one inner list per group, in the order contacts, groups, message records. onChildClick
     * indexes it directly as childList[0] and childList[1].
     */
    var childList: ArrayList<ArrayList<SearchListEvent>> = arrayListOf()
    /**
     * Holds the rows of the current flat list, and onItemClick reads list[p2]. It is reassigned,
     * never appended across searches, by initChild and by the flat-tab path.
     */
    lateinit var list: ArrayList<SearchListEvent>
    /**
     * The tab label from the arguments. Every branch below compares it against fixed labels.
     */
    var name: String? = ""
    var adpter: AllAdapter? = null
    var linkmanAndGroupAdapter: LinkmanAndGroupAdapter? = null
    var messageRecordAdapter: MessageRecordAdapter? = null
    /**
     * Becomes true once the views exist. setParam does nothing while it is false.
     */
    var isInit: Boolean = false

    companion object {
        /**
         * Stores the label under "name", the key onCreate reads back.
         */
        @JvmStatic
        fun newInstance(name: String) =
            MsgContentFragment().apply {
                arguments = Bundle().apply {
                    putString("name", name)
                }
            }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        name = arguments?.getString("name")
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The layout is inflated without a parent, so the root's layout params are not resolved
        // against container. The lint annotation silences that warning.
        val view = inflater.inflate(R.layout.fragment_search_content, null)
        flNoSearch = view?.findViewById(R.id.fl_noSearch)
        eListView = view?.findViewById(R.id.elv_Search)
        listView = view?.findViewById(R.id.lv_Search)
        // Must be set before setParam, or the first search would be skipped.
        isInit = true
        setParam()
        return view
    }

    /**
     * Nulling the adapters here makes the next onCreateView build fresh ones for the new ListView,
     * since the reuse checks below test for null.
     */
    override fun onDestroyView() {
        eListView = null
        flNoSearch = null
        listView = null
        linkmanAndGroupAdapter = null
        messageRecordAdapter = null
        super.onDestroyView()
    }

    /**
     * Empty input is ignored. Otherwise the search is rerun with SealSearchActivity.sContent, not
     * with content.
     */
    fun onSearchChanged(content: String) {
        if (!TextUtils.isEmpty(content)) {
            setParam()
        }
    }

    private fun setParam() {
        if (isInit) {
            // Nothing is searched while the shared search text is empty, but the observer below is
            // still registered.
            if (SealSearchActivity.sContent.isNotEmpty()) {
                viewModel.sealSearch(SealSearchActivity.sContent, 0)
            }
            setDates()

        }
    }


    /**
     * Each SearchListResponse emitted here starts the conversation search.
     * handleSearchConversationResult later reads this same LiveData's current value to build the
     * lists.
     */
    private fun setDates() {
        viewModel.searchListResponseData.observe(this) {
            viewModel.searchConversationResult(it)
        }
    }


    /**
     * Hides the group arrow and opens every group. count is read once when the range is built;
     * right after setAdapter no group is expanded, so it equals the group count of 3.
     */
    private fun initExpandListView() {
        eListView?.setGroupIndicator(null)
        eListView?.setSelection(0)
        eListView?.run {
            for (i in 0 until count) {
                eListView?.expandGroup(i)
            }
        }
    }

    /**
     * A new AllAdapter is built on every call, unlike the flat-list adapters, which are reused.
     */
    private fun setAdapter() {
        adpter = AllAdapter(SealSearchActivity.sContent, fatherList, childList)
        eListView?.setAdapter(adpter)
        eListView?.setOnChildClickListener(this)
    }


    /**
     * Selects the group by i: 0 means friends, 1 means groups, and 2 means messageRecords. For 0
     * to 2 it appends list even when empty, which keeps childList aligned with fatherList. For
     * example, 2 friends, no groups and 3 records give inner sizes 2, 0 and 3.
     */
    private fun initChild(i: Int, it: SearchListResponse) {
        list = ArrayList()
        when (i) {
            0 -> {
                if (it.friends.list.isNotEmpty()) {
                    for (j in it.friends.list.indices) {
                        val searchListEvent = SearchListEvent()
                        searchListEvent.avatar = it.friends.list[j].avatar
                        searchListEvent.nickname = it.friends.list[j].nickname
                        searchListEvent.desc = it.friends.list[j].desc
                        searchListEvent.title = it.friends.list[j].title
                        // Friend rows always count as a single match.
                        searchListEvent.matchCount = 1
                        searchListEvent.user_id = it.friends.list[j].user_id
                        list.add(searchListEvent)
                    }
                }
                childList.add(list)
            }
            1 -> {
                if (it.groups.list.isNotEmpty()) {
                    for (v in it.groups.list.indices) {
                        val searchListEvent = SearchListEvent()
                        searchListEvent.avatar = it.groups.list[v].icon
                        searchListEvent.nickname = it.groups.list[v].title
                        searchListEvent.desc = ""
                        // onChildClick uses targetId to look the group up again before opening it.
                        searchListEvent.targetId = it.groups.list[v].group_id
                        list.add(searchListEvent)
                    }
                }
                childList.add(list)
            }
            2 -> {
                if (messageRecords.isNotEmpty()) {
                    for (m in messageRecords.indices) {
                        val searchListEvent = SearchListEvent()
                        // encodedSchemeSpecificPart was filled by handleSearchConversationResult
                        // with a portrait URI, an avatar or a group icon.
                        searchListEvent.avatar = messageRecords[m].encodedSchemeSpecificPart
                        searchListEvent.nickname = messageRecords[m].name
                        searchListEvent.desc = messageRecords[m].content
                        searchListEvent.matchCount = messageRecords[m].matchCount
                        list.add(searchListEvent)
                    }
                }
                childList.add(list)
            }
        }
    }

    /**
     * Connects the conversation search result to the handler that rebuilds the lists and views.
     */
    override fun onInitViewModel() {
        viewModel.searchConversationLiveData.observe(this) {
            handleSearchConversationResult(it)
        }
    }

    /**
     * First turns every SearchConversationResult into a MessageRecord, resolving its display name
     * and avatar. Then, if a search is active, it redraws the view that fits this tab.
     */
    private fun handleSearchConversationResult(result: List<SearchConversationResult>) {
        messageRecords.clear()
        if (result.isNotEmpty()) {
            for (index in result.indices) {
                val searchConversationResult = result[index]
                val messageRecord = MessageRecord()
                messageRecord.matchCount = searchConversationResult.matchCount
                // Keeps the first searchable word of the latest message. It falls back to "" when
                // there are none.
                messageRecord.content =
                    searchConversationResult.conversation.latestMessage.searchableWord?.firstOrNull() ?: ""
                messageRecord.targetId = searchConversationResult.conversation.targetId
                messageRecord.conversationType = searchConversationResult.conversation.conversationType
                messageRecord.sentTime = searchConversationResult.conversation.sentTime
                // The conversation type is compared by its string form. Every other type takes the
                // group lookup path.
                if (searchConversationResult.conversation.conversationType.toString() == "PRIVATE") {
                    // The local holder is tried first and RongUserInfoManager second. If both
                    // miss, name and avatar keep MessageRecord's defaults.
                    val privateChatUser = ChatUserInfoHolder.getPrivateChatUser(searchConversationResult.conversation.targetId)
                    if (privateChatUser == null) {
                        val userInfo = RongUserInfoManager.getInstance().getUserInfo(result[index].conversation.targetId)
                        if (userInfo != null) {
                            messageRecord.name = userInfo.name
                            messageRecord.encodedSchemeSpecificPart = userInfo.portraitUri.toString()
                        }
                    } else {
                        // A non-null markname wins over nickname.
                        messageRecord.name =
                            if (privateChatUser.markname == null) { privateChatUser.nickname } else
                            { privateChatUser.markname }
                        messageRecord.encodedSchemeSpecificPart = privateChatUser.avatar
                    }
                } else {
                    val group =
                        ChatUserInfoHolder.getGroupInfo(searchConversationResult.conversation.targetId)
                    // If the group is not found locally, the record is still added but without a
                    // name or icon.
                    if (group != null) {
                        messageRecord.name = group.title
                        messageRecord.encodedSchemeSpecificPart = group.icon
                    }
                }
                messageRecords.add(messageRecord)
            }
        } else {
            messageRecords.clear()
        }
        // Views are rebuilt only while SealSearchActivity.isSearch is set. childList is cleared
        // first so the rebuilt groups are not appended after old ones.
        if (SealSearchActivity.isSearch) {
            childList.clear()
            // Without a list response nothing is redrawn, though messageRecords has already been
            // refilled.
            val response = viewModel.searchListResponseData.value ?: return
            if (name == "全部") {
                fatherList = arrayListOf()
                // When all three sources are empty, only the empty view is shown and no groups are
                // built.
                if (response.friends.list.isEmpty() && response.groups.list.isEmpty() && messageRecords.isEmpty()) {
                    flNoSearch?.visibility = View.VISIBLE
                    eListView?.visibility = View.GONE
                    listView?.visibility = View.GONE
                    return
                }
                // The group headers are fixed and appear in the same order initChild uses for
                // childList.
                fatherList.add("联系人")
                fatherList.add("群组")
                fatherList.add("消息记录")
                // inclusive range: the extra last call only resets list
                for (i in 0..fatherList.size) {
                    initChild(i, response)
                }
                if (fatherList.size == 0) {
                    flNoSearch?.visibility = View.VISIBLE
                } else {
                    // setAdapter must come before initExpandListView so that expansion applies to
                    // the new adapter's groups.
                    eListView?.visibility = View.VISIBLE
                    flNoSearch?.visibility = View.GONE
                    setAdapter()
                    initExpandListView()
                }
            } else {
                // A fresh list means rows from a previous search or tab never mix in.
                list = ArrayList()
                if (name == "找人") {
                    // A result with no friends shows the empty view and leaves the adapter
                    // untouched.
                    if (response.friends.list.isNotEmpty()) {
                        flNoSearch?.visibility = View.GONE
                        eListView?.visibility = View.GONE
                        listView?.visibility = View.VISIBLE

                        if (response.friends.list.isNotEmpty()) {
                            for (j in response.friends.list.indices) {
                                val searchListEvent = SearchListEvent()
                                searchListEvent.avatar = response.friends.list[j].avatar
                                searchListEvent.nickname = response.friends.list[j].nickname
                                searchListEvent.desc = response.friends.list[j].desc
                                searchListEvent.title = response.friends.list[j].title
                                searchListEvent.user_id = response.friends.list[j].user_id
                                searchListEvent.matchCount = 1
                                list.add(searchListEvent)
                            }
                        }

                        // Each adapter is created once per view and reused. Later searches only swap
                        // its data, so the list view keeps the same adapter instance.
                        if (linkmanAndGroupAdapter == null) {
                            linkmanAndGroupAdapter = LinkmanAndGroupAdapter(list, 0, SealSearchActivity.sContent)
                            listView?.adapter = linkmanAndGroupAdapter
                        } else {
                            linkmanAndGroupAdapter?.setAmountDetailList(list, 0, SealSearchActivity.sContent)
                            linkmanAndGroupAdapter?.notifyDataSetChanged()
                        }

                        // The click listener reads list, which now matches the adapter's rows.
                        listView?.onItemClickListener = this
                    } else {
                        flNoSearch?.visibility = View.VISIBLE
                        eListView?.visibility = View.GONE
                        listView?.visibility = View.GONE
                    }
                } else if (name == "群组") {
                    if (response.groups.list.isNotEmpty()) {
                        flNoSearch?.visibility = View.GONE
                        eListView?.visibility = View.GONE
                        listView?.visibility = View.VISIBLE
                        for (v in response.groups.list.indices) {
                            val searchListEvent = SearchListEvent()
                            searchListEvent.avatar = response.groups.list[v].icon
                            searchListEvent.nickname = response.groups.list[v].title
                            searchListEvent.desc = ""
                            searchListEvent.targetId = response.groups.list[v].group_id
                            list.add(searchListEvent)
                        }
                        // The groups tab passes 1 where the friends tab passes 0. Both tabs share
                        // the linkmanAndGroupAdapter field.
                        if (linkmanAndGroupAdapter == null) {
                            linkmanAndGroupAdapter = LinkmanAndGroupAdapter(list, 1, SealSearchActivity.sContent)
                            listView?.adapter = linkmanAndGroupAdapter
                        } else {
                            linkmanAndGroupAdapter?.setAmountDetailList(list, 1, SealSearchActivity.sContent)
                            linkmanAndGroupAdapter?.notifyDataSetChanged()
                        }

                        listView?.onItemClickListener = this
                    } else {
                        flNoSearch?.visibility = View.VISIBLE
                        eListView?.visibility = View.GONE
                        listView?.visibility = View.GONE
                    }
                } else {
                    // Any label other than "全部", "找人" and "群组" shows message records.
                    if (messageRecords.isEmpty()) {
                        flNoSearch?.visibility = View.VISIBLE
                        eListView?.visibility = View.GONE
                        listView?.visibility = View.GONE
                    } else {
                        flNoSearch?.visibility = View.GONE
                        eListView?.visibility = View.GONE
                        listView?.visibility = View.VISIBLE
                        // Like the other flat tabs, the adapter is created once per view and then
                        // given new data and notified.
                        if (messageRecordAdapter == null) {
                            messageRecordAdapter = MessageRecordAdapter(messageRecords, SealSearchActivity.sContent)
                            listView?.adapter = messageRecordAdapter
                        } else {
                            messageRecordAdapter?.setAmountDetailList(messageRecords, SealSearchActivity.sContent)
                            messageRecordAdapter?.notifyDataSetChanged()
                        }

                        listView?.onItemClickListener = this
                    }
                }
            }
        }
    }

    /**
     * i is the group position and i1 the child position. Any child but index 4 opens something. In
     * group 1 that is a group chat; in group 2 it is the detail screen when the record matched
     * more than once, or else the conversation at the record's sentTime. In any other group it is
     * a private chat from childList[0]. Returning true marks the click as handled.
     */
    override fun onChildClick(expandableListView: ExpandableListView, view: View, i: Int, i1: Int, l: Long): Boolean {
        if (i1 != 4) when (i) {
            1 -> {
                // If the group is not in ChatUserInfoHolder, the tap does nothing. The chat title
                // is the row's nickname.
                ChatUserInfoHolder.getGroupInfo(childList[1][i1].targetId)?.let {
                    RongIM.getInstance().startConversation(requireContext(), Conversation.ConversationType.GROUP,
                        it.group_id, childList[1][i1].nickname)
                }
            }
            2 -> {
                // messageRecords[i1] matches childList[2][i1] because initChild built group 2 from
                // messageRecords in order. For example, a record with matchCount 3 goes to
                // MessageRecordDetailsActivity.
                if (messageRecords[i1].matchCount > 1) {
                    val intent = Intent(context, MessageRecordDetailsActivity::class.java)
                    val bundle = Bundle()
                    bundle.putSerializable("MessageRecordDetails", messageRecords[i1])
                    intent.putExtras(bundle)
                    startActivity(intent)
                } else {
                    RongIM.getInstance().startConversation(context, messageRecords[i1].conversationType,
                        messageRecords[i1].targetId, messageRecords[i1].name, messageRecords[i1].sentTime)
                }
            }
            else -> {
                RongIM.getInstance().startConversation(context, Conversation.ConversationType.PRIVATE,
                    childList[0][i1].user_id, childList[0][i1].nickname)
            }
        }

        // The fifth child of a group (index 4) is the "查看更多" row: it only posts SearchChangeTBEvent
        // with the group position, which switches to that group's tab.
        if (i1 == 4) {
            EventBus.getDefault().post(SearchChangeTBEvent(i))
        }
        return true
    }


    /**
     * p2 is the tapped row. "找人" and "群组" read the row from list, and every other tab reads
     * messageRecords, the same lists their adapters were given.
     */
    override fun onItemClick(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
        if (name == "找人") {
            RongIM.getInstance().startConversation(context, Conversation.ConversationType.PRIVATE,
                list[p2].user_id, list[p2].nickname)
        } else if (name == "群组") {
            // As in onChildClick, a group missing from ChatUserInfoHolder opens nothing.
            ChatUserInfoHolder.getGroupInfo(list[p2].targetId)?.let {
                RongIM.getInstance().startConversation(requireContext(), Conversation.ConversationType.GROUP,
                    it.group_id, list[p2].nickname)
            }
        } else {
            // A record matched more than once opens the detail screen, serialized under
            // "MessageRecordDetails". A single match jumps straight into the conversation at its
            // sentTime.
            if (messageRecords[p2].matchCount > 1) {
                val intent = Intent(context, MessageRecordDetailsActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("MessageRecordDetails", messageRecords[p2])
                intent.putExtras(bundle)
                startActivity(intent)
            } else {
                RongIM.getInstance().startConversation(context, messageRecords[p2].conversationType,
                    messageRecords[p2].targetId, messageRecords[p2].name, messageRecords[p2].sentTime)
            }
        }

    }


}
