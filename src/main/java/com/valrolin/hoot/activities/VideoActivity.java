/*
 * Plays one broadcast stream full screen and lays chat, a row of viewers and floating hearts over
 * the video. onCreate reads the intent extras, fixes the orientation, loads the native player
 * libraries and calls initLayout, which wires the views and starts playback. A background thread
 * then fetches the broadcast's chats and viewers and hands them to DisplayViewers and
 * DisplayChats. Those fill the shared lists and attach the adapters on the UI thread. Later
 * changes arrive through the public loadNewViewerInfo, loadNewChatInfo and receiveHeart methods.
 * Button clicks go through onClick, and the stats dialog opened from the info panel or at playback
 * completion is kept to one at a time by mStreamInfoDialog.
 */
package com.valrolin.hoot.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valrolin.hoot.R;
import com.valrolin.hoot.adapters.ChatAdapter;
import com.valrolin.hoot.adapters.ViewersAdapter;
import com.valrolin.hoot.fragments.ShareChooserDialogFragment;
import com.valrolin.hoot.global.HootApplication;
import com.valrolin.hoot.utilities.SessionManager;
import com.valrolin.hoot.utilities.Utils;
import com.valrolin.hoot.widget.MediaController;
import com.valrolin.hoot.widget.VideoView;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Acts as the click listener for every button and the info panel; onClick picks the action by view
 * id.
 */
