/*
 * A plain mutable record of one school membership entry, with snake_case property names. Every
 * field is nullable and starts as null, so a key that is never set stays null.
 */
package com.dratevio.school.im.service.response

class SchoolInfoBean {

    var school_name: String? = null
    var user_id: String? = null
    var remark: String? = null
    var member_id: String? = null
    var school_id: String? = null
    var real_name: String? = null
    var relation: String? = null
    var avatar: String? = null
    var school_imgs: String? = null
    var school_logo: String? = null
    var class_id: String? = null
    var class_name: String? = null
}
