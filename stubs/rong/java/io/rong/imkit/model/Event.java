// Stand-in for the RongCloud IM kit's Event: the events the client posts on io.rong.eventbus.
package io.rong.imkit.model;

import java.util.List;

import io.rong.imlib.model.Conversation.ConversationNotificationStatus;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.message.RecallNotificationMessage;

/**
 * Each event class only holds its constructor arguments in final fields with getters and checks
 * none of them. MessageDeleteEvent keeps the ids array it is given, and ClearConversationEvent
 * keeps the list it is given, so later changes by the caller show through the getters. In
 * OnReceiveMessageEvent and MessageLeftEvent, left is the count of messages still to come; 0 marks
 * the last of a batch. MessageRecallEvent carries only a message id and a notice.
 * RemoteMessageRecallEvent also carries the conversation type and the target id, so a receiver can
 * find the row without looking the message up.
 */
public class Event {
    /** A message reached the user; left is how many more are on their way. */
    public static class OnReceiveMessageEvent {
        private final Message message;
        private final int left;
        public OnReceiveMessageEvent(Message message, int left) { this.message = message; this.left = left; }
        public Message getMessage() { return message; }
        public int getLeft() { return left; }
    }

    public static class MessageLeftEvent {
        private final int left;
        public MessageLeftEvent(int left) { this.left = left; }
        public int getLeft() { return left; }
    }

    /** The user recalled one of the messages. */
    public static class MessageRecallEvent {
        private final int messageId;
        private final RecallNotificationMessage recallNotificationMessage;
        public MessageRecallEvent(int messageId, RecallNotificationMessage recallNotificationMessage) {
            this.messageId = messageId;
            this.recallNotificationMessage = recallNotificationMessage;
        }
        public int getMessageId() { return messageId; }
        public RecallNotificationMessage getRecallNotificationMessage() { return recallNotificationMessage; }
    }

    /** Another user recalled a message the user had received. */
    public static class RemoteMessageRecallEvent {
        private final int messageId;
        private final ConversationType conversationType;
        private final String targetId;
        private final RecallNotificationMessage recallNotificationMessage;
        public RemoteMessageRecallEvent(int messageId, ConversationType conversationType, String targetId, RecallNotificationMessage notice) {
            this.messageId = messageId;
            this.conversationType = conversationType;
            this.targetId = targetId;
            this.recallNotificationMessage = notice;
        }
        public int getMessageId() { return messageId; }
        public ConversationType getConversationType() { return conversationType; }
        public String getTargetId() { return targetId; }
        public RecallNotificationMessage getRecallNotificationMessage() { return recallNotificationMessage; }
    }

    public static class MessageSentStatusUpdateEvent {
        private final Message message;
        private final Message.SentStatus sentStatus;
        public MessageSentStatusUpdateEvent(Message message, Message.SentStatus sentStatus) { this.message = message; this.sentStatus = sentStatus; }
        public Message getMessage() { return message; }
        public Message.SentStatus getSentStatus() { return sentStatus; }
    }

    public static class ConnectEvent {
        private final boolean connectStatus;
        public ConnectEvent(boolean connectStatus) { this.connectStatus = connectStatus; }
        public boolean getConnectStatus() { return connectStatus; }
    }

    public static class DraftEvent {
        private final ConversationType conversationType;
        private final String targetId;
        private final String content;
        public DraftEvent(ConversationType conversationType, String targetId, String content) {
            this.conversationType = conversationType;
            this.targetId = targetId;
            this.content = content;
        }
        public ConversationType getConversationType() { return conversationType; }
        public String getTargetId() { return targetId; }
        public String getContent() { return content; }
    }

    /** The unread messages of a conversation were marked read. */
    public static class ConversationUnreadEvent {
        private final ConversationType type;
        private final String targetId;
        public ConversationUnreadEvent(ConversationType type, String targetId) { this.type = type; this.targetId = targetId; }
        public ConversationType getType() { return type; }
        public String getTargetId() { return targetId; }
    }

    public static class ConversationTopEvent {
        private final ConversationType conversationType;
        private final String targetId;
        private final boolean isTop;
        public ConversationTopEvent(ConversationType conversationType, String targetId, boolean isTop) {
            this.conversationType = conversationType;
            this.targetId = targetId;
            this.isTop = isTop;
        }
        public ConversationType getConversationType() { return conversationType; }
        public String getTargetId() { return targetId; }
        public boolean isTop() { return isTop; }
    }

    public static class ConversationRemoveEvent {
        private final ConversationType type;
        private final String targetId;
        public ConversationRemoveEvent(ConversationType type, String targetId) { this.type = type; this.targetId = targetId; }
        public ConversationType getType() { return type; }
        public String getTargetId() { return targetId; }
    }

    public static class ClearConversationEvent {
        private final List<ConversationType> types;
        public ClearConversationEvent(List<ConversationType> types) { this.types = types; }
        public List<ConversationType> getTypes() { return types; }
    }

    public static class MessageDeleteEvent {
        private final int[] messageIds;
        public MessageDeleteEvent(int[] messageIds) { this.messageIds = messageIds; }
        public int[] getMessageIds() { return messageIds; }
    }

    public static class ConversationNotificationEvent {
        private final String targetId;
        private final ConversationType conversationType;
        private final ConversationNotificationStatus status;
        public ConversationNotificationEvent(String targetId, ConversationType conversationType, ConversationNotificationStatus status) {
            this.targetId = targetId;
            this.conversationType = conversationType;
            this.status = status;
        }
        public String getTargetId() { return targetId; }
        public ConversationType getConversationType() { return conversationType; }
        public ConversationNotificationStatus getStatus() { return status; }
    }

    public static class MessagesClearEvent {
        private final ConversationType type;
        private final String targetId;
        public MessagesClearEvent(ConversationType type, String targetId) { this.type = type; this.targetId = targetId; }
        public ConversationType getType() { return type; }
        public String getTargetId() { return targetId; }
    }

    /** A message could not be sent (the client is offline); it stays in the store as FAILED. */
    public static class OnMessageSendErrorEvent {
        private final Message message;
        public OnMessageSendErrorEvent(Message message) { this.message = message; }
        public Message getMessage() { return message; }
    }

    public static class QuitDiscussionEvent {
        private final String discussionId;
        public QuitDiscussionEvent(String discussionId) { this.discussionId = discussionId; }
        public String getDiscussionId() { return discussionId; }
    }

    public static class QuitGroupEvent {
        private final String groupId;
        public QuitGroupEvent(String groupId) { this.groupId = groupId; }
        public String getGroupId() { return groupId; }
    }
}
