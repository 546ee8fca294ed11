/*
 * Plays a course video full-screen in landscape with ijkplayer. The course id and video URL arrive
 * as intent extras built by buildVideoPlayIntent. When the URL points at the local HLS server,
 * that server is started first and the path is set only from its callback. Otherwise the path is
 * set at once. Info events show or hide a loading dialog around buffering. Lifecycle callbacks
 * pause, resume or release the player, and onDestroy stops any local server it started.
 */
package com.quavedor.haoxueyike_teacher.video.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.util.MLog;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.quavedor.haoxueyike_teacher.video.hls.server.HlsServer;
import com.quavedor.haoxueyike_teacher.video.player.widget.media.AndroidMediaController;
import com.quavedor.haoxueyike_teacher.video.player.widget.media.IjkVideoView;

import fi.iki.elonen.NanoHTTPD;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放器
 */

public class VideoPlayerActivity extends Activity implements IMediaPlayer.OnPreparedListener, IMediaPlayer
		.OnCompletionListener, IMediaPlayer.OnInfoListener{

	/**
	 * These keys are shared by buildVideoPlayIntent, which writes the extras, and initVideoView,
	 * which reads them.
	 */
	private static final String PARAM_KEY_COURSE_ID = "course_id";

	private static final String PARAM_KEY_COURSE_URL = "course_url";

	private static final String TAG = "FFmpeg_VideoPlayerActivity";

	private IjkVideoView mVideoView;
	private AndroidMediaController mMediaController;
	private String mVideoPath;

	private String courseId;
	private String videoUrl;
	private String courseUrl;

	/**
	 * Playback position in seconds, captured in onPause from the view's millisecond position.
	 */
	private long currentPosition;

	/**
	 * Non-null only after HlsServer started successfully. It also stops setVideoSource from
	 * starting a second server when a new intent arrives.
	 */
	private NanoHTTPD server;

	/**
	 * Start and end of the viewing session, in epoch seconds.
	 */
	private long startTime;
	private long endTime;

	/**
	 * Handle back pressed.
	 */
	private boolean mBackPressed;

	public static void show(Activity activity, String courseId, String courseUrl, int requestCode){
		activity.startActivityForResult(buildVideoPlayIntent(activity, courseId, courseUrl), requestCode);
	}

	public static Intent buildVideoPlayIntent(Context context, String course_id, String course_url) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(PARAM_KEY_COURSE_ID, course_id);
		intent.putExtra(PARAM_KEY_COURSE_URL, course_url);
		// CLEAR_TOP removes any activities above an existing instance of this player. NEW_TASK is
		// added only for non-Activity contexts, which cannot start an activity without it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_new);
		initVideoView();
		startTime = System.currentTimeMillis()/1000;
	}

	/**
	 * 初始化播放器
	 */
	private void initVideoView() {
		// If player setup throws, the intent is never read and no video source is set.
		try {
			setUpVideoPlayer();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		final Intent intent = getIntent();
		if (intent != null) {
			courseId = intent.getStringExtra(PARAM_KEY_COURSE_ID);
			videoUrl = intent.getStringExtra(PARAM_KEY_COURSE_URL);
			setVideoSource(videoUrl);
		}
	}

	private void setUpVideoPlayer() {
			// Loads the native libraries at most once per process. The profiling started here is
			// ended in onStop.
			IjkMediaPlayer.loadLibrariesOnce(null);
			IjkMediaPlayer.native_profileBegin("libijkplayer.so");

		mVideoView = (IjkVideoView) findViewById(R.id.video_view);

		mMediaController = new AndroidMediaController(this);
		mVideoView.setMediaController(mMediaController);
		// The view and controller reference each other, so the controller's buttons drive the view
		// and the view can show or hide the controller.
		mMediaController.setMediaPlayer(mVideoView);

		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnInfoListener(this);
		mVideoView.requestFocus();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * 设置播放地址
	 *
	 * @param uri 视频地址
	 */
	private void setVideoSource(String uri) {
		// The only caller passes videoUrl, so this emptiness check also covers the videoUrl field
		// used below. An empty URL shows nothing and plays nothing.
		if (!TextUtils.isEmpty(uri)) {
			ProgressUtil.show(VideoPlayerActivity.this, "视频加载中...");
			//本地视频需先启动本地服务器
			if (server == null && videoUrl.contains(HlsServer.LOCAL_HOST)) {
				ProgressUtil.show(VideoPlayerActivity.this, "读取本地文件...");
				HlsServer.initServer(new HlsServer.OnServerCallback() {
					@Override
					public void onCreated(NanoHTTPD server) {
						ProgressUtil.dismiss();
						if (server == null) {
							ToastUtil.show("视频解析错误...");
							finish();
						} else {
							VideoPlayerActivity.this.server = server;
							setVideoPath(videoUrl);
						}
					}
				});
			} else {
				setVideoPath(videoUrl);
			}
		}
	}

	private void setVideoPath(String uri) {
		try {
			// Errors from setting the path are only printed, so playback simply does not start.
			mVideoView.setVideoPath(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 记录播放结束时间
	 */
	private void sendPlayInfo() {
		endTime = System.currentTimeMillis()/1000;

		if (TextUtils.isEmpty(courseId)) {
			return;
		}
	}



	@Override
	public void onBackPressed() {
		mBackPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first so initVideoView reads the new course extras. The seek then
		// restarts from the beginning.
		setIntent(intent);
		initVideoView();
		mVideoView.seekTo(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView != null) {
			currentPosition = mVideoView.getCurrentPosition() / 1000;
			mVideoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startPlayer();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Background play is used only when the user did not leave with back and the view allows
		// it. Otherwise playback is stopped and the player released.
		if (!mBackPressed && mVideoView.isBackgroundPlayEnabled()) {
			mVideoView.enterBackground();
		} else {
			mVideoView.stopPlayback();
			mVideoView.release(true);
			mVideoView.stopBackgroundPlay();
		}

		// Pairs with native_profileBegin in setUpVideoPlayer.
		IjkMediaPlayer.native_profileEnd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}

		sendPlayInfo();

		// Stops the local HLS server only if this activity started it. Clearing the field prevents
		// stopping it twice.
		if (server != null) {
			server.stop();
			server = null;
		}
	}


	@Override
	public void onPrepared(IMediaPlayer mp) {
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		//播放完成
	}

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		// Rendering start or buffering end resumes playback and hides the dialog. Buffering start
		// pauses if playing and shows the loading dialog. Returning true marks every info event as
		// handled.
		switch (what) {
			case IMediaPlayer.MEDIA_INFO_UNKNOWN:
				MLog.d(TAG, "Unknown error happened in playing...try to play it online. ");
				break;
			case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
				startPlayer();
				ProgressUtil.dismiss();
				break;
			case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
				if (isPlaying()) {
					stopPlayer();
				}
				ProgressUtil.show(VideoPlayerActivity.this, "视频加载中...");
				break;
			default:
				MLog.d(TAG, "what: " + what + " | extra: " + extra);
		}

		return true;
	}

	/**
	 * Returns RESULT_OK with a play result code and redirect URL to the activity that called show,
	 * then closes this player.
	 */
	private void exitPlaying(int playResultCode, String redirectUrl) {

		Intent result = new Intent();
		result.putExtra("play_result_code", playResultCode);
		result.putExtra("redirect_url", redirectUrl);
		setResult(RESULT_OK, result);
		finish();
	}


	private void stopPlayer() {
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	private void startPlayer() {
		if (mVideoView != null) {
			mVideoView.start();
		}
	}

	private boolean isPlaying() {
		return mVideoView != null && mVideoView.isPlaying();
	}


}
