// Stand-in for the RongCloud IM service: an in-process server and in-memory message store for the users
// of this app. getToken is the app server's part (the token a user connects with). Each user has a store
// of messages and conversations (pin, do-not-disturb); a message is stored for its sender and delivered to
// the other party (a group reaches the users who joined it, or every user with a token if nobody did),
// and the connected RongIMClient hears about what reaches its user. Tests act as another user through
// sendMessage, recallMessage, markRead and kickOffline; the get* calls show what a store holds.
package io.rong.imlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationNotificationStatus;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UnknownMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;

public final class IMServer {
    private static final IMServer INSTANCE = new IMServer();

    private static final class Box {
        final List<Message> messages = new ArrayList<>();
        final Map<String, Conversation> conversations = new LinkedHashMap<>();
        final Map<String, ConversationNotificationStatus> quiet = new HashMap<>();
    }

    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Box> boxes = new LinkedHashMap<>();
    private final Map<String, Set<String>> groups = new HashMap<>();
    private RongIMClient online;
    private String onlineUser;
    private int lastId;
    private long lastTime;

    public static IMServer getInstance() { return INSTANCE; }

    /** The token userId connects with; issued on the first call. */
    public synchronized String getToken(String userId) {
        for (Map.Entry<String, String> e : tokens.entrySet()) if (e.getValue().equals(userId)) return e.getKey();
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        box(userId);
        return token;
    }

    public synchronized void joinGroup(String groupId, String... userIds) {
        groups.computeIfAbsent(groupId, k -> new LinkedHashSet<>()).addAll(Arrays.asList(userIds));
    }

    /** Sends content from fromUserId to targetId (a user or a group); returns the sender's copy. */
    public Message sendMessage(String fromUserId, ConversationType type, String targetId, MessageContent content) {
        Message m = Message.obtain(targetId, type, content);
        m.setSenderUserId(fromUserId);
        m.setSentTime(now());
        store(fromUserId, m);
        m.setSentStatus(Message.SentStatus.SENT);
        deliver(m);
        return m;
    }

    /** Turns every copy of the message into a recall notice by userId. */
    public RecallNotificationMessage recallMessage(String userId, Message message) {
        RecallNotificationMessage notice = new RecallNotificationMessage(userId, now(), message.getObjectName());
        List<Message> reached = new ArrayList<>();
        RongIMClient client;
        synchronized (this) {
            for (Map.Entry<String, Box> e : boxes.entrySet()) {
                for (Message x : e.getValue().messages) {
                    boolean copy = message.getUId() != null && message.getUId().equals(x.getUId());
                    if (x.getMessageId() != message.getMessageId() && !copy) continue;
                    x.setContent(notice);
                    if (!e.getKey().equals(userId) && e.getKey().equals(onlineUser)) reached.add(x);
                }
            }
            message.setContent(notice);
            client = online;
        }
        for (Message x : reached) client.onRecalled(x);
        return notice;
    }

    /** Another device logs in as userId: the connected client of that user is put offline. */
    public void kickOffline(String userId) {
        RongIMClient client;
        synchronized (this) {
            if (!userId.equals(onlineUser)) return;
            client = online;
            online = null;
            onlineUser = null;
        }
        client.onKicked();
    }

    /** readerId has read what it received in the conversation up to sentTime (all of it if uIds is null, else those messages): the senders' copies become READ. */
    public synchronized void markRead(String readerId, ConversationType type, String targetId, long sentTime, Collection<String> uIds) {
        for (Message m : box(readerId).messages) {
            if (!in(m, type, targetId) || m.getMessageDirection() != Message.MessageDirection.RECEIVE) continue;
            if (uIds == null ? m.getSentTime() > sentTime : !uIds.contains(m.getUId())) continue;
            for (Message x : box(m.getSenderUserId()).messages) if (m.getUId().equals(x.getUId())) x.setSentStatus(Message.SentStatus.READ);
        }
    }

    /** The user's conversations of those types (all types if none), pinned first, then newest first. */
    public synchronized List<Conversation> getConversationList(String userId, ConversationType... types) {
        Box b = box(userId);
        List<Conversation> list = new ArrayList<>();
        for (Conversation meta : b.conversations.values()) {
            if (types.length == 0 || Arrays.asList(types).contains(meta.getConversationType())) list.add(view(userId, b, meta));
        }
        list.sort((x, y) -> x.isTop() != y.isTop() ? (x.isTop() ? -1 : 1) : Long.compare(y.getSentTime(), x.getSentTime()));
        return list;
    }

    public synchronized Conversation getConversation(String userId, ConversationType type, String targetId) {
        Box b = box(userId);
        Conversation meta = b.conversations.get(key(type, targetId));
        return meta == null ? null : view(userId, b, meta);
    }

    /** The messages of one conversation in the user's store, newest first. */
    public synchronized List<Message> getMessages(String userId, ConversationType type, String targetId) {
        List<Message> list = new ArrayList<>();
        for (Message m : box(userId).messages) if (in(m, type, targetId)) list.add(m);
        list.sort((x, y) -> Long.compare(y.getSentTime(), x.getSentTime()));
        return list;
    }

    public synchronized int getUnreadCount(String userId, ConversationType type, String targetId) {
        int n = 0;
        for (Message m : box(userId).messages) if (in(m, type, targetId) && unread(m)) n++;
        return n;
    }

    public synchronized ConversationNotificationStatus getNotificationStatus(String userId, ConversationType type, String targetId) {
        ConversationNotificationStatus s = box(userId).quiet.get(key(type, targetId));
        return s == null ? ConversationNotificationStatus.NOTIFY : s;
    }

