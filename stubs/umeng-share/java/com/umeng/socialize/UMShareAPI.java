// Stand-in for Umeng share's UMShareAPI: whether a platform's client app is installed is asked of the package manager.
// Sign-in goes through that client, which this build cannot drive, so it ends in onError (saying why) and nothing is
// authorized.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
    private static final int ACTION_AUTHORIZE = 0, ACTION_GET_PROFILE = 2;
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    /** Umeng common 9.x takes a declared field of this name as the mark of a share SDK that fits it (7.1.0 or later). */
    private static boolean isZyb;

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.clientPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isAuthorize(Activity activity, SHARE_MEDIA platform) {
        return false;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        signIn(activity, platform, ACTION_AUTHORIZE, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        signIn(activity, platform, ACTION_GET_PROFILE, listener);
    }

    /** No sign-in or share is ever waiting for a result here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void signIn(Activity activity, SHARE_MEDIA platform, int action, UMAuthListener listener) {
        listener.onStart(platform);
        listener.onError(platform, action, new IllegalStateException(isInstall(activity, platform)
                ? platform + " sign-in needs the platform SDK, which this build does not have"
                : platform + " client is not installed"));
    }
}
