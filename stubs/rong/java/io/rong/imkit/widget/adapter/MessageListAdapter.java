// Stand-in for the RongCloud IM kit's MessageListAdapter: the rows of the message list (layout
// rc_item_message: portraits, sender name, send progress/failure, the content the message type's item
// provider draws, read state). Taps and long presses on a portrait or the content go to the app's
// RongIM.ConversationClickListener first, then to the item provider.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class MessageListAdapter extends BaseAdapter {
    public static class ViewHolder {
        public AsyncImageView leftIconView;
        public AsyncImageView rightIconView;
        public TextView nameView;
        public LinearLayout layout;
        public FrameLayout contentView;
        public View progressBar;
        public View warning;
        public View readReceipt;
    }

    private final Context context;
    private final List<UIMessage> messages = new ArrayList<>();

    public MessageListAdapter(Context context) { this.context = context; }
    public void add(UIMessage message) { messages.add(message); }
    public void add(UIMessage message, int position) { messages.add(position, message); }
    public void remove(int position) { messages.remove(position); }
    public void clear() { messages.clear(); }

    /** The row of the message with that id, -1 if it is not in the list. */
    public int findPosition(long messageId) {
        for (int i = messages.size() - 1; i >= 0; i--) if (messages.get(i).getMessage().getMessageId() == messageId) return i;
        return -1;
    }

    @Override
    public int getCount() { return messages.size(); }
    @Override
    public UIMessage getItem(int position) { return messages.get(position); }
    @Override
    public long getItemId(int position) { return messages.get(position).getMessage().getMessageId(); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : newView(context, position, parent);
        bindView(v, position, getItem(position));
        return v;
    }

    protected View newView(Context context, int position, ViewGroup group) {
        View v = LayoutInflater.from(context).inflate(R.layout.rc_item_message, group, false);
        ViewHolder h = new ViewHolder();
        h.leftIconView = v.findViewById(R.id.rc_left);
        h.rightIconView = v.findViewById(R.id.rc_right);
        h.nameView = v.findViewById(R.id.rc_title);
        h.layout = v.findViewById(R.id.rc_layout_message);
        h.contentView = v.findViewById(R.id.rc_content);
        h.progressBar = v.findViewById(R.id.rc_progress);
        h.warning = v.findViewById(R.id.rc_warning);
        h.readReceipt = v.findViewById(R.id.rc_read_receipt);
        v.setTag(h);
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void bindView(View v, int position, UIMessage data) {
        if (data == null) return;
        ViewHolder h = (ViewHolder) v.getTag();
        Message message = data.getMessage();
        IContainerItemProvider.MessageProvider provider = RongContext.getInstance().getMessageTemplate(message.getContent().getClass());
        ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
        boolean portrait = tag == null || tag.showPortrait();
        boolean send = message.getMessageDirection() == Message.MessageDirection.SEND;
        String senderId = message.getSenderUserId();
        UserInfo user = RongUserInfoManager.getInstance().getUserInfo(senderId);
        AsyncImageView icon = send ? h.rightIconView : h.leftIconView;
        h.leftIconView.setVisibility(portrait && !send ? View.VISIBLE : View.GONE);
        h.rightIconView.setVisibility(portrait && send ? View.VISIBLE : View.GONE);
        if (user != null) icon.setAvatar(user.getPortraitUri());
        else icon.setImageResource(R.drawable.rc_default_portrait);
        RongIM.ConversationClickListener listener = RongContext.getInstance().getConversationClickListener();
        Context ctx = v.getContext();
        icon.setOnClickListener(view -> {
            if (listener != null) listener.onUserPortraitClick(ctx, message.getConversationType(), user, message.getTargetId());
        });
        icon.setOnLongClickListener(view -> user != null && listener != null
                && listener.onUserPortraitLongClick(ctx, message.getConversationType(), user, message.getTargetId()));

        boolean showName = portrait && !send && message.getConversationType() == ConversationType.GROUP;
        h.nameView.setVisibility(showName ? View.VISIBLE : View.GONE);
        if (showName) {
            String name = RongUserInfoManager.getInstance().getDisplayName(message.getTargetId(), senderId);
            h.nameView.setText(name != null ? name : senderId);
        }
        boolean center = tag != null && tag.centerInHorizontal();
        h.layout.setGravity(center ? Gravity.CENTER_HORIZONTAL : send ? Gravity.END : Gravity.START);

        View content = h.contentView.getChildCount() > 0 ? h.contentView.getChildAt(0) : null;
        if (content == null || content.getTag(R.id.rc_content) != provider) {
            h.contentView.removeAllViews();
            content = provider.newView(ctx, h.contentView);
            content.setTag(R.id.rc_content, provider);
            h.contentView.addView(content);
        }
        provider.bindView(content, position, message.getContent(), data);
        View item = content;
        content.setOnClickListener(view -> {
            if (listener == null || !listener.onMessageClick(ctx, item, message)) provider.onItemClick(item, position, message.getContent(), data);
        });
        // A long press that the app's listener does not take does nothing in this stub, while the
        // kit shows its menu of message actions, such as delete.
        content.setOnLongClickListener(view -> listener != null && listener.onMessageLongClick(ctx, item, message));

        Message.SentStatus status = message.getSentStatus();
        boolean progress = tag == null || tag.showProgress();
        h.progressBar.setVisibility(send && progress && status == Message.SentStatus.SENDING ? View.VISIBLE : View.GONE);
        h.warning.setVisibility(send && status == Message.SentStatus.FAILED ? View.VISIBLE : View.GONE);
        h.readReceipt.setVisibility(send && tag != null && tag.showReadState() && status == Message.SentStatus.READ ? View.VISIBLE : View.GONE);
    }
}
