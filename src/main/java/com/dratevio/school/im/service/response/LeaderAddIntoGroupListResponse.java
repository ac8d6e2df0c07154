/*
 * Response whose data is a plain list of integer group ids, for example groups 15 and 14 in the
 * sample.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.List;

public class LeaderAddIntoGroupListResponse extends BaseResponse<LeaderAddIntoGroupListResponse.DataBean> {

    /**
     * data : {"groups":[15,14]}
     * code : 0
     * message : OK
     */


    public static class DataBean {
        public List<Integer> groups;
    }
}
