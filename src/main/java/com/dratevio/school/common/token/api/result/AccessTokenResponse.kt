package com.dratevio.school.common.token.api.result

import com.dratevio.school.retrofit.base.BaseResponse

/**
 * Answer of GET /v4/gettoken: the gateway access token.
 */
class AccessTokenResponse : BaseResponse<AccessTokenResponse.DataBean>() {

    class DataBean {
        var access_token: String? = null
    }
}
