/*
 * Paged list of school messages, each with a title, content, detail link, numeric id, date string,
 * image path and unread flag.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.List;

public class SchoolMsgListResponse extends BaseResponse<SchoolMsgListResponse.DataBean>{

    public static class DataBean {

        /**
         * Page size reported by the server for this list.
         */
        public int page_size;
        public List<ListBean> list;


        public static class ListBean {
            /**
             * title : 热点新闻（测试）
             * url : /Message/msgDetailHtml/type/1/id/10
             * notice_id : 10
             * time : 2017-10-13
             * image_path : /Uploads/Picture/2017-10-20/59e8c5f0ea20a.jpg
             * is_unread : 0
             */

            public String content;
            public String title;
            /**
             * Relative path of the detail page, as the sample shows, so a base address must be
             * prefixed before it is opened.
             */
            public String url;
            public int notice_id;
            public String time;
            /**
             * Relative image path, like url, so it also needs a base address before loading.
             */
            public String image_path;
            /**
             * Unread flag as an int; the sample shows 0.
             */
            public int is_unread;
        }
    }
}
