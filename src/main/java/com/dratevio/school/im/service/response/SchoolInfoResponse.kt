/*
 * A response whose data splits SchoolInfoBean entries into parent and teacher lists, and either
 * list may be null.
 */
package com.dratevio.school.im.service.response

import com.dratevio.school.retrofit.base.BaseResponse

class SchoolInfoResponse : BaseResponse<SchoolInfoResponse.DataBean>() {

    class DataBean {

        var asParent: List<SchoolInfoBean>? = null
        var asTeacher: List<SchoolInfoBean>? = null
    }

}
