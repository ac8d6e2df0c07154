/*
 * Receives taps on card messages; both arguments may be null.
 */
package com.dratevio.school.im.card

import android.view.View

/**
 * 名片消息点击事件
 */
interface IBusinessCardMessageClickListener {

    fun onBusinessCardClick(view: View?, content: BusinessCardMessage?)

}
