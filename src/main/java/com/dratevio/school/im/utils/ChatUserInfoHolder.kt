/*
 * Process-wide in-memory cache of chat groups, group member lists and private-chat user records,
 * each keyed by id, with every method synchronized on this object so threads share one consistent
 * set of maps. Writes of group data and of UserInfo records also push names and pictures into
 * RongIM's caches, so the chat UI shows the same data. A group's member list is replaced whole
 * from a server response by the first setGroupMemberInfo. The ChatUserInfoBean overload either
 * builds the list when none exists or merges into it by user_id, and only in the merge case
 * refreshes RongIM from the result.
 */
package com.dratevio.school.im.utils

import android.net.Uri
import android.text.TextUtils
import com.dratevio.school.common.models.UserInfo
import com.dratevio.school.im.model.ChatUserInfoBean
import com.dratevio.school.im.model.GroupInfoBean
import com.dratevio.school.im.model.GroupMemberInfoBean
import com.dratevio.school.im.service.response.GroupMemberInfoListResponse
import io.rong.imkit.RongIM
import io.rong.imkit.model.GroupUserInfo
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.model.Group
import java.util.LinkedHashMap

object ChatUserInfoHolder {
    /**
     * Keyed by group_id; insertion order is kept, and re-adding an existing id keeps its original
     * position in getGroupList.
     */
    private val groupMap = LinkedHashMap<String, GroupInfoBean>()
    /**
     * ChatUserInfoBean records keyed by user_id, written only by the savePrivateChatUserInfo
     * methods.
     */
    private val privateChatUsers = LinkedHashMap<String, ChatUserInfoBean>()
    /**
     * Group id to member list; the stored lists are handed out directly by the getters, and their
     * entries get markname set in place during the merge refresh.
     */
    private val groupMemberMap = LinkedHashMap<String, List<GroupMemberInfoBean>>()
    /**
     * UserInfo records keyed by user_id, kept apart from privateChatUsers; only
     * savePrivateChatUser writes here.
     */
    private val privateChatUserInfoMap = LinkedHashMap<String, UserInfo>()

    @JvmStatic
    @Synchronized
    fun getGroupList(): List<GroupInfoBean> {
        // toList copies the values, so callers can iterate while other threads change the map.
        return groupMap.values.toList()
    }

    @JvmStatic
    @Synchronized
    fun setGroupList(groupList: List<GroupInfoBean>?) {
        // Clearing first drops groups missing from the new list; a null list leaves the map empty.
        // RongIM's cached entries for dropped groups are not removed.
        groupMap.clear()
        groupList?.forEach { group ->
            groupMap[group.group_id] = group
            RongIM.getInstance().refreshGroupInfoCache(
                Group(
                    /* groupId = */ group.group_id,
                    /* name = */ group.title,
                    /* portraitUri = */ Uri.parse(group.icon ?: "")
                )
            )
        }
    }

    @JvmStatic
    @Synchronized
    fun addGroupInfo(groupInfo: GroupInfoBean) {
        // A group with an empty group_id is neither stored nor pushed to RongIM; setGroupList has
        // no such check.
        if (!TextUtils.isEmpty(groupInfo.group_id)) {
            groupMap[groupInfo.group_id] = groupInfo
            RongIM.getInstance().refreshGroupInfoCache(
                Group(
                    /* groupId = */ groupInfo.group_id,
                    /* name = */ groupInfo.title,
                    /* portraitUri = */ Uri.parse(groupInfo.icon ?: "")
                )
            )
        }
    }

    @JvmStatic
    @Synchronized
    fun getGroupInfo(groupId: String?): GroupInfoBean? {
        // Returns null for an id that was never stored.
        return groupMap[groupId]
    }

