/*
 * Receives the push SDK's results for tag, tag check, alias and mobile number operations and only
 * writes them to the debug log; context is unused and nothing is stored or retried.
 */
package com.dratevio.school.push

import android.content.Context
import cn.jpush.android.api.JPushMessage
import timber.log.Timber

/**
 * Logs the results of the alias and tag operations PushManager starts (error code 0 is success).
 */
object TagAliasOperatorHelper {

    private const val TAG = "TagAliasOperatorHelper"

    fun onTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        // The sequence ties this result to the request that started it, so it is logged with the
        // error code and tags.
        Timber.tag(TAG).d("tags result: sequence %s, error %s, tags %s", jPushMessage.sequence, jPushMessage.errorCode, jPushMessage.tags)
    }

    fun onCheckTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        Timber.tag(TAG).d("check tag result: sequence %s, error %s", jPushMessage.sequence, jPushMessage.errorCode)
    }

    fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
        Timber.tag(TAG).d("alias result: sequence %s, error %s, alias %s", jPushMessage.sequence, jPushMessage.errorCode, jPushMessage.alias)
    }

    fun onMobileNumberOperatorResult(context: Context, jPushMessage: JPushMessage) {
        Timber.tag(TAG).d("mobile number result: sequence %s, error %s", jPushMessage.sequence, jPushMessage.errorCode)
    }
}
