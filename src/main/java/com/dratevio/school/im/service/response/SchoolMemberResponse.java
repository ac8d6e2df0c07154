/*
 * Single-member form of the batch response: data is one ChatUserInfoBean.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.im.model.ChatUserInfoBean;
import com.dratevio.school.retrofit.base.BaseResponse;

public class SchoolMemberResponse extends BaseResponse<ChatUserInfoBean> {
}