public class VideoActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "VideoActivity";

	/**
	 * The player is given mUrl, while mVideoPath comes from the videoPath extra or, for a VIEW
	 * intent, from the intent data. broadcast_id goes into every request sent to the server.
	 */
	private String mVideoPath, mUrl, mRoomName, mLocation, broadcast_id;
	/**
	 * Broadcast metadata parsed from the json_object extra and passed to the share dialog and the
	 * completion dialog; it stays null if parsing fails.
	 */
	private JSONObject mJSONInfo;
	// empty until loaded, so that the lists show when the broadcast cannot be loaded
	private JSONArray chat = new JSONArray(), viewers = new JSONArray();

	private VideoView mVideoView;
	private View mBufferingIndicator;
	private MediaController mMediaController;
	private ListView mChatList;
	private LinearLayout mStreamInfo;

	private LinearLayout mFooterWrapper;
	private LinearLayout mSendMessageWrapper;

	/**
	 * mIsMuted starts false, so the first volume press always mutes and saves mOriginalRingerMode
	 * before any unmute reads it.
	 */
	private boolean mIsMuted;
	private boolean mIsVertical;
	/**
	 * True only while the chat box has focus; loadNewChatInfo scrolls to new messages only when it
	 * is set.
	 */
	private boolean mAutoScrollChat = false;
	private int mOriginalVolume;
	private int mOriginalRingerMode;

	private ImageButton mStarButton;
	private ImageButton mRehootButton;
	private ImageButton mVolumeButton;
	private ImageButton mShareButton;
	private ImageButton mTypeButton;
	private Button mSendMessageButton;

	private ChatAdapter mChatAdapter;
	private ViewersAdapter mViewersAdapter;
	private EditText mChatBox;
	private RecyclerView mRecyclerView;

	/**
	 * mViewerArray holds the socket_username of each entry in mViewerData, in the same order, and
	 * is what duplicate checks search. mViewerData backs the viewers adapter and mChatData backs
	 * the chat adapter.
	 */
	private ArrayList<String> mViewerArray = new ArrayList<>();
	private ArrayList<JSONObject> mViewerData = new ArrayList<>();
	private ArrayList<JSONObject> mChatData = new ArrayList<>();

	/**
	 * Non-null while a stats dialog is open; its dismiss listener resets it, so showStreamDialog
	 * never stacks dialogs.
	 */
	private Dialog mStreamInfoDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HootApplication.setCurrentActivity(this, 1);
		setContentView(R.layout.activity_video);

		Intent intent = getIntent();
		mUrl = intent.getStringExtra("url");
		mRoomName = intent.getStringExtra("roomName");
		// A missing isVertical extra defaults to true, which gives portrait.
		mIsVertical = intent.getBooleanExtra("isVertical", true);
		mVideoPath = this.getIntent().getStringExtra("videoPath");
		broadcast_id = intent.getStringExtra("broadcast_id");

		// On malformed JSON the exception is only printed, and mJSONInfo stays null.
		try {
			mJSONInfo = new JSONObject(intent.getStringExtra("json_object"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (mIsVertical) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// The native libraries are loaded here, before initLayout gives the VideoView a path and
		// starts it.
		IjkMediaPlayer.loadLibrariesOnce(null);
		IjkMediaPlayer.native_profileBegin("libijkplayer.so");

		String action = intent.getAction();
		// A VIEW intent replaces the videoPath extra with the intent's data URI.
		if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
			mVideoPath = intent.getDataString();
		}

		// Runs before the loader thread starts, so both adapters exist when DisplayViewers and
		// DisplayChats use them.
		initLayout();

		// The network call runs off the UI thread. If it fails, chat and viewers keep their empty
		// defaults and both display runnables still run, so the lists are attached anyway.
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject output;
				try {
					// If the response has chats but no viewers key, chat is replaced, the
					// exception skips the viewers assignment, and viewers stays empty.
					output = new JSONObject(download());

					chat = output.getJSONArray("chats");
					viewers = output.getJSONArray("viewers");

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Each runnable reads one array and fills its own list, so the two run
				// independently.
				new Thread(new DisplayViewers()).start();
				new Thread(new DisplayChats()).start();

			}

			// Sends broadcast_id with action loadBroadcast and returns the raw response body from
			// Utils.post.
			private String download() {
				JSONObject json = new JSONObject();
				try {
					json.put("broadcast_id", broadcast_id);
					json.put("action", "loadBroadcast");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String response = Utils.post("http://streamsite.example/", json);

				return response;
			}

		});
		loader.start();


	}

	public void initLayout() {
		Intent intent = getIntent();
		mBufferingIndicator = findViewById(R.id.buffering_indicator);
		mChatList = (ListView) findViewById(R.id.chat_list);
		mFooterWrapper = (LinearLayout) findViewById(R.id.footer_wrapper);
		mSendMessageWrapper = (LinearLayout) findViewById(R.id.send_message_wrapper);
		mMediaController = new MediaController(this);
		mRecyclerView = (RecyclerView) findViewById(R.id.viewers);

		// Lays the viewer avatars out in one horizontal, non-reversed row.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		mRecyclerView.setLayoutManager(layoutManager);

		// Both adapters are built over the shared lists now but attached only after the first
		// load.
		mChatAdapter = new ChatAdapter(getApplicationContext(), R.layout.layout_chat, mChatData, mChatList);
		mViewersAdapter = new ViewersAdapter(mViewerData);

		String title = intent.getStringExtra("title");
		String full_name = intent.getStringExtra("full_name");
		String username = intent.getStringExtra("username");
		String pictureUrl = intent.getStringExtra("picture");
		String location = intent.getStringExtra("location");
		mLocation = location;
		boolean is_live = intent.getBooleanExtra("is_live", false);

		// Fill our TextViews with the user's info
		if (location.isEmpty()) {
			((TextView) findViewById(R.id.stream_location)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.stream_location)).setText(location);
		}
		((TextView) findViewById(R.id.streamer_name)).setText(full_name + " @" + username + ":");
		// Fill out the optional Title data
		if (title.isEmpty()) {
			((TextView) findViewById(R.id.stream_title)).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.stream_title)).setText(title);
		}
		// placeholder image until the streamer's picture has loaded
		((ImageView) findViewById(R.id.streamer_picture)).setImageResource(R.drawable.hoot_login2);

		// Loads the picture asynchronously and crops it to a circle on success. On failure the
		// placeholder stays and a warning is logged.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(pictureUrl,
				((ImageView) findViewById(R.id.streamer_picture)), new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						((ImageView) view).setImageBitmap(Utils.squareImageToCircle(loadedImage));
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						Log.w(TAG,"Error loading image from url: " + failReason);
					}
				});
		mStarButton = (ImageButton) findViewById(R.id.star);
		mRehootButton = (ImageButton) findViewById(R.id.rehoot);
		mVolumeButton = (ImageButton) findViewById(R.id.volume);
		mShareButton = (ImageButton) findViewById(R.id.share);
		mTypeButton = (ImageButton) findViewById(R.id.type);
		mSendMessageButton = (Button) findViewById(R.id.send_message);
		mStreamInfo = (LinearLayout) findViewById(R.id.stream_info);

		// set click listeners
		mStarButton.setOnClickListener(this);
		mRehootButton.setOnClickListener(this);
		mVolumeButton.setOnClickListener(this);
		mShareButton.setOnClickListener(this);
		mTypeButton.setOnClickListener(this);
		mSendMessageButton.setOnClickListener(this);
		mStreamInfo.setOnClickListener(this);
		mChatBox = (EditText) findViewById(R.id.chat_box);
		// Tracks the chat box's focus so new messages auto-scroll only while the user is typing.
		mChatBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v.getId() == R.id.chat_box && hasFocus == true) {
					mAutoScrollChat = true;
				} else if (v.getId() == R.id.chat_box && hasFocus == false) {
					mAutoScrollChat = false;
				}
			}
		});


		//set initial volume state (muted or not muted)
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Captured at start so that onClick has a level to restore.
		mOriginalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		mIsMuted = false;

		mVideoView = (VideoView) findViewById(R.id.video_view);
		mVideoView.setMediaController(mMediaController);
		mVideoView.setMediaBufferingIndicator(mBufferingIndicator);
		// When playback ends, the broadcast metadata is shown in a "Broadcast Done" dialog.
		mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				broadcastDone(mJSONInfo);

			}
		});
		// The controller, buffering indicator and completion listener are set before the path and
		// start, so they cover the whole playback.
		mVideoView.setVideoPath(mUrl);
		mVideoView.requestFocus();
		mVideoView.start();

		// Returning true consumes every touch on the video, so the detector sees whole gesture
		// sequences. It reacts only to double taps and long presses.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			private GestureDetector gestureDetector = new GestureDetector(VideoActivity.this, new GestureDetector.SimpleOnGestureListener(){
				@Override
				public boolean onDoubleTap(final MotionEvent e) {
					Log.d(TAG, "onDoubleTap");
					boolean ret = super.onDoubleTap(e);

					//  send heart to server
					String heartName="";

					if (SessionManager.isTwitterLogin()) {
						JSONObject userInfo = SessionManager.getUserInfo();
						try {
							heartName = userInfo.getString("username");
						} catch (JSONException exc) {
							exc.printStackTrace();
						}
					} else {
						//  if the user is not signed in with Twitter, the session ID serves as the heart name
						heartName = SessionManager.getID();
					}
					Log.d(TAG,"sending heart with heartName="+heartName);

					// heartView starts at X = -200, so the +200 offset cancels it: a tap at x =
					// 400 starts the heart at 400 - 200 + 200 = 400, and 150 px above the tap.
					animateHeart(e.getX()+200, e.getY() - 150, Utils.randomColorBasedOnString(heartName), true);
					Thread heart = new Thread(new Runnable() {
						@Override
						public void run() {
							// The heart request carries only broadcast_id and the action;
							// heartName is used locally for the colour.
							JSONObject json = new JSONObject();
							try {
								json.put("broadcast_id",broadcast_id);
								json.put("action","heart");

							} catch (JSONException e) {
								e.printStackTrace();
							}
							Utils.post("http://streamsite.example/",json);
						}
					});
					heart.start();

					return ret;

				}

				@Override
				public void onLongPress(MotionEvent e) {
					Log.d(TAG,"onLongPress");
					super.onLongPress(e);
					//  hide chat window, et. al.
					if (mChatList.getVisibility() == View.VISIBLE) {
						mChatList.setVisibility(View.INVISIBLE);
						mRecyclerView.setVisibility(View.INVISIBLE);
						mFooterWrapper.setVisibility(View.INVISIBLE);
					} else if (mChatList.getVisibility() == View.INVISIBLE) {
						mChatList.setVisibility(View.VISIBLE);
						mRecyclerView.setVisibility(View.VISIBLE);
						mFooterWrapper.setVisibility(View.VISIBLE);
					}
				}

			});


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG,"Raw event: " + event.getAction() + ", (" + event.getRawX() + ", " + event.getRawY() + ")");
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		// Applies the same show/hide switch to long clicks on the root layout.
		findViewById(R.id.video_root).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				//  hide chat window, et. al.
				if (mChatList.getVisibility() == View.VISIBLE) {
					mChatList.setVisibility(View.INVISIBLE);
					mRecyclerView.setVisibility(View.INVISIBLE);
					mFooterWrapper.setVisibility(View.INVISIBLE);
				} else if (mChatList.getVisibility() == View.INVISIBLE) {
					mChatList.setVisibility(View.VISIBLE);
					mRecyclerView.setVisibility(View.VISIBLE);
					mFooterWrapper.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		Log.w(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		// Star and rehoot only change the local UI and show a toast; no request is sent.
		if (v.getId() == R.id.star) {
			mStarButton.setBackgroundResource(R.drawable.ic_star_white_36dp_stroke);
			Toast.makeText(getApplicationContext(), "Liked", Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.rehoot) {
			Toast.makeText(getApplicationContext(), "Rehooted", Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.volume) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			//  save the mOriginalVolume; make sure we don't save the mOriginalVolume if it is zero.
			if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				mOriginalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			}

			if (mIsMuted) {
				//  then restore the sound
				mIsMuted = false;
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, AudioManager.FLAG_SHOW_UI);
				audio.setRingerMode(mOriginalRingerMode);
				mVolumeButton.setBackgroundResource(R.drawable.ic_volume_up_white_36dp_stroke);
			} else {
				//  then mute the sound
				mIsMuted = true;
				mVolumeButton.setBackgroundResource(R.drawable.ic_volume_off_white_36dp_stroke);
				// The ringer mode is saved before switching to vibrate so that unmuting can
				// restore it.
				mOriginalRingerMode = audio.getRingerMode();
				audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
			}

		} else if (v.getId() == R.id.share) {
			Log.d(TAG, "Share button pressed");
			FragmentManager fm = getFragmentManager();
			ShareChooserDialogFragment fragment = ShareChooserDialogFragment.newInstance(mJSONInfo);
			fragment.show(fm, "fragment_share_chooser");

		} else if (v.getId() == R.id.type) {
			Log.d(TAG,"Type Button Pressed");
			// Showing the message row focuses the chat box and toggles the soft keyboard; a second
			// press only hides the row.
			if (mSendMessageWrapper.getVisibility() == View.INVISIBLE) {
				mSendMessageWrapper.setVisibility(View.VISIBLE);
				mChatBox.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
			} else {
				mSendMessageWrapper.setVisibility(View.INVISIBLE);
			}


		} else if (v.getId() == R.id.send_message) {
			Log.d(TAG, "Send message button clicked");

			// The text is read on the worker thread. The box is cleared on the UI thread after
			// post returns, whatever the response.
			Thread postChat = new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject json = new JSONObject();
					try {
						json.put("broadcast_id",broadcast_id);
						json.put("message",mChatBox.getText());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Utils.post("http://streamsite.example/chat", json);

					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							mChatBox.setText("");
						}
					});
				}
			});
			postChat.start();
			//  keep the soft keyboard hidden
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		} else if (v.getId() == R.id.stream_info) {
			Log.d(TAG,"Stream Info Clicked");
			// Fetches fresh stats in the background, then builds the dialog on the UI thread
			// through runUI. A parse failure is printed and no dialog opens.
			Thread getStreamInfo = new Thread(new Runnable() {
				private void runUI(final JSONObject response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.w(TAG,"about to call showStreamDialog");
							showStreamDialog(response, "Broadcast Stats");
						}
					});
				}

				@Override
				public void run() {
					JSONObject json = new JSONObject();
					try {
						json.put("broadcast_id",broadcast_id);
						json.put("action","loadBroadcast");
						JSONObject response = new JSONObject(Utils.post("http://streamsite.example", json));
						Log.w(TAG,"about to call runUI()");

						runUI(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			getStreamInfo.start();
		}
	}

	/**
	 * Skips viewers already listed. A second object with socket_username "ann" is ignored, which
	 * keeps both lists parallel.
	 */
	public void loadNewViewerInfo(JSONObject obj) {
		Log.w(TAG,"loadViewerInfo");
		try {
			if (!mViewerArray.contains(obj.getString("socket_username"))) {
				mViewerData.add(obj);
				mViewerArray.add(obj.getString("socket_username"));
				mViewersAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends to mChatData through the adapter and refreshes the list.
	 */
	public void loadNewChatInfo(JSONObject obj) {
		Log.w(TAG,"loadChatInfo");
		mChatAdapter.add(obj);
		mChatAdapter.notifyDataSetChanged();

		//  auto-scroll to bottom of list (new messages) if flag is set
		if (mAutoScrollChat) {
			scrollChatListToBottom();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the application's live flag and leaves the room named in the roomName extra.
		HootApplication.setIsBroadcastLive(false);
		SessionManager.getInstance(this).leaveRoom(mRoomName);
	}

	/**
	 * Posted to the list's queue so the selection runs after the adapter change is processed.
	 * getCount() - 1 is the last index.
	 */
	private void scrollChatListToBottom() {

		mChatList.post(new Runnable() {
			@Override
			public void run() {
				mChatList.setSelection(mChatAdapter.getCount() - 1);
			}
		});
	}

	public void broadcastDone(JSONObject obj) {
		showStreamDialog(obj, "Broadcast Done");
	}

	/**
	 * Builds a dialog only when none is open. A call while one is showing is ignored, title
	 * included.
	 */
	public void showStreamDialog(JSONObject obj,String title) {
		Log.w(TAG,"showStreamDialog length="+obj.length());
		if (mStreamInfoDialog == null) {
			mStreamInfoDialog = new Dialog(this);
			mStreamInfoDialog.setContentView(R.layout.dialog_broadcast_done);
			mStreamInfoDialog.setTitle(title);

			ImageView image = (ImageView) mStreamInfoDialog.findViewById(R.id.dialog_profile_image);

			//  attempt to set the dialog to have all the data mTitle, user, etc...
			try {
				String imageUrl;
				// An object of exactly three keys is treated as a wrapper and replaced by its
				// "broadcast" member.
				if (obj.length() == 3) {
					//  sometimes we get passed an extra outer level json level called "broadcast"
					obj = obj.getJSONObject("broadcast");
				}

				// A missing key throws, so the fields after it stay unfilled, but the dialog is
				// still shown.
				imageUrl = obj.getString("profile_image_url_large");
				Log.w(TAG,imageUrl);
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(imageUrl, image, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						((ImageView) view).setImageBitmap(Utils.squareImageToCircle(loadedImage));
					}
				});
				String fullName= obj.getString("full_name");
				String username = obj.getString("username");
				((TextView)mStreamInfoDialog.findViewById(R.id.dialog_broadcaster_name)).setText(fullName+" @"+username);

				String t = obj.getString("title");
				if (t.isEmpty()) {
					mStreamInfoDialog.findViewById(R.id.dialog_broadcast_title).setVisibility(View.GONE);
				} else {
					((TextView)mStreamInfoDialog.findViewById(R.id.dialog_broadcast_title)).setText(t);
				}

				((TextView)mStreamInfoDialog.findViewById(R.id.dialog_duration)).append(obj.getString("duration"));
				((TextView)mStreamInfoDialog.findViewById(R.id.dialog_viewers)).append(Integer.toString(obj.getInt("number_viewers")));
				((TextView)mStreamInfoDialog.findViewById(R.id.dialog_chat_messages)).append(Integer.toString(obj.getInt("number_chat_messages")));
				((TextView)mStreamInfoDialog.findViewById(R.id.dialog_hearts)).append(Integer.toString(obj.getInt("number_hearts")));

				if (mLocation != null && !mLocation.isEmpty()) {
					((TextView)mStreamInfoDialog.findViewById(R.id.dialog_location)).append(mLocation);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Clearing the field on dismiss lets the next call build a new dialog.
			mStreamInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mStreamInfoDialog = null;
				}
			});
			mStreamInfoDialog.show();
		}
	}

	/**
	 * Drops hearts whose name matches this user, because onDoubleTap has already drawn them. The
	 * match uses the Twitter username or the session ID, as in onDoubleTap.
	 */
	public void receiveHeart(JSONObject json) {
		try {
			String heartName = json.getString("heartName");
			Log.d(TAG, "smID=" + SessionManager.getID()+"heartName="+heartName);
			//  don't show hearts from one's self
			if (SessionManager.isTwitterLogin()) {
				String username = SessionManager.getUserInfo().getString("username");
				if (heartName.equals(username)) {
					return;
				}
			} else {
				if(heartName.equals(SessionManager.getID())) {
					return;
				}
			}

			// Hearts from others use parent-relative placement, so x and y are 0 here.
			animateHeart(0, 0, Utils.randomColorBasedOnString(heartName), false);
		} catch (JSONException exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Adds a 75 by 75 px tinted heart to the root layout, then rises and fades it over 2000 ms. A
	 * heart from a tap starts at the given point; any other starts near the right edge.
	 */
	public void animateHeart(float x, float y, int color, boolean useCoordinates) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		float height = dm.heightPixels;
		Random random = new Random();
		// r is in [0, 0.1) and shifts each received heart a little sideways.
		float r = random.nextFloat()/10;

		TranslateAnimation translate;
		if (useCoordinates) {
			// Rises from (x, y) straight up by the full screen height.
			translate = new TranslateAnimation(x, x, y, y - height);
		} else {
			// With parent width 1080 and r = 0.05, the X translation is 1134, minus the view's
			// -200 offset gives 934 px. Y starts at 0.7 of the parent height and ends at -height.
			translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1 + r, Animation.RELATIVE_TO_PARENT, 1 + r, Animation.RELATIVE_TO_PARENT, 0.7f, Animation.ABSOLUTE, y - height);
		}
		translate.setInterpolator(new AccelerateInterpolator());
		translate.setDuration(2000);

		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(2000);
		alpha.setInterpolator(new AccelerateInterpolator());

		// false lets the translate and alpha animations each keep their own interpolator.
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(translate);
		set.addAnimation(alpha);

		ImageView heartView = new ImageView(getApplicationContext());
		heartView.setX(-200);
		heartView.setImageResource(R.drawable.ic_favorite_black_18dp);
		heartView.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		heartView.setLayoutParams(new ViewGroup.LayoutParams(75,75));
		FrameLayout root= (FrameLayout)findViewById(R.id.video_root);
		root.addView(heartView);
		Utils.removeViewAfterAnimation(set, root, heartView);
		heartView.startAnimation(set);
	}

	/**
	 * Copies the loaded viewers into the parallel lists, attaches the adapter on the UI thread,
	 * then posts add_viewer for this client. A JSONException stops the copy and skips the
	 * add_viewer post.
	 */
	private class DisplayViewers implements Runnable {

		@Override
		public void run() {

			try {
				Log.w(TAG, "First Viewer Load");

				for (int i=0;i< viewers.length();i++) {
					JSONObject viewer = (JSONObject) viewers.get(i);
					mViewerArray.add(viewer.getString("socket_username"));
					mViewerData.add((JSONObject) viewers.get(i));
				}

				runOnUiThread(new Runnable() {
					public void run() {
						mRecyclerView.setAdapter(mViewersAdapter);
						mViewersAdapter.notifyDataSetChanged();
					}
				});

				JSONObject new_viewer = new JSONObject();
				new_viewer.put("action","add_viewer");
				new_viewer.put("broadcast_id",broadcast_id);
				Utils.post("http://streamsite.example/", new_viewer);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the loaded chats into mChatData, then attaches the adapter and scrolls to the newest
	 * message on the UI thread.
	 */
	private class DisplayChats implements Runnable {

		@Override
		public void run() {
			Log.d(TAG, "Thread run()");

			try {
				Log.w(TAG, "First Chat Load");

				for (int i=0;i< chat.length();i++) {
					mChatData.add((JSONObject) chat.get(i));
				}

				runOnUiThread(new Runnable() {
					public void run() {
						mChatList.setAdapter(mChatAdapter);
						mChatAdapter.notifyDataSetChanged();
						scrollChatListToBottom();
					}
				});
				Log.w(TAG, "Finished loading chats");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
