/*
 * Routes every Xiaomi push callback to one of two handlers: a JPush plugin receiver or the
 * inherited Rong receiver behaviour. Each override turns the message into its string form and
 * checks for the text "jpush". A match sends the message to the shared plugin receiver. Anything
 * else goes to the superclass. Message, click, arrival, command and registration events all use
 * the same test, so a message is never handled by both receivers.
 */
package com.dratevio.school.push.mi

import android.content.Context
import cn.jpush.android.service.PluginXiaomiPlatformsReceiver
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import io.rong.push.platform.mi.MiMessageReceiver

class CustomMiPushReceiver : MiMessageReceiver() {

    /**
     * One plugin receiver is created with this receiver and reused for every callback it forwards.
     */
    private val miReceiver = PluginXiaomiPlatformsReceiver()

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        // The test runs on the whole string form rather than on a named field, so "jpush"
        // appearing anywhere in that text is enough to route the message to JPush.
        val miPushMessage = message.toString()
        if (miPushMessage.contains("jpush")) {
            miReceiver.onReceivePassThroughMessage(context, message)
        } else {
            // Messages without the marker keep the default Rong handling.
            super.onReceivePassThroughMessage(context, message)
        }
    }

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        val miPushMessage = message.toString()
        if (miPushMessage.contains("jpush")) {
            miReceiver.onNotificationMessageClicked(context, message)
        } else {
            super.onNotificationMessageClicked(context, message)
        }
    }

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        val miPushMessage = message.toString()
        if (miPushMessage.contains("jpush")) {
            miReceiver.onNotificationMessageArrived(context, message)
        } else {
            super.onNotificationMessageArrived(context, message)
        }
    }

    /**
     * Command results and registration results below are split by the same substring test as the
     * messages above.
     */
    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        val miPushCommandMessage = message.toString()
        if (miPushCommandMessage.contains("jpush")) {
            miReceiver.onCommandResult(context, message)
        } else {
            super.onCommandResult(context, message)
        }
    }

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        val miPushCommandMessage = message.toString()
        if (miPushCommandMessage.contains("jpush")) {
            miReceiver.onReceiveRegisterResult(context, message)
        } else {
            super.onReceiveRegisterResult(context, message)
        }
    }
}
