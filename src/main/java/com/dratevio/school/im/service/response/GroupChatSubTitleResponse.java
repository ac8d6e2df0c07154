/*
 * Response that carries a group chat's subtitle text as its only data field; the sample leaves it
 * empty.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

public class GroupChatSubTitleResponse extends BaseResponse<GroupChatSubTitleResponse.DataBean>{

    /**
     * data : {"subtitle":""}
     * code : 0
     * message : OK
     */


    public static class DataBean {
        /**
         * subtitle :
         */

        public String subtitle;
    }
}
