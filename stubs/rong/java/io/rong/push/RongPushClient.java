// Stand-in for the RongCloud push client (plain: no push service on this device): keeps the push
// config and clears the app's notifications.
package io.rong.push;

import android.app.NotificationManager;
import android.content.Context;

import io.rong.imlib.model.Conversation;
import io.rong.push.pushconfig.PushConfig;

public class RongPushClient {
    /** Push-side conversation types; their values are the IM client's. */
    public enum ConversationType {
        PRIVATE(Conversation.ConversationType.PRIVATE), GROUP(Conversation.ConversationType.GROUP);

        private final int value;

        ConversationType(Conversation.ConversationType type) {
            value = type.getValue();
        }

        public int getValue() { return value; }
    }

    private static PushConfig pushConfig;

    public static void setPushConfig(PushConfig config) { pushConfig = config; }

    public static void clearAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
    }
}
