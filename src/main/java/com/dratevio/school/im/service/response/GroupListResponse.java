/*
 * Paged group list response: data holds one page of GroupInfoBean items together with the counters
 * needed to ask for further pages.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.im.model.GroupInfoBean;
import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.List;

public class GroupListResponse extends BaseResponse<GroupListResponse.DataBean> {

    /**
     * data : {"items":[{"group_id":305,"title":"测试群106","icon":"/group/151df5a0a573a6d3b5cfbf2731cc2539.jpg?imageView2/0/w/500","class_id":112,"member_count":7,"is_ban":0,"type":3,"school_id":3,"created_at":1537344636}],"total":1,"page":1,"pageSize":15,"pageCount":1}
     * code : 0
     * message : OK
     */


    public static class DataBean {
        /**
         * items : [{"group_id":305,"title":"测试群106","icon":"/group/151df5a0a573a6d3b5cfbf2731cc2539.jpg?imageView2/0/w/500","class_id":112,"member_count":7,"is_ban":0,"type":3,"school_id":3,"created_at":1537344636}]
         * total : 1
         * page : 1
         * pageSize : 15
         * pageCount : 1
         */

        public int total;
        /**
         * Page number of this result; in the sample, page 1 is also the only page.
         */
        public int page;
        /**
         * Items per page; the sample returns 1 item under a pageSize of 15, so the last page can
         * hold fewer items than pageSize.
         */
        public int pageSize;
        /**
         * Total number of pages; when page equals pageCount, no further page exists to fetch.
         */
        public int pageCount;
        public List<GroupInfoBean> items;
    }
}
