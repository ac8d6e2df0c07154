/*
 * Group member list whose items can be sorted by a key string. When that key is empty the nickname
 * is used instead, so Collections.sort can order members whether or not a key was filled in.
 */
package com.dratevio.school.im.service.response;

import android.text.TextUtils;

import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.List;

public class GroupMemberResponse extends BaseResponse<GroupMemberResponse.DataBean>{

    public static class DataBean{
        public List<ListBean> list;


        /**
         * The ordering compares strings only, so two members with equal keys count as equal even
         * when their user_id values differ.
         */
        public static class ListBean implements Comparable<ListBean>{

            public int user_id;
            public String avatar;
            public String nickname;
            public int is_ban;

            public String key;

            // Sorts by key, falling back to nickname when key is empty
            @Override
            public int compareTo(ListBean value) {

                final String valueNickname = value.nickname;
                final String valueKey = value.key;

                // The other member's sort text is its key if non-empty, otherwise its nickname.
                final String other = !TextUtils.isEmpty(valueKey) ? valueKey : valueNickname;

                if (TextUtils.isEmpty(key)) {
                    // Example: this key is empty and nickname is "bob"; the other key is "Alice",
                    // so "bob" versus "alice" gives a positive result and this member sorts after.
                    return nickname.compareToIgnoreCase(other);
                }

                // The comparison ignores case, so the keys "abc" and "ABC" compare as 0.
                return key.compareToIgnoreCase(other);
            }
        }
    }
}
