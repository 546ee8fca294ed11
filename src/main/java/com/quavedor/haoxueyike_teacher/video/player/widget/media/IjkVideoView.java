/*
 * Wraps one IjkMediaPlayer in a FrameLayout and exposes it to a playback control bar.
 * mCurrentState tracks what the player has reached, while mTargetState records what callers last
 * asked for. setVideoPath, and start after the player was freed, both go through openVideo.
 * openVideo frees any old player, wires the four internal listeners and prepares asynchronously.
 * The callbacks then update both states, enable or hide the controller, and forward to the
 * listeners the caller set.
 */
package com.quavedor.haoxueyike_teacher.video.player.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.MediaController;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放View：持有一个IjkMediaPlayer，实现MediaPlayerControl供控制条使用。
 * 准备完成前调用的start/seekTo会记下来，准备完成后再执行。
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Set by openVideo and the player callbacks; playback calls go to the player only in PREPARED,
     * PLAYING, PAUSED or PLAYBACK_COMPLETED.
     */
    private int mCurrentState = STATE_IDLE;
    /**
     * What start or pause last requested; the prepared callback reads it to decide whether to
     * begin playing.
     */
    private int mTargetState = STATE_IDLE;

    private IjkMediaPlayer mMediaPlayer;
    private IMediaController mMediaController;
    private String mPath;
    /**
     * Pending seek position in milliseconds; 0 means no pending seek.
     */
    private long mSeekWhenPrepared;
    /**
     * Set by enterBackground and read only by stopBackgroundPlay.
     */
    private boolean mInBackground;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setMediaController(IMediaController controller) {
        // The old controller is hidden first so it does not stay on screen after being replaced.
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        if (mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            mMediaController.setAnchorView(this);
            // A controller attached before preparation completes starts disabled; the prepared
            // callback enables it.
            mMediaController.setEnabled(isInPlaybackState());
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    /**
     * 打开视频并开始准备
     */
    public void setVideoPath(String path) {
        mPath = path;
        openVideo();
    }

    private void openVideo() {
        // Passing false frees the previous player but keeps mTargetState, so a play request made
        // earlier is still honoured once the new player is prepared.
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setDataSource(mPath);
        mMediaPlayer.prepareAsync();
        mCurrentState = STATE_PREPARING;
        if (mMediaController != null) {
            mMediaController.setEnabled(false);
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The order matters. The caller's listener runs first, then the pending seek, then
            // start. For example, seekTo(5000) during preparation is stored; at this point seekTo
            // reaches the player and resets the pending value to 0.
            mCurrentState = STATE_PREPARED;
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mSeekWhenPrepared != 0) {
                seekTo((int) mSeekWhenPrepared);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Both states become completed. isInPlaybackState stays true, so start, seekTo and the
            // controller keep working on the finished player.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Returns false, meaning the info was not handled, when no caller listener is set.
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // Both states go to ERROR, which blocks playback calls and stops the prepared callback
            // from auto-starting. Returning true reports the error as handled.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            return true;
        }
    };

    /**
     * True only with a player in PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The controller is toggled on ACTION_DOWN only, and the view returns true for every event
        // so it receives the rest of each gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState() && mMediaController != null) {
            if (mMediaController.isShowing()) {
                mMediaController.hide();
            } else {
                mMediaController.show();
            }
        }
        return true;
    }

    /**
     * 播放器已释放（如Activity停止后）时按原地址重新打开，准备好后开始播放；
     * 原控件在回到前台、Surface重建时同样重新打开
     */
    @Override
    public void start() {
        // After stopPlayback or release the player is null. openVideo then leaves the view
        // PREPARING, so the check below fails and playback waits for the prepared callback.
        if (mMediaPlayer == null && mPath != null) {
            openVideo();
        }
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // Recorded even when playback cannot start yet, so the prepared callback starts it.
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Pausing before preparation finishes only changes the target, which cancels a pending
        // auto-start.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        // Returns -1 until prepared; the player's long millisecond values are narrowed to int.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Calling seekTo(0) while not ready clears any earlier pending seek, because 0 means
            // none.
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /** 按时钟播放，准备好后无需再缓冲 */
    @Override
    public int getBufferPercentage() {
        return isInPlaybackState() ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /** 没有音频输出 */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /** 后台播放没有打开 */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    /**
     * 进入后台：保留播放器，继续播放
     */
    public void enterBackground() {
        mInBackground = true;
    }

    /**
     * 结束后台播放
     */
    public void stopBackgroundPlay() {
        if (mInBackground) {
            mInBackground = false;
            // Stops the player only if enterBackground marked the view, and clears the mark so
            // that repeated calls stop it at most once.
            stopPlayback();
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // Both states return to IDLE and the player becomes null, so a later start reopens
            // mPath.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    /**
     * Unlike stopPlayback, this resets instead of stopping, and it clears mTargetState only when
     * asked. openVideo passes false so that a pending play request survives.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }
}
