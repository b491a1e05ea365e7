/*
 * Draws on a SurfaceView from an IjkMediaPlayer that is created afresh for each path. The player
 * is released when it is replaced or when the view leaves the window. Preparation is asynchronous.
 * Before it completes, start and pause only record the wish in mStartWhenPrepared, which
 * onPrepared then honours, and the attached controller stays disabled until then. Duration,
 * position, buffer and seeking report fixed values, because a live stream has none.
 */
package com.valrolin.hoot.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a live stream's URL through ijkplayer, showing the buffering indicator until the
 * stream is prepared. Live streams have no length and do not seek.
 */
public class VideoView extends SurfaceView implements android.widget.MediaController.MediaPlayerControl {
    private static final String TAG = "VideoView";

    private IMediaPlayer mMediaPlayer;
    private MediaController mMediaController;
    private View mBufferingIndicator;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    /**
     * Only onPrepared sets this to true. It guards the player calls in start, pause and isPlaying,
     * since the player cannot play before then.
     */
    private boolean mPrepared;
    private boolean mStartWhenPrepared;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(MediaController controller) {
        mMediaController = controller;
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
        // Enables the controller only if a stream is already prepared; otherwise onPrepared
        // enables it later.
        controller.setEnabled(mPrepared);
    }

    public void setMediaBufferingIndicator(View bufferingIndicator) {
        mBufferingIndicator = bufferingIndicator;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setVideoPath(String path) {
        // The old player is released first, so the view holds one player at a time. Resetting
        // mPrepared makes start and pause only record intent until the new player is ready.
        release();
        mPrepared = false;
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mPrepared = true;
                setBuffering(false);
                // This honours a start() that came before preparation finished. setVideoPath does
                // not reset the flag, so the wish carries over to later paths.
                if (mStartWhenPrepared) {
                    mp.start();
                }
                if (mMediaController != null) {
                    mMediaController.setEnabled(true);
                    mMediaController.show();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Hides the indicator in case the stream ends while it still shows, then passes
                // the event on to the caller's listener.
                setBuffering(false);
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        mMediaPlayer.setDataSource(path);
        mMediaPlayer.prepareAsync();
        setBuffering(true);
    }

    private void setBuffering(boolean buffering) {
        if (mBufferingIndicator != null) {
            mBufferingIndicator.setVisibility(buffering ? View.VISIBLE : View.GONE);
        }
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void start() {
        mStartWhenPrepared = true;
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        mStartWhenPrepared = false;
        if (mPrepared) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void seekTo(int pos) {
        Log.d(TAG, "seekTo " + pos + ": a live stream does not seek");
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        // Pause is always offered: before preparation, pause() just clears the pending start.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
