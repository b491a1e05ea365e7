/*
 * Drives the main screen: it registers with HootApplication, connects the shared socket through
 * SessionManager if none is connected, configures the global ImageLoader, sets up the tabbed
 * ViewPager and builds a ThumbnailGridAdapter over three lists this activity owns.
 * LoadStreamsAsyncTask fills mData and mLocalSearchableData with live streams, and
 * LoadSearchAsyncTask fills mBackendSearchData with server matches. Both change their lists on the
 * UI thread and then notify the adapter. onResume reads intent extras, either opening a broadcast
 * by its short code in VideoActivity or downloading an update that DownloadFileFromURL offers for
 * install only if its package and signatures match the installed app.
 */
package com.valrolin.hoot.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valrolin.hoot.R;
import com.valrolin.hoot.adapters.SectionsPagerAdapter;
import com.valrolin.hoot.adapters.ThumbnailGridAdapter;
import com.valrolin.hoot.global.HootApplication;
import com.valrolin.hoot.handlers.SocketHandler;
import com.valrolin.hoot.utilities.SessionManager;
import com.valrolin.hoot.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter receives the same list objects this activity holds, and the tasks only clear and add
 * to them without ever reassigning the fields, so a notifyDataSetChanged call is enough to show
 * new rows.
 */
public class MainActivity extends ActionBarActivity {
    private static final String TAG = "MainActivity";

    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;

    /**
     * Stream JSON objects in load order. In append mode the broadcast_id of the last entry is the
     * paging cursor, and the list also serves as the lock shared with the grid's background
     * filtering.
     */
    private ArrayList<JSONObject> mData = new ArrayList<JSONObject>();
    /**
     * One text line per loaded stream, joining full_name, title and username with spaces: a stream
     * with full_name "A B", title "Run" and username "ab" gives "A B Run ab".
     */
    private ArrayList<String> mLocalSearchableData = new ArrayList<String>();
    /**
     * Holds only the results of whichever server search finished last, because each finished
     * search clears the list before adding its results.
     */
    private ArrayList<JSONObject> mBackendSearchData = new ArrayList<JSONObject>();

    ThumbnailGridAdapter mGridAdapter;
    private GridView mThumbnailGrid;
    private LoadStreamsAsyncTask mLoadStreamsAsyncTask;
    private LoadSearchAsyncTask mLoadSearchAsyncTask;

    /**
     * Handed to SessionManager.connectSocket when onCreate finds no socket connected.
     */
    public final SocketHandler handler = new SocketHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // onResume repeats this call, so the registration also holds after the user returns from
        // another screen.
        HootApplication.setCurrentActivity(this, 0);

        SessionManager.getInstance(this);
        Log.w(TAG, "isFacebookLogin? "+ SessionManager.isFacebookLogin() + ", isTwitterLogin? "+SessionManager.isTwitterLogin() + ", id="+SessionManager.getID());

        // Reusing a connected socket keeps recreation of this activity from opening another
        // connection.
        if (!SessionManager.isSocketConnected()) {
            Log.d(TAG, "Socket not connected: creating new socket connection");
            SessionManager.connectSocket(handler);
        } else {
            Log.d(TAG, "Socket already connected: not creating new socket instance");
        }

        setContentView(R.layout.activity_tabbed);

        // Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions mDefaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300))
                .showImageOnFail(R.drawable.hoot_login2)
                .showImageOnLoading(R.drawable.hoot_login2)
                .build();

        // The disk cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes. The weak memory cache
        // lets bitmaps that nothing else references be reclaimed.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(mDefaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // ImageLoader has to be initialised before it displays any image, so this runs before the
        // pager and the grid adapter are set up.
        ImageLoader.getInstance().init(config);

        // Set up the ViewPager with the sections adapter.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Start async task to update local data and then update grid
        mLoadStreamsAsyncTask = new LoadStreamsAsyncTask();
        // AsyncTask delivers onPostExecute on the UI thread only after onCreate returns, so
        // mGridAdapter, created below, already exists when the task notifies it.
        mLoadStreamsAsyncTask.execute();

        mGridAdapter = new ThumbnailGridAdapter( this, R.layout.layout_thumbnail, mData, mLocalSearchableData, mBackendSearchData );

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        HootApplication.setCurrentActivity(this, 0);
        Log.d(TAG, "Intent Action="+getIntent().getAction());
        Log.d(TAG, "Intent Data="+getIntent().getData());

