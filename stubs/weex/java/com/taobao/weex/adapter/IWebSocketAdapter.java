// Stand-in for the Weex SDK's websocket adapter interface: one socket a page opens through the app's adapter.
package com.taobao.weex.adapter;

public interface IWebSocketAdapter {
    void connect(String url, String protocol, EventListener listener);

    void send(String data);

    void close(int code, String reason);

    interface EventListener {
        void onOpen();

        void onMessage(String data);

        void onClose(int code, String reason, boolean wasClean);

        void onError(String msg);
    }
}
