/*
 * Drives the broadcasting screen end to end under Robolectric. The app is started, the broadcast
 * menu item opens BroadcastActivity, and the fragment's camera preview, toggles, start and stop
 * are exercised through their buttons. Before each test, a shadow device with a back camera, a
 * front camera and a microphone is set up. Results are checked in the views, through separate HTTP
 * requests, and through a second socket client that acts as a viewer. waitFor runs the main looper
 * until the app's threads catch up.
 */
package com.valrolin.hoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valrolin.hoot.activities.BroadcastActivity;
import com.valrolin.hoot.activities.MainActivity;
import com.valrolin.hoot.fragments.BroadcastFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.SocketIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BroadcastTest extends HootTestBase {

    /** How long the microphone takes to fill a read; below 0, the read's length in real time. */
    long millisPerRead = -1;

    /** The device: a back and a front camera, and a microphone that hears silence. */
    @Before
    public void setUpDevice() {
        // Clearing first leaves exactly these two cameras, whose ids equal their facing constants.
        // The switch test compares those ids against getLastOpenedCameraId.
        ShadowCamera.clearCameraInfo();
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // A negative millisPerRead paces each read by its size. For example, 4410
                    // shorts sleep 4410 * 1000 / 44100 = 100 ms. A test can set a fixed delay
                    // instead.
                    Thread.sleep(millisPerRead >= 0 ? millisPerRead : size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The buffer is left untouched, yet each read reports the full size as filled.
                return size;
            }
        });
    }

    static BroadcastActivity goLive() {
        MainActivity main = startApp();
        // The broadcast screen is reached through the main screen's menu, as a user would reach
        // it.
        MainScreenTest.menu(main).performIdentifierAction(R.id.action_broadcast, 0);
        BroadcastActivity activity = next(main, BroadcastActivity.class);
        FrameLayout root = (FrameLayout) fragment(activity).getView();
        // The camera preview becomes the root's first child only some time after the fragment is
        // created, so the test waits for it.
        waitFor("camera view", () -> root.getChildAt(0) instanceof SurfaceView);
        // the device lays out the preview's surface
        shadowOf((SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 480, 800);
        return activity;
    }

    static BroadcastFragment fragment(BroadcastActivity activity) {
        // The activity adds its fragment to android.R.id.content, so the fragment is found by that
        // id.
        return (BroadcastFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static Camera camera(BroadcastActivity activity) {
        return ReflectionHelpers.getField(fragment(activity), "mCameraDevice");
    }

    /** Starts the broadcast with a title, and the camera's frames while it is live. */
    static JSONObject start(BroadcastActivity activity, String title) throws Exception {
        BroadcastFragment fragment = fragment(activity);
        // The stream key is set on another thread, so the start press waits until it is present.
        waitFor("broadcast set up without Play services", () -> fragment.getStreamKey() != null);
        ((EditText) fragment.getView().findViewById(R.id.broadcast_title)).setText(title);
        fragment.getView().findViewById(R.id.start_broadcast_button_splash).performClick();
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 10; i++) {
            // Each fake frame is width * height * 3 / 2 bytes; for example, 640x480 gives 460800.
            // Ten frames 50 ms apart reach the camera's callback while the broadcast is live.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            Thread.sleep(50);
        }
        // The broadcast is then looked up as another user would see it, using the newshort the
        // fragment received for it.
        JSONObject load = new JSONObject().put("action", "loadBroadcast").put("twitter_id", "watcher")
                .put("newshort", ReflectionHelpers.<JSONObject>getField(fragment, "mJSONInfo").getString("newshort"));
        return request("http://hoot.example/", load).getJSONObject("broadcast");
    }

    @Test
    public void cameraPreviewsSwitchesAndFlashes() {
        BroadcastActivity activity = goLive();
        View root = fragment(activity).getView();
        waitFor("preview", () -> shadowOf(camera(activity)).isPreviewing());
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        assertTrue(camera(activity).getParameters().getSupportedPreviewSizes().contains(size));
        // The chosen preview size must be one the camera offers, and no larger than 518400 pixels.
        assertTrue(size.width * size.height <= 518400);

        root.findViewById(R.id.switch_camera).performClick();
        // The live screen's switch button moves to the front camera, whose flash button is
        // invisible. The splash screen's own switch button moves back.
        waitFor("front camera", () -> ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.flash).getVisibility());
        root.findViewById(R.id.switch_camera_splash).performClick();
        waitFor("back camera", () -> ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK);
        assertEquals(View.VISIBLE, root.findViewById(R.id.flash).getVisibility());
        root.findViewById(R.id.flash).performClick();
        // Each flash press swaps the button's drawable, so two presses return it to off.
        assertEquals(R.drawable.ic_flash_on_white_36dp, shadowOf(root.findViewById(R.id.flash).getBackground()).getCreatedFromResId());
        root.findViewById(R.id.flash).performClick();
        assertEquals(R.drawable.ic_flash_off_white_36dp, shadowOf(root.findViewById(R.id.flash).getBackground()).getCreatedFromResId());
    }

    @Test
    public void locationAndPrivacyTogglesGoWithTheTitle() throws Exception {
        BroadcastActivity activity = goLive();
        View root = fragment(activity).getView();
        root.findViewById(R.id.location).performClick();
        // Location and privacy are set before start, so the broadcast begins private.
        assertEquals(R.drawable.ic_location_on_white_36dp, shadowOf(root.findViewById(R.id.location).getBackground()).getCreatedFromResId());
        root.findViewById(R.id.privacy).performClick();
        assertEquals(R.drawable.ic_lock_white_36dp, shadowOf(root.findViewById(R.id.privacy).getBackground()).getCreatedFromResId());

        JSONObject broadcast = start(activity, "Private one");
        assertTrue(broadcast.getBoolean("is_live"));
        JSONObject search = request("http://hoot.example?action=searchBroadcasts&q=Private+one", null);
        // A search for the exact title finds nothing, because the broadcast is private.
        assertEquals("a private broadcast is not listed", 0, search.getJSONArray("results").length());
        root.findViewById(R.id.stop_broadcast).performClick();
    }

    @Test
    public void startStreamsToTheServerAndStopEndsTheBroadcast() throws Exception {
        // Each microphone read takes 500 ms, in place of its real-time length.
        millisPerRead = 500;
        BroadcastActivity activity = goLive();
        JSONObject broadcast = start(activity, "Live from the test");
        List<String> heard = new CopyOnWriteArrayList<>();
        // The viewer socket joins the room named after the broadcast, so the broadcast_done event
        // it receives later can be checked.
        SocketIO viewer = listen(broadcast.getString("name"), heard);
        // The first entry of the live list must be this broadcast.
        JSONObject first = request("http://hoot.example?action=loadLiveStreamsNew", null).getJSONArray("livestreams").getJSONObject(0);
        assertEquals("Live from the test", first.getString("title"));
        assertTrue(first.getBoolean("is_live"));
        InputStream watch = new URL(first.getString("url")).openStream();
        // A viewer opening the stream's url gets data that starts with the three FLV signature
        // bytes.
        assertEquals("FLV", new String(watch.readNBytes(3)));

        fragment(activity).getView().findViewById(R.id.stop_broadcast).performClick();
        assertTrue(activity.isFinishing());
        // By the time the click returns, stop must have finished the activity, dropped the
        // recorder and ended the audio thread.
        assertNull(ReflectionHelpers.getField(fragment(activity), "recorder"));
        assertFalse("the audio thread ended first", ReflectionHelpers.<Thread>getField(fragment(activity), "audioThread").isAlive());
        waitFor("broadcast_done", () -> heard.stream().anyMatch(e -> e.startsWith("broadcast_done")));
        // Reading to the end shows the server closed the stream after the stop.
        watch.readAllBytes();  // the stream ends
        watch.close();
        viewer.disconnect();
    }

    @Test
    public void aStartThatCannotReachTheStreamServerKeepsTheStartScreen() throws Exception {
        BroadcastActivity activity = goLive();
        BroadcastFragment fragment = fragment(activity);
        waitFor("broadcast set up", () -> fragment.getStreamKey() != null);
        // the stream server is down: nothing listens where the broadcast is to go
        ReflectionHelpers.setField(fragment, "ffmpeg_link", "http://localhost:1/live/" + fragment.getStreamKey());
        fragment.getView().findViewById(R.id.start_broadcast_button_splash).performClick();
        assertEquals("Could not start the broadcast", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.start_broadcast_splash).getVisibility());
    }

    @Test
    public void whileLiveTheRoomShowsAndShareOpens() throws Exception {
        BroadcastActivity activity = goLive();
        BroadcastFragment fragment = fragment(activity);
        FrameLayout root = (FrameLayout) fragment.getView();
        root.findViewById(R.id.share).performClick();
        // Before start there is nothing to share, so pressing share only shows a toast.
        assertEquals("Start a broadcast to share!", ShadowToast.getTextOfLatestToast());
        JSONObject broadcast = start(activity, "Talk to me");
        ListView chats = root.findViewById(R.id.chat_list);
        ((EditText) root.findViewById(R.id.chat_box)).setText("hello viewers");
        root.findViewById(R.id.send_message).performClick();
        // The sent message appears as the chat list's single entry.
        waitFor("own chat", () -> chats.getAdapter() != null && chats.getAdapter().getCount() == 1);

        // This is another user's id for this broadcast. It is copied for each action, so the two
        // requests do not share one object.
        JSONObject other = new JSONObject().put("twitter_id", "fan").put("broadcast_id", broadcast.getString("broadcast_id"));
        request("http://streamsite.example/", new JSONObject(other.toString()).put("action", "add_viewer"));
        RecyclerView viewers = root.findViewById(R.id.viewers);
        waitFor("viewer", () -> viewers.getAdapter() != null && viewers.getAdapter().getItemCount() == 1);
        // Hearts arrive as views added to the root, so the listener is installed before the heart
        // request is sent.
        List<View> hearts = addedTo(root);
        request("http://streamsite.example/", new JSONObject(other.toString()).put("action", "heart"));
        waitFor("heart", () -> hearts.size() == 1);

        root.findViewById(R.id.share).performClick();
        // The dialog is found through the framework fragment manager under the tag
        // fragment_share_chooser.
        waitFor("share dialog", () -> activity.getFragmentManager().findFragmentByTag("fragment_share_chooser") != null);
        root.findViewById(R.id.stop_broadcast).performClick();
    }
}
