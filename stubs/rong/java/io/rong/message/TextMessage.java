// Stand-in for the RongCloud IM SDK's TextMessage: a text, with the ids of the users it mentions.
package io.rong.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:TxtMsg")
public class TextMessage extends MessageContent {
    /**
     * Mentions are a plain list of user ids in this stub, while the SDK's TextMessage carries them
     * in a MentionedInfo object.
     */
    private String content;
    private List<String> mentionedUserIds = new ArrayList<>();

    public static TextMessage obtain(String text) { TextMessage m = new TextMessage(); m.content = text; return m; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public List<String> getMentionedUserIds() { return mentionedUserIds; }
    public void setMentionedUserIds(List<String> mentionedUserIds) { this.mentionedUserIds = mentionedUserIds; }
    @Override
    public List<String> getSearchableWord() { return Collections.singletonList(content); }
}
