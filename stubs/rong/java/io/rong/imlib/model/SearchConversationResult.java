// Stand-in for the RongCloud IM SDK's SearchConversationResult: a conversation with messages matching a
// keyword (its latest message and sent time are those of the newest match) and the number of matches.
package io.rong.imlib.model;

public class SearchConversationResult {
    private final Conversation conversation;
    private final int matchCount;

    public SearchConversationResult(Conversation conversation, int matchCount) {
        this.conversation = conversation;
        this.matchCount = matchCount;
    }

    public Conversation getConversation() { return conversation; }
    public int getMatchCount() { return matchCount; }
}
