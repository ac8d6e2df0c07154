// Stand-in for the RongCloud IM SDK's NotificationMessage: base of the notice-type messages.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public abstract class NotificationMessage extends MessageContent {
}
