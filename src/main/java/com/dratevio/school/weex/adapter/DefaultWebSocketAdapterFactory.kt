/*
 * Each adapter opens one OkHttp WebSocket, from a new OkHttpClient on each connect, and turns
 * OkHttp's listener events into the Weex EventListener calls; send and close go to the socket that
 * connect stored.
 */
package com.dratevio.school.weex.adapter

import com.taobao.weex.adapter.IWebSocketAdapter
import com.taobao.weex.adapter.IWebSocketAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Gives each Weex page socket an OkHttp WebSocket.
 */
class DefaultWebSocketAdapterFactory : IWebSocketAdapterFactory {
    override fun createWebSocketAdapter(): IWebSocketAdapter = OkWebSocketAdapter()

    private class OkWebSocketAdapter : IWebSocketAdapter {
        private var webSocket: WebSocket? = null

        override fun connect(url: String, protocol: String?, listener: IWebSocketAdapter.EventListener) {
            val builder = Request.Builder().url(url)
            // The subprotocol header is sent only when the page asked for one.
            if (!protocol.isNullOrEmpty()) builder.header("Sec-WebSocket-Protocol", protocol)
            webSocket = OkHttpClient().newWebSocket(builder.build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen()
                override fun onMessage(webSocket: WebSocket, text: String) = listener.onMessage(text)
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answering the peer's close with code 1000 completes the closing handshake;
                    // onClosed then reports the close to Weex as clean.
                    webSocket.close(1000, null)
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                    listener.onClose(code, reason, true)

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                    listener.onError(t.message ?: "")
            })
        }

        override fun send(data: String) {
            // Before connect the socket is null, so send and close do nothing.
            webSocket?.send(data)
        }

        override fun close(code: Int, reason: String?) {
            webSocket?.close(code, reason)
        }
    }
}
