package com.valrolin.hoot.global;

import android.app.Activity;
import android.app.Application;

/**
 * Holds the screen in front (Utils.post and SocketHandler read it) and whether the
 * broadcast being watched is live.
 */
public class HootApplication extends Application {
    // MainActivity = 0, VideoActivity = 1, BroadcastActivity = 2, LoginActivity = 3
    private static Activity sCurrentActivity;
    private static int sCurrentActivityEnum = -1;
    private static boolean sIsBroadcastLive;

    public static void setCurrentActivity(Activity activity, int activityEnum) {
        sCurrentActivity = activity;
        sCurrentActivityEnum = activityEnum;
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    public static int getCurrentActivityEnum() {
        return sCurrentActivityEnum;
    }

    public static void setIsBroadcastLive(boolean isBroadcastLive) {
        sIsBroadcastLive = isBroadcastLive;
    }
}
