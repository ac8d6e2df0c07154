// Stand-in for the Weex SDK's JSCallback: the answer channel of a module call; a test acting as the page implements it.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
