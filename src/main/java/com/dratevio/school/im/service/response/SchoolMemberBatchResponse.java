/*
 * Response whose data is directly a list of ChatUserInfoBean, holding several members.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.im.model.ChatUserInfoBean;
import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.List;

public class SchoolMemberBatchResponse extends BaseResponse<List<ChatUserInfoBean>>{
}
