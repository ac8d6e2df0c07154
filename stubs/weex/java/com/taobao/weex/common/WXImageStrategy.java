// Stand-in for the Weex SDK's WXImageStrategy, passed to the app's image adapter.
package com.taobao.weex.common;

public class WXImageStrategy {
}
