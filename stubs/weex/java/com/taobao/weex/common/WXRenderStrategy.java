// Stand-in for the Weex SDK's WXRenderStrategy: the stand-in renders every page the same way.
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC
}
