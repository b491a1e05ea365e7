/*
 * Receives Messages posted by SessionManager's socket callbacks and routes each one to the
 * activity that HootApplication reports as current. The what code picks the event: 0 is a new
 * broadcast, 1 a chat message, 2 a viewer, 3 the end of a broadcast and 4 a heart, matching the
 * codes set in SessionManager. For codes 1 to 4, obj carries the event's JSONObject. A message
 * whose activity code matches no branch is only logged and then dropped.
 */
package com.valrolin.hoot.handlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valrolin.hoot.activities.BroadcastActivity;
import com.valrolin.hoot.activities.MainActivity;
import com.valrolin.hoot.activities.VideoActivity;
import com.valrolin.hoot.global.HootApplication;

import org.json.JSONObject;

public class SocketHandler extends Handler {
    private static final String TAG = "SocketHandler";

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        Log.w(TAG, "handleMessage: message.what=" + message.what);
        // Activity code 0 is cast to MainActivity, 1 to VideoActivity and 2 to BroadcastActivity,
        // so the stored code and the stored activity must agree or the cast throws.
        int currentActivityEnum = HootApplication.getCurrentActivityEnum();
        Activity currentActivity = HootApplication.getCurrentActivity();
        if (message.what == 0) {
            Log.w(TAG, "Handler recieved new new broadcast");
            // A new broadcast carries no payload, so the main screen reloads its stream list
            // instead.
            if (currentActivityEnum == 0) {  // main activity
                ((MainActivity) currentActivity).newLoadStreamsAsyncTaskInstance();
            }
        } else if (message.what == 1) {
            Log.w(TAG, "Handler recieved new chat message");
            if (currentActivityEnum == 1) {  // video activity
                ((VideoActivity) currentActivity).loadNewChatInfo((JSONObject) message.obj);
            } else if (currentActivityEnum == 2) {
                ((BroadcastActivity) currentActivity).loadNewChatInfo((JSONObject) message.obj);
            }
        } else if (message.what == 2) {
            Log.w(TAG, "Handler recieved new chat message");
            if (currentActivityEnum == 1) {  // video activity
                ((VideoActivity) currentActivity).loadNewViewerInfo((JSONObject) message.obj);
            } else if (currentActivityEnum == 2) {
                ((BroadcastActivity) currentActivity).loadNewViewerInfo((JSONObject) message.obj);
            }
        } else if (message.what == 3) {
            // The end of a broadcast is delivered only to a VideoActivity, and a BroadcastActivity
            // ignores it.
            Log.w(TAG, "Handler recieved broadcast done");
            if (currentActivityEnum == 1) {  // video activity
                ((VideoActivity) currentActivity).broadcastDone((JSONObject) message.obj);
            }
        } else if (message.what == 4) {
            // Hearts reach both viewer and broadcaster screens with the same JSONObject.
            Log.w(TAG, "Handler recieved heart");
            if (currentActivityEnum == 1) { // video activity
                ((VideoActivity) currentActivity).receiveHeart((JSONObject) message.obj);
            } else if (currentActivityEnum == 2) {
                ((BroadcastActivity) currentActivity).receiveHeart((JSONObject) message.obj);
            }
        }

    }
}
