// Stand-in for the RongCloud IM kit's RongUserInfoManager: the cache of user, group and group-member info.
// A miss asks the provider the app registered (once until the entry is refreshed); what the provider
// returns, or what the app later refreshes, is kept and posted on io.rong.eventbus.
package io.rong.imkit.userInfoCache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

public class RongUserInfoManager {
    private static final RongUserInfoManager INSTANCE = new RongUserInfoManager();
    private final Map<String, UserInfo> users = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, GroupUserInfo> groupUsers = new ConcurrentHashMap<>();
    private final Set<String> asked = ConcurrentHashMap.newKeySet();
    private RongIM.UserInfoProvider userInfoProvider;
    private RongIM.GroupInfoProvider groupInfoProvider;
    private RongIM.GroupUserInfoProvider groupUserInfoProvider;

    public static RongUserInfoManager getInstance() { return INSTANCE; }

    public void setProviders(RongIM.UserInfoProvider user, RongIM.GroupInfoProvider group, RongIM.GroupUserInfoProvider groupUser) {
        if (user != null) userInfoProvider = user;
        if (group != null) groupInfoProvider = group;
        if (groupUser != null) groupUserInfoProvider = groupUser;
    }

    public UserInfo getUserInfo(String userId) {
        if (userId == null) return null;
        UserInfo u = users.get(userId);
        if (u == null && userInfoProvider != null && asked.add("u/" + userId)) {
            // On a cache miss this stub calls the provider at once on the calling thread and
            // returns its answer. The kit's manager instead returns null on a miss, asks the
            // provider on a worker thread and posts the answer later.
            u = userInfoProvider.getUserInfo(userId);
            if (u != null) setUserInfo(u);
        }
        return u;
    }

    public Group getGroupInfo(String groupId) {
        if (groupId == null) return null;
        Group g = groups.get(groupId);
        if (g == null && groupInfoProvider != null && asked.add("g/" + groupId)) {
            g = groupInfoProvider.getGroupInfo(groupId);
            if (g != null) setGroupInfo(g);
        }
        return g;
    }

    public GroupUserInfo getGroupUserInfo(String groupId, String userId) {
        if (groupId == null || userId == null) return null;
        String key = groupId + "/" + userId;
        GroupUserInfo g = groupUsers.get(key);
        if (g == null && groupUserInfoProvider != null && asked.add("m/" + key)) {
            g = groupUserInfoProvider.getGroupUserInfo(groupId, userId);
            if (g != null) setGroupUserInfo(g);
        }
        return g;
    }

    /** The member's nickname in the group, else the user's name. */
    public String getDisplayName(String groupId, String userId) {
        GroupUserInfo g = getGroupUserInfo(groupId, userId);
        if (g != null && g.getNickname() != null) return g.getNickname();
        UserInfo u = getUserInfo(userId);
        return u == null ? null : u.getName();
    }

    public void setUserInfo(UserInfo info) {
        if (info == null || info.getUserId() == null) return;
        users.put(info.getUserId(), info);
        asked.remove("u/" + info.getUserId());
        EventBus.getDefault().post(info);
    }

    public void setGroupInfo(Group group) {
        if (group == null || group.getId() == null) return;
        groups.put(group.getId(), group);
        asked.remove("g/" + group.getId());
        EventBus.getDefault().post(group);
    }

    public void setGroupUserInfo(GroupUserInfo info) {
        if (info == null || info.getGroupId() == null || info.getUserId() == null) return;
        String key = info.getGroupId() + "/" + info.getUserId();
        groupUsers.put(key, info);
        asked.remove("m/" + key);
        EventBus.getDefault().post(info);
    }
}
