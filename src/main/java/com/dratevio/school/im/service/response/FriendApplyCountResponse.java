/*
 * Response whose data holds a single int, unread, counting friend applications; the sample shows
 * zero.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

public class FriendApplyCountResponse extends BaseResponse<FriendApplyCountResponse.DataBean>{

    /**
     * data : {"unread":0}
     * code : 0
     * message : OK
     */


    public static class DataBean {
        /**
         * unread : 0
         */

        public int unread;
    }
}
