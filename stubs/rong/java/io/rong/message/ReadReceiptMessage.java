// Stand-in for the RongCloud IM SDK's read receipt: tells the sender that messages up to a time were read
// (a status message: neither stored nor counted).
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:ReadNtf", flag = MessageTag.NONE)
public class ReadReceiptMessage extends MessageContent {
    private final long lastMessageSendTime;

    public ReadReceiptMessage(long lastMessageSendTime) { this.lastMessageSendTime = lastMessageSendTime; }
    public long getLastMessageSendTime() { return lastMessageSendTime; }
}
