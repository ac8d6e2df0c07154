// Stand-in for the RongCloud IM kit's image message item: the picture; a tap opens it in a viewer.
package io.rong.imkit.widget.provider;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.rong.imkit.R;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.message.ImageMessage;

@ProviderTag(messageContent = ImageMessage.class, showReadState = true)
public class ImageMessageItemProvider extends IContainerItemProvider.MessageProvider<ImageMessage> {
    @Override
    public View newView(Context context, ViewGroup group) {
        AsyncImageView v = new AsyncImageView(context);
        int size = (int) (120 * context.getResources().getDisplayMetrics().density);
        v.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return v;
    }

    @Override
    public void bindView(View v, int position, ImageMessage content, UIMessage message) {
        Uri uri = content.getThumUri() != null ? content.getThumUri() : content.getLocalUri();
        ((AsyncImageView) v).setAvatar(uri == null ? null : uri.toString(), R.drawable.rc_image_message_default);
    }

    @Override
    public Spannable getContentSummary(ImageMessage data) { return null; }

    @Override
    public Spannable getContentSummary(Context context, ImageMessage data) {
        return new SpannableString(context.getString(R.string.rc_message_content_image));
    }

    @Override
    public void onItemClick(View view, int position, ImageMessage content, UIMessage message) {
        // A tap here hands the local uri to any app that handles ACTION_VIEW, and does nothing
        // when no app does. The kit instead opens its own picture viewer.
        view(view.getContext(), content.getLocalUri(), "image/*");
    }

    static void view(Context context, Uri uri, String type) {
        if (uri == null) return;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
