// Stand-in for Umeng share's WeChat callback screen, the base of the app's WXEntryActivity. Umeng's own share and sign-in
// never start WeChat here (see UMShareAPI), so it has no result of its own to pick up; the subclass handles the intent.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
