// Stand-in for the Weex SDK's WXModule: base of the app's modules; the engine makes one per instance and sets mWXSDKInstance.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
