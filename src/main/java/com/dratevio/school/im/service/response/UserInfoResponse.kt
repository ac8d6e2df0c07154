/*
 * The typed wrapper that both userInfo calls return for the lx.user.get action.
 */
package com.dratevio.school.im.service.response

import com.dratevio.school.common.models.UserInfo
import com.dratevio.school.retrofit.base.BaseResponse

class UserInfoResponse : BaseResponse<UserInfo>()
