/*
 * Holds a RongCloud user ID with its token, as cached by UserInfoHolder.
 */
package com.dratevio.school.common.models

data class RongCloudUserInfo (
    val user_id: String,
    val token: String
)