    @JvmStatic
    @Synchronized
    fun setGroupMemberInfo(groupId: String, groupData: GroupMemberInfoListResponse.GroupDataBean) {
        val result = mutableListOf<GroupMemberInfoBean>()
        // A null at any level of either response path counts as size 0.
        val groupMemberCount = groupData.group_members?.data?.items?.size ?: 0
        val groupMembersCount = groupData.group_members_info?.data?.items?.size ?: 0
        // The larger of the two list sizes decides how many entries are built. For example, 3
        // group_members and 5 group_members_info give 5 entries. Their user ids come from
        // group_members_info, and only those with a group_members entry of the same user_id get
        // user_type and the other group_members fields.
        val memberCount = groupMemberCount.coerceAtLeast(groupMembersCount)
        if (memberCount == 0) {
            // Both lists empty: any list stored earlier for this group stays unchanged.
            return
        }
        val groupMembers = groupData.group_members?.data?.items ?: emptyList()
        val groupMembersInfo = groupData.group_members_info?.data?.items ?: emptyList()
        // Identity info only supplies desc, matched by user_id regardless of list lengths.
        val groupIdentityInfo = groupData.group_identity_info?.data?.items ?: emptyList()
        for (i in 0 until memberCount) {
            val groupMember = GroupMemberInfoBean()
            // When the counts are equal, say 4 and 4, ids come from group_members.
            groupMember.user_id =
                if (groupMembersCount > groupMemberCount) groupMembersInfo[i].user_id else groupMembers[i].user_id
            // The first info entry with a matching user_id wins; no match leaves nickname null.
            groupMember.nickname =
                groupMembersInfo.filter { it.user_id == groupMember.user_id }
                    .let { if (it.isNotEmpty()) it[0].nickname else null }
            groupMember.avatar =
                groupMembersInfo.filter { it.user_id == groupMember.user_id }.let {
                    if (it.isNotEmpty()) it[0].avatar else null
                }
            groupMember.desc =
                groupIdentityInfo.filter { it.user_id == groupMember.user_id }.let {
                    if (it.isNotEmpty()) it[0].desc else null
                }
            // Entries with no group_members entry of the same user_id keep default values for
            // these fields.
            val memberData = groupMembers.firstOrNull { it.user_id == groupMember.user_id }
            if (memberData != null) {
                groupMember.user_type = memberData.user_type
                groupMember.is_ignore = memberData.is_ignore
                groupMember.is_ban = memberData.is_ban
                groupMember.created_at = memberData.created_at
                groupMember.identity = memberData.identity
            }
            result.add(groupMember)
        }
        // Replaces any earlier list for the group, including a merged one; no RongIM cache is
        // refreshed here.
        groupMemberMap[groupId] = result
    }

