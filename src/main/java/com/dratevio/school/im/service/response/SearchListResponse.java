package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Search of contacts and groups; the response's data has the same shape, so callers read either.
 */
public class SearchListResponse extends BaseResponse<SearchListResponse> {

    public FriendsBean friends = new FriendsBean();
    public GroupsBean groups = new GroupsBean();

    public static class FriendsBean {
        public List<FriendBean> list = new ArrayList<>();
    }

    public static class FriendBean {
        public String avatar;
        public String nickname;
        public String desc;
        public String title;
        public String user_id;
    }

    public static class GroupsBean {
        public List<GroupBean> list = new ArrayList<>();
    }

    public static class GroupBean {
        public String icon;
        public String title;
        public String group_id;
    }
}
