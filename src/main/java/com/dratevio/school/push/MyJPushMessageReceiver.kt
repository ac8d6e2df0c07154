/*
 * Receives JPush's results for tag, tag-check, alias and mobile-number operations and forwards
 * each to the matching TagAliasOperatorHelper method. Forwarding is skipped when the context or
 * the message is null, and the superclass handler runs afterwards in every case.
 */
package com.dratevio.school.push

import android.content.Context
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.service.JPushMessageReceiver

class MyJPushMessageReceiver : JPushMessageReceiver() {

    /**
     * 覆盖以下四个函数，由于我们的操作私有处理，会获得操作结果回调
     */
    override fun onTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        // The helper methods take non-null arguments, so a result with a null context or message
        // reaches only the superclass.
        if (context != null && jPushMessage != null) {
            TagAliasOperatorHelper.onTagOperatorResult(context, jPushMessage)
        }
        super.onTagOperatorResult(context, jPushMessage)
    }

    override fun onCheckTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        if (context != null && jPushMessage != null) {
            TagAliasOperatorHelper.onCheckTagOperatorResult(context, jPushMessage)
        }
        super.onCheckTagOperatorResult(context, jPushMessage)
    }

    override fun onAliasOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        if (context != null && jPushMessage != null) {
            TagAliasOperatorHelper.onAliasOperatorResult(context, jPushMessage)
        }
        super.onAliasOperatorResult(context, jPushMessage)
    }

    override fun onMobileNumberOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        if (context != null && jPushMessage != null) {
            TagAliasOperatorHelper.onMobileNumberOperatorResult(context, jPushMessage)
        }
        super.onMobileNumberOperatorResult(context, jPushMessage)
    }
}
