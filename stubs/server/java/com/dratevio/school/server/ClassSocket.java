// Stand-in for the backend's class WebSocket (part of the backend stand-in, see Server): accepts a
// connection whose URL carries class_id of a seeded class and sends it the messages queued for that
// class. TLS only, as the app's SocketManager always speaks it, with a self-signed certificate for
// localhost made once per JVM by the JDK's keytool.
package com.dratevio.school.server;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

class ClassSocket extends WebSocketServer {

    static final String PASSWORD = "class-socket";
    private static Path keyStore;
    private static SSLContext ssl;
    private static final Pattern CLASS_ID = Pattern.compile("class_id=([^&, ]+)");

    private final Server server;
    private final CountDownLatch started = new CountDownLatch(1);

    private ClassSocket(Server server) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.server = server;
        setReuseAddr(true);
    }

    static ClassSocket open(Server server) throws Exception {
        ClassSocket socket = new ClassSocket(server);
        socket.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl()));
        socket.start();
        if (!socket.started.await(10, TimeUnit.SECONDS)) throw new IOException("class socket did not start");
        return socket;
    }

    /** The PKCS12 key store of the socket's certificate (password PASSWORD), made on first use. */
    static synchronized Path keyStore() throws Exception {
        if (keyStore == null) {
            Path file = Files.createTempDirectory("class-socket").resolve("socket.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-keypass", PASSWORD, "-alias", "socket", "-keyalg", "EC", "-dname", "CN=localhost",
                    "-ext", "san=dns:localhost,ip:" + InetAddress.getLoopbackAddress().getHostAddress(), "-validity", "3650")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            keyStore = file;
        }
        return keyStore;
    }

    private static synchronized SSLContext ssl() throws Exception {
        if (ssl == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore())) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD.toCharArray());
            // Trust managers are given so that no provider builds (and keeps) its default trust here.
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        }
        return ssl;
    }

    /** Sends the queued messages of a class to its open connections, if it has any. */
    synchronized void flush(String classId) {
        if (getConnections().stream().noneMatch(c -> classId.equals(c.getAttachment()) && c.isOpen())) return;
        List<String> queued = server.socketQueue.remove(classId);
        if (queued == null) return;
        for (WebSocket c : getConnections())
            if (classId.equals(c.getAttachment()) && c.isOpen()) queued.forEach(c::send);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Matcher m = CLASS_ID.matcher(handshake.getResourceDescriptor());
        String classId = m.find() ? m.group(1) : "";
        if (server.find("classes", "class_id", classId) == null) {
            conn.close(CloseFrame.POLICY_VALIDATION, "unknown class_id");
            return;
        }
        conn.setAttachment(classId);
        flush(classId);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
