/*
 * Backend answer whose data wraps a list of ad items, empty by default.
 */
package com.dratevio.school.ad.service

import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.retrofit.base.BaseResponse

class MultiItemAdResponse : BaseResponse<MultiItemAdResponse.DataBean>() {
    class DataBean {
        var items: List<AdItem> = ArrayList()
    }
}
