/*
 * Robolectric tests of the main screen: the stream grid and its paging, the refresh and search
 * menu actions, the grid adapter's order of local and server results, opening a broadcast by tap
 * or by redirect intent, reloading on a new-broadcast socket event, the update download, and the
 * go-live action. Most tests start the app through the shared base class and then poll with
 * waitFor, because server answers and socket events arrive on other threads and reach the grid
 * only after they are posted to the UI thread.
 */
package com.valrolin.hoot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valrolin.hoot.activities.BroadcastActivity;
import com.valrolin.hoot.activities.MainActivity;
import com.valrolin.hoot.activities.VideoActivity;
import com.valrolin.hoot.adapters.ThumbnailGridAdapter;
import com.valrolin.hoot.utilities.SessionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends HootTestBase {

    /**
     * Polls until the toolbar's menu holds the search item, since the menu can be filled after the
     * activity is set up; callers then act on that live menu.
     */
    static Menu menu(MainActivity main) {
        Toolbar bar = (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        waitFor("menu", () -> bar.getMenu().findItem(R.id.action_search) != null);
        return bar.getMenu();
    }

    /**
     * Grid entries are the stream records as JSON, read here by keys such as full_name, title,
     * broadcast_id and newshort.
     */
    static JSONObject item(GridView grid, int position) {
        return (JSONObject) grid.getAdapter().getItem(position);
    }

    @Test
    public void gridShowsStreamsAndLoadsMoreAtItsEnd() throws Exception {
        MainActivity main = startApp();
        GridView grid = grid(main);
        // The first page holds 50 streams.
        assertEquals(50, grid.getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals(item(grid, 0).getString("full_name"), ((TextView) row.findViewById(R.id.streamerName)).getText().toString());
        // The time label joins its parts with a spaced dash, so its presence shows the row was
        // bound from the record.
        assertTrue(((TextView) row.findViewById(R.id.timeAgo)).getText().toString().contains("  -  "));

        // The id of the last row is kept so the row at position 50 can later be shown to be new.
        String lastId = item(grid, 49).getString("broadcast_id");
        grid.setSelection(49);
        // Idling the main looper runs the callbacks of the selection, which reach the grid's end
        // and ask for the next page.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);  // the next page has come, and the UI thread has not run since
        // Still 50 after the sleep: the page that arrived off the UI thread has not yet been added
        // to the adapter's lists.
        assertEquals("the grid's lists change on the UI thread", 50, grid.getAdapter().getCount());
        waitFor("next page", () -> grid.getCount() > 50);
        assertFalse(lastId.equals(item(grid, 50).getString("broadcast_id")));
    }

    @Test
    public void refreshReloadsWithTheProgressDialog() {
        MainActivity main = startApp();
        menu(main).performIdentifierAction(R.id.action_refresh, 0);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading Streams...", shadowOf(dialog).getMessage().toString());
        // Done only when the dialog is gone and the grid again holds a full first page of 50.
        waitFor("reloaded", () -> !dialog.isShowing() && grid(main).getCount() == 50);
    }

    @Test
    public void searchFiltersLocallyAddsServerResultsAndCloses() throws Exception {
        MainActivity main = startApp();
        GridView grid = grid(main);
        MenuItem search = menu(main).findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();

        searchView.setQuery("Broadcast 5", false);
        // local matches are 50 to 59; the server's follow, with Broadcast 5 among them
        waitFor("server results", () -> grid.getCount() == 21);
        // Every shown title, the server's included, must start with the query.
        for (int i = 0; i < grid.getCount(); i++) {
            assertTrue(item(grid, i).getString("title").startsWith("Broadcast 5"));
        }
        // A query with no match empties the grid; asking the first query again brings back the
        // same 21, so nothing is left over from the empty search.
        searchView.setQuery("no such broadcast", false);
        waitFor("no match", () -> grid.getCount() == 0);
        searchView.setQuery("Broadcast 5", false);
        waitFor("server results", () -> grid.getCount() == 21);

        // Closing the search drops the filter and the server results and restores the 50 streams.
        search.collapseActionView();
        waitFor("the whole list again", () -> grid.getCount() == 50);
    }

    @Test
    public void serverResultsFollowTheLocalItemsWithTheFilterOnOrOff() throws Exception {
        // The adapter is built directly, with the searchable titles in the same order as the local
        // items.
        ArrayList<JSONObject> local = new ArrayList<>(), backend = new ArrayList<>();
        ArrayList<String> searchable = new ArrayList<>();
        for (String title : new String[] {"cats", "dogs"}) {
            local.add(new JSONObject().put("title", title));
            searchable.add(title);
        }
        backend.add(new JSONObject().put("title", "cats from the server"));
        ThumbnailGridAdapter adapter = new ThumbnailGridAdapter(RuntimeEnvironment.getApplication(),
                R.layout.layout_thumbnail, local, searchable, backend);
        // Two local items plus one server item give 3, with the server item last.
        assertEquals(3, adapter.getCount());
        assertSame(backend.get(0), adapter.getItem(2));  // as after closing the search
        adapter.setFilter(true);
        // Filtering runs on another thread, hence the wait; only "dogs" matches "dog", and the
        // server item still follows it, giving 2.
        adapter.getFilter().filter("dog");
        waitFor("filtered", () -> adapter.getCount() == 2);
        assertSame(local.get(1), adapter.getItem(0));
        assertSame(backend.get(0), adapter.getItem(1));
    }

    @Test
    public void tappingAStreamOrARedirectOpensTheBroadcast() throws Exception {
        MainActivity main = startApp();
        JSONObject stream = item(grid(main), 3);
        // A click at position 3 opens VideoActivity with that stream's id and title as extras.
        grid(main).performItemClick(null, 3, 3);
        VideoActivity video = next(main, VideoActivity.class);
        assertEquals(stream.getString("broadcast_id"), video.getIntent().getStringExtra("broadcast_id"));
        assertEquals(stream.getString("title"), video.getIntent().getStringExtra("title"));

        // A redirect intent carries only the short code, which MainActivity resolves to the same
        // broadcast before opening it.
        Intent redirect = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("redirect", true).putExtra("newshort", stream.getString("newshort"));
        MainActivity redirected = Robolectric.buildActivity(MainActivity.class, redirect).setup().get();
        video = next(redirected, VideoActivity.class);
        assertEquals(stream.getString("broadcast_id"), video.getIntent().getStringExtra("broadcast_id"));

        // An unknown short code: the sleep lets the failed lookup return before the check that no
        // screen was started.
        redirected.openBroadcast("no-such-newshort");
        Thread.sleep(1000);
        waitFor("the app goes on", () -> true);
        assertNull(shadowOf(redirected).getNextStartedActivity());
    }

    @Test
    public void newBroadcastEventReloadsTheGrid() throws Exception {
        MainActivity main = startApp();
        // The socket must be connected before the broadcast starts, or its new-broadcast event
        // would go unheard.
        waitFor("socket", SessionManager::isSocketConnected);
        liveBroadcastOf("guest3", "Fresh broadcast");
        // The reload puts the fresh broadcast first and marks it live.
        waitFor("the new stream first", () -> item(grid(main), 0).optString("title").equals("Fresh broadcast"));
        assertTrue(item(grid(main), 0).getBoolean("is_live"));
    }

    @Test
    public void updateDownloadsWithProgressAndOpensNoInstallerForAForeignFile() throws Exception {
        startApp();
        // These bytes are not an Android package, so after the download the app must not open an
        // installer.
        byte[] update = "not the app's package".getBytes();
        // The file written here is what the update URL serves, so the saved copy can be compared
        // byte for byte.
        new File("target/files").mkdirs();
        Files.write(new File("target/files/update.apk").toPath(), update);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("update_url", "http://hoot.example/files/update.apk");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading Update...", shadowOf(dialog).getMessage().toString());
        waitFor("download", () -> !dialog.isShowing());
        // The download is saved as Download/hoot.apk on external storage.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/hoot.apk");
        assertArrayEquals(update, Files.readAllBytes(apk.toPath()));
        assertNull("no installer", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void goLiveOpensTheBroadcastScreen() {
        MainActivity main = startApp();
        // The go-live action starts BroadcastActivity.
        menu(main).performIdentifierAction(R.id.action_broadcast, 0);
        assertEquals(BroadcastActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
