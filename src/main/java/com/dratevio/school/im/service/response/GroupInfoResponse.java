/*
 * Response whose data maps straight onto GroupInfoBean, so group details arrive as one object with
 * no extra wrapper class.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.im.model.GroupInfoBean;
import com.dratevio.school.retrofit.base.BaseResponse;

public class GroupInfoResponse extends BaseResponse<GroupInfoBean>{

    /**
     * data : {"group_id":38406,"title":"100个人群","icon":"","class_id":0,"member_count":100,"is_ban":0,"type":2,"school_id":0,"created_at":1613184039}
     * code : 0
     * message : OK
     */


}
