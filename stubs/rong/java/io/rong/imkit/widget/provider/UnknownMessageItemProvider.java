// Stand-in for the RongCloud IM kit's item for a message type this client does not know, centred.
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
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UnknownMessage;

@ProviderTag(messageContent = UnknownMessage.class, showPortrait = false, centerInHorizontal = true, showProgress = false)
public class UnknownMessageItemProvider extends IContainerItemProvider.MessageProvider<MessageContent> {
    /**
     * A bare 12sp TextView is built in code here, where the kit inflates its own notice layout for
     * unknown messages.
     */
    @Override
    public View newView(Context context, ViewGroup group) { TextView v = new TextView(context); v.setTextSize(12); return v; }

    @Override
    public void bindView(View v, int position, MessageContent content, UIMessage message) {
        ((TextView) v).setText(R.string.rc_message_unknown);
    }

    @Override
    public Spannable getContentSummary(MessageContent data) { return null; }

    @Override
    public Spannable getContentSummary(Context context, MessageContent data) {
        return new SpannableString(context.getString(R.string.rc_message_unknown));
    }

    @Override
    public void onItemClick(View view, int position, MessageContent content, UIMessage message) {
    }
}
