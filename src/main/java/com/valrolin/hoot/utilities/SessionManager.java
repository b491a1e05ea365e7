/*
 * Keeps login state in the HootPref shared preferences and runs the app's single Socket.IO
 * connection, all through static members. getInstance binds the preferences to a context, so it
 * must run before any preference getter or setter. connectSocket opens the socket on a worker
 * thread, maps each server event to a Message what code and posts it to the given Handler, where
 * SocketHandler dispatches it. The same callbacks reconnect after a disconnect and rejoin the room
 * stored by joinRoom. Room calls use the static socket field, which stays null until the worker
 * has created it.
 */
package com.valrolin.hoot.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    public static final String TAG = "SessionManager";
    // Shared Preferences
    static SharedPreferences pref;
    // Editor for Shared preferences
    static SharedPreferences.Editor editor;
    // Context
    static Context _context;
    // Shared pref mode
    static int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "HootPref";

    /**
     * This is one shared instance, but its methods are static, so it only serves as a receiver for
     * instance-style calls.
     */
    private static SessionManager sessionManager = new SessionManager();

    public static final String KEY_ID = "id";

    public static final String IS_FACEBOOK_LOGIN = "is_twitter";
    public static final String IS_TWITTER_LOGIN = "is_facebook";

    public static final String TWITTER_USERNAME = "twitter_username";

    /**
     * User info lives only in memory and is lost when the process ends, unlike the id and login
     * flags, which persist.
     */
    static JSONObject sUserInfo;

    private static SocketIO socket = null;

    /**
     * Each call rebinds pref and editor to the latest context. Until the first call both are null,
     * and every preference method throws NullPointerException.
     */
    private static void set(Context context){
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public static SessionManager getInstance (Context context) {
        set(context);
        return sessionManager;
    }

    /**
     * commit writes synchronously, blocking the caller until the preference file is saved.
     */
    public static void setID(String id) {
        editor.putString(KEY_ID, id);
        editor.commit();
    }

    /**
     * Returns null when no id has been stored.
     */
    public static String getID() {
        return pref.getString(KEY_ID, null);
    }

    public static void setIsTwitterLogin(boolean isTwitterLogin) {
        editor.putBoolean(IS_TWITTER_LOGIN, isTwitterLogin);
        editor.commit();
    }

    public static void setIsFacebookLogin(boolean isFacebookLogin) {
        editor.putBoolean(IS_FACEBOOK_LOGIN, isFacebookLogin);
        editor.commit();
    }

    public static boolean isTwitterLogin() {
        return pref.getBoolean(IS_TWITTER_LOGIN, false);
    }

    public static boolean isFacebookLogin() {
        return pref.getBoolean(IS_FACEBOOK_LOGIN, false);
    }

    public static void setUserInfo(JSONObject userInfo) {
        sUserInfo = userInfo;
    }

    public static JSONObject getUserInfo() {
        return sUserInfo;
    }

    /**
     * Each call starts a new thread and a new SocketIO, overwriting the static socket. The
     * reconnects below call this method again with the same handler.
     */
    public static void connectSocket(final Handler handler) {
        Thread worker = new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                   socket = new SocketIO("http://stream-service.example:80/broadcast");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                Log.w(TAG, String.valueOf(socket));
                socket.connect(new IOCallback()
                {
                    @Override
                    public void onMessage(JSONObject json, IOAcknowledge ack) {
                        try {
                            System.out.println("Server said:" + json.toString(2));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onMessage(String data, IOAcknowledge ack) {
                        Log.w(TAG, "Server said: " + data);
                    }

                    @Override
                    public void onError(SocketIOException socketIOException) {
                        Log.e(TAG, "a Socket Error occured: " + socketIOException.getMessage());
                        // Only errors whose message ends in "+0" tear the socket down and
                        // reconnect. Any other error is logged and leaves the connection as it is.
                        if (socketIOException.getMessage().endsWith("+0")) {
                            socket.disconnect();
                            socket = null;
                            connectSocket(handler);
                        }
                        socketIOException.printStackTrace();
                    }

                    @Override
                    public void onDisconnect() {
                        Log.w(TAG, "Connection terminated.");
                        // Every disconnect clears the socket and reconnects at once, with no delay
                        // and no retry limit.
                        socket = null;
                        connectSocket(handler);
                    }

                    @Override
                    public void onConnect() {
                        Log.w(TAG, "Connection established");
                        try {
                            // Registers the stored id on each connect, including reconnects. The
                            // remembered room, if there is one, is then joined again on the new
                            // socket.
                            socket.emit("add-user", new JSONObject().put("username", sessionManager.getID()));
                            // rejoin the room after a dropped connection, once the new socket is up
                            if (mRoomName != null)
                                joinRoom(mRoomName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void on(String event, IOAcknowledge ack, Object... args) {
                        Log.w(TAG, "Server triggered event '" + event + "'");
                        // obtainMessage leaves what at 0, so an event not listed below is still
                        // sent with a null obj and handled as code 0, like new_broadcast.
                        Message message = handler.obtainMessage();
                        if (event.equals("new_broadcast")) {
                            message.what = 0;
                        } else if (event.equals("new_message")) {
                            message.what = 1;
                            // obj is the event's first argument as a JSONObject, or null when the
                            // event had no arguments.
                            message.obj = sessionManager.getJSONFromSocketEvent(args);
                        } else if (event.equals("new_viewer")) {
                            message.what = 2;
                            message.obj = sessionManager.getJSONFromSocketEvent(args);
                        } else if (event.equals("broadcast_done")) {
                            message.what = 3;
                            message.obj = sessionManager.getJSONFromSocketEvent(args);
                        } else if (event.equals("heart")) {
                            message.what = 4;
                            message.obj = sessionManager.getJSONFromSocketEvent(args);
                        }
                        handler.sendMessage(message);
                    }

                });

                // Runs on the worker thread right after connect is called.
                socket.send("Hello Server!");
            }
        });
        worker.start();
    }

    /**
     * Takes the first event argument and casts it. A null or empty args gives null, and an
     * argument that is not a JSONObject throws ClassCastException.
     */
    private static JSONObject getJSONFromSocketEvent(Object [] args) {
        Object object = null;
        if (null != args && args.length > 0) {
            object = args[0];
        }
        return (JSONObject) object;
    }

    private static String mRoomName;
    /**
     * Only the first room is remembered, and a later call emits joinroom for the new name while
     * keeping the stored one. For example, joinRoom("a") followed by joinRoom("b") leaves
     * mRoomName at "a", so a reconnect rejoins "a" until leaveRoom clears it.
     */
    public static void joinRoom(String roomName) {
        if (mRoomName == null) {
            mRoomName = roomName;
        }
        Log.w(TAG, "joinRoom: " + roomName);
        try {
            socket.emit("joinroom",
                    new JSONObject().put("room", roomName).put("username", sessionManager.getID()) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void leaveRoom(String roomName) {
        Log.w(TAG, "leaveRoom: " + roomName);
        // Cleared before emitting, so a reconnect after this call no longer rejoins any room.
        mRoomName = null;
        try {
            socket.emit("leaveroom",
                    new JSONObject().put("room", roomName).put("username", sessionManager.getID() ));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false, without asking the library, when no socket has been created yet or a
     * disconnect has cleared it.
     */
    public static boolean isSocketConnected() {
        if (null != socket) {
            return socket.isConnected();
        }
        return false;
    }
}
