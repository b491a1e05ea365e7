/*
 * Stand-in for socket.io-java-client's io.socket API (not served by any registry): only what
 * Hoot's SessionManager uses, talking to the stand-in server in stubs/server.
 */
package io.socket;

/** Handed to callbacks with each message; the stand-in server asks for no acknowledgements. */
public interface IOAcknowledge {
}