        boolean redirect = getIntent().getBooleanExtra("redirect", false);
        Log.d(TAG, String.valueOf(redirect));
        // The extras are removed before they are acted on, so a later resume that sees the same
        // intent does not reopen the broadcast.
        if(redirect){
            String newshort = getIntent().getStringExtra("newshort");
            getIntent().removeExtra("redirect");
            getIntent().removeExtra("newshort");
            openBroadcast(newshort);
        }
        String updateUrl = getIntent().getStringExtra("update_url");
        if (updateUrl != null) {
            getIntent().removeExtra("update_url");
            // Removing update_url first means the download starts once per intent, not on every
            // resume.
            new DownloadFileFromURL().execute(updateUrl);
        }

        // This pairs with deactivateApp in onPause. The stream reload that follows uses the
        // defaults: it clears and refills the lists without a dialog on every resume.
        AppEventsLogger.activateApp(this);

        // Refresh List
        new LoadStreamsAsyncTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tabbed, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Expanding the search item puts the adapter into filtering mode, and collapsing it takes
        // the adapter out. Returning true lets the expand or collapse go ahead.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Search opened
                mGridAdapter.setFilter(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Search closed
                mGridAdapter.setFilter(false);
                return true;
            }
        });

        // Both submitting and every text change start a new server search and also filter the grid
        // locally, so typing starts one request per keystroke.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.d("onQueryTextSubmit", "search constraint: " + s);
                mLoadSearchAsyncTask = new LoadSearchAsyncTask(s);
                mLoadSearchAsyncTask.execute();
                mGridAdapter.getFilter().filter(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Log.d("onQueryTextChange", "search constraint: " + s);
                mLoadSearchAsyncTask = new LoadSearchAsyncTask(s);
                mLoadSearchAsyncTask.execute();
                mGridAdapter.getFilter().filter(s);
                return true;
            }
        });


        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getApplicationContext(), MainActivity.class)));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Settings is consumed without any action. Refresh and broadcast do their work and then
        // fall through to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        else if (id == R.id.action_refresh) {
            // Refresh clears the lists, and with both flags true it is the only load in this class
            // that shows the loading dialog.
            mLoadStreamsAsyncTask = new LoadStreamsAsyncTask(true, true);
            mLoadStreamsAsyncTask.execute();
        }
        else if (id == R.id.action_broadcast) {
            startActivity(new Intent(this, BroadcastActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    public ThumbnailGridAdapter getThumbnailGridAdapter(){
        return mGridAdapter;
    }

    public void newLoadStreamsAsyncTaskInstance() {
        new LoadStreamsAsyncTask().execute();
    }

    /**
     * With false, the task asks for the page after the last loaded broadcast_id and appends it.
     * mData must not be empty then, because the cursor is read from its last entry.
     */
    public void newLoadStreamsAsyncTaskInstance(boolean clearOldData) {
        new LoadStreamsAsyncTask(clearOldData).execute();
    }

    /**
     * Utils.post returns the response body directly, so the lookup runs on a new thread rather
     * than the UI thread. A JSON error at any required field is only printed, and no screen opens.
     */
    public void openBroadcast(final String newshort) {
        Log.d(TAG,"openBroadcast: "+newshort);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("action","loadBroadcast");
                    json.put("newshort", newshort);
                    String strjson = Utils.post("http://hoot.example/", json);
                    JSONObject jsonResponse = new JSONObject(strjson);
                    jsonResponse = jsonResponse.getJSONObject("broadcast");
                    String url = jsonResponse.getString("url");
                    String roomName = jsonResponse.getString("name");
                    String broadcast_id = jsonResponse.getString("broadcast_id");
                    String title = jsonResponse.getString("title");
                    String full_name = jsonResponse.getString("full_name");
                    String username =  jsonResponse.getString("username");
                    // friendlyLocation stays empty when myplace or any of its three fields is
                    // missing. Otherwise it reads "locality, administrativeArea ISOcountryCode".
                    String friendlyLocation = "";
                    try {
                        JSONObject location = jsonResponse.getJSONObject("myplace");
                        friendlyLocation = location.getString("locality") + ", " + location.getString("administrativeArea") + " " + location.getString("ISOcountryCode");
                    } catch(JSONException e) {
                    }
                    String pictureUrl = jsonResponse.getString("profile_image_url_large");
                    Log.e("Home", pictureUrl);
                    boolean isLive = jsonResponse.getBoolean("is_live");
                    int width = jsonResponse.getInt("w");
                    int height = jsonResponse.getInt("h");

                    boolean isVertical;
                    // With w=1280 and h=720 the result is false. Square or taller frames, such as
                    // 720x720 or 720x1280, count as vertical.
                    if (width > height) {
                        isVertical = false;
                    } else {
                        isVertical = true;
                    }
                    // The live flag is stored globally and the room is joined before VideoActivity
                    // starts, so both are in place when it opens.
                    HootApplication.setIsBroadcastLive(isLive);

                    SessionManager _sessionManager = SessionManager.getInstance(getApplicationContext());
                    _sessionManager.joinRoom(roomName);
                    Log.d(getClass().toString(), url);

                    Intent intent = new Intent(getApplicationContext(), VideoActivity.class);

                    intent.putExtra("url", url);
                    intent.putExtra("roomName", roomName);
                    intent.putExtra("broadcast_id", broadcast_id);
                    intent.putExtra("isVertical", isVertical);
                    intent.putExtra("title", title);
                    intent.putExtra("full_name", full_name);
                    intent.putExtra("username", username);
                    intent.putExtra("picture", pictureUrl);
                    intent.putExtra("is_live", isLive);
                    intent.putExtra("location", friendlyLocation);
                    intent.putExtra("json_object", jsonResponse.toString());
                    // If a VideoActivity is already in the task, the activities above it are
                    // finished instead of the stack growing.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Downloads an update into Download/hoot.apk on external storage while a dialog is showing.
     * The file goes to the package installer only if hasSameSignatureAsApp accepts it.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        protected ProgressDialog pDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setMessage("Downloading Update...");
            pDialog.show();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                // This connection supplies only the content length. The bytes are read from a
                // second stream opened from the same URL.
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString()+"/Download/hoot.apk");

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    // (only when the length is known)
                    if (lenghtOfFile > 0) {
                        // The percentage is computed in long arithmetic before the cast: 512,000
                        // of 1,024,000 bytes gives 51,200,000 / 1,024,000 = 50. If the server
                        // sends no length, getContentLength returns -1 and no progress is posted.
                        publishProgress(""+(int)((total*100)/lenghtOfFile));
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("Error: ", e.toString());
                // no partial or earlier file is offered for installing
                new File(Environment.getExternalStorageDirectory() + "/Download/hoot.apk").delete();
            }

            // The result is always null. onPostExecute judges success only by inspecting the file
            // on disk.
            return null;
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {

            File apk = new File(Environment.getExternalStorageDirectory() + "/Download/hoot.apk");

            // After a failed download the file has been deleted, so the archive cannot be parsed
            // and the check returns false.
            if (hasSameSignatureAsApp(apk)) {
                // setup the intent that opens the downloaded apk for installation
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Log.e(TAG, "Downloaded update does not match this app's package and signature");
            }

            // The dialog is dismissed on both branches, whether or not the installer was opened.
            if (pDialog.isShowing())
                pDialog.dismiss();
            // dismiss the dialog after the file was downloaded
        }

        /**
         * Accepts the archive only when it parses, carries at least one signature, names this
         * app's package, and has a signature array equal element by element, in order, to that of
         * the installed package. A NameNotFoundException also yields false.
         */
        private boolean hasSameSignatureAsApp(File apk) {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
                // The null and length checks come before the package-name comparison, so a file
                // that cannot be parsed returns false instead of throwing.
                if (archive == null || archive.signatures == null || archive.signatures.length == 0
                        || !getPackageName().equals(archive.packageName)) {
                    return false;
                }
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                return Arrays.equals(archive.signatures, installed.signatures);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Sends one search string to the server and replaces mBackendSearchData with the entries of
     * the "results" array.
     */
    class LoadSearchAsyncTask extends AsyncTask<String, String, String> {
        static final String TAG = "LoadSearchAsyncTask";
        private String mSearchString;

        public LoadSearchAsyncTask(String searchString) {
            Log.d(TAG, "Constructor");
            mSearchString = searchString;
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "doInBackground");

            // Encode the query so it cannot break or extend the request parameters
            String query = mSearchString;
            if (query != null) {
                try {
                    // The query "live music & more" becomes "live+music+%26+more", so the
                    // ampersand cannot start a new request parameter.
                    query = URLEncoder.encode(query, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error: " + e.toString());
                }
            }

            String result = Utils.getJSON("http://hoot.example?action=searchBroadcasts&q=" + query, 10000);

            return result;
        }

        protected void onPostExecute(String result) {

            Log.d(TAG, "onPostExcecute");

            // the grid reads this list on the UI thread: it changes here, not in the background
            try {
                // The list is cleared first, so a response that fails to parse leaves it empty and
                // the grid shows no server matches rather than the previous ones.
                mBackendSearchData.clear();
                JSONObject jsonObject = new JSONObject(result);
                JSONArray searchStreams = jsonObject.getJSONArray("results");

                for (int i = 0; i < searchStreams.length(); i++) {
                    JSONObject seachStream = searchStreams.getJSONObject(i);
                    mBackendSearchData.add(seachStream);
                }

                Log.d(TAG, Utils.jsonArrayToFirendlyString(mBackendSearchData));

            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }

            // The adapter is notified even after a parse error, so the emptied list is reflected
            // in the grid.
            mGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads live streams either in replace mode, which clears both lists and refills them, or in
     * append mode, which requests the page after the last loaded stream and adds it.
     */
    public class LoadStreamsAsyncTask extends AsyncTask<String, String, String> {
        static final String TAG = "LoadStreamsAsyncTask";
        /**
         * The dialog is built for every task but shown only when both flags are true.
         */
        protected ProgressDialog LoadStreamProgressDialog = new ProgressDialog(MainActivity.this);
        /**
         * By default the task clears and reloads without a dialog. The one-argument constructor
         * leaves mShowProgress false.
         */
        private boolean mClearOldData = true;
        private boolean mShowProgress = false;

        public LoadStreamsAsyncTask() {
            Log.d(TAG, "Default Constructor");
        }

        public LoadStreamsAsyncTask(boolean clearOldData) {
            mClearOldData = clearOldData;
        }

        public LoadStreamsAsyncTask(boolean clearOldData, boolean showProgress) {
            mClearOldData = clearOldData;
            mShowProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute");

            if(mClearOldData && mShowProgress) {
                LoadStreamProgressDialog.setCanceledOnTouchOutside(false);
                LoadStreamProgressDialog.setMessage("Loading Streams...");
                LoadStreamProgressDialog.show();

                // Cancelling the dialog, for example with the back key, cancels the task.
                // AsyncTask then calls onCancelled instead of onPostExecute, so the lists stay as
                // they were.
                LoadStreamProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        LoadStreamsAsyncTask.this.cancel( true );
                    }
                } );
            }
        }

        @Override
        protected String doInBackground(String... params) {

            Log.d(TAG, "doInBackground");

            String streams_url = "http://hoot.example?action=loadLiveStreamsNew";

            // If we are calling this task to update data and keep old, build url with last loaded id
            if (!mClearOldData) {
                // In append mode the URL carries the broadcast_id of the last loaded stream. A
                // missing broadcast_id is printed and the plain reload URL is kept.
                try {
                    synchronized (mData) {  // onPostExecute changes it on the UI thread
                        streams_url = "http://hoot.example/?action=loadLiveStreamsNew&last_id=" + mData.get(mData.size()-1).getString("broadcast_id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Fetch the streams json
            String result = Utils.getJSON(streams_url, 10000);

            return result;
        }

        protected void onPostExecute(String result) {

            Log.d(TAG, "onPostExcecute");

            // the grid reads these lists on the UI thread, and its filter in the background while
            // it holds mData: they change here, not in the background
            synchronized (mData) {
                try {

                    // Replace mode empties both lists inside the lock before refilling them.
                    // Append mode keeps the old entries and adds the new page at the end.
                    if (mClearOldData) {
                        mData.clear();
                        mLocalSearchableData.clear();
                    }

                    JSONObject mainObject = new JSONObject(result);
                    JSONArray recentStreams = mainObject.getJSONArray("livestreams");
                    for (int i = 0; i < recentStreams.length(); i++) {
                        JSONObject recentStream = recentStreams.getJSONObject(i);
                        mData.add(recentStream);
                        // Each stream contributes one space-joined search line, for example "A B
                        // Run ab", in the same order as its JSON object in mData.
                        mLocalSearchableData.add(recentStream.getString("full_name") + " " + recentStream.getString("title") + " " + recentStream.getString("username"));
                    }
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
            }

            // dismiss runs on every completion, including tasks whose dialog was never shown.
            mGridAdapter.notifyDataSetChanged();
            LoadStreamProgressDialog.dismiss();
        }
    }
};
