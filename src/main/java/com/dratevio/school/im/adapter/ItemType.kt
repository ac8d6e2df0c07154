/*
 * Fixed set of notice categories, each pairing a display label with the mipmap icon shown for it.
 */
package com.dratevio.school.im.adapter

import androidx.annotation.DrawableRes

import com.dratevio.school.im.R

enum class ItemType(val labelText: String, @DrawableRes val iconResId: Int) {

    TYPE_SYSTEM_NOTIFICATION("系统公告", R.mipmap.im_icon_systematic_notification),
    TYPE_SCHOOL_NEWS("校园公告", R.mipmap.im_icon_school_notice),
    TYPE_CLASS_NEWS("班级公告", R.mipmap.im_icon_class_notice),

}
