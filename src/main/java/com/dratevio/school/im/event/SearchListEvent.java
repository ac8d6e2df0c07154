package com.dratevio.school.im.event;

/**
 * One row of the search results: a contact, a group or a conversation with matching messages.
 */
public class SearchListEvent {
    public String avatar;
    public String nickname;
    public String desc;
    public String title;
    public String user_id;
    public String targetId;
    public int matchCount;
}
