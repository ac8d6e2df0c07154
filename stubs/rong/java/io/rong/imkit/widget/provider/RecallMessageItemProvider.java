// Stand-in for the RongCloud IM kit's recall notice item: "<name> recalled a message", centred.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RecallNotificationMessage;

@ProviderTag(messageContent = RecallNotificationMessage.class, showPortrait = false, centerInHorizontal = true, showProgress = false)
public class RecallMessageItemProvider extends IContainerItemProvider.MessageProvider<RecallNotificationMessage> {
    @Override
    public View newView(Context context, ViewGroup group) { TextView v = new TextView(context); v.setTextSize(12); return v; }

    @Override
    public void bindView(View v, int position, RecallNotificationMessage content, UIMessage message) {
        ((TextView) v).setText(getContentSummary(v.getContext(), content));
    }

    @Override
    public Spannable getContentSummary(RecallNotificationMessage data) { return null; }

    @Override
    public Spannable getContentSummary(Context context, RecallNotificationMessage data) {
        if (data.getOperatorId() != null && data.getOperatorId().equals(RongIMClient.getInstance().getCurrentUserId())) {
            return new SpannableString(context.getString(R.string.rc_you_recalled_a_message));
        }
        UserInfo u = RongUserInfoManager.getInstance().getUserInfo(data.getOperatorId());
        return new SpannableString(context.getString(R.string.rc_user_recalled_message, u == null ? "" : u.getName()));
    }

    @Override
    public void onItemClick(View view, int position, RecallNotificationMessage content, UIMessage message) {
    }
}
