// Stand-in for the Weex SDK's WXException.
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String msg) {
        super(msg);
    }
}
