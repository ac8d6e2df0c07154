// Stand-in for the Weex SDK's websocket adapter factory interface, supplied by the app.
package com.taobao.weex.adapter;

public interface IWebSocketAdapterFactory {
    IWebSocketAdapter createWebSocketAdapter();
}
