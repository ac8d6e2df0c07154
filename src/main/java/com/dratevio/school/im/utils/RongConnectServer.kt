/*
 * Connects to the IM service with a token and reports success, error or a rejected token to the
 * caller's listener; isLogout is cleared on a successful connect and set on disconnect.
 */
package com.dratevio.school.im.utils

import com.dratevio.school.im.listener.IRongConnectListener
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient

/**
 * Connects to and logs out of the IM service, remembering whether the user logged out.
 */
object RongConnectServer {

    /**
     * A failed or rejected connect leaves this flag as it was.
     */
    var isLogout = false

    fun connect(token: String, connectListener: IRongConnectListener) {
        RongIM.connect(token, object : RongIMClient.ConnectCallback() {
            override fun onSuccess(userId: String) {
                isLogout = false
                connectListener.success(userId)
            }

            override fun onError(e: RongIMClient.ErrorCode) {
                connectListener.fail()
            }

            override fun onTokenIncorrect() {
                connectListener.tokenInvalidate()
            }
        })
    }

    fun disconnect() {
        RongIM.getInstance().logout()
        isLogout = true
    }
}
