package com.dratevio.school.ioSocket

import android.content.Intent
import com.dratevio.school.server.Server
import com.dratevio.school.start.Host
import com.dratevio.school.weex.WeexActivity
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/**
 * The broadcast page links the class socket; messages reach the page, and after the server closes the
 * connection the app reconnects; a close straight followed by a new link opens a new connection. The JDK's TLS
 * (not Conscrypt) reads the stand-in's trust store when the app builds its SSL context.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SocketTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            Server.trustSocket()
            Host.startServer()
        }
    }

    @After
    fun close() = SocketManager.disConnect()

    private fun messages(page: WeexActivity) = Host.page(page).firedEvents.map { it.data.toString() }

    @Test
    fun connectsWithClassIdReconnectsAndHandsMessagesToTheBroadcastPage() {
        val app = RuntimeEnvironment.getApplication()
        val page = Host.launch(Intent(app, WeexActivity::class.java)
            .putExtra("uri", "file://" + app.filesDir + "/broadcast/static/js/broadcast.js").putExtra("page_name", "broadcast")) as WeexActivity
        val link = """{"action":"socket_link","data":{"wss":"${Host.server.wsUrl()}","query":{"class_id":"112"}}}"""
        Host.call(page, "broadcast", link)
        Host.waitFor("the queued message") { messages(page).any { it.contains("请同学们到操场集合") } }
        // the server drops the connection; the 10 s check reconnects
        val socket = Server::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(Host.server) as WebSocketServer
        socket.connections.forEach { it.close() }
        Host.waitFor("the close") { socket.connections.none { it.isOpen } }
        // open, and joined to its class by ClassSocket.onOpen
        Host.waitFor("the reconnect", 30000, 500) { socket.connections.any { it.isOpen && it.getAttachment<String>() == "112" } }
        Host.server.sendToClass("112", "{\"type\":\"broadcast\",\"content\":\"放学\"}")
        Host.waitFor("the new message") { messages(page).any { it.contains("放学") } }

        // the page closes the socket and links it again at once: a new connection carries the class's messages
        val before = socket.connections.toSet()
        Host.call(page, "broadcast", """{"action":"socket_close"}""")
        Host.call(page, "broadcast", link)
        Host.waitFor("the new link") { socket.connections.any { it !in before && it.isOpen && it.getAttachment<String>() == "112" } }
        Host.server.sendToClass("112", "{\"type\":\"broadcast\",\"content\":\"上课\"}")
        Host.waitFor("the message after the new link") { messages(page).any { it.contains("上课") } }
    }
}
