// Stand-in for the RongCloud IM kit's RongIM: init with the app key, the info providers and listeners the
// app registers, its message types and item templates, and the kit calls (most go to RongIMClient).
// startConversation opens rong://<package>/conversation/<type>?targetId=&title= (extra
// "indexMessageTime" when a message time is given), the URI the app's chat activity is declared for.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.List;

import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imkit.widget.provider.RecallMessageItemProvider;
import io.rong.imkit.widget.provider.SightMessageItemProvider;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imkit.widget.provider.UnknownMessageItemProvider;
import io.rong.imkit.widget.provider.VoiceMessageItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationNotificationStatus;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UnknownMessage;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

/**
 * Stores the context and registers the kit's message types and item templates on init, then hands
 * most calls to the RongIMClient singleton and the info calls to RongUserInfoManager. The isCache
 * arguments of the three provider setters are ignored, and each setter passes null for the other
 * two kinds of provider. The two icon flags and the read-receipt types are only stored, so here
 * they change no screen, unlike the kit, where they control those icons and receipts.
 * recallMessage passes no callback, so the caller gets no result.
 */
public class RongIM {
    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface GroupInfoProvider {
        Group getGroupInfo(String groupId);
    }

    public interface GroupUserInfoProvider {
        GroupUserInfo getGroupUserInfo(String groupId, String userId);
    }

    public interface ConversationListBehaviorListener {
        boolean onConversationClick(Context context, View view, UIConversation conversation);

        boolean onConversationLongClick(Context context, View view, UIConversation conversation);

        boolean onConversationPortraitClick(Context context, ConversationType conversationType, String targetId);

        boolean onConversationPortraitLongClick(Context context, ConversationType conversationType, String targetId);
    }

    /** Row events of the message list; true means the app handled it. */
    public interface ConversationClickListener {
        boolean onUserPortraitClick(Context context, ConversationType conversationType, UserInfo userInfo, String targetId);

        boolean onUserPortraitLongClick(Context context, ConversationType conversationType, UserInfo userInfo, String targetId);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link, Message message);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    private static final RongIM INSTANCE = new RongIM();
    private final RongIMClient client = RongIMClient.getInstance();
    private boolean newComingMessageIcon;
    private boolean unreadMessageIcon;
    private ConversationType[] readReceiptTypes = new ConversationType[0];

    public static RongIM getInstance() { return INSTANCE; }

    public static void init(Context context, String appKey) {
        RongContext.getInstance().context = context.getApplicationContext();
        registerMessageType(TextMessage.class);
        registerMessageType(ImageMessage.class);
        registerMessageType(VoiceMessage.class);
        registerMessageType(RecallNotificationMessage.class);
        registerMessageType(UnknownMessage.class);
        registerMessageTemplate(new TextMessageItemProvider());
        registerMessageTemplate(new ImageMessageItemProvider());
        registerMessageTemplate(new VoiceMessageItemProvider());
        registerMessageTemplate(new SightMessageItemProvider());
        registerMessageTemplate(new RecallMessageItemProvider());
        registerMessageTemplate(new UnknownMessageItemProvider());
        RongExtensionManager.getInstance().init(appKey);
    }

    public static RongIMClient connect(String token, RongIMClient.ConnectCallback callback) {
        return RongIMClient.connect(token, callback);
    }

    public static void registerMessageType(Class<? extends MessageContent> type) { RongIMClient.registerMessageType(type); }

    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> provider) {
        RongContext.getInstance().registerMessageTemplate(provider);
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        RongUserInfoManager.getInstance().setProviders(provider, null, null);
    }

    public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
        RongUserInfoManager.getInstance().setProviders(null, provider, null);
    }

    public static void setGroupUserInfoProvider(GroupUserInfoProvider provider, boolean isCacheGroupUserInfo) {
        RongUserInfoManager.getInstance().setProviders(null, null, provider);
    }

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        RongIMClient.setConnectionStatusListener(listener);
    }

    public void logout() { client.logout(); }
    public void disconnect() { client.disconnect(); }

    public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return client.getCurrentConnectionStatus();
    }

    public String getCurrentUserId() { return client.getCurrentUserId(); }
    public long getDeltaTime() { return client.getDeltaTime(); }
    public void setCurrentUserInfo(UserInfo userInfo) { RongUserInfoManager.getInstance().setUserInfo(userInfo); }
    public void enableNewComingMessageIcon(boolean enable) { newComingMessageIcon = enable; }
    public void enableUnreadMessageIcon(boolean enable) { unreadMessageIcon = enable; }
    public void setReadReceiptConversationTypeList(ConversationType... types) { readReceiptTypes = types; }
    public void refreshUserInfoCache(UserInfo userInfo) { RongUserInfoManager.getInstance().setUserInfo(userInfo); }
    public void refreshGroupInfoCache(Group group) { RongUserInfoManager.getInstance().setGroupInfo(group); }

    public void refreshGroupUserInfoCache(GroupUserInfo groupUserInfo) {
        RongUserInfoManager.getInstance().setGroupUserInfo(groupUserInfo);
    }

    public void addUnReadMessageCountChangedObserver(IUnReadMessageObserver observer, ConversationType... types) {
        client.addUnReadMessageCountChangedObserver(observer, types);
    }

    public void removeUnReadMessageCountChangedObserver(IUnReadMessageObserver observer) {
        client.removeUnReadMessageCountChangedObserver(observer);
    }

    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        client.sendMessage(message, pushContent, pushData, callback);
    }

    public void recallMessage(Message message, String pushContent) { client.recallMessage(message, pushContent, null); }

    public void deleteMessages(int[] messageIds, RongIMClient.ResultCallback<Boolean> callback) {
        client.deleteMessages(messageIds, callback);
    }

    public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback, ConversationType... types) {
        client.getConversationList(callback, types);
    }

    public void getConversation(ConversationType type, String targetId, RongIMClient.ResultCallback<Conversation> callback) {
        client.getConversation(type, targetId, callback);
    }

    public void removeConversation(ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        client.removeConversation(type, targetId, callback);
    }

    public void setConversationToTop(ConversationType type, String targetId, boolean isTop, RongIMClient.ResultCallback<Boolean> callback) {
        client.setConversationToTop(type, targetId, isTop, callback);
    }

    public void getConversationNotificationStatus(ConversationType type, String targetId,
                                                  RongIMClient.ResultCallback<ConversationNotificationStatus> callback) {
        client.getConversationNotificationStatus(type, targetId, callback);
    }

    public void clearMessagesUnreadStatus(ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        client.clearMessagesUnreadStatus(type, targetId, callback);
    }

    public void getHistoryMessages(ConversationType type, String targetId, int oldestMessageId, int count,
                                   RongIMClient.ResultCallback<List<Message>> callback) {
        client.getHistoryMessages(type, targetId, oldestMessageId, count, callback);
    }

    public void startConversation(Context context, ConversationType type, String targetId, String title) {
        startConversation(context, type, targetId, title, 0);
    }

    public void startConversation(Context context, ConversationType type, String targetId, String title, long fixedMsgSentTime) {
        Context c = context != null ? context : RongContext.getInstance().context;
        Uri uri = Uri.parse("rong://" + c.getPackageName()).buildUpon().appendPath("conversation").appendPath(type.getName())
                .appendQueryParameter("targetId", targetId).appendQueryParameter("title", title == null ? "" : title).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(c.getPackageName());
        if (fixedMsgSentTime > 0) intent.putExtra("indexMessageTime", fixedMsgSentTime);
        if (!(c instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }
}
