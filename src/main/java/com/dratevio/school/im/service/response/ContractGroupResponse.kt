/*
 * A response whose data holds only an integer status, which is 0 until it is set.
 */
package com.dratevio.school.im.service.response

import com.dratevio.school.retrofit.base.BaseResponse

class ContractGroupResponse : BaseResponse<ContractGroupResponse.DataBean>() {

    class DataBean {
        var status: Int = 0
    }
}
