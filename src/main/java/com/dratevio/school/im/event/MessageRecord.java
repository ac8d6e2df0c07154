package com.dratevio.school.im.event;

import java.io.Serializable;

import io.rong.imlib.model.Conversation;

/**
 * A conversation whose messages match the search keyword; encodedSchemeSpecificPart holds the avatar url.
 */
public class MessageRecord implements Serializable {
    private String name;
    private String content;
    private String targetId;
    private Conversation.ConversationType conversationType;
    private long sentTime;
    private int matchCount;
    private String encodedSchemeSpecificPart;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getTargetId() { return targetId; }
    public void setTargetId(String targetId) { this.targetId = targetId; }
    public Conversation.ConversationType getConversationType() { return conversationType; }
    public void setConversationType(Conversation.ConversationType conversationType) { this.conversationType = conversationType; }
    public long getSentTime() { return sentTime; }
    public void setSentTime(long sentTime) { this.sentTime = sentTime; }
    public int getMatchCount() { return matchCount; }
    public void setMatchCount(int matchCount) { this.matchCount = matchCount; }
    public String getEncodedSchemeSpecificPart() { return encodedSchemeSpecificPart; }
    public void setEncodedSchemeSpecificPart(String encodedSchemeSpecificPart) { this.encodedSchemeSpecificPart = encodedSchemeSpecificPart; }
}
