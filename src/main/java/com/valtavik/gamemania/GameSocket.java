/*
 * Bridges a WebSocket connection to the game's JavaScript. connect builds a client whose open,
 * message, close and error callbacks each call a handler of the same name on one fixed script
 * object through runJS. connect must run before send or close, because both use the client it
 * stores.
 */
package com.valtavik.gamemania;

import java.net.URI;

import layaair.game.browser.ConchJNI;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class GameSocket {
    private final static String TAG = GameSocket.class.getSimpleName();
    private WebSocketClient webSocketClient;

    public void connect(String url){
        try {
            // Static, so the limit set here applies to every Draft in the process, not just this
            // client.
            Draft.MAX_FAME_SIZE = 100000;
            webSocketClient = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    runJS("openHandler");
                }

                @Override
                public void onMessage(String message) {
                    // Escaping and then wrapping in single quotes turns the trimmed text into one
                    // JavaScript string literal, so quotes or newlines in a message cannot break
                    // the call.
                    runJS("messageHandler","'" + StringEscapeUtils.escapeEcmaScript(message.trim()) + "'");
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    runJS("closeHandler");
                }

                @Override
                public void onError(Exception ex) {
                    runJS("errorHandler","'" + StringEscapeUtils.escapeEcmaScript(ex.getMessage()) + "'");
                }
            };
            webSocketClient.connect();
        }catch (Exception e){
            // A malformed URI lands here and reaches the script through the same errorHandler as
            // socket errors.
            runJS("errorHandler","'" + StringEscapeUtils.escapeEcmaScript(e.getMessage()) + "'");
        }
    }

    public void send(String value){
        webSocketClient.send(value);
    }

    public void close(){
        webSocketClient.close();
    }

    public void runJS(String method,Object... args) {
        // With no args the join is empty, so runJS("openHandler") yields
        // "...client.openHandler()"; with the one arg 'x' it yields "...messageHandler('x')".
        String joinedArgs = StringUtils.join(args, ", ");
        String js = "com.gamemania.main.net.SocketManager.inst.client." + method + "(" + joinedArgs + ")";
        ConchJNI.RunJS(js);
    }
}
