// Stand-in for the RongCloud IM kit's UIConversation: a conversation as a row of the conversation list
// shows it. Title and portrait come from the user/group info cache; the content line is the summary the
// message type's item provider gives (in a group, after the sender's name).
package io.rong.imkit.model;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;

import io.rong.imkit.RongContext;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationNotificationStatus;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class UIConversation {
    private ConversationType conversationType;
    private String targetId;
    private String senderId;
    private String title;
    private Uri iconUrl;
    private String extra;
    private String draft;
    private boolean top;
    private boolean gather;
    private boolean mentioned;
    private int unReadMessageCount;
    private int latestMessageId;
    private long time;
    private Message.SentStatus sentStatus;
    private ConversationNotificationStatus notificationStatus = ConversationNotificationStatus.NOTIFY;
    private MessageContent messageContent;
    private Spannable conversationContent;

    public static UIConversation obtain(Context context, Conversation c, boolean gather) {
        UIConversation u = new UIConversation();
        u.conversationType = c.getConversationType();
        u.targetId = c.getTargetId();
        u.title = c.getConversationTitle();
        u.gather = gather;
        u.top = c.isTop();
        u.notificationStatus = c.getNotificationStatus();
        u.unReadMessageCount = c.getUnreadMessageCount();
        u.mentioned = c.getMentionedCount() > 0;
        u.latestMessageId = c.getLatestMessageId();
        u.senderId = c.getSenderUserId();
        u.time = c.getSentTime();
        u.sentStatus = c.getSentStatus();
        u.loadInfo();
        u.setLatest(context, c.getLatestMessage());
        return u;
    }

    public static UIConversation obtain(Context context, Message message, boolean gather) {
        UIConversation u = new UIConversation();
        u.conversationType = message.getConversationType();
        u.targetId = message.getTargetId();
        String userId = RongIMClient.getInstance().getCurrentUserId();
        Conversation c = userId == null ? null : IMServer.getInstance().getConversation(userId, u.conversationType, u.targetId);
        if (c != null) {
            u.top = c.isTop();
            u.notificationStatus = c.getNotificationStatus();
            u.mentioned = c.getMentionedCount() > 0;
        }
        u.loadInfo();
        u.updateConversation(context, message, gather);
        return u;
    }

    public void updateConversation(Context context, Message message, boolean gather) {
        this.gather = gather;
        latestMessageId = message.getMessageId();
        senderId = message.getSenderUserId();
        time = message.getSentTime();
        sentStatus = message.getSentStatus();
        String userId = RongIMClient.getInstance().getCurrentUserId();
        if (userId != null) unReadMessageCount = IMServer.getInstance().getUnreadCount(userId, conversationType, targetId);
        setLatest(context, message.getContent());
    }

    public void updateConversation(Context context, UserInfo userInfo) {
        if (userInfo == null) return;
        if (conversationType == ConversationType.PRIVATE && targetId.equals(userInfo.getUserId())) {
            title = userInfo.getName();
            iconUrl = userInfo.getPortraitUri();
        }
        if (userInfo.getUserId() != null && userInfo.getUserId().equals(senderId)) setLatest(context, messageContent);
    }

    public void updateConversation(Context context, Group group) {
        if (conversationType == ConversationType.GROUP && targetId.equals(group.getId())) {
            title = group.getName();
            iconUrl = group.getPortraitUri();
        }
    }

    public void updateConversation(Context context, GroupUserInfo info) {
        if (targetId.equals(info.getGroupId()) && info.getUserId() != null && info.getUserId().equals(senderId)) setLatest(context, messageContent);
    }

    public ConversationType getConversationType() { return conversationType; }
    public String getConversationTargetId() { return targetId; }
    public String getConversationSenderId() { return senderId; }
    public String getUIConversationTitle() { return title == null ? targetId : title; }
    public Uri getIconUrl() { return iconUrl; }
    public long getUIConversationTime() { return time; }
    public int getLatestMessageId() { return latestMessageId; }
    public Message.SentStatus getSentStatus() { return sentStatus; }

    /** The latest message's summary line, null when there is none. */
    public Spannable getConversationContent() { return conversationContent; }
    public boolean isTop() { return top; }
    public void setTop(boolean top) { this.top = top; }
    public int getUnReadMessageCount() { return unReadMessageCount; }
    public void setUnReadMessageCount(int count) { unReadMessageCount = count; }

    public void clearUnRead(ConversationType type, String targetId) {
        if (type == conversationType && this.targetId.equals(targetId)) unReadMessageCount = 0;
    }

    public boolean getConversationGatherState() { return gather; }
    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }
    public ConversationNotificationStatus getNotificationStatus() { return notificationStatus; }
    public void setNotificationStatus(ConversationNotificationStatus status) { notificationStatus = status; }
    public void setDraft(String draft) { this.draft = draft; }
    public void setMentionedFlag(boolean mentioned) { this.mentioned = mentioned; }
    public void clearLastMessage() { messageContent = null; conversationContent = null; }

    private void loadInfo() {
        if (conversationType == ConversationType.PRIVATE) {
            UserInfo u = RongUserInfoManager.getInstance().getUserInfo(targetId);
            if (u != null) updateConversation(null, u);
        } else if (conversationType == ConversationType.GROUP) {
            Group g = RongUserInfoManager.getInstance().getGroupInfo(targetId);
            if (g != null) updateConversation(null, g);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setLatest(Context context, MessageContent content) {
        messageContent = content;
        IContainerItemProvider.MessageProvider p = content == null ? null : RongContext.getInstance().getMessageTemplate(content.getClass());
        Spannable s = p == null || context == null ? null : p.getContentSummary(context, content);
        if (s != null && conversationType == ConversationType.GROUP && senderId != null
                && !senderId.equals(RongIMClient.getInstance().getCurrentUserId())) {
            String name = RongUserInfoManager.getInstance().getDisplayName(targetId, senderId);
            if (name != null) s = new SpannableString(name + ": " + s);
        }
        conversationContent = s;
    }
}