    synchronized String connect(String token, RongIMClient client) {
        String userId = tokens.get(token);
        if (userId != null) {
            online = client;
            onlineUser = userId;
        }
        return userId;
    }

    synchronized void disconnect(RongIMClient client) { if (online != client) return; online = null; onlineUser = null; }
    synchronized long now() { lastTime = Math.max(System.currentTimeMillis(), lastTime + 1); return lastTime; }

    /** Keeps the message in the user's store (if its type is persisted) and gives it an id. */
    synchronized void store(String userId, Message m) {
        if (m.getUId() == null) m.setUId(UUID.randomUUID().toString());
        if ((flag(m.getContent()) & MessageTag.ISPERSISTED) == 0) return;
        m.setMessageId(++lastId);
        Box b = box(userId);
        b.messages.add(m);
        b.conversations.computeIfAbsent(key(m.getConversationType(), m.getTargetId()),
                k -> Conversation.obtain(m.getConversationType(), m.getTargetId(), null));
    }

    /** Gives every receiver its copy of the sender's message. */
    void deliver(Message m) {
        List<Message> reached = new ArrayList<>();
        RongIMClient client;
        synchronized (this) {
            String from = m.getSenderUserId();
            MessageContent content = RongIMClient.isRegistered(m.getContent().getClass()) ? m.getContent() : new UnknownMessage();
            for (String u : receivers(from, m.getConversationType(), m.getTargetId())) {
                String target = m.getConversationType() == ConversationType.PRIVATE ? from : m.getTargetId();
                Message r = Message.obtain(target, m.getConversationType(), content);
                r.setSenderUserId(from);
                r.setMessageDirection(Message.MessageDirection.RECEIVE);
                r.setReceivedStatus(new Message.ReceivedStatus(false));
                r.setSentStatus(Message.SentStatus.SENT);
                r.setSentTime(m.getSentTime());
                r.setUId(m.getUId());
                store(u, r);
                if (u.equals(onlineUser)) reached.add(r);
            }
            client = online;
        }
        for (Message r : reached) client.onReceived(r);
    }

    synchronized void setTop(String userId, ConversationType type, String targetId, boolean top) {
        box(userId).conversations.computeIfAbsent(key(type, targetId), k -> Conversation.obtain(type, targetId, null)).setTop(top);
    }

    synchronized void setNotificationStatus(String userId, ConversationType type, String targetId, ConversationNotificationStatus status) {
        box(userId).quiet.put(key(type, targetId), status);
    }

    /** Takes the conversation off the list; its messages stay and count as read. */
    synchronized void removeConversation(String userId, ConversationType type, String targetId) {
        box(userId).conversations.remove(key(type, targetId));
        clearUnread(userId, type, targetId);
    }

    synchronized void clearUnread(String userId, ConversationType type, String targetId) {
        for (Message m : box(userId).messages) if (in(m, type, targetId)) m.getReceivedStatus().setRead();
    }

    synchronized void deleteMessages(String userId, int[] ids) {
        for (int id : ids) box(userId).messages.removeIf(m -> m.getMessageId() == id);
    }

    private Box box(String userId) { return boxes.computeIfAbsent(userId, k -> new Box()); }

    private Collection<String> receivers(String from, ConversationType type, String targetId) {
        Set<String> to = new LinkedHashSet<>();
        if (type == ConversationType.PRIVATE) to.add(targetId);
        else to.addAll(groups.containsKey(targetId) ? groups.get(targetId) : new ArrayList<>(tokens.values()));
        to.remove(from);
        return to;
    }

    /** The conversation as the store reports it now: its meta data plus what its messages say. */
    private Conversation view(String userId, Box b, Conversation meta) {
        ConversationType type = meta.getConversationType();
        String targetId = meta.getTargetId();
        Conversation c = Conversation.obtain(type, targetId, null);
        c.setTop(meta.isTop());
        c.setNotificationStatus(getNotificationStatus(userId, type, targetId));
        Message last = null;
        int unread = 0, mentioned = 0;
        for (Message m : b.messages) {
            if (!in(m, type, targetId)) continue;
            if (last == null || m.getSentTime() >= last.getSentTime()) last = m;
            if (!unread(m)) continue;
            unread++;
            if (m.getContent() instanceof TextMessage && ((TextMessage) m.getContent()).getMentionedUserIds().contains(userId)) mentioned++;
        }
        if (last != null) {
            c.setLatestMessage(last.getContent());
            c.setLatestMessageId(last.getMessageId());
            c.setSenderUserId(last.getSenderUserId());
            c.setSentTime(last.getSentTime());
            c.setReceivedStatus(last.getReceivedStatus());
            c.setSentStatus(last.getSentStatus());
        }
        c.setUnreadMessageCount(unread);
        c.setMentionedCount(mentioned);
        return c;
    }

    private static boolean unread(Message m) {
        return m.getMessageDirection() == Message.MessageDirection.RECEIVE && !m.getReceivedStatus().isRead()
                && (flag(m.getContent()) & MessageTag.ISCOUNTED) != 0;
    }

    private static boolean in(Message m, ConversationType type, String targetId) {
        return m.getConversationType() == type && m.getTargetId().equals(targetId);
    }

    private static int flag(MessageContent content) {
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        return tag == null ? MessageTag.ISPERSISTED | MessageTag.ISCOUNTED : tag.flag();
    }

    private static String key(ConversationType type, String targetId) { return type.name() + "/" + targetId; }
}
