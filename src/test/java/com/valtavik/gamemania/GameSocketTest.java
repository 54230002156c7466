/*
 * Checks that GameSocket turns WebSocket events into script calls on one fixed client object, read
 * back from the log lines captured under tag ConchJNI. A local server on a free port sends two
 * frames on open and records what the client sends. The first test walks through open, two
 * messages, a send and a close in order. The second test routes a malformed URL and a refused port
 * to errorHandler.
 */
package com.valtavik.gamemania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameSocketTest {
    private static final String CLIENT = "com.gamemania.main.net.SocketManager.inst.client.";
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    /**
     * Polls up to 200 times at 25 ms each, about 5 s, because socket events arrive on other
     * threads. Log entries accumulate within a test, so index counts the script calls made so far.
     */
    private String script(int index) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ConchJNI");
            if (logs.size() > index) return logs.get(index).msg;
            Thread.sleep(25);
        }
        throw new AssertionError("no script " + index);
    }

    @Test
    public void bridgesServerToGameScript() throws Exception {
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // Leading spaces and the trailing newline are trimmed. Quotes and the apostrophe
                // are backslash-escaped inside the single-quoted argument, and the inner newline
                // of the next frame becomes a backslash-n.
                conn.send("  {\"msg\":\"it's\"}\n");
                conn.send("line1\nline2");
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
                received.add(message);
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
            }
        };
        server.start();
        // Port 0 lets the OS choose a port; the loop waits until the bound port is known.
        for (int i = 0; i < 200 && server.getPort() == 0; i++) Thread.sleep(25);
        GameSocket socket = new GameSocket();
        socket.connect("ws://127.0.0.1:" + server.getPort());

        assertEquals("RunJS " + CLIENT + "openHandler()", script(0));
        assertEquals("RunJS " + CLIENT + "messageHandler('{\\\"msg\\\":\\\"it\\'s\\\"}')", script(1));
        assertEquals("RunJS " + CLIENT + "messageHandler('line1\\nline2')", script(2));
        socket.send("bet 5");
        assertEquals("bet 5", received.poll(5, TimeUnit.SECONDS));
        socket.close();
        assertEquals("RunJS " + CLIENT + "closeHandler()", script(3));
        server.stop();
    }

    @Test
    public void badUrlAndRefusedPortReachErrorHandler() throws Exception {
        new GameSocket().connect("ws://bad host");
        assertTrue(script(0), script(0).startsWith("RunJS " + CLIENT + "errorHandler('Illegal character"));
        int port;
        // Closing this socket frees the port, so nothing listens there and the connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new GameSocket().connect("ws://127.0.0.1:" + port);
        assertTrue(script(1), script(1).startsWith("RunJS " + CLIENT + "errorHandler('Connection refused"));
    }
}
