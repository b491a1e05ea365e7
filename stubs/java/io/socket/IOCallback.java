/*
 * Stand-in for socket.io-java-client's io.socket API (not served by any registry): only what
 * Hoot's SessionManager uses, talking to the stand-in server in stubs/server.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
