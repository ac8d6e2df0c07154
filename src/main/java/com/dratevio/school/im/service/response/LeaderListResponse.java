/*
 * Leader list whose items record a join flag and can be sorted by a key string, using the nickname
 * instead wherever the key is empty.
 */
package com.dratevio.school.im.service.response;

import android.text.TextUtils;

import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.List;

public class LeaderListResponse extends BaseResponse<LeaderListResponse.DataBean> {

    public static class DataBean {
        public List<ListBean> list;


        /**
         * The ordering is by text alone, so two leaders with the same key compare equal whatever
         * their user_id values.
         */
        public static class ListBean implements Comparable<ListBean> {

            public int user_id;
            public String avatar;
            public String nickname;
            public int is_join;

            public String key;

            // Sorts by key, falling back to nickname when key is empty
            @Override
            public int compareTo(ListBean value) {

                final String valueNickname = value.nickname;
                final String valueKey = value.key;

                // The other leader is compared by its key when that is non-empty, and by its
                // nickname otherwise.
                final String other = !TextUtils.isEmpty(valueKey) ? valueKey : valueNickname;

                if (TextUtils.isEmpty(key)) {
                    // Example: this key is empty and nickname is "zed"; the other key is "amy", so
                    // "zed" against "amy" gives a positive result and this leader sorts later.
                    return nickname.compareToIgnoreCase(other);
                }

                // Case is ignored, so the keys "Li" and "li" give 0 and keep no fixed order
                // between them.
                return key.compareToIgnoreCase(other);
            }
        }
    }
}
