// Stand-in for Umeng share's ShareAction: a share goes to the platform's client app as a plain-text send (the text, or the
// media's title, description and link) and is reported to the listener; without the client installed it reports onError.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public class ShareAction {
    private final Activity activity;
    private String text = "";
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(BaseMediaObject media) {
        this.text = media.toText();
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (callback != null) callback.onStart(platform);
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            if (callback != null) callback.onError(platform, new IllegalStateException(platform + " client is not installed"));
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage(platform.clientPackage)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
        if (callback != null) callback.onResult(platform);
    }
}
