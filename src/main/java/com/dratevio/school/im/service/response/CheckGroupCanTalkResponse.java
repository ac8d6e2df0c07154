/*
 * Response for whether a group allows talking; its data holds one ban_msg string, which is empty
 * in the sample.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

public class CheckGroupCanTalkResponse extends BaseResponse<CheckGroupCanTalkResponse.DataBean>{

    /**
     * data : {"ban_msg":""}
     * code : 0
     * message : OK
     */

    public static class DataBean {
        /**
         * ban_msg :
         */

        public String ban_msg;
    }
}
