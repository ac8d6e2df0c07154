/*
 * Keeps the signed-in user and the RongCloud user in memory, loading each lazily from UserUtils
 * storage on first read. Setting the current user also persists it, binds the push registration ID
 * to the user ID and sets the crash-report user. The public getters read through the cached
 * fields, and clearAllUserInfo resets only these in-memory copies.
 */
package com.dratevio.school.common.models

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.utils.UserUtils
import com.dratevio.school.push.PushManager
import com.tencent.bugly.crashreport.CrashReport

object UserInfoHolder {
    // 内存中缓存的用户信息，为空时从持久存储加载
    private var cachedUser: UserInfo? = null
        get() {
            // A null result from storage leaves the field null, so each later read queries storage
            // again.
            if (field == null) {
                field = UserUtils.getUserInfo()
            }
            return field
        }
        set(value) {
            field = value
        }

    var currentUser: UserInfo?
        @JvmName("currentUser") get() = cachedUser
        // 设置或更新用户信息
        set(user) {
            // Assigning null is ignored, so nothing is cleared or saved.
            user?.let {
                cachedUser = it
                UserUtils.saveUserInfo(it) // 保存用户信息到持久存储

                // 根据用户ID绑定推送的regId
                val userId = it.user_id
                val regId = PushManager.getRegistrationId(ContextHolder.getContext())

                // Binding is skipped when either ID is null, but the caching and saving above
                // still happen.
                if (userId != null && regId != null) {
                    PushManager.bindRegId(regId, userId)
                }

                // The nickname is preferred, and a null nickname falls back to the user ID.
                CrashReport.setUserId(it.nickname ?: userId) // 崩溃采集侧配置用户信息
            }
        }

    // 移除内存中的当前用户数据
    private fun removeCurrentUser() {
        cachedUser = null
    }

    // 内存中缓存的融云用户信息，为空时从持久存储加载
    private var cachedRongCloudUser: RongCloudUserInfo? = null
        get() {
            if (field == null) {
                field = UserUtils.getRongCloudUserInfo()
            }
            return field
        }
        set(value) {
            field = value
        }
    var currentRongCloudUser: RongCloudUserInfo?
        @JvmName("currentRongCloudUser") get() = cachedRongCloudUser
        set(user) {
            user?.let {
                cachedRongCloudUser = it
                UserUtils.saveRongCloudUserInfo(it) // 保存用户信息到持久存储
            }
        }

    // 移除内存中的当前融云用户数据
    private fun removeCurrentRongCloudUser() {
        cachedRongCloudUser = null
    }

    fun getCurrentUser() = currentUser

    fun getCurrentRongCloudUser() = currentRongCloudUser

    fun clearAllUserInfo() {
        removeCurrentUser()
        removeCurrentRongCloudUser()
    }
}
