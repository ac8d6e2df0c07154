/*
 * Clears everything tied to the current account in one call. In order, it removes the saved scan
 * record, user info in both UserUtils and UserInfoHolder, the tokens, the Rong IM session, push
 * tags and alias, the socket connection, the group list and the IMFragment state. Push unbinding
 * is skipped when ContextHolder returns no context. The steps are not wrapped in error handling,
 * so an exception in one step stops all the steps after it.
 */
package com.dratevio.school.config

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.UserUtils
import com.dratevio.school.im.fragment.IMFragment
import com.dratevio.school.im.utils.ChatUserInfoHolder
import com.dratevio.school.im.utils.RongManager
import com.dratevio.school.ioSocket.SocketManager
import com.dratevio.school.push.PushManager
import com.dratevio.school.utils.SPUtils

object DataController {

    fun clearInfo() {
        //清空一码通登录记录
        SPUtils.remove(ContextHolder.getContext(), "data_scan_save")
        //清除用户信息
        UserUtils.clearAllUserInfo()
        // A second store of user info, cleared together with the one in UserUtils.
        UserInfoHolder.clearAllUserInfo()
        //清除token
        GlobalTokenHolder.clearAll()
        //退出融云登录
        RongManager.getInstance(ContextHolder.getContext()).logout()
        //解绑推送别名标签
        ContextHolder.getContext()?.let { PushManager.clearTagsAndAlias(it) }
        //断开ioSocket连接
        SocketManager.disConnect()
        //清除融云成员、圈子信息
        ChatUserInfoHolder.setGroupList(null)
        //切换账号清除圈子缓存关系
        IMFragment.reset()
    }

}
