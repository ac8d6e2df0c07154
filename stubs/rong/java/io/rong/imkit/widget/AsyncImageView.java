// Stand-in for the RongCloud IM kit's AsyncImageView: an ImageView that loads a portrait uri (Glide),
// showing the default image while loading or when there is none.
package io.rong.imkit.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import io.rong.imkit.R;

public class AsyncImageView extends ImageView {
    public AsyncImageView(Context context) { super(context); }
    public AsyncImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAvatar(String imageUri, int defaultResId) {
        if (TextUtils.isEmpty(imageUri)) setImageResource(defaultResId);
        else Glide.with(getContext().getApplicationContext()).load(Uri.parse(imageUri)).placeholder(defaultResId).error(defaultResId).into(this);
    }

    public void setAvatar(Uri imageUri) {
        setAvatar(imageUri == null ? null : imageUri.toString(), R.drawable.rc_default_portrait);
    }
}
