// Stand-in for the RongCloud IM SDK's Message: one message of a conversation as the user on this device
// holds it (direction, sent and received status, id in the local store).
package io.rong.imlib.model;

import io.rong.imlib.MessageTag;

public class Message {
    public enum MessageDirection { SEND, RECEIVE }

    public enum SentStatus { SENDING, FAILED, SENT, READ, CANCELED }

    public static class ReceivedStatus {
        private boolean read;

        /**
         * Read state is a single boolean in this stub, while the SDK's ReceivedStatus is built
         * from an int of flag bits, of which read is only one.
         */
        public ReceivedStatus(boolean read) { this.read = read; }
        public boolean isRead() { return read; }
        public void setRead() { read = true; }
    }

    private String targetId;
    private Conversation.ConversationType conversationType;
    private MessageContent content;
    private String objectName;
    private String senderUserId;
    private int messageId;
    private long sentTime;
    private SentStatus sentStatus = SentStatus.SENDING;
    private MessageDirection messageDirection = MessageDirection.SEND;
    private ReceivedStatus receivedStatus = new ReceivedStatus(true);
    private String uId;

    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message m = new Message();
        m.targetId = targetId;
        m.conversationType = type;
        m.setContent(content);
        return m;
    }

    public String getTargetId() { return targetId; }
    public Conversation.ConversationType getConversationType() { return conversationType; }
    public MessageContent getContent() { return content; }

    /** Sets the content and the object name its MessageTag gives. */
    public void setContent(MessageContent content) {
        this.content = content;
        MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        objectName = tag == null ? null : tag.value();
    }

    public String getObjectName() { return objectName; }
    public String getSenderUserId() { return senderUserId; }
    public void setSenderUserId(String senderUserId) { this.senderUserId = senderUserId; }
    public int getMessageId() { return messageId; }
    public void setMessageId(int messageId) { this.messageId = messageId; }
    public long getSentTime() { return sentTime; }
    public void setSentTime(long sentTime) { this.sentTime = sentTime; }
    public SentStatus getSentStatus() { return sentStatus; }
    public void setSentStatus(SentStatus sentStatus) { this.sentStatus = sentStatus; }
    public MessageDirection getMessageDirection() { return messageDirection; }
    public void setMessageDirection(MessageDirection messageDirection) { this.messageDirection = messageDirection; }
    public ReceivedStatus getReceivedStatus() { return receivedStatus; }
    public void setReceivedStatus(ReceivedStatus receivedStatus) { this.receivedStatus = receivedStatus; }

    /** The id the service gives a message; the sender's and the receivers' copies share it. */
    public String getUId() { return uId; }
    public void setUId(String uId) { this.uId = uId; }
}
