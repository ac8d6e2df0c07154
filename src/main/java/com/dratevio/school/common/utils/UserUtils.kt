/*
 * Stores the user and the RongCloud user as JSON strings and the login flag as a Boolean under
 * three keys through SPUtils, with ContextHolder's context, so ContextHolder must hold a context
 * before any call.
 */
package com.dratevio.school.common.utils

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.models.RongCloudUserInfo
import com.dratevio.school.common.models.UserInfo
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.utils.SPUtils

/**
 * Keeps the user and the RongCloud user as JSON in the app's preferences file, with the login flag.
 */
object UserUtils {
    private const val KEY_USER_INFO = "user_info"
    private const val KEY_RONG_CLOUD_USER_INFO = "rong_cloud_user_info"
    private const val KEY_USER_LOGIN = "user_login"

    fun getUserInfo(): UserInfo? = JSONUtils.toObject(read(KEY_USER_INFO), UserInfo::class.java)

    fun saveUserInfo(userInfo: UserInfo) = write(KEY_USER_INFO, JSONUtils.toJSON(userInfo))

    fun getRongCloudUserInfo(): RongCloudUserInfo? =
        JSONUtils.toObject(read(KEY_RONG_CLOUD_USER_INFO), RongCloudUserInfo::class.java)

    fun saveRongCloudUserInfo(userInfo: RongCloudUserInfo) =
        write(KEY_RONG_CLOUD_USER_INFO, JSONUtils.toJSON(userInfo))

    /**
     * Stored as a Boolean, not as JSON.
     */
    fun setUserLogin(isLogin: Boolean) = write(KEY_USER_LOGIN, isLogin)

    /**
     * Removes only these three keys; other preferences remain.
     */
    fun clearAllUserInfo() {
        listOf(KEY_USER_INFO, KEY_RONG_CLOUD_USER_INFO, KEY_USER_LOGIN)
            .forEach { SPUtils.remove(ContextHolder.getContext(), it) }
    }

    /**
     * A missing key reads as ""; a stored non-String, such as the Boolean login flag, reads as
     * null.
     */
    private fun read(key: String) = SPUtils.get(ContextHolder.getContext(), key, "") as? String

    private fun write(key: String, value: Any) = SPUtils.put(ContextHolder.getContext(), key, value)
}
