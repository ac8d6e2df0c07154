/*
 * Wraps one Boolean flag, fixed at construction and read through isManager().
 */
package com.dratevio.school.im.event

/**
 * @描述 此次更新是否升级为管理员更新通知
 */
class RefreshIsManagerStatusEvent(private val isManager: Boolean) {

    fun isManager(): Boolean {
        return isManager
    }
}
