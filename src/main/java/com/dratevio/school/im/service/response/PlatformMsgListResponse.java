/*
 * Paged list of platform messages, each with a title, content, link, numeric id and unread flag.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.List;

public class PlatformMsgListResponse extends BaseResponse<PlatformMsgListResponse.DataBean>{

    public static class DataBean {

        /**
         * Page size reported by the server.
         */
        public int page_size;
        public List<ListBean> list;


        public static class ListBean {
            /**
             * title : 系统通知
             * notice_id : 2
             * is_unread : 0
             */

            public String content;
            public String title;
            public String url;
            /**
             * Numeric message id, used to request one message's detail.
             */
            public int notice_id;
            /**
             * Unread flag as an int; the sample shows 0.
             */
            public int is_unread;
        }
    }
}
