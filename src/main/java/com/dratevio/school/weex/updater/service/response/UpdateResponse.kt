/*
 * Update response whose data carries a time string and a list of per-page MD5 entries.
 */
package com.dratevio.school.weex.updater.service.response

import com.dratevio.school.retrofit.base.BaseResponse

class UpdateResponse : BaseResponse<UpdateResponse.DataBean>() {
    class DataBean {
        var time: String = ""
        var page: List<FileMd5> = ArrayList()
    }
}
