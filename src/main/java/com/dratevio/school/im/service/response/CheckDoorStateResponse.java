/*
 * Response whose data pairs an integer door-state status with a text message; in the sample,
 * status 1 comes with a message describing the fault.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

public class CheckDoorStateResponse extends BaseResponse<CheckDoorStateResponse.DataBean> {

    /**
     * data : {"status":1,"msg":"门禁异常"}
     * code : 0
     * message : OK
     */


    public static class DataBean {
        /**
         * status : 1
         * msg : 门禁异常
         */

        public int status;
        public String msg;
    }
}
