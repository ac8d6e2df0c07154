// Stand-in for the RongCloud IM kit's UIMessage: a message as a row of the message list shows it.
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;

public class UIMessage {
    /** Whether the user has answered the sender's read-receipt request. */
    public static class ReadReceiptInfo {
        private boolean hasRespond;

        public boolean hasRespond() { return hasRespond; }
        public void setHasRespond(boolean hasRespond) { this.hasRespond = hasRespond; }
    }

    private final Message message;
    private final ReadReceiptInfo readReceiptInfo = new ReadReceiptInfo();

    private UIMessage(Message message) { this.message = message; }
    public static UIMessage obtain(Message message) { return new UIMessage(message); }
    public Message getMessage() { return message; }
    public Message.MessageDirection getMessageDirection() { return message.getMessageDirection(); }
    public ConversationType getConversationType() { return message.getConversationType(); }
    public String getObjectName() { return message.getObjectName(); }
    public String getTargetId() { return message.getTargetId(); }
    public String getSenderUserId() { return message.getSenderUserId(); }
    public ReadReceiptInfo getReadReceiptInfo() { return readReceiptInfo; }
}
