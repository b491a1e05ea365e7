/*
 * Runs a live camera broadcast: it opens the device camera, shows a preview scaled to cover the
 * screen, and on the start button streams preview frames and microphone audio through a shared
 * FFmpegFrameRecorder to the RTMP URL the server returned. Startup has two independent paths. The
 * location client's callbacks geocode the last fix and post broadcast info from a background
 * thread, and the reply sets the broadcast id, stream URL and stream key; meanwhile
 * initCameraLayout opens the camera in an AsyncTask and adds the CameraView. Video is written from
 * onPreviewFrame and audio from AudioRecordRunnable's thread, both only while recording is true;
 * stopRecording clears the flags, joins the audio thread, then stops and releases the recorder.
 * Public methods take JSON to add viewers, chat lines and floating hearts to the screen.
 */
package com.valrolin.hoot.fragments;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.valrolin.hoot.R;
import com.valrolin.hoot.adapters.ChatAdapter;
import com.valrolin.hoot.adapters.ViewersAdapter;
import com.valrolin.hoot.utilities.SessionManager;
import com.valrolin.hoot.utilities.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every button wired in initCameraLayout and as the callback
 * target of the location client built in buildGoogleApiClient, so onClick and the three connection
 * callbacks all work on the fields below.
 */
public class BroadcastFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final static String TAG = "BroadcastFragment";
    /**
     * Action codes for setFlash: SWITCH only flips mFlashOn and the icon, START applies mFlashOn
     * to the torch, and STOP turns the flash off; any other value returns false without change.
     */
    private final static int FLASH_ACTION_SWITCH = 0;
    private final static int FLASH_ACTION_START = 1;
    private final static int FLASH_ACTION_STOP = 2;

    private FrameLayout mRootView;
    private Location mLastLocation;
    private CameraView mCameraView;
    private ImageButton mStopBroadcastButton;
    private EditText mChatBox;
    private ListView mChatList;
    private Button mSendMessageButton;
    private Button mRecordButton;
    private ImageButton mCameraSwitchButton;
    private ImageButton mFlashButton;
    private ImageButton mShareButton;
    private ImageButton mSwitchCameraSplash;
    private ImageButton mLocationButton;
    private ImageButton mPrivacyButton;
    /**
     * Real screen size in pixels, read in onCreateView; it is the target for getOptimalPreviewSize
     * and the reference for scaling the preview view to cover the screen.
     */
    private int mWidth;
    private int mHeight;
    private RecyclerView mViewerRecyclerView;
    private ViewersAdapter mViewersAdapter;
    private ChatAdapter mChatAdapter;
    private JSONObject myplace;
    private JSONObject location;
    /**
     * Shared by three threads: the UI thread builds and stops it, while the preview callback and
     * the audio thread write into it. It is null before the first start and again after
     * stopRecording.
     */
    private volatile FFmpegFrameRecorder recorder;
    /**
     * LoadBroadcastInfo replaces this with the URL from the server reply; initRecorder reads it
     * when it builds a new recorder.
     */
    private String ffmpeg_link = "rtmp://v.api.example:443/android/demo";
    /**
     * Set true only after recorder.start() succeeds and set false at the start of stopRecording;
     * onPreviewFrame and the audio loop check it before writing to the recorder.
     */
    boolean recording = false;
    /**
     * Wall-clock milliseconds taken right after recorder.start(); onPreviewFrame measures each
     * video timestamp from it.
     */
    long startTime = 0;
    private Context mContext;
    /**
     * Used for both the AudioRecord and the recorder, so the samples handed to recordSamples match
     * the rate the encoder expects.
     */
    private int sampleAudioRateInHz = 44100;
    /* audio data getting thread */
    private AudioRecord audioRecord;
    private AudioRecordRunnable audioRecordRunnable;
    private Thread audioThread;
    /**
     * Loop condition of the audio thread; it is volatile so that the false written by
     * stopRecording on another thread ends the loop.
     */
    volatile boolean runAudioThread = true;
    /**
     * Defaults only: initPreview overwrites width, height and frameRate with what the camera
     * actually uses. LoadBroadcastInfo and initRecorder send or use whatever is held at the moment
     * they run.
     */
    private int imageWidth = 800;
    private int imageHeight = 480;
    /**
     * Upper bound on width times height for a preview size in getOptimalPreviewSize; for example,
     * 640x480 is 307200 and passes, while 1280x720 is 921600 and is skipped.
     */
    private int maxResolution = 518400;
    private int frameRate = 20;
    // set last from the server's reply, on another thread: once it is set, so are the others
    private volatile String mStreamKey;
    /**
     * One reusable frame: each preview buffer is copied into its first image plane before
     * recording. surfaceChanged rebuilds it whenever the surface size changes, and initRecorder
     * creates it only if it is still null.
     */
    private Frame yuvImage = null;
    /**
     * Both flags are sent only in the title update posted when the broadcast starts;
     * mDisableLocation is also forced true when the location client fails or is suspended.
     */
    private boolean mDisableLocation = false;
    private boolean mIsPrivate = false;
    private Camera mCameraDevice;
    private boolean hasInitCamera;
    /**
     * Chosen once in initCameraLayout; initPreview applies it to whichever camera is open,
     * including after a camera switch, and needs it to be non-null.
     */
    Camera.Size mPreviewSize;
    Camera.Parameters mCameraParameters = null;
    /**
     * Facing the user wants; SwitchCameraAsyncTask toggles it, and setCamera opens the camera
     * whose facing matches it.
     */
    private int cameraSelection = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Index of the camera setCamera opens; it keeps its previous value when no camera has the
     * wanted facing.
     */
    private int mDefaultCameraId = 0;
    /**
     * The user's flash choice; it only reaches the hardware when setFlash runs with
     * FLASH_ACTION_START.
     */
    private boolean mFlashOn = false;
    private GoogleApiClient mGoogleApiClient;

    /* Post Variables */
    private String broadcast_id;

    /*Hold Viewer List */
    private ArrayList<String> mViewerArray = new ArrayList<>();
    /**
     * Kept in step with mViewerArray: the same call adds a username there and its JSON here, and
     * the viewers adapter displays this list.
     */
    private ArrayList<JSONObject> mViewerData = new ArrayList<>();

    /*Hold Broadcast Info JSON*/
    private JSONObject mJSONInfo;

    /**
     * The connection is started here, before the view exists. The result arrives later in
     * onConnected, onConnectionSuspended or onConnectionFailed, and each of these may start
     * LoadBroadcastInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    /**
     * Registers this fragment for both connection and failure callbacks and asks only for the
     * location API; onCreate calls connect right after.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_broadcast, container, false);
        mRootView = (FrameLayout) rootView;
        // Uses the application context rather than the activity, so holding it in a field does not
        // keep the activity alive.
        mContext = getActivity().getApplicationContext();

        // get broadcast ID
        SessionManager.getInstance(getActivity());
        // A first id taken from the session; LoadBroadcastInfo overwrites it with the id from the
        // server reply, and the title and chat posts send whichever value is set at that moment.
        broadcast_id = SessionManager.getID();


        // get the screen width & height
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the full display including system bars, so the preview is sized
        // against the whole physical screen.
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        Log.w(TAG, "screen width=" + mWidth + ", height=" + mHeight);

        // initialize the appropriate layout
        initCameraLayout();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroyView()");
        // onStop already stops an active broadcast, so this only matters if recording is still
        // true here; it stops without finishing the activity.
        if (recording) {
            Log.e(TAG, "Calling stopRecord from onDestroy");
            stopRecording();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(TAG, "onStop()");
        // Leaving the screen ends the stream; the no-argument stopRecording keeps the activity
        // open.
        if (recording) {
            stopRecording();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(TAG, "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.w(TAG, "onStart()");
        // On the first start mCameraView is still null because initCameraLayout builds it
        // asynchronously. On later starts this re-runs initPreview, which reopens the camera if
        // surfaceDestroyed released it.
        if (mCameraView != null) {
            Log.d(TAG, "CameraView is not null, calling init preview");
            mCameraView.initPreview();
        }
    }

    /**
     * Finds and wires the views, then opens the camera off the UI thread; only after that succeeds
     * does it pick a preview size and add a CameraView sized to cover the screen.
     */
    private void initCameraLayout() {
        /* get graphical buttons instantiated */
        mChatBox = (EditText) mRootView.findViewById(R.id.chat_box);
        mChatList = (ListView) mRootView.findViewById(R.id.chat_list);
        mSendMessageButton = (Button) mRootView.findViewById(R.id.send_message);

        mRecordButton = (Button) mRootView.findViewById(R.id.start_broadcast_button_splash);
        mStopBroadcastButton = (ImageButton) mRootView.findViewById(R.id.stop_broadcast);
        mCameraSwitchButton = (ImageButton) mRootView.findViewById(R.id.switch_camera);
        mFlashButton = (ImageButton) mRootView.findViewById(R.id.flash);
        mShareButton = (ImageButton) mRootView.findViewById(R.id.share);
        mSwitchCameraSplash = (ImageButton) mRootView.findViewById(R.id.switch_camera_splash);
        mLocationButton = (ImageButton) mRootView.findViewById(R.id.location);
        mPrivacyButton = (ImageButton) mRootView.findViewById(R.id.privacy);

        /* set button onclick listeners  */
        mRecordButton.setOnClickListener(this);
        mCameraSwitchButton.setOnClickListener(this);
        mFlashButton.setOnClickListener(this);
        mSendMessageButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mSwitchCameraSplash.setOnClickListener(this);
        mLocationButton.setOnClickListener(this);
        mPrivacyButton.setOnClickListener(this);
        mStopBroadcastButton.setOnClickListener(this);

        /* set recycler view */
        mViewerRecyclerView = (RecyclerView) mRootView.findViewById(R.id.viewers);
        // Viewer entries scroll horizontally; loadNewViewerInfo attaches the adapter later.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mViewerRecyclerView.setLayoutManager(layoutManager);

        /* call async task to set camera on app open */
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                Log.w(TAG, "initCameraLayout(): doInBackground");

                // setCamera opens the camera here on the background thread and stores it in
                // mCameraDevice, which onPostExecute then reads on the UI thread.
                boolean result = setCamera();
                Log.w(TAG, "Set Camera successful? " + result);

                return result;
            }

            @Override
            protected void onPostExecute(Boolean isCameraSet) {
                Log.w(TAG, "initCameraLayout(): onPostExecute");
                // On failure no CameraView is created, so mCameraView stays null and onStart skips
                // initPreview.
                if (isCameraSet && mCameraDevice != null) {

                    List<Camera.Size> sizes = mCameraDevice.getParameters().getSupportedPreviewSizes();
                    mPreviewSize = getOptimalPreviewSize(sizes, mWidth, mHeight, maxResolution);
                    Log.d(TAG, mPreviewSize.width + "x" + mPreviewSize.height);

                    // Scales the view by the larger of the two ratios, so the preview covers the
                    // screen and overflows on one axis. For a 1920x1080 screen, a 1280x720 preview
                    // gives ratios 1.5 and 1.5; the second branch then sets width to 1280*1.5 =
                    // 1920 and height to MATCH_PARENT. A 640x480 preview gives ratios 3.0 and 2.25
                    // and takes the third branch: width MATCH_PARENT and height 480*3.0 = 1440,
                    // which overflows the 1080-pixel screen.
                    float widthRatio = (float) mWidth / mPreviewSize.width;
                    float heightRatio = (float) mHeight / mPreviewSize.height;
                    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    Log.d(TAG, "widthRatio=" + widthRatio + ", heightRatio=" + heightRatio);

                    if (widthRatio == 1 && heightRatio == 1) {
                        layoutParam.width = FrameLayout.LayoutParams.MATCH_PARENT;
                        layoutParam.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    } else if (widthRatio <= heightRatio) {
                        layoutParam.width = (int) (mPreviewSize.width * heightRatio);
                        layoutParam.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        layoutParam.width = FrameLayout.LayoutParams.MATCH_PARENT;
                        layoutParam.height = (int) (mPreviewSize.height * widthRatio);
                    }
                    // Centering makes the overflow spill equally past both edges, so the crop is
                    // symmetric.
                    layoutParam.gravity = Gravity.CENTER;

                    mCameraView = new CameraView(getActivity());
                    // A FrameLayout draws a child added later above the earlier ones, so the
                    // overlay wrapper and start splash are raised again to stay above the preview.
                    mRootView.addView(mCameraView, layoutParam);
                    mRootView.findViewById(R.id.wrapper).bringToFront();
                    mRootView.findViewById(R.id.start_broadcast_splash).bringToFront();
                    hasInitCamera = true;
                    Log.w(TAG, "finished initCameraLayout onPostExecute");
                } else {
                    Log.e(TAG, "exiting onPostExecute: Bad Camera");
                }
            }
        }.execute();
    }


    /**
     * Builds a new recorder from the current imageWidth, imageHeight, frameRate and ffmpeg_link,
     * plus a fresh audio thread. startRecording calls it only when recorder is null, which holds
     * before the first start and after each stopRecording.
     */
    private void initRecorder() {
        Log.w(TAG, "initRecorder()");
        if (yuvImage == null) {
            yuvImage = new Frame(imageWidth, imageHeight, Frame.DEPTH_UBYTE, 2);
        }

        // The last argument is the audio channel count, 1 to match the mono AudioRecord.
        recorder = new FFmpegFrameRecorder(ffmpeg_link, imageWidth, imageHeight, 1);

        Log.w(TAG, "SetRecorder");

        // FLV is the container RTMP carries, with the H.264 video and AAC audio set below.
        recorder.setFormat("flv");
        recorder.setSampleRate(sampleAudioRateInHz);
        // Set in the surface changed method
        recorder.setFrameRate(frameRate);
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);

        // One keyframe every frameRate frames, about one per second at the nominal rate; at 20 fps
        // that is every 20 frames.
        recorder.setGopSize(frameRate);
        // Compressed video data bit rate
        recorder.setVideoBitrate(900000);
        recorder.setAudioBitrate(128000);

        // These x264 options trade compression for encoding speed and drop frame look-ahead, which
        // keeps stream delay low.
        recorder.setVideoOption("preset", "ultrafast");
        recorder.setVideoOption("tune", "zerolatency");
        recorder.setVideoOption("fflags", "nobuffer");
        recorder.setVideoOption("analyzeduration", "0");

        Log.w(TAG, "Finished setting recorder options");

        audioRecordRunnable = new AudioRecordRunnable();
        // A Thread can be started only once, so each new recorder also gets a new thread for
        // startRecording to start.
        audioThread = new Thread(audioRecordRunnable);
        Log.w(TAG, "initRecorder finished");

    }

    /**
     * Re-registers CameraView as the preview callback around a preview restart so frames reach
     * onPreviewFrame, then starts the recorder. It needs an open camera and an existing
     * CameraView.
     */
    public void startRecording() {
        mCameraDevice.stopPreview();
        mCameraDevice.setPreviewCallback(null);
        mCameraDevice.setPreviewCallback(mCameraView);
        mCameraDevice.startPreview();

        try {
            if (recorder == null) {
                initRecorder();
            }
            // startTime and recording are set only after start() succeeds, so onPreviewFrame never
            // writes to a recorder that has not started. runAudioThread is set before the thread
            // starts so its loop runs.
            recorder.start();
            startTime = System.currentTimeMillis();
            recording = true;
            runAudioThread = true;
            audioThread.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Could not start the broadcast", Toast.LENGTH_SHORT).show();
        }
    }

    public void stopRecording() {
        stopRecording(false);
    }

    /**
     * Can be called when nothing is recording: the recorder is only touched when it exists and
     * recording is true, and the activity is finished only when finish is set.
     */
    public void stopRecording(boolean finish) {
        Log.e(TAG, "stopRecording called");

        // Cleared before the join below, since the audio loop only exits on this flag and the join
        // would otherwise wait forever.
        runAudioThread = false;
        Log.e(TAG, "set runAudioThread to false");
        // This should stop the audio thread from running
        if (recorder != null && recording) {
            // Cleared before the join so the preview callback and the audio loop stop writing
            // before stop() and release() run.
            recording = false;
            Log.v(TAG, "Finishing recording, calling stop and release on recorder");
            try {
                // the audio thread may be recording samples: let it finish before the recorder goes
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                recorder.stop();
                recorder.release();
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
            // A null recorder makes the next startRecording build a new recorder and audio thread
            // through initRecorder.
            recorder = null;
        }

        if (finish) {
            // Only the stop button passes true, which closes the hosting activity.
            getActivity().finish();
        }
    }

    /**
     * Dispatches on the clicked view's id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_broadcast_button_splash) {
            if (mStreamKey == null) {
                // the server has not set up the broadcast (yet): nowhere to stream to
                Toast.makeText(getActivity(), "The broadcast is not set up yet", Toast.LENGTH_SHORT).show();
            } else if (!recording) {
                Log.w(TAG, "Start Button Pushed");
                // The flash choice is applied once at start, so the button is hidden while
                // streaming.
                mFlashButton.setVisibility(View.INVISIBLE);

                setFlash(FLASH_ACTION_START);

                /* set title text */
                String title = ((EditText) mRootView.findViewById(R.id.broadcast_title)).getText().toString();

                /* make post request to set the title */
                final JSONObject post = new JSONObject();
                try {
                    post.put("action", "updateBroadcastTitle");
                    post.put("title", title);
                    post.put("broadcast_id", broadcast_id);
                    post.put("disableLocation", mDisableLocation);
                    post.put("isPrivate", mIsPrivate);
                    // The title update is sent on its own thread so the request does not block the
                    // UI thread; its reply is not read.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.post("http://api.example/", post);
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // clear focus from title view and hide android keyboard
                mRootView.findViewById(R.id.broadcast_title).clearFocus();
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // start recording
                startRecording();
                // startRecording leaves recording false when the recorder fails to start, so the
                // splash stays up for another try.
                if (recording) {
                    mRootView.findViewById(R.id.start_broadcast_splash).setVisibility(View.GONE);
                }
            }
        } else if (v.getId() == R.id.stop_broadcast) {

            Log.w(TAG, "Stop Button Pushed");
            // The flash is turned off after the stream stops, and the flash button is shown again
            // only for the back camera.
            stopRecording(true);
            setFlash(FLASH_ACTION_STOP);
            if (cameraSelection == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFlashButton.setVisibility(View.INVISIBLE);
            } else {
                mFlashButton.setVisibility(View.VISIBLE);
            }
            mRecordButton.setBackgroundResource(R.drawable.button_record);
        } else if (v.getId() == R.id.switch_camera || v.getId() == R.id.switch_camera_splash) {
            Log.w(TAG, "Switch Camera Button Clicked");
            // Runs in an AsyncTask so the camera is reopened off the UI thread; both the splash
            // button and the in-broadcast switch button use it.
            new SwitchCameraAsyncTask().execute();
        } else if (v.getId() == R.id.flash) {
            Log.w(TAG, "Flash Button Clicked");
            setFlash(FLASH_ACTION_SWITCH);
        } else if (v.getId() == R.id.send_message) {
            Log.w(TAG, "Send Message Button Clicked");
            // The chat box text is read on this background thread, and clearing it is posted back
            // to the UI thread because views must only be changed there.
            Thread postChatThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject arg = new JSONObject();
                    try {
                        arg.put("broadcast_id", broadcast_id);
                        arg.put("message", mChatBox.getText());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.w(TAG, "chat message: " + mChatBox.getText());
                    Log.w(TAG, "broadcast_id: " + broadcast_id);
                    Utils.post("http://api.example/chat", arg);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mChatBox.clearFocus();
                            mChatBox.setText("");
                        }
                    });
                }
            });
            postChatThread.start();
        } else if (v.getId() == R.id.share) {
            Log.d(TAG, "Share Button Clicked");
            // Sharing needs mJSONInfo from the server reply and is offered only while streaming.
            if (recording) {
                // Create an instance of the dialog fragment and show it
                FragmentManager fm = getActivity().getFragmentManager();
                ShareChooserDialogFragment.newInstance(mJSONInfo).show(fm, "fragment_share_chooser");
            } else {
                Log.d(TAG, "not recording, sending toast tip");
                Toast.makeText(getActivity(), "Start a broadcast to share!", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.location) {
            // The toggles only change the flag and icon; their values reach the server in the
            // title update sent when the start button is pressed.
            if (mDisableLocation) {
                mDisableLocation = false;
                mLocationButton.setBackgroundResource(R.drawable.ic_location_on_white_36dp);
            } else {
                mDisableLocation = true;
                mLocationButton.setBackgroundResource(R.drawable.ic_location_off_white_36dp);
            }
        } else if (v.getId() == R.id.privacy) {
            if (mIsPrivate) {
                mIsPrivate = false;
                mPrivacyButton.setBackgroundResource(R.drawable.ic_lock_open_white_36dp);
            } else {
                mIsPrivate = true;
                mPrivacyButton.setBackgroundResource(R.drawable.ic_lock_white_36dp);
            }
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Gets the best and most recent location currently available, which may be null
        // in rare cases when a location is not available.
        Log.d(TAG, "onConnected");
        // Geocodes the last known fix and posts it together with the capture settings; the address
        // lookup asks for at most one result.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();

            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Get 1 address.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // no address found (or no network): the location goes without one
            Address addr = addresses == null || addresses.isEmpty() ? new Address(Locale.getDefault()) : addresses.get(0);
            String city = addr.getLocality();
            String district = addr.getSubLocality();
            // A missing sub-locality or sub-admin area becomes an empty string. Other missing
            // parts stay null, and org.json's put drops a key whose value is null.
            if (district == null){
                district = "";
            }
            String state = addr.getAdminArea();
            String county = addr.getSubAdminArea();
            if (county == null){
                county = "";
            }
            String countryCode = addr.getCountryCode();
            String country = addr.getCountryName();
            String street = addr.getThoroughfare();
            String streetNumber = addr.getSubThoroughfare();
            String featureName = addr.getFeatureName();
            String zipcode = addr.getPostalCode();

            String name = streetNumber + " " + street;
            myplace = new JSONObject();
            location = new JSONObject();
            try {
                JSONArray areasOfInterest = new JSONArray();
                // A one-element array holding the address's feature name.
                areasOfInterest.put(featureName);
                myplace.put("name", name);
                myplace.put("ISOcountryCode", countryCode);
                myplace.put("country", country);
                myplace.put("postalCode", zipcode);
                myplace.put("administrativeArea", state);
                myplace.put("subAdministrativeArea", county);
                myplace.put("locality", city);
                myplace.put("subLocality", district);
                myplace.put("thoroughfare", street);
                myplace.put("subThoroughfare", streetNumber);
                myplace.put("areasOfInterest", areasOfInterest);
                myplace.put("ocean", "");


                location.put("latitude", latitude);
                location.put("longitude", longitude);
                location.put("speed", mLastLocation.getSpeed());
                location.put("altitude", mLastLocation.getAltitude());
                location.put("horizontalAccuracy", mLastLocation.getAccuracy());
                // Both accuracy keys carry the same getAccuracy value; course is the bearing in
                // degrees.
                location.put("verticalAccuracy", mLastLocation.getAccuracy());
                location.put("course", mLastLocation.getBearing());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // myplace and location are complete before the thread starts, since LoadBroadcastInfo
            // reads them.
            Thread sendLocationThread = new Thread(new LoadBroadcastInfo());
            sendLocationThread.start();

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Without a location the broadcast info is still requested, and location is marked
        // disabled. If onConnected has not built myplace and location, they are null and their
        // keys are left out of the request.
        mDisableLocation = true;
        Thread sendLocationThread = new Thread(new LoadBroadcastInfo());
        sendLocationThread.start();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Same path as a suspended connection: location is marked disabled and the broadcast info
        // is requested without it.
        mDisableLocation = true;
        Thread sendLocationThread = new Thread(new LoadBroadcastInfo());
        sendLocationThread.start();
    }

    /**
     * Picks the camera index matching cameraSelection, releases any open camera and opens the
     * chosen one; it returns false if anything throws, for example when the camera is in use. Both
     * AsyncTasks call it on background threads, and initPreview calls it as well.
     */
    private boolean setCamera() {
        Log.d(TAG, "setCamera()");
        try {
            // Camera.getNumberOfCameras and CameraInfo exist only from API level 9, the release
            // after FROYO.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                // find the total number of cameras available
                int numberOfCameras = Camera.getNumberOfCameras();
                Log.w(TAG, "setCamera(): numberOfCameras=" + numberOfCameras);

                // find the ID of the appropriate camera
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                // There is no break, so the last camera with the wanted facing wins.
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == cameraSelection) {
                        mDefaultCameraId = i;
                        Log.w(TAG, "setCamera(): default camera set mDefaultCameraId=" + mDefaultCameraId);
                    }
                }
            }

            // Only one client can hold a camera at a time, so the current one is released before
            // another is opened.
            releaseCamera();
            Log.w(TAG, "Attempting to open Camera");
            if (mDefaultCameraId >= 0) {
                mCameraDevice = Camera.open(mDefaultCameraId);
            } else {
                mCameraDevice = Camera.open();
            }
            Log.w(TAG, "Camera Opened");

            Utils.logSupportedCameraSettings(mCameraDevice);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changed flash settings
     *
     * @param action - FLASH_ACTION_SWITCH | FLASH_ACTION_START | FLASH_ACTION_STOP
     */
    private boolean setFlash(int action) {
        // Returns true only when a camera is open, reports a flash mode, is not front facing, and
        // the action is one of the three codes.
        boolean flashOn = false;
        if (mCameraDevice != null && mCameraDevice.getParameters().getFlashMode() == null) {
            Log.w(TAG, "No flash detected on this device");
        } else if (mCameraDevice != null && cameraSelection != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mCameraParameters = mCameraDevice.getParameters();

            // Switching only records the choice and the icon; nothing reaches the hardware until
            // START.
            if (action == FLASH_ACTION_SWITCH) {
                Log.w(TAG, "SWITCH: flash on?: " + mFlashOn);

                if (!mFlashOn) {
                    mFlashOn = true;
                    mFlashButton.setBackgroundResource(R.drawable.ic_flash_on_white_36dp);
                } else {
                    mFlashOn = false;
                    mFlashButton.setBackgroundResource(R.drawable.ic_flash_off_white_36dp);
                }
            } else if (action == FLASH_ACTION_START) {
                Log.w(TAG, "START: flash on?: " + mFlashOn);

                if (mFlashOn) {
                    // Turn flash on
                    mCameraDevice.stopPreview();
                    // Torch mode keeps the light on continuously, which video needs, rather than
                    // firing once for a still picture.
                    mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCameraDevice.setParameters(mCameraParameters);
                    mCameraDevice.startPreview();

                } else {
                    // Ensure flash is off
                    mCameraDevice.stopPreview();
                    mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCameraDevice.setParameters(mCameraParameters);
                    mCameraDevice.startPreview();
                }
            } else if (action == FLASH_ACTION_STOP) {
                Log.w(TAG, "STOP: flash on?: " + mFlashOn);
                mCameraDevice.stopPreview();
                mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCameraDevice.setParameters(mCameraParameters);
                mCameraDevice.startPreview();
            } else {
                return flashOn;
            }

            flashOn = true;
        } else {
            Log.w(TAG, "setFlash: mCameraDevice=null");
        }


        return flashOn;
    }

    /**
     * Adds a viewer unless one with the same socket_username is already listed; a JSON without
     * that key throws JSONException, which is logged and nothing is added. The adapter is created
     * on the first call and wraps mViewerData, so appending to that list and notifying is enough
     * to show the viewer.
     */
    public void loadNewViewerInfo(JSONObject jsonInfo) {
        Log.w(TAG, "loadViewerInfo");
        try {
            if (mViewerRecyclerView.getAdapter() == null) {
                Log.d(TAG, "mViewerRecyclerView adapter == null");
                mViewersAdapter = new ViewersAdapter(mViewerData);
                mViewerRecyclerView.setAdapter(mViewersAdapter);
            }
            if (!mViewerArray.contains(jsonInfo.getString("socket_username"))) {
                mViewerArray.add(jsonInfo.getString("socket_username"));
                mViewerData.add(jsonInfo);
                mViewersAdapter.notifyDataSetChanged();
                Log.d(TAG, "viewer added to array, data, notified data set changed");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadNewChatInfo(JSONObject chat_data) {
        Log.w(TAG, "loadChatInfo");

        // The first message creates the adapter with a list holding it; later messages go through
        // the adapter's add.
        if (mChatList.getAdapter() == null) {
            ArrayList<JSONObject> arrayListChatInfo = new ArrayList<JSONObject>();
            arrayListChatInfo.add(chat_data);
            mChatAdapter = new ChatAdapter(getActivity(), R.layout.layout_chat, arrayListChatInfo, mChatList);
            mChatList.setAdapter(mChatAdapter);
            mChatAdapter.notifyDataSetChanged();
        } else {
            mChatAdapter.add(chat_data);
            mChatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Null until LoadBroadcastInfo has parsed the server reply.
     */
    public String getStreamKey() {
        return mStreamKey;
    }

    /**
     * Makes two passes over the sizes. The first considers only sizes whose height/width ratio is
     * within 0.1 of h/w; if none qualify, the second considers all sizes. Each pass keeps the size
     * with pixel count within maxResolution whose height is nearest h, and a tie keeps the earlier
     * size because the test is strict. For w=1920 and h=1080 the target is 0.5625; given 1280x720
     * (too many pixels) and 640x360 (ratio 0.5625), the first pass picks 640x360.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, int maxResolution) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.height / size.width;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff && (size.width * size.height) <= maxResolution) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff && (size.width * size.height) <= maxResolution) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        Log.d(TAG, "getOptimalPreviewSize: optimal size=" + optimalSize.width + "x" + optimalSize.height);
        return optimalSize;
    }

    /**
     * Stops and releases the camera and clears the field so setCamera can open a new one.
     */
    private void releaseCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.stopPreview();
            mCameraDevice.release();
            mCameraDevice = null;
        }
    }

    /**
     * Ignores hearts the current user sent: heartName is compared with the Twitter username when
     * logged in through Twitter, and with the session id otherwise.
     */
    public void receiveHeart(JSONObject data) {
        try {
            String smID = "";
            String heartName = data.getString("heartName");
            Log.d(TAG, "smID=" + SessionManager.getID() + ", heartName=" + heartName);
            if (SessionManager.isTwitterLogin()) {
                JSONObject user = SessionManager.getUserInfo();
                smID = user.getString("username");
                if (heartName.equals(smID)) {
                    return;
                }
            } else {
                smID = SessionManager.getID();
                if (heartName.equals(smID)) {
                    return;
                }
            }
            Random r = new Random();
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            float screenHeight = dm.heightPixels;

            // nextInt(100) yields 0 to 99, so x runs from 200 to 299; on a 1920-pixel-high screen,
            // y starts at 1440.
            animateHeart(200 + r.nextInt(100), 0.75f * screenHeight, Utils.randomColorBasedOnString(heartName));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a new ImageView for each heart and animates it up by a full screen height while it
     * fades to transparent over two seconds. For example, with y at 1440 on a 1920-pixel screen,
     * it ends at -480, above the top edge.
     */
    public void animateHeart(float x, float y, int color) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        float screenHeight = dm.heightPixels;

        TranslateAnimation transAnim = new TranslateAnimation(x, x, y, y - screenHeight);
        transAnim.setInterpolator(new AccelerateInterpolator());
        transAnim.setDuration(2000);

        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim.setDuration(2000);
        alphaAnim.setInterpolator(new AccelerateInterpolator());

        AnimationSet heartTransition = new AnimationSet(false);
        heartTransition.addAnimation(transAnim);
        heartTransition.addAnimation(alphaAnim);

        ImageView heartView = new ImageView(getActivity());
        // The animation's translation is added to this offset, so the heart shows at x minus 200;
        // x from 200 to 299 puts it 0 to 99 pixels from the left edge.
        heartView.setX(-200);
        heartView.setImageResource(R.drawable.ic_favorite_black_18dp);
        heartView.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        heartView.setLayoutParams(new ViewGroup.LayoutParams(75, 75));
        mRootView.addView(heartView);
        Utils.removeViewAfterAnimation(heartTransition, mRootView, heartView);

        heartView.startAnimation(heartTransition);
    }


    // Classes
    class LoadBroadcastInfo implements Runnable {
        /**
         * Posts the capture settings and location, then reads broadcast_id, the stream URL and the
         * stream key from the reply, in that order. If the reply is not JSON or lacks a key,
         * parsing stops there and the later fields keep their old values, so the start button
         * keeps refusing while mStreamKey is null.
         */
        public void run() {
            Log.w(TAG, "running LoadBroadcastInfo");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "getBroadcastID");
                // These hold the defaults if this runs before initPreview, and the camera's values
                // if it runs after.
                jsonObject.put("w", imageWidth);
                jsonObject.put("h", imageHeight);
                jsonObject.put("f", frameRate);
                jsonObject.put("myplace", myplace);
                jsonObject.put("location", location);
            } catch (JSONException e) {
                e.printStackTrace();

            }
            // make post request and receive response
            String serverUrl = "http://api.example/";
            String response = Utils.post(serverUrl, jsonObject);
            Log.d(TAG, "RESPONSE received");

            // parse and save data to local variables
            SessionManager.getInstance(getActivity());
            try {
                // get JSON object from string
                JSONObject jObj = new JSONObject(response);
                mJSONInfo = jObj;
                broadcast_id = jObj.getString("broadcast_id");
                ffmpeg_link = jObj.getString("rtmp_broacast_url");
                mStreamKey = jObj.getString("stream_key");
                SessionManager.joinRoom(mStreamKey);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Serves as both preview surface and frame sink: the camera draws into it, and its
     * onPreviewFrame feeds the recorder. Its constructor needs mCameraDevice to be open already.
     */
    class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

        private SurfaceHolder holder;
        private boolean previewRunning = false;
        private List<Camera.Size> mSupportedPreviewSizes;

        public CameraView(Context _context) {
            super(_context);
            Log.w(TAG, "CameraView Constructor");

            holder = this.getHolder();
            holder.addCallback(this);
            // Camera previews need push buffers on releases before API 11; later releases ignore
            // this setting.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mSupportedPreviewSizes = mCameraDevice.getParameters().getSupportedPreviewSizes();
        }


        @Override
        public void surfaceCreated(SurfaceHolder surfaceTexture) {
            Log.w(TAG, "onSurfaceTextureAvailable");
        }

        /**
         * Reopens the camera if needed and applies mPreviewSize, plus continuous focus when
         * supported. It copies the resulting size and frame rate into imageWidth, imageHeight and
         * frameRate for the recorder, then starts the preview. surfaceChanged, onStart and the
         * camera switch call it; only IOException is caught here.
         */
        private void initPreview() {
            Log.d(TAG, "initPreview()");
            if (null == mCameraDevice) {
                Log.w(TAG, "Camera is Null, setting new camera instance");
                setCamera();
            }

            try {
                mCameraDevice.setPreviewCallback(this);
                mCameraDevice.setPreviewDisplay(holder);
                Camera.Parameters currentParams = mCameraDevice.getParameters();
                currentParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

                if (currentParams.getSupportedFocusModes() != null && currentParams.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    Log.d(TAG, "Setting focus to continuous");
                    currentParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                // Read back from the parameters so the recorder uses the size the camera was set
                // to, not the defaults.
                imageWidth = currentParams.getPreviewSize().width;
                imageHeight = currentParams.getPreviewSize().height;
                frameRate = currentParams.getPreviewFrameRate();
                mCameraDevice.setParameters(currentParams);
                mCameraDevice.startPreview();
                previewRunning = true;
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceTextureHolder, int surfaceFormat, int width, int height) {
            Log.w(TAG, "onSurfaceTextureSizeChanged: width " + width + " height: " + height);

            // The preview is rebuilt only while not streaming, so the capture size and rate cannot
            // change under a running recorder.
            if (!recording) {
                if (previewRunning && mCameraDevice != null) {
                    mCameraDevice.stopPreview();

                }

                try {
                    initPreview();
                    previewRunning = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Two unsigned-byte channels give width*height*2 bytes, enough for a preview buffer in
            // the default NV21 format of width*height*3/2 bytes; for 640x480 that is 614400 bytes
            // for a 460800-byte buffer.
            yuvImage = new Frame(imageWidth, imageHeight, Frame.DEPTH_UBYTE, 2);

        }

        /**
         * Ends any stream before the camera goes away, then releases the camera; onStart's
         * initPreview opens a new one. If mCameraDevice is already null, the NullPointerException
         * is a RuntimeException and is caught.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceTexture) {
            Log.w(TAG, "surfaceTextureDestroyed");
            try {
                Log.e(TAG, "Calling stopRecord from surfaceTextureDestroyed");
                stopRecording();
                mCameraDevice.setPreviewCallback(null);
                previewRunning = false;
                mCameraDevice.release();
                mCameraDevice = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        long videoTimestamp = 0;

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            Log.v(TAG, "onpreviewframe" + String.valueOf(yuvImage));

            // Frames that arrive before the start or after the stop are dropped.
            if (yuvImage != null && recording) {
                // FFmpegFrameRecorder timestamps are in microseconds: 1.5 s after the start is
                // 1500 ms, which gives 1500000.
                videoTimestamp = 1000 * (System.currentTimeMillis() - startTime);

                // Put the camera preview frame right into the yuvImage object
                ((ByteBuffer) yuvImage.image[0].position(0)).put(data);


                try {
                    // Get the correct time
                    recorder.setTimestamp(videoTimestamp);

                    // Record the image into FFmpegFrameRecorder
                    recorder.record(yuvImage);

                } catch (FrameRecorder.Exception e) {
                    Log.v(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Flips the wanted facing and the flash button on the UI thread, reopens the camera in the
     * background, then restarts the preview on the UI thread.
     */
    class SwitchCameraAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (cameraSelection == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraSelection = Camera.CameraInfo.CAMERA_FACING_FRONT;
                mFlashButton.setVisibility(View.INVISIBLE);
            } else {
                cameraSelection = Camera.CameraInfo.CAMERA_FACING_BACK;
                mFlashButton.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = setCamera();
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // initPreview applies the mPreviewSize chosen for the first camera; it is not
                // recomputed for the new one.
                mCameraView.initPreview();
            }
        }
    }

    /**
     * Owns the AudioRecord for its whole run: it creates it, reads mono 16-bit PCM until
     * runAudioThread is cleared, forwards samples only while recording, then stops and releases
     * it.
     */
    class AudioRecordRunnable implements Runnable {

        @Override
        public void run() {
            Log.w(TAG, "AudioThread run()");
            // Urgent audio priority helps the loop read the microphone before its buffer overruns.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Audio
            int bufferSize;
            short[] audioData;
            int bufferReadResult;

            // getMinBufferSize is in bytes but audioData holds shorts, so the array holds twice
            // that many bytes; a minimum of 3584 bytes gives 3584 shorts, which is 7168 bytes.
            bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleAudioRateInHz,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            audioData = new short[bufferSize];

            audioRecord.startRecording();

            // Audio Capture/Encoding Loop
            while (runAudioThread) {
                // Read from audioRecord
                bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
                // read returns the number of shorts read or a negative error code; only a positive
                // count is wrapped, so the recorder receives exactly the samples that were read.
                if (bufferReadResult > 0 && recording) {

                    try {
                        recorder.recordSamples(ShortBuffer.wrap(audioData, 0, bufferReadResult));
                    } catch (FrameRecorder.Exception e) {
                        Log.v(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            Log.v(TAG, "AudioThread Finished");

            // Runs after the loop ends; stopRecording's join also waits for this cleanup.
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                Log.v(TAG, "audioRecord released");
            }
        }
    }
}