    @JvmStatic
    @Synchronized
    fun setGroupMemberInfo(groupId: String, members: List<ChatUserInfoBean>) {
        // No list yet: build one straight from the ChatUserInfoBean fields, leaving nickname,
        // avatar, desc and user_type at defaults, and skip the RongIM refresh below.
        if (groupMemberMap[groupId] == null) {
            val result = mutableListOf<GroupMemberInfoBean>()
            members.forEach {
                val groupMember = GroupMemberInfoBean()
                groupMember.id = it.id
                groupMember.user_id = it.user_id
                groupMember.username = it.username
                groupMember.real_name = it.real_name
                groupMember.sex = it.sex
                groupMember.born = it.born
                groupMember.mobile = it.mobile
                groupMember.email = it.email
                groupMember.school_id = it.school_id
                groupMember.school_org_ids = it.school_org_ids
                groupMember.school_group_ids = it.school_group_ids
                groupMember.type = it.type
                groupMember.deleted_at = it.deleted_at
                groupMember.updated_at = it.updated_at
                groupMember.is_del = it.is_del
                groupMember.is_admin = it.is_admin
                groupMember.checkpass = it.checkpass
                groupMember.state = it.state
                groupMember.title = it.title
                result.add(groupMember)
            }
            groupMemberMap[groupId] = result
        } else {
            // The merge works on a copy, which replaces the stored list only at the end.
            val newMembers = groupMemberMap[groupId]?.toMutableList() ?: mutableListOf()
            // A stored but empty list is filled exactly like the first branch.
            if (newMembers.isEmpty()) {
                members.forEach {
                    val groupMember = GroupMemberInfoBean()
                    groupMember.id = it.id
                    groupMember.user_id = it.user_id
                    groupMember.username = it.username
                    groupMember.real_name = it.real_name
                    groupMember.sex = it.sex
                    groupMember.born = it.born
                    groupMember.mobile = it.mobile
                    groupMember.email = it.email
                    groupMember.school_id = it.school_id
                    groupMember.school_org_ids = it.school_org_ids
                    groupMember.school_group_ids = it.school_group_ids
                    groupMember.type = it.type
                    groupMember.deleted_at = it.deleted_at
                    groupMember.updated_at = it.updated_at
                    groupMember.is_del = it.is_del
                    groupMember.is_admin = it.is_admin
                    groupMember.checkpass = it.checkpass
                    groupMember.state = it.state
                    groupMember.title = it.title
                    newMembers.add(groupMember)
                }
            } else {
                members.forEach {
                    // An entry with the same user_id is taken out, overwritten and re-appended, so
                    // it keeps response-only fields such as nickname, avatar and user_type;
                    // unknown users are appended as new beans. Example: stored [A, B, C] with
                    // members [B, D] gives [A, C, B, D]. Stored members absent from members stay.
                    val groupMember = newMembers.firstOrNull { member -> member.user_id == it.user_id }
                        ?: GroupMemberInfoBean()
                    newMembers.remove(groupMember)
                    groupMember.id = it.id
                    groupMember.user_id = it.user_id
                    groupMember.username = it.username
                    groupMember.real_name = it.real_name
                    groupMember.sex = it.sex
                    groupMember.born = it.born
                    groupMember.mobile = it.mobile
                    groupMember.email = it.email
                    groupMember.school_id = it.school_id
                    groupMember.school_org_ids = it.school_org_ids
                    groupMember.school_group_ids = it.school_group_ids
                    groupMember.type = it.type
                    groupMember.deleted_at = it.deleted_at
                    groupMember.updated_at = it.updated_at
                    groupMember.is_del = it.is_del
                    groupMember.is_admin = it.is_admin
                    groupMember.checkpass = it.checkpass
                    groupMember.state = it.state
                    groupMember.title = it.title
                    newMembers.add(groupMember)
                }
            }
            groupMemberMap[groupId] = newMembers
            /**
             * 刷新群成员的在群昵称
             */
            groupMemberMap[groupId]?.forEach { member ->
                val avatar = member.avatar ?: return@forEach
                // The name comes from RongIM's own user cache; users it has no entry for are
                // skipped. The name found becomes markname and is written back to RongIM with this
                // list's avatar, both as the user and as the user's name within this group.
                val groupUserInfo = RongUserInfoManager.getInstance().getUserInfo(member.user_id)
                if (groupUserInfo != null) {
                    member.markname = groupUserInfo.name

                    RongIM.getInstance().refreshUserInfoCache(
                        io.rong.imlib.model.UserInfo(
                            /* userId = */ groupUserInfo.userId,
                            /* name = */ groupUserInfo.name,
                            /* portraitUri = */ Uri.parse(avatar)
                        )
                    )

                    RongIM.getInstance().refreshGroupUserInfoCache(
                        GroupUserInfo(
                            /* groupId = */ groupId,
                            /* userId = */ member.user_id,
                            /* name = */ groupUserInfo.name
                        )
                    )
                }
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun getGroupMemberInfos(groupId: String): List<GroupMemberInfoBean> {
        // An unknown group yields an empty list rather than null.
        return groupMemberMap[groupId] ?: emptyList()
    }

    @JvmStatic
    @Synchronized
    fun getGroupMemberInfo(groupId: String, userId: String): GroupMemberInfoBean? {
        // Null when the group is not loaded or holds no entry with that user_id; duplicates
        // resolve to the first.
        return groupMemberMap[groupId]?.firstOrNull { it.user_id == userId }
    }

    @JvmStatic
    @Synchronized
    fun savePrivateChatUserInfoList(data: List<ChatUserInfoBean>?) {
        // The new list replaces the old one; null or empty leaves no entries, and for a repeated
        // user_id the last record wins.
        privateChatUsers.clear()
        if (!data.isNullOrEmpty()) {
            data.forEach {
                privateChatUsers[it.user_id] = it
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun savePrivateChatUserInfo(data: ChatUserInfoBean) {
        // Adds or overwrites one record without touching the others.
        privateChatUsers[data.user_id] = data
    }

    @JvmStatic
    @Synchronized
    fun getPrivateChatUserInfo(userId: String): ChatUserInfoBean? {
        return privateChatUsers[userId]
    }

    @JvmStatic
    @Synchronized
    fun removePrivateChatUserInfo(userId: String) {
        privateChatUsers.remove(userId)
        // Clears the user from both private maps; RongIM's cache is left as is.
        privateChatUserInfoMap.remove(userId)
    }

    @JvmStatic
    @Synchronized
    fun savePrivateChatUser(userInfo: UserInfo) {
        // The name pushed to RongIM is markname, and a null avatar is passed as an empty string.
        privateChatUserInfoMap[userInfo.user_id] = userInfo
        RongIM.getInstance().refreshUserInfoCache(
            io.rong.imlib.model.UserInfo(
                /* userId = */ userInfo.user_id,
                /* name = */ userInfo.markname,
                /* portraitUri = */ Uri.parse(userInfo.avatar ?: "")
            )
        )
    }

    @JvmStatic
    @Synchronized
    fun getPrivateChatUser(userId: String): UserInfo? {
        // Only sees records stored by savePrivateChatUser, not those in privateChatUsers.
        return privateChatUserInfoMap[userId]
    }
}
