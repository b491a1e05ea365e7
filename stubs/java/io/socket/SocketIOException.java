/*
 * Stand-in for socket.io-java-client's io.socket API (not served by any registry): only what
 * Hoot's SessionManager uses, talking to the stand-in server in stubs/server.
 */
package io.socket;

public class SocketIOException extends Exception {
    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
