/*
 * Response that returns a log id for a door-open request; the sample sends it as a number, but the
 * field is a String.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

public class OpenDoorResponse extends BaseResponse<OpenDoorResponse.DataBean>{

    /**
     * data : {"log_id":56}
     * code : 0
     * message : OK
     */


    public static class DataBean {
        /**
         * log_id : 56
         */

        public String log_id;
    }
}
