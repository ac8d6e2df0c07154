// Stand-in for the RongCloud IM SDK's RealTimeLocationStartMessage (the app only checks for this type).
package io.rong.imlib.location.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:RLStartMsg", flag = MessageTag.ISPERSISTED)
public class RealTimeLocationStartMessage extends MessageContent {
}
