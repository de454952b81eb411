/*
 * Plays a video full screen from a URI passed in the launching intent, with standard media
 * controls. A progress view stays visible until the player reports it is prepared. Playback stops
 * when the activity is paused, and reaching the end records RESULT_OK without closing the
 * activity.
 */
package com.mirabex.uv;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.norvazo.logging.LogFactory;
import com.facebook.android.R;

public class VideoPlay extends Activity implements OnCompletionListener, OnPreparedListener {
	
	public static final String URI_PARAMETER = "uri";
	
	private VideoView mVideoView;

	private Uri mUri;

	private View mProgressBar;

	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features are requested before setContentView below, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		window.setFormat(PixelFormat.TRANSLUCENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle extras = getIntent().getExtras();

		// The intent has to carry extras with URI_PARAMETER set, because getExtras returns null
		// when there are none.
		String uri = extras.getString(URI_PARAMETER);
		LogFactory.get().i(VideoPlay.class, "video url=" + uri);
		setContentView(R.layout.videoplay);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mProgressBar = findViewById(R.id.videoPlay_progressBar);

		// Both views keep the screen on, so it does not dim during loading or playback.
		mVideoView.setKeepScreenOn(true);
		mProgressBar.setKeepScreenOn(true);
		mUri = Uri.parse(uri);
		
		// Now set the URI for the video view.
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setVideoURI(mUri);

		MediaController controller = new MediaController(this);

		mVideoView.setMediaController(controller);
		mVideoView.requestFocus();
		// start is called right after the URI is set; VideoView begins playing once the player is
		// prepared.
		mVideoView.start();
	}

	@Override
	public void onPause() {
		
		mVideoView.stopPlayback();
		super.onPause();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		LogFactory.get().i(VideoPlay.class, "Error");
		return false;

	}

	public void onCompletion(MediaPlayer mp) {
		
		// This only sets the result; the activity stays open until the user leaves it.
		setResult(Activity.RESULT_OK);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		LogFactory.get().i(VideoPlay.class, "Prepared");
		mProgressBar.setVisibility(View.GONE);
	}

}
