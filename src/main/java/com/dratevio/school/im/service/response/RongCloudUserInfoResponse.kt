/*
 * A typed response wrapper whose data is a RongCloudUserInfo, as returned by
 * UserService.rongCloudUserInfo.
 */
package com.dratevio.school.im.service.response

import com.dratevio.school.common.models.RongCloudUserInfo
import com.dratevio.school.retrofit.base.BaseResponse

class RongCloudUserInfoResponse : BaseResponse<RongCloudUserInfo>()
