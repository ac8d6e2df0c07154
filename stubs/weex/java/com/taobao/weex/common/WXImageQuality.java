// Stand-in for the Weex SDK's WXImageQuality, passed to the app's image adapter.
package com.taobao.weex.common;

public enum WXImageQuality {
}
