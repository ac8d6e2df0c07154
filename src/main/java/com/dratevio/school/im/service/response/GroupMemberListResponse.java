/*
 * Paged group member list whose items record when each user joined, their user type, ban flag,
 * identity label and ignore flag.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.List;

public class GroupMemberListResponse extends BaseResponse<GroupMemberListResponse.DataBean> {

    public static class DataBean {
        /**
         * total : 2
         * page : 1
         * pageSize : 15
         * pageCount : 1
         */

        public int total;
        public int page;
        public int pageSize;
        public int pageCount;

        /**
         * Holds only the current page; total tells how many members exist across all pages.
         */
        public List<ItemBean> items;

        public static class ItemBean {
            /**
             * created_at : 1617876011
             * user_id : 13907
             * user_type : 2
             * is_ban : 0
             * identity : 老师
             * is_ignore
             */

            public long created_at;
            /**
             * Kept as a String, whereas GroupMemberResponse holds user_id as an int, so matching
             * across the two needs a conversion.
             */
            public String user_id;
            public int user_type;
            public int is_ban;
            /**
             * Free-text role label, such as the teacher label in the sample.
             */
            public String identity;
            public int is_ignore;
        }
    }
}
