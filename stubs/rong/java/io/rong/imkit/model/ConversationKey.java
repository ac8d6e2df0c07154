// Stand-in for the RongCloud IM kit's ConversationKey: names one conversation.
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation.ConversationType;

/**
 * Pairs a target id with a conversation type and checks neither.
 */
public class ConversationKey {
    private final String targetId;
    private final ConversationType type;

    private ConversationKey(String targetId, ConversationType type) { this.targetId = targetId; this.type = type; }
    public static ConversationKey obtain(String targetId, ConversationType type) { return new ConversationKey(targetId, type); }
    public String getTargetId() { return targetId; }
    public ConversationType getType() { return type; }
}
