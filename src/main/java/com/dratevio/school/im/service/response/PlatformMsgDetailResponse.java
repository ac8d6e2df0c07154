/*
 * Response holding the detail of one platform message: title, full content and creation date.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

public class PlatformMsgDetailResponse extends BaseResponse<PlatformMsgDetailResponse.DataBean>{

    /**
     * data : {"title":"系统通知","content":"平台通知商业版...","ctime":"2020-04-07"}
     * code : 0
     * message : OK
     */


    public static class DataBean {
        /**
         * title : 系统通知
         * content : 平台通知商业版...
         * ctime : 2020-04-07
         */

        public String title;
        /**
         * Full text of the message; the sample shows it can be long prose.
         */
        public String content;
        /**
         * Date kept as a plain year-month-day string, as in the sample, and never parsed here.
         */
        public String ctime;
    }
}
