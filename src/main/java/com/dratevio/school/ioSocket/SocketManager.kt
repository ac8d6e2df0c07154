/*
 * Keeps a single WebSocket connection running on a dedicated HandlerThread and republishes every
 * received text frame on the default EventBus. connect starts the thread and posts a connect
 * message. The handler then builds the client, stores it in a ThreadLocal that only that thread
 * reads, and starts a 10-second loop that reconnects a closed client. Incoming frames are posted
 * back to the same handler and delivered as AcceptSocketMsgEvent. disConnect posts a message that
 * closes the client and quits the looper.
 */
package com.dratevio.school.ioSocket

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

import com.dratevio.school.weex.event.AcceptSocketMsgEvent
import java.net.URI
import java.net.URLEncoder
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import org.greenrobot.eventbus.EventBus
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import timber.log.Timber

object SocketManager {

    /**
     * 10,000 ms between checks of whether the client has closed.
     */
    private const val HEART_BEAT_RATE = 10 * 1000L//每隔10秒进行一次对长连接的心跳检测

    /**
     * Set in connect before any message is sent; it targets the looper of mHandlerThread.
     */
    private lateinit var mHandler: Handler
    private var mHandlerThread: HandlerThread? = null
    /**
     * Written and read on the handler thread, so the client is visible only there and other
     * threads get null.
     */
    val sThreadLocal = ThreadLocal<WebSocketClient>()

    /**
     * What-codes of the messages the handler switches on.
     */
    private const val SOCKET_CONNECT = 17
    private const val SOCKET_DISCONNET = 18
    private const val SOCKET_RECONNECT = 19
    private const val SOCKET_MESSAGE = 20

    // 将参数表转成 "?k=v&k2=v2" 形式的查询串
    private fun changeParamsToArguments(argument: HashMap<String, String>): String {
        // Quotes are stripped from keys and values before URL-encoding, so a quoted key id with
        // value a b gives "?id=a+b". An empty map yields just "?", and entry order follows HashMap
        // iteration.
        val result = argument.entries.joinToString("&") {
            URLEncoder.encode(it.key.replace("\"", ""), "UTF-8") + "=" +
                URLEncoder.encode(it.value.replace("\"", ""), "UTF-8")
        }
        return "?$result"
    }


    fun connect(host: String, params: HashMap<String, String>) {
        try {
            // While the worker thread is alive, further connect calls are ignored, including ones
            // for a different host, until disConnect has been called.
            if (mHandlerThread != null && mHandlerThread?.isAlive!!) {
                return
            }
            // Creates and starts a thread only when none is held; its looper backs the handler
            // built next.
            mHandlerThread = mHandlerThread ?: factoryDecodeThread()
            mHandlerThread?.let {
                val looper = it.looper
                mHandler = factoryDecodeHandler(looper)
            }
            var message = Message.obtain()
            message.what = SOCKET_CONNECT
            // The full URL travels as the message object, for example the host followed by
            // "?token=x".
            message.obj = host + changeParamsToArguments(params)
            // The handler thread does the actual connecting, so this call returns without waiting
            // on the network.
            mHandler.sendMessage(message)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun disConnect() {
        if (mHandlerThread != null && mHandlerThread?.isAlive!!) {
            val message = Message.obtain()
            message.what = SOCKET_DISCONNET
            mHandler.sendMessage(message)
            // Cleared at once, so a later connect starts a fresh thread even while the old looper
            // is still handling the disconnect message.
            mHandlerThread = null
        }
    }

    // 创建心跳检测线程
    private fun factoryDecodeThread(): HandlerThread {
        // Named after this object and started immediately so that its looper is ready for connect.
        return HandlerThread(SocketManager::class.java.simpleName).apply {
            start()
        }
    }

    // 创建socket消息处理线程
    private fun factoryDecodeHandler(looper: Looper): Handler {
        return object : Handler(looper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    SOCKET_CONNECT -> {
                        // Any earlier client on this thread is closed before a new one replaces
                        // it.
                        val mWebSocketClient = sThreadLocal.get()
                        if (mWebSocketClient != null) {
                            if (!mWebSocketClient.isClosing || !mWebSocketClient.isClosed) mWebSocketClient.close()
                        }
                        try {
                            val url = (msg.obj as String).trim()
                            var uri = URI(url)
                            val mClient =
                                object : WebSocketClient(uri) {
                                    override fun onOpen(handshakedata: ServerHandshake?) {
                                        Timber.e("connected")
                                    }

                                    override fun onMessage(message: String?) {
                                        var m = Message.obtain()
                                        m.obj = message
                                        m.what = SOCKET_MESSAGE
                                        // onMessage runs on the WebSocket library's own thread;
                                        // this sendMessage belongs to the enclosing Handler, which
                                        // moves the frame onto the handler thread before it
                                        // reaches EventBus.
                                        sendMessage(m)
                                    }

                                    override fun onClose(code: Int, reason: String?, remote: Boolean) {
                                        Timber.e("code: $code  resaon:  $reason + remote :  $remote")
                                    }

                                    override fun onError(ex: Exception) {
                                        Timber.e(ex)
                                    }
                                }
                            // Calling init with null key and trust managers uses the platform
                            // defaults; the resulting socket factory carries the TLS connection.
                            val instance = SSLContext.getInstance("SSL")
                            instance.init(null, null, SecureRandom())
                            mClient.setSocketFactory(instance.socketFactory)
                            // connect is asynchronous, so the client is stored before its
                            // handshake finishes.
                            mClient.connect()
                            sThreadLocal.set(mClient)
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                        // Scheduled even when building the client threw; in that case the first
                        // heartbeat finds no client and the loop ends.
                        val m = Message.obtain()
                        m.what = SOCKET_RECONNECT
                        sendMessageDelayed(m, HEART_BEAT_RATE)
                    }
                    SOCKET_DISCONNET -> {
                        Timber.e("diconnect socket")
                        val mWebSocketClient = sThreadLocal.get()
                        if (mWebSocketClient != null) {
                            if (!mWebSocketClient.isClosing || !mWebSocketClient.isClosed) {
                                mWebSocketClient.close()
                            }
                        }
                        sThreadLocal.remove()
                        // quitSafely lets messages that are already due run but discards later
                        // ones, so the pending heartbeat never fires.
                        looper.quitSafely()
                    }
                    SOCKET_RECONNECT -> {
                        Timber.e("心跳包检测websocket连接状态")
                        // With no stored client, the loop stops here without rescheduling.
                        val mWebSocketClient = sThreadLocal.get() ?: return
                        if (mWebSocketClient.isClosed) {
                            // reconnect reuses the same URI; a client that is open or still
                            // connecting is left alone.
                            mWebSocketClient.reconnect()
                        }
                        var msg = Message.obtain()
                        msg.what = SOCKET_RECONNECT
                        // Each run schedules the next one, giving one check every 10 seconds until
                        // the looper quits.
                        sendMessageDelayed(msg, HEART_BEAT_RATE)
                    }
                    SOCKET_MESSAGE -> {
                        Timber.e("websocket send message")
                        val obj = msg.obj ?: return
                        // Posted from the handler thread; subscribers receive the raw frame text.
                        EventBus.getDefault().post(AcceptSocketMsgEvent(obj as String))
                    }
                }
            }
        }
    }

    /**
     * Unlike disConnect, this quits the looper directly rather than through the handler, and
     * sThreadLocal.remove clears only the calling thread's value.
     */
    fun clean() {
        sThreadLocal.remove()
        mHandlerThread?.quitSafely()
        mHandlerThread = null
    }

}
