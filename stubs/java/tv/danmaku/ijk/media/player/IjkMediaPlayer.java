/*
 * Stand-in for ijkplayer's IjkMediaPlayer (not served by any registry): a player that decodes
 * and draws nothing. It opens the data source, reports prepared, reads the stream while it
 * plays, and reports completion when the stream ends (at once for one that cannot be opened).
 * Listeners hear it on the main thread.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private InputStream mStream;
    private boolean mPlaying;
    private boolean mReleased;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;

    /** The stand-in has no native libraries to load. */
    public static void loadLibrariesOnce(Object libLoader) {
        Log.d(TAG, "loadLibrariesOnce: nothing to load");
    }

    public static void native_profileBegin(String libName) {
        Log.d(TAG, "native_profileBegin: no profiler for " + libName);
    }

    @Override
    public void setDataSource(String path) {
        mPath = path;
    }

    @Override
    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream stream = new URL(mPath).openStream();
                    synchronized (IjkMediaPlayer.this) {
                        mStream = stream;
                    }
                    notifyListener(true);
                    play(stream);
                } catch (IOException e) {
                    Log.e(TAG, "cannot play " + mPath + ": " + e);
                }
                notifyListener(false);
            }
        }, TAG).start();
    }

    /** Reads the stream while playing, until it ends or the player is released. */
    private void play(InputStream stream) throws IOException {
        byte[] buffer = new byte[8192];
        while (true) {
            synchronized (this) {
                while (!mPlaying && !mReleased) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (mReleased) {
                    return;
                }
            }
            if (stream.read(buffer) < 0) {
                stream.close();
                return;
            }
        }
    }

    private void notifyListener(final boolean prepared) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (IjkMediaPlayer.this) {
                    if (mReleased) {
                        return;
                    }
                    if (!prepared) {
                        mPlaying = false;
                    }
                }
                if (prepared && mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                } else if (!prepared && mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public synchronized void start() {
        mPlaying = true;
        notifyAll();
    }

    @Override
    public synchronized void pause() {
        mPlaying = false;
    }

    @Override
    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public synchronized void release() {
        mReleased = true;
        notifyAll();
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException e) {
                Log.w(TAG, "release: " + e);
            }
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }
}
