/*
 * Response with per-conversation settings for a private chat, stored as int flags, plus a remark
 * name and a creation time.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

public class PrivateChatUserInfoResponse extends BaseResponse<PrivateChatUserInfoResponse.DataBean> {

    public static class DataBean {
        /**
         * is_top : 1
         * is_start : 0
         * is_ignore : 1
         * created_at : 1625712990
         */

        public int is_top;
        public int is_start;
        public int is_ignore;
        /**
         * Remark name for the other user; it has no entry in the sample.
         */
        public String mark_name;
        /**
         * Held as an int, whereas other response classes keep created_at as a long.
         */
        public int created_at;
    }
}
