// Stand-in for the RongCloud IM SDK's HandshakeMessage (the app only checks for this type).
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:HandshakeMsg", flag = MessageTag.NONE)
public class HandshakeMessage extends MessageContent {
}
