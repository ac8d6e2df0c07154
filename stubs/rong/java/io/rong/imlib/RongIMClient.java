// Stand-in for the RongCloud IM SDK's RongIMClient: the session of the user on this device with the
// in-process IMServer (connect with a token, connection status, the store calls the app makes).
// Results come back on the calling thread. Status changes go to the status listener and, like the
// kit's events (io.rong.imkit.model.Event, the sent Message, UserInfo ...), to io.rong.eventbus
// subscribers on the main thread; unread observers are told on the main thread too.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.eventbus.EventBus;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imkit.model.Event;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationNotificationStatus;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.message.ReadReceiptMessage;
import io.rong.message.RecallNotificationMessage;

public class RongIMClient {
    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode e);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    /**
     * This stub has only these two codes, while the SDK's ErrorCode defines many more, so code
     * that names any other constant will not compile against it.
     */
    public enum ErrorCode {
        NOT_CONNECTED(30001, "not connected"), TOKEN_INCORRECT(31004, "token incorrect");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) { this.value = value; this.message = message; }
        public int getValue() { return value; }
        public String getMessage() { return message; }
    }

    public interface ConnectionStatusListener {
        /**
         * This stub never reports NETWORK_UNAVAILABLE, and no reconnect follows a drop or a kick,
         * whereas the SDK reports network loss and reconnects by itself; CONNECTING lasts only
         * while connect runs.
         */
        enum ConnectionStatus { CONNECTED, CONNECTING, UNCONNECTED, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT, TOKEN_INCORRECT }

        void onChanged(ConnectionStatus status);
    }

    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Set<Class<?>> messageTypes = Collections.synchronizedSet(new HashSet<>());
    private final IMServer server = IMServer.getInstance();
    private final Map<IUnReadMessageObserver, ConversationType[]> unreadObservers = new LinkedHashMap<>();
    private volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    private ConnectionStatusListener statusListener;
    private volatile String userId;

    public static RongIMClient getInstance() { return INSTANCE; }

    /**
     * Runs synchronously: the CONNECTING and CONNECTED (or TOKEN_INCORRECT) statuses and the
     * callback all fire before connect returns. The SDK connects in the background and calls back
     * later.
     */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        String id = INSTANCE.server.connect(token, INSTANCE);
        if (id == null) {
            INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
            if (callback != null) callback.onTokenIncorrect();
            return INSTANCE;
        }
        INSTANCE.userId = id;
        INSTANCE.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        if (callback != null) callback.onSuccess(id);
        INSTANCE.unreadChanged();
        return INSTANCE;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) { INSTANCE.statusListener = listener; }
    public static void registerMessageType(Class<? extends MessageContent> type) { messageTypes.add(type); }
    static boolean isRegistered(Class<?> type) { return messageTypes.contains(type); }

    /** Goes offline; the store of the user stays readable until logout. */
    public void disconnect() { server.disconnect(this); setStatus(ConnectionStatusListener.ConnectionStatus.UNCONNECTED); }
    public void logout() { disconnect(); userId = null; unreadChanged(); }
    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() { return status; }
    public String getCurrentUserId() { return userId; }

    /** Server time minus local time: the in-process server runs on this clock. */
    public long getDeltaTime() { return 0; }

    public void addUnReadMessageCountChangedObserver(IUnReadMessageObserver observer, ConversationType... types) {
        synchronized (unreadObservers) {
            unreadObservers.put(observer, types);
        }
        unreadChanged();
    }

    public void removeUnReadMessageCountChangedObserver(IUnReadMessageObserver observer) {
        synchronized (unreadObservers) {
            unreadObservers.remove(observer);
        }
    }

    /** Stores the message as SENDING (onAttached), sends it (onSuccess, SENT) or marks it FAILED when offline (onError). */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        if (userId == null) {
            message.setSentStatus(Message.SentStatus.FAILED);
            if (callback != null) callback.onError(message, ErrorCode.NOT_CONNECTED);
            return;
        }
        message.setSenderUserId(userId);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSentStatus(Message.SentStatus.SENDING);
        message.setSentTime(server.now());
        message.setUId(null);
        server.store(userId, message);
        if (callback != null) callback.onAttached(message);
        EventBus.getDefault().post(message);
        if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            message.setSentStatus(Message.SentStatus.FAILED);
            if (callback != null) callback.onError(message, ErrorCode.NOT_CONNECTED);
            EventBus.getDefault().post(new Event.OnMessageSendErrorEvent(message));
            return;
        }
        server.deliver(message);
        message.setSentStatus(Message.SentStatus.SENT);
        EventBus.getDefault().post(message);
        if (callback != null) callback.onSuccess(message);
    }

    /** The typing status goes to the other party's devices; nothing on this one listens for it. */
    public void sendTypingStatus(ConversationType type, String targetId, String typingContentType) {
    }

    /** Puts a message from senderUserId into the local store only. */
    public void insertIncomingMessage(ConversationType type, String targetId, String senderUserId, Message.ReceivedStatus receivedStatus,
                                      MessageContent content, long sentTime, ResultCallback<Message> callback) {
        if (!ready(callback)) return;
        Message m = Message.obtain(targetId, type, content);
        m.setSenderUserId(senderUserId);
        m.setMessageDirection(Message.MessageDirection.RECEIVE);
        m.setReceivedStatus(receivedStatus);
        m.setSentStatus(Message.SentStatus.SENT);
        m.setSentTime(sentTime);
        server.store(userId, m);
        unreadChanged();
        if (callback != null) callback.onSuccess(m);
    }

    /** Tells the other party that the messages received up to timestamp were read; onSuccess gets the receipt message. */
    public void sendReadReceiptMessage(ConversationType type, String targetId, long timestamp, IRongCallback.ISendMessageCallback callback) {
        // No ReadReceiptMessage is sent or stored; the server sets the senders' copies to READ
        // directly, while the SDK sends the receipt to the other party as a message.
        Message receipt = Message.obtain(targetId, type, new ReadReceiptMessage(timestamp));
        if (userId == null || status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            if (callback != null) callback.onError(receipt, ErrorCode.NOT_CONNECTED);
            return;
        }
        server.markRead(userId, type, targetId, timestamp, null);
        if (callback != null) callback.onSuccess(receipt);
    }

    /** Answers the senders' read-receipt requests for these received messages. */
    public void sendReadReceiptResponse(ConversationType type, String targetId, List<Message> messages, OperationCallback callback) {
        if (userId == null || status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            if (callback != null) callback.onError(ErrorCode.NOT_CONNECTED);
            return;
        }
        List<String> uIds = new ArrayList<>();
        for (Message m : messages) uIds.add(m.getUId());
        server.markRead(userId, type, targetId, 0, uIds);
        if (callback != null) callback.onSuccess();
    }

    public void recallMessage(Message message, String pushContent, ResultCallback<RecallNotificationMessage> callback) {
        if (!ready(callback)) return;
        RecallNotificationMessage notice = server.recallMessage(userId, message);
        EventBus.getDefault().post(new Event.MessageRecallEvent(message.getMessageId(), notice));
        if (callback != null) callback.onSuccess(notice);
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        if (!ready(callback)) return;
        server.deleteMessages(userId, messageIds);
        EventBus.getDefault().post(new Event.MessageDeleteEvent(messageIds));
        unreadChanged();
        if (callback != null) callback.onSuccess(true);
    }

    public void getConversationList(ResultCallback<List<Conversation>> callback, ConversationType... types) {
        if (ready(callback)) callback.onSuccess(server.getConversationList(userId, types));
    }

    public void getConversation(ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        if (ready(callback)) callback.onSuccess(server.getConversation(userId, type, targetId));
    }

    public void removeConversation(ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        if (!ready(callback)) return;
        server.removeConversation(userId, type, targetId);
        EventBus.getDefault().post(new Event.ConversationRemoveEvent(type, targetId));
        unreadChanged();
        if (callback != null) callback.onSuccess(true);
    }

    public void setConversationToTop(ConversationType type, String targetId, boolean isTop, ResultCallback<Boolean> callback) {
        if (!ready(callback)) return;
        server.setTop(userId, type, targetId, isTop);
        if (callback != null) callback.onSuccess(true);
        EventBus.getDefault().post(new Event.ConversationTopEvent(type, targetId, isTop));
    }

    public void getConversationNotificationStatus(ConversationType type, String targetId, ResultCallback<ConversationNotificationStatus> callback) {
        if (ready(callback)) callback.onSuccess(server.getNotificationStatus(userId, type, targetId));
    }

    public void setConversationNotificationStatus(ConversationType type, String targetId, ConversationNotificationStatus status,
                                                  ResultCallback<ConversationNotificationStatus> callback) {
        if (!ready(callback)) return;
        server.setNotificationStatus(userId, type, targetId, status);
        EventBus.getDefault().post(new Event.ConversationNotificationEvent(targetId, type, status));
        if (callback != null) callback.onSuccess(status);
    }

    public void clearMessagesUnreadStatus(ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        if (!ready(callback)) return;
        server.clearUnread(userId, type, targetId);
        EventBus.getDefault().post(new Event.ConversationUnreadEvent(type, targetId));
        unreadChanged();
        if (callback != null) callback.onSuccess(true);
    }

    /** Unread messages in the conversations of those types (all types if none). */
    public void getUnreadCount(ResultCallback<Integer> callback, ConversationType... types) {
        if (ready(callback)) callback.onSuccess(unreadCount(types));
    }

    public void getUnreadCount(ConversationType type, String targetId, ResultCallback<Integer> callback) {
        if (ready(callback)) callback.onSuccess(server.getUnreadCount(userId, type, targetId));
    }

    public void getTheFirstUnreadMessage(ConversationType type, String targetId, ResultCallback<Message> callback) {
        if (!ready(callback)) return;
        Message first = null;
        for (Message m : server.getMessages(userId, type, targetId)) {
            if (m.getMessageDirection() == Message.MessageDirection.RECEIVE && !m.getReceivedStatus().isRead()) first = m;
        }
        callback.onSuccess(first);
    }

    /** Up to count messages older than oldestMessageId (-1: the newest), newest first. */
    public void getHistoryMessages(ConversationType type, String targetId, int oldestMessageId, int count, ResultCallback<List<Message>> callback) {
        if (!ready(callback)) return;
        List<Message> list = new ArrayList<>();
        boolean older = oldestMessageId <= 0;
        for (Message m : server.getMessages(userId, type, targetId)) {
            if (older && list.size() < count) list.add(m);
            if (m.getMessageId() == oldestMessageId) older = true;
        }
        callback.onSuccess(list);
    }

    /** The messages around sentTime: up to before older ones and up to after ones at or after it, newest first. */
    public void getHistoryMessages(ConversationType type, String targetId, long sentTime, int before, int after, ResultCallback<List<Message>> callback) {
        if (!ready(callback)) return;
        List<Message> newer = new ArrayList<>(), older = new ArrayList<>();
        for (Message m : server.getMessages(userId, type, targetId)) {
            if (m.getSentTime() >= sentTime) newer.add(m);
            else if (older.size() < before) older.add(m);
        }
        List<Message> list = new ArrayList<>(newer.subList(Math.max(0, newer.size() - after), newer.size()));
        list.addAll(older);
        callback.onSuccess(list);
    }

    /** Up to count messages the service holds older than dateTime (0: the newest), newest first. */
    public void getRemoteHistoryMessages(ConversationType type, String targetId, long dateTime, int count, ResultCallback<List<Message>> callback) {
        // Reads the same in-process store as getHistoryMessages rather than a separate cloud
        // history, so it only returns messages that the user's local store still holds.
        if (!ready(callback)) return;
        List<Message> list = new ArrayList<>();
        for (Message m : server.getMessages(userId, type, targetId)) {
            if ((dateTime <= 0 || m.getSentTime() < dateTime) && list.size() < count) list.add(m);
        }
        callback.onSuccess(list);
    }

    /** Conversations of those types holding messages of those object names whose searchable words contain keyword. */
    public void searchConversations(String keyword, ConversationType[] types, String[] objectNames, ResultCallback<List<SearchConversationResult>> callback) {
        if (!ready(callback)) return;
        List<SearchConversationResult> results = new ArrayList<>();
        for (Conversation c : server.getConversationList(userId, types)) {
            List<Message> found = search(c.getConversationType(), c.getTargetId(), keyword, objectNames);
            if (found.isEmpty()) continue;
            c.setLatestMessage(found.get(0).getContent());
            c.setSentTime(found.get(0).getSentTime());
            results.add(new SearchConversationResult(c, found.size()));
        }
        callback.onSuccess(results);
    }

    /** Messages of the conversation matching keyword, older than beginTime (0: any), at most count (0: all), newest first. */
    public void searchMessages(ConversationType type, String targetId, String keyword, int count, long beginTime, ResultCallback<List<Message>> callback) {
        if (!ready(callback)) return;
        List<Message> list = new ArrayList<>();
        for (Message m : search(type, targetId, keyword, null)) {
            if ((beginTime <= 0 || m.getSentTime() < beginTime) && (count <= 0 || list.size() < count)) list.add(m);
        }
        callback.onSuccess(list);
    }

    /**
     * The count of messages still to come is always 0 here, while the SDK passes how many messages
     * of the same batch remain to be received.
     */
    void onReceived(Message message) { EventBus.getDefault().post(new Event.OnReceiveMessageEvent(message, 0)); unreadChanged(); }

    void onRecalled(Message message) {
        EventBus.getDefault().post(new Event.RemoteMessageRecallEvent(message.getMessageId(), message.getConversationType(),
                message.getTargetId(), (RecallNotificationMessage) message.getContent()));
    }

    void onKicked() { setStatus(ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT); }

    private List<Message> search(ConversationType type, String targetId, String keyword, String[] objectNames) {
        List<Message> list = new ArrayList<>();
        for (Message m : server.getMessages(userId, type, targetId)) {
            List<String> words = m.getContent().getSearchableWord();
            if (words == null || objectNames != null && !Arrays.asList(objectNames).contains(m.getObjectName())) continue;
            for (String w : words) {
                if (w != null && keyword != null && w.contains(keyword)) {
                    list.add(m);
                    break;
                }
            }
        }
        return list;
    }

    private int unreadCount(ConversationType... types) {
        int n = 0;
        if (userId == null) return 0;
        for (Conversation c : server.getConversationList(userId, types)) n += c.getUnreadMessageCount();
        return n;
    }

    private void unreadChanged() {
        onMain(() -> {
            List<Map.Entry<IUnReadMessageObserver, ConversationType[]>> list;
            synchronized (unreadObservers) {
                list = new ArrayList<>(unreadObservers.entrySet());
            }
            for (Map.Entry<IUnReadMessageObserver, ConversationType[]> e : list) e.getKey().onCountChanged(unreadCount(e.getValue()));
        });
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus s) {
        status = s;
        onMain(() -> {
            if (statusListener != null) statusListener.onChanged(s);
        });
        EventBus.getDefault().post(s);
        if (s == ConnectionStatusListener.ConnectionStatus.CONNECTED) EventBus.getDefault().post(new Event.ConnectEvent(true));
    }

    private boolean ready(ResultCallback<?> callback) {
        if (userId != null) return true;
        if (callback != null) callback.onError(ErrorCode.NOT_CONNECTED);
        return false;
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
