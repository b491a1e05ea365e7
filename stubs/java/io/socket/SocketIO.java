/*
 * Stand-in for socket.io-java-client's io.socket API (not served by any registry): only what
 * Hoot's SessionManager uses. It talks to the stand-in server in stubs/server: one long GET on
 * the socket's URL streams the server's messages as JSON lines (the first names the socket's
 * sid), and each emit or send is a POST to the same URL with that sid, sent in order on a
 * thread of its own.
 */
package io.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIO {
    private final URL mUrl;
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private volatile HttpURLConnection mStream;
    private volatile String mSid;
    private volatile boolean mClosed;

    public SocketIO(String url) throws MalformedURLException {
        mUrl = new URL(url);
    }

    /** Opens the socket; the callback hears onConnect, then each message, then onDisconnect. */
    public void connect(final IOCallback callback) {
        // In this stub the handshake GET and the read of its first line run on the caller's
        // thread, so connect blocks until the server answers or fails and a failure reaches only
        // onError, with no onDisconnect; the socket.io-java-client connects in the background
        // instead.
        final BufferedReader reader;
        try {
            mStream = (HttpURLConnection) mUrl.openConnection();
            mStream.setReadTimeout(30000);
            reader = new BufferedReader(new InputStreamReader(mStream.getInputStream(), StandardCharsets.UTF_8));
            mSid = new JSONObject(reader.readLine()).getString("sid");
        } catch (IOException | JSONException | NullPointerException e) {
            callback.onError(new SocketIOException("Error while handshaking: " + e, e));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onConnect();
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (!line.isEmpty()) {
                            dispatch(new JSONObject(line), callback);
                        }
                    }
                } catch (IOException | JSONException e) {
                    if (!mClosed) {
                        callback.onError(new SocketIOException("Error while reading: " + e, e));
                    }
                }
                mSid = null;
                if (!mClosed) {
                    callback.onDisconnect();
                }
            }
        }, "SocketIO reader").start();
    }

    private void dispatch(JSONObject message, IOCallback callback) throws JSONException {
        if (message.has("event")) {
            JSONArray array = message.getJSONArray("args");
            Object[] args = new Object[array.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = array.get(i);
            }
            callback.on(message.getString("event"), null, args);
        } else if (message.get("message") instanceof JSONObject) {
            callback.onMessage(message.getJSONObject("message"), null);
        } else {
            callback.onMessage(message.getString("message"), null);
        }
    }

    public void emit(String event, Object... args) {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        try {
            post(new JSONObject().put("event", event).put("args", array));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void send(String message) {
        try {
            post(new JSONObject().put("message", message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void post(final JSONObject message) {
        final String sid = mSid;
        if (sid == null) {
            return;  // not connected: dropped
        }
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(mUrl + "?sid=" + sid).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(message.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void disconnect() {
        mClosed = true;
        mSid = null;
        if (mStream != null) {
            mStream.disconnect();
        }
    }

    public boolean isConnected() {
        return mSid != null;
    }
}
