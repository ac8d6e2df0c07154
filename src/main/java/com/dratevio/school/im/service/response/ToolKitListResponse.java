/*
 * Paged list of toolkit entries, each holding an icon path, a title, an action name, a uri and
 * parameters. The parameters come in two forms, a raw string and a parsed map.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.List;
import java.util.Map;

public class ToolKitListResponse extends BaseResponse<ToolKitListResponse.DataBean>{

    public static class DataBean {
        /**
         * total : 1
         * page : 1
         * pageSize : 15
         * pageCount : 1
         */

        public int total;
        public int page;
        public int pageSize;
        public int pageCount;
        public List<ItemBean> items;

        public static class ItemBean {
            /**
             * icon : /default/c70976c08aeacd5428bc64366f9bb93c.png?imageView2/0/w/200
             * title : 点评
             * action : required
             * param : []
             * param_str : {}
             */

            public String icon;
            public String title;
            public String action;
            /**
             * Target uri for the entry, separate from the action name.
             */
            public String uri;
            /**
             * Parameters as a raw string; the sample shows an empty JSON object.
             */
            public String param_str;
            /**
             * Parameters as a string map; the sample sends an empty array for it.
             */
            public Map<String, String> param;
        }
    }
}
