// Stand-in for the RongCloud IM kit's sight (short video) message item: a frame (R.id.rc_message) with
// the length; a tap opens the video in a player.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.message.SightMessage;

@ProviderTag(messageContent = SightMessage.class, showReadState = true)
public class SightMessageItemProvider extends IContainerItemProvider.MessageProvider<SightMessage> {
    @Override
    public View newView(Context context, ViewGroup group) {
        FrameLayout frame = new FrameLayout(context);
        frame.setId(R.id.rc_message);
        TextView length = new TextView(context);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        length.setPadding(pad, pad, pad, pad);
        frame.addView(length);
        return frame;
    }

    @Override
    public void bindView(View v, int position, SightMessage content, UIMessage message) {
        ((TextView) ((ViewGroup) v).getChildAt(0)).setText("\u25B6 " + content.getDuration() + "''");
    }

    @Override
    public Spannable getContentSummary(SightMessage data) { return null; }

    @Override
    public Spannable getContentSummary(Context context, SightMessage data) {
        return new SpannableString(context.getString(R.string.rc_message_content_sight));
    }

    @Override
    public void onItemClick(View view, int position, SightMessage content, UIMessage message) {
        // A tap hands the local path to any app that plays it through ACTION_VIEW, where the kit
        // opens its own sight player.
        ImageMessageItemProvider.view(view.getContext(), content.getLocalPath(), "video/*");
    }
}
