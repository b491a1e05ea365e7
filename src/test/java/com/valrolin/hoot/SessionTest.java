/*
 * Robolectric tests of the signed-in session and its socket. A sign-in is stored by SessionManager
 * and used again at the next start. Chat and heart events pass through the server between the app
 * and a second socket client. A socket that the network drops is replaced, and the new one rejoins
 * its broadcast's room.
 */
package com.valrolin.hoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valrolin.hoot.activities.LoginActivity;
import com.valrolin.hoot.activities.MainActivity;
import com.valrolin.hoot.activities.VideoActivity;
import com.valrolin.hoot.utilities.SessionManager;

import io.socket.SocketIO;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class SessionTest extends HootTestBase {

    @Test
    public void signInIsStoredAndRememberedAtTheNextStart() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Tapping the Facebook button signs in and moves on to MainActivity, leaving an id and
        // user info in SessionManager.
        login.findViewById(R.id.facebook_login).performClick();
        next(login, MainActivity.class);
        String id = SessionManager.getID();
        assertNotNull(id);
        assertTrue(SessionManager.isFacebookLogin());
        assertTrue(!SessionManager.isTwitterLogin());
        String username = SessionManager.getUserInfo().getString("username");

        SessionManager.setUserInfo(null);  // a new process keeps only what SessionManager stored
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a stored session, LoginActivity shows no sign-in buttons and goes straight on to
        // the main screen.
        assertNull("no sign-in screen", again.findViewById(R.id.twitter_login));
        next(again, MainActivity.class);
        // The id and username come back from what SessionManager stored, not from memory.
        assertEquals(id, SessionManager.getID());
        assertEquals(username, SessionManager.getUserInfo().getString("username"));
    }

    @Test
    public void roomEventsPassBothWaysThroughTheServer() throws Exception {
        MainActivity main = startApp();
        waitFor("socket", SessionManager::isSocketConnected);
        JSONObject broadcast = liveBroadcastOf("guest1", "Room test");
        // The second client's reader thread adds to this list while waitFor reads it, so a
        // copy-on-write list is used.
        List<String> heard = new CopyOnWriteArrayList<>();
        // A second client in the broadcast's room, joined by stream_key, records each event it
        // hears as a string that starts with the event's name.
        SocketIO other = listen(broadcast.getString("stream_key"), heard);
        main.openBroadcast(broadcast.getString("newshort"));
        VideoActivity video = next(main, VideoActivity.class);

        // The type button shows the chat box; the send button posts its text to the room.
        video.findViewById(R.id.type).performClick();
        ((EditText) video.findViewById(R.id.chat_box)).setText("hello room");
        video.findViewById(R.id.send_message).performClick();
        waitFor("the other client hears the chat", () -> heard.stream().anyMatch(e -> e.startsWith("new_message") && e.contains("hello room")));

        FrameLayout root = video.findViewById(R.id.video_root);
        // Records each view added to the video's root, so a heart that the app draws can be
        // counted.
        List<View> hearts = addedTo(root);
        request("http://streamsite.example/", new JSONObject().put("action", "heart").put("twitter_id", "guest1")
                .put("broadcast_id", broadcast.getString("broadcast_id")));
        waitFor("the app shows the other's heart", () -> hearts.size() == 1);
        // The extra client is closed so its reader thread does not outlive the test.
        other.disconnect();
    }

    @Test
    public void droppedSocketReconnectsAndRejoinsItsRoom() throws Exception {
        MainActivity main = startApp();
        waitFor("socket", SessionManager::isSocketConnected);
        JSONObject broadcast = liveBroadcastOf("guest2", "Reconnect test");
        main.openBroadcast(broadcast.getString("newshort"));
        VideoActivity video = next(main, VideoActivity.class);
        ListView chats = video.findViewById(R.id.chat_list);

        // Reflection reaches SessionManager's private socket and the stub's open GET;
        // disconnecting that connection ends the reader loop as a dropped network would, and the
        // reader then reports onDisconnect because disconnect() was never called.
        Object socket = ReflectionHelpers.getStaticField(SessionManager.class, "socket");
        ((HttpURLConnection) ReflectionHelpers.getField(socket, "mStream")).disconnect();  // the network drops it
        // A new socket object must be connected before the chat is sent.
        waitFor("a new socket", () -> SessionManager.isSocketConnected()
                && ReflectionHelpers.getStaticField(SessionManager.class, "socket") != socket);
        // Gives the new socket time to rejoin the room, which the chat arriving then proves.
        Thread.sleep(500);
        request("http://streamsite.example/chat", new JSONObject().put("twitter_id", "guest2").put("message", "still here?")
                .put("broadcast_id", broadcast.getString("broadcast_id")));
        waitFor("the chat after reconnecting", () -> chats.getAdapter() != null && chats.getAdapter().getCount() == 1);
        assertNotSame(socket, ReflectionHelpers.getStaticField(SessionManager.class, "socket"));
    }
}
