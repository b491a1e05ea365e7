package com.valrolin.hoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrolin.hoot.activities.MainActivity;
import com.valrolin.hoot.activities.VideoActivity;
import com.valrolin.hoot.widget.VideoView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VideoTest extends HootTestBase {

    static VideoActivity watch(JSONObject broadcast) throws Exception {
        MainActivity main = startApp();
        main.openBroadcast(broadcast.getString("newshort"));
        return next(main, VideoActivity.class);
    }

    /** The broadcaster's upload of its FLV, as FFmpeg sends it. */
    static HttpURLConnection publish(JSONObject broadcast) throws Exception {
        HttpURLConnection upload = (HttpURLConnection) new URL(broadcast.getString("rtmp_broacast_url")).openConnection();
        upload.setDoOutput(true);
        upload.setChunkedStreamingMode(1024);
        OutputStream out = upload.getOutputStream();
        out.write("FLV\u0001".getBytes());
        out.flush();
        return upload;
    }

    static void endPublishing(HttpURLConnection upload) throws Exception {
        upload.getOutputStream().close();
        assertEquals(200, upload.getResponseCode());
    }

    static Dialog shownDialog(String title) {
        waitFor(title, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        return ShadowDialog.getLatestDialog();
    }

    static int chats(VideoActivity video) {
        ListView list = video.findViewById(R.id.chat_list);
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void playsTheBroadcastAndShowsBroadcastDoneAtItsEnd() throws Exception {
        JSONObject broadcast = liveBroadcastOf("caster1", "Playing now");
        HttpURLConnection upload = publish(broadcast);
        VideoActivity video = watch(broadcast);
        assertEquals("Playing now", ((TextView) video.findViewById(R.id.stream_title)).getText().toString());
        assertTrue(((TextView) video.findViewById(R.id.streamer_name)).getText().toString().endsWith("@twittercaster1:"));
        waitFor("prepared", () -> video.findViewById(R.id.buffering_indicator).getVisibility() == View.GONE
                && ((VideoView) video.findViewById(R.id.video_view)).isPlaying());
        endPublishing(upload);
        shownDialog("Broadcast Done");
    }

    @Test
    public void broadcastDoneEventShowsTheDialog() throws Exception {
        JSONObject broadcast = liveBroadcastOf("caster2", "Ending soon");
        HttpURLConnection upload = publish(broadcast);
        VideoActivity video = watch(broadcast);
        VideoView player = video.findViewById(R.id.video_view);
        waitFor("prepared", () -> player.isPlaying());
        player.pause();  // the paused player reads no further, so only the event can tell
        endPublishing(upload);
        Dialog done = shownDialog("Broadcast Done");
        assertTrue(((TextView) done.findViewById(R.id.dialog_broadcaster_name)).getText().toString().endsWith("@twittercaster2"));
    }

    @Test
    public void earlierChatsAndViewersLoadAndNewOnesAppend() throws Exception {
        JSONObject broadcast = liveBroadcastOf("caster3", "With chat");
        String id = broadcast.getString("broadcast_id");
        request("http://streamsite.example/", new JSONObject().put("action", "add_viewer").put("twitter_id", "caster3").put("broadcast_id", id));
        request("http://streamsite.example/chat", new JSONObject().put("message", "welcome").put("twitter_id", "caster3").put("broadcast_id", id));
        VideoActivity video = watch(broadcast);
        RecyclerView viewers = video.findViewById(R.id.viewers);
        waitFor("earlier chat", () -> chats(video) == 1);
        // add_viewer puts the app's user in the room: new_viewer comes back to it
        waitFor("viewers", () -> viewers.getAdapter() != null && viewers.getAdapter().getItemCount() == 2);
        request("http://streamsite.example/chat", new JSONObject().put("message", "hi all").put("twitter_id", "caster3").put("broadcast_id", id));
        waitFor("new chat", () -> chats(video) == 2);
    }

    @Test
    public void aBroadcastThatCannotBeLoadedStillShowsItsChat() throws Exception {
        MainActivity main = startApp();
        main.openBroadcast(liveBroadcastOf("caster10", "Gone").getString("newshort"));
        Intent[] intent = new Intent[1];
        waitFor("video screen asked for", () -> (intent[0] = shadowOf(main).getNextStartedActivity()) != null);
        // the server answers the screen's own load with an error
        intent[0].putExtra("broadcast_id", "no-such-broadcast");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent[0]).setup().get();
        waitFor("an empty chat list", () -> chats(video) == 0);
    }

    @Test
    public void typeAndSendPostsTheChatAndClearsTheBox() throws Exception {
        VideoActivity video = watch(liveBroadcastOf("caster4", "Chatty"));
        waitFor("chat list", () -> chats(video) == 0);
        View wrapper = video.findViewById(R.id.send_message_wrapper);
        EditText box = video.findViewById(R.id.chat_box);
        video.findViewById(R.id.type).performClick();
        assertEquals(View.VISIBLE, wrapper.getVisibility());

        video.findViewById(R.id.send_message).performClick();  // empty: nothing is said
        Thread.sleep(500);
        waitFor("the empty chat's answer", () -> true);
        box.setText("my message");
        video.findViewById(R.id.send_message).performClick();
        waitFor("own chat from the room", () -> chats(video) == 1 && box.getText().length() == 0);
        assertTrue(((JSONObject) ((ListView) video.findViewById(R.id.chat_list)).getAdapter().getItem(0))
                .getString("message").equals("my message"));
    }

    @Test
    public void doubleTapSendsAHeartAndOnlyOthersHeartsComeBack() throws Exception {
        JSONObject broadcast = liveBroadcastOf("caster5", "Hearts");
        VideoActivity video = watch(broadcast);
        FrameLayout root = video.findViewById(R.id.video_root);
        View player = video.findViewById(R.id.video_view);
        int views = root.getChildCount();
        List<View> hearts = addedTo(root);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {120, MotionEvent.ACTION_DOWN}, {170, MotionEvent.ACTION_UP}}) {
            player.dispatchTouchEvent(MotionEvent.obtain(t, t + e[0], e[1], 100, 100, 0));
        }
        assertEquals(views + 1, root.getChildCount());
        JSONObject load = new JSONObject().put("action", "loadBroadcast").put("twitter_id", "caster5").put("broadcast_id", broadcast.getString("broadcast_id"));
        waitFor("heart counted", () -> {
            try {
                return request("http://streamsite.example/", load).getJSONObject("broadcast").getInt("number_hearts") == 1;
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        request("http://streamsite.example/", new JSONObject().put("action", "heart").put("twitter_id", "caster5").put("broadcast_id", broadcast.getString("broadcast_id")));
        waitFor("the other's heart", () -> hearts.size() == 2);
        waitFor("the hearts gone once they have flown", () -> root.getChildCount() == views);
    }

    @Test
    public void starRehootAndVolume() throws Exception {
        VideoActivity video = watch(liveBroadcastOf("caster6", "Buttons"));
        video.findViewById(R.id.star).performClick();
        assertEquals("Liked", ShadowToast.getTextOfLatestToast());
        video.findViewById(R.id.rehoot).performClick();
        assertEquals("Rehooted", ShadowToast.getTextOfLatestToast());

        AudioManager audio = (AudioManager) video.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        video.findViewById(R.id.volume).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_off_white_36dp_stroke, shadowOf(video.findViewById(R.id.volume).getBackground()).getCreatedFromResId());
        video.findViewById(R.id.volume).performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("the ringer as it was", AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void shareOffersTheBroadcastsLink() throws Exception {
        JSONObject broadcast = liveBroadcastOf("caster7", "Share me");
        VideoActivity video = watch(broadcast);
        video.findViewById(R.id.share).performClick();
        waitFor("share dialog", () -> video.getFragmentManager().findFragmentByTag("fragment_share_chooser") != null);
        DialogFragment share = (DialogFragment) video.getFragmentManager().findFragmentByTag("fragment_share_chooser");
        ((AlertDialog) share.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        waitFor("chooser", () -> (started[0] = shadowOf(video).getNextStartedActivity()) != null);
        Intent chooser = started[0];
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("http://hoot.example/" + broadcast.getString("newshort")));
    }

    @Test
    public void streamInfoShowsTheStats() throws Exception {
        JSONObject broadcast = liveBroadcastOf("caster8", "Stats");
        request("http://streamsite.example/chat", new JSONObject().put("message", "one").put("twitter_id", "caster8")
                .put("broadcast_id", broadcast.getString("broadcast_id")));
        VideoActivity video = watch(broadcast);
        waitFor("viewer added", () -> ((RecyclerView) video.findViewById(R.id.viewers)).getAdapter() != null
                && ((RecyclerView) video.findViewById(R.id.viewers)).getAdapter().getItemCount() == 1);
        video.findViewById(R.id.stream_info).performClick();
        Dialog stats = shownDialog("Broadcast Stats");
        assertEquals("Viewers: 1", ((TextView) stats.findViewById(R.id.dialog_viewers)).getText().toString());
        assertEquals("Chat Messages: 1", ((TextView) stats.findViewById(R.id.dialog_chat_messages)).getText().toString());
    }

    @Test
    public void longPressTogglesTheChatAndBackLeavesTheRoom() throws Exception {
        JSONObject broadcast = liveBroadcastOf("caster9", "Quiet");
        VideoActivity video = watch(broadcast);
        View chatList = video.findViewById(R.id.chat_list);
        video.findViewById(R.id.video_root).performLongClick();
        assertEquals(View.INVISIBLE, chatList.getVisibility());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.footer_wrapper).getVisibility());
        video.findViewById(R.id.video_root).performLongClick();
        assertEquals(View.VISIBLE, chatList.getVisibility());

        JSONObject chat = new JSONObject().put("message", "still watching?").put("twitter_id", "caster9")
                .put("broadcast_id", broadcast.getString("broadcast_id"));
        request("http://streamsite.example/chat", chat);
        waitFor("chat in the room", () -> chats(video) == 1);
        video.onBackPressed();
        Thread.sleep(500);
        request("http://streamsite.example/chat", chat);
        Thread.sleep(1000);
        waitFor("the app goes on", () -> true);
        assertEquals("the room was left", 1, chats(video));
    }
}
