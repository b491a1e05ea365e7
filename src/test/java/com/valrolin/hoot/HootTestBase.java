package com.valrolin.hoot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.valrolin.hoot.activities.LoginActivity;
import com.valrolin.hoot.activities.MainActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * The host's part, as a device would do it: starts activities that the app asks for, runs the
 * main looper while the app's threads talk to the stand-in server (stubs/server, reached
 * through the http.proxyHost setting that the build passes).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class HootTestBase {

    /** The build starts the stand-in server beside the tests: wait until it listens. */
    @BeforeClass
    public static void waitForServer() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("localhost", Integer.getInteger("http.proxyPort"))) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void setUpHost() {
        // Robolectric's bindService hands the Facebook SDK's ad-id service a null binder
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
    }

    /** Runs the main looper until the condition holds, or fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that from asked for, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] intent = new Intent[1];
        waitFor("start of " + type.getSimpleName(),
                () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue("started " + intent[0], intent[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** The launcher, signed in with Twitter, up to the main screen with its grid loaded. */
    public static MainActivity startApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (login.findViewById(R.id.twitter_login) != null) {
            login.findViewById(R.id.twitter_login).performClick();
        }
        MainActivity main = next(login, MainActivity.class);
        waitFor("streams", () -> grid(main) != null && grid(main).getCount() > 0);
        return main;
    }

    public static GridView grid(MainActivity main) {
        return (GridView) ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getChildAt(0);
    }

    /** The views that are added to root from now on, kept after they are removed. */
    public static List<View> addedTo(ViewGroup root) {
        List<View> added = new CopyOnWriteArrayList<>();
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return added;
    }

    /** A request to the stand-in server from someone else than the app. */
    public static JSONObject request(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        return new JSONObject(new String((code < 400 ? connection.getInputStream() : connection.getErrorStream())
                .readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A broadcast that another Twitter user has set up and made live. */
    public static JSONObject liveBroadcastOf(String twitterId, String title) throws Exception {
        JSONObject broadcast = request("http://api.example/", new JSONObject().put("action", "getBroadcastID")
                .put("twitter_id", twitterId).put("w", 320).put("h", 240));
        request("http://api.example/", new JSONObject().put("action", "updateBroadcastTitle").put("title", title)
                .put("twitter_id", twitterId).put("broadcast_id", broadcast.getString("broadcast_id")));
        return broadcast;
    }

    /** A second socket client in a room: what the server sends it lands in heard. */
    public static SocketIO listen(String room, List<String> heard) throws Exception {
        SocketIO other = new SocketIO("http://stream-service.example:80/broadcast");
        other.connect(new IOCallback() {
            @Override
            public void onConnect() {
                try {
                    other.emit("joinroom", new JSONObject().put("room", room));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void on(String event, IOAcknowledge ack, Object... args) {
                heard.add(event + " " + args[0]);
            }

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onMessage(String data, IOAcknowledge ack) {
            }

            @Override
            public void onMessage(JSONObject json, IOAcknowledge ack) {
            }

            @Override
            public void onError(SocketIOException e) {
                heard.add("error " + e);
            }
        });
        Thread.sleep(300);  // the joinroom is sent on a thread of its own
        return other;
    }
}
