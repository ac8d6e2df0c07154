// Stand-in for the RongCloud IM kit's voice message item: the length in a bubble; a tap plays or stops it.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.manager.AudioPlayManager;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.Message;
import io.rong.message.VoiceMessage;

@ProviderTag(messageContent = VoiceMessage.class, showReadState = true)
public class VoiceMessageItemProvider extends IContainerItemProvider.MessageProvider<VoiceMessage> {
    @Override
    public View newView(Context context, ViewGroup group) {
        // A bare padded TextView shows only the seconds, where the kit inflates a layout with a
        // voice icon and an unplayed dot.
        TextView v = new TextView(context);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        v.setPadding(pad, pad, pad, pad);
        return v;
    }

    @Override
    public void bindView(View v, int position, VoiceMessage content, UIMessage message) {
        ((TextView) v).setText(content.getDuration() + "''");
        v.setBackgroundResource(message.getMessageDirection() == Message.MessageDirection.SEND
                ? R.drawable.rc_ic_bubble_right_bg : R.drawable.rc_ic_bubble_left_bg);
    }

    @Override
    public Spannable getContentSummary(VoiceMessage data) { return null; }

    @Override
    public Spannable getContentSummary(Context context, VoiceMessage data) {
        return new SpannableString(context.getString(R.string.rc_message_content_voice));
    }

    @Override
    public void onItemClick(View view, int position, VoiceMessage content, UIMessage message) {
        // Only starts or stops playback; unlike the kit, this stub never marks a received voice
        // message as listened.
        AudioPlayManager player = AudioPlayManager.getInstance();
        if (content.getUri() != null && content.getUri().equals(player.getPlayingUri())) player.stopPlay();
        else player.startPlay(view.getContext(), content.getUri());
    }
}
