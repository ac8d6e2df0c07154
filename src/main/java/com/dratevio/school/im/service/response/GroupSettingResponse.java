/*
 * Response that carries a group's ban setting as an int flag in data.is_ban; the sample shows the
 * value 1.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

public class GroupSettingResponse extends BaseResponse<GroupSettingResponse.DataBean>{

    /**
     * data : {"is_ban":1}
     * code : 0
     * message : OK
     */


    public static class DataBean {
        /**
         * is_ban : 1
         */

        public int is_ban;
    }
}
