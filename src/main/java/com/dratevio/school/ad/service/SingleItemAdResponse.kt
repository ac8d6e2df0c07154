/*
 * Backend answer whose data is one ad item itself, not wrapped.
 */
package com.dratevio.school.ad.service

import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.retrofit.base.BaseResponse

class SingleItemAdResponse : BaseResponse<AdItem>()
