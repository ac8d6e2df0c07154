// Stand-in for the RongCloud IM kit's RongContext: the kit's listeners, the message item templates by
// message type, and the cached notification status of a conversation.
package io.rong.imkit;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.rong.imkit.model.ConversationKey;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.UnknownMessageItemProvider;
import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation.ConversationNotificationStatus;
import io.rong.imlib.model.UnknownMessage;

public class RongContext {
    private static final RongContext INSTANCE = new RongContext();
    Context context;
    private final Map<Class<?>, IContainerItemProvider.MessageProvider<?>> templates = new ConcurrentHashMap<>();
    private RongIM.ConversationListBehaviorListener conversationListBehaviorListener;
    private RongIM.ConversationClickListener conversationClickListener;

    public static RongContext getInstance() { return INSTANCE; }

    /** The status of the conversation of the current user, null before a user has connected. */
    public ConversationNotificationStatus getConversationNotifyStatusFromCache(ConversationKey key) {
        String userId = RongIMClient.getInstance().getCurrentUserId();
        return userId == null ? null : IMServer.getInstance().getNotificationStatus(userId, key.getType(), key.getTargetId());
    }

    public RongIM.ConversationListBehaviorListener getConversationListBehaviorListener() {
        return conversationListBehaviorListener;
    }

    public void setConversationListBehaviorListener(RongIM.ConversationListBehaviorListener listener) {
        conversationListBehaviorListener = listener;
    }

    public RongIM.ConversationClickListener getConversationClickListener() { return conversationClickListener; }
    public void setConversationClickListener(RongIM.ConversationClickListener listener) { conversationClickListener = listener; }

    void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> provider) {
        ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
        if (tag != null) templates.put(tag.messageContent(), provider);
    }

    /** The provider registered for the message type; the unknown-message one if there is none. */
    public IContainerItemProvider.MessageProvider<?> getMessageTemplate(Class<?> type) {
        IContainerItemProvider.MessageProvider<?> p = templates.get(type);
        if (p == null) p = templates.get(UnknownMessage.class);
        return p != null ? p : new UnknownMessageItemProvider();
    }
}
