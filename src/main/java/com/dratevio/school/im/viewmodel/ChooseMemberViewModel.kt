/*
 * Builds the list of group members the user can mention and filters it by search text. init fills
 * memberList once from ChatUserInfoHolder; filterMember reads it into filterMemberList, and
 * setMentionMember passes the picked member to the IM kit's mention manager under the same name
 * the list shows. Factory supplies the conversation id and type the constructor needs.
 */
package com.dratevio.school.im.viewmodel

import android.app.Application
import android.net.Uri
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dratevio.school.im.model.GroupMemberInfoBean
import com.dratevio.school.im.utils.ChatUserInfoHolder
import io.rong.imkit.mention.RongMentionManager
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo

/**
 * Members of a group chat to mention: everyone but the current user, sorted by the first letter of the shown name.
 */
class ChooseMemberViewModel(
    private val targetId: String,
    private val conversationType: Conversation.ConversationType,
    app: Application
) : AndroidViewModel(app) {

    val memberList = MutableLiveData<List<GroupMemberInfoBean>>()

    val filterMemberList = MutableLiveData<List<GroupMemberInfoBean>>()

    init {
        val currentUserId = RongIMClient.getInstance().currentUserId
        // Every spelling is an uppercase letter or "#"; sorting "#" as "[", which follows "Z",
        // puts those names last, so "#", "B", "A" sort as A, B, #.
        memberList.value = ChatUserInfoHolder.getGroupMemberInfos(targetId)
            .filter { it.user_id != currentUserId }
            .onEach { it.setNameSpelling(spellingOf(showName(it))) }
            .sortedBy { if (it.nameSpelling == "#") "[" else it.nameSpelling }
    }

    fun filterMember(searchStr: String) {
        // Does nothing while memberList is null; an empty search shows everyone.
        val all = memberList.value ?: return
        filterMemberList.value = if (searchStr.isEmpty()) all else all.filter { showName(it).contains(searchStr, true) }
    }

    fun setMentionMember(member: GroupMemberInfoBean) {
        // An empty or null avatar becomes Uri.EMPTY.
        val portrait = if (TextUtils.isEmpty(member.avatar)) Uri.EMPTY else Uri.parse(member.avatar)
        RongMentionManager.getInstance().mentionMember(UserInfo(member.user_id, "@" + showName(member), portrait))
    }

    private fun showName(member: GroupMemberInfoBean): String = when {
        !TextUtils.isEmpty(member.markname) -> member.markname
        !TextUtils.isEmpty(member.nickname) -> member.nickname
        else -> member.real_name ?: ""
    }

    private fun spellingOf(name: String): String {
        // Empty names and first characters outside A–Z, such as digits or Chinese, give "#"; "zoe"
        // gives "Z".
        val c = name.firstOrNull()?.uppercaseChar() ?: '#'
        return if (c in 'A'..'Z') c.toString() else "#"
    }

    class Factory(
        private val targetId: String,
        private val type: Conversation.ConversationType,
        private val app: Application
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChooseMemberViewModel(targetId, type, app) as T
    }
}
