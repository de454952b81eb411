/*
 * Plays a video fullscreen from the "uri" extra, optionally preceded by a preroll clip from
 * "preroll_uri". With a preroll, the label is shown, and when a click URL is given a share image
 * is also shown that opens that URL in another activity. A replacement completion listener then
 * switches to the main video once and adds the media controller. Without a preroll, the main video
 * starts at once with its controller. Returning from the click-through ends this activity, and
 * pausing stops playback.
 */
package com.mirabex.univision;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mirabex.uv.controller.Kernel;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;

public class VideoPodcastActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	public static final String URI_PARAMETER = "uri";
	
	public static final String PREROLL_URI_PARAMETER = "preroll_uri";
	public static final String PREROLL_CLICK_URL = "preroll_click_url";

	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      finish();
  }

	private VideoView mVideoView;
	private Uri mUri;
	private View mProgressBar;
	private Uri prerollUri;
	private String prerollClickUrl = "";
	private boolean hasPreroll = false;
	/**
	 * Guards the preroll completion listener so that it swaps to the main video only once; when
	 * the main video completes, the listener then does nothing.
	 */
	private boolean secondVideo = false;
	/**
	 * Kept so the anonymous completion listener can build a MediaController, because inside the
	 * listener this refers to the listener itself.
	 */
	private Context context;
	private LinearLayout label;

	private Dialog shareDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		context = this;
		Window w = getWindow(); 
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which runs further down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		w.setFormat(PixelFormat.TRANSLUCENT);
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final String url = getIntent().getExtras().getString(URI_PARAMETER);
		LogFactory.get().i(VideoPodcastActivity.class, "video url=" +url);
		String prerollUrl ="";
		if(getIntent().hasExtra(PREROLL_URI_PARAMETER)){
			prerollUrl = getIntent().getExtras().getString(PREROLL_URI_PARAMETER);
		}
		
		if(getIntent().hasExtra(PREROLL_CLICK_URL)){
			prerollClickUrl = getIntent().getExtras().getString(PREROLL_CLICK_URL);
		}
		
		setContentView(R.layout.videoplay);
		
		mVideoView = (VideoView) findViewById(R.id.video_view);
		label = (LinearLayout) findViewById(R.id.label);
		mProgressBar = findViewById(R.id.videoPlay_progressBar);
		mVideoView.setKeepScreenOn(true);
		mProgressBar.setKeepScreenOn(true);
		mUri = Uri.parse(url);
		
		if(StringUtils.isNotEmpty(prerollUrl)) {
			prerollUri = Uri.parse(prerollUrl);
			hasPreroll = true;
		}
		
		// With a preroll this listener is replaced below, so the activity's onCompletion and its
		// setResult are used only when there is no preroll.
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);

		if(hasPreroll){
			mVideoView.setVideoURI(prerollUri);
			label.setVisibility(View.VISIBLE);
			if (StringUtils.isNotEmpty(prerollClickUrl)){
				ImageView share = (ImageView) findViewById(R.id.share);
				share.setVisibility(View.VISIBLE);
				share.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
					  startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(VideoPodcastActivity.this.prerollClickUrl)), 0);
				  }
				});
			}

			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			    public void onCompletion(MediaPlayer mp) {
			    	if(!secondVideo){
			        mVideoView.setVideoURI(mUri);
			        mVideoView.start();
			        mVideoView.setMediaController(new MediaController(context));
			        secondVideo = true;
			        ImageView share = (ImageView) findViewById(R.id.share);
					share.setVisibility(View.INVISIBLE);
					label.setVisibility(View.GONE);
			    	}
			    }
			});
		}
		else{
			mVideoView.setVideoURI(mUri);
			mVideoView.setMediaController(new MediaController(this));
			label.setVisibility(View.GONE);
		}
		mVideoView.requestFocus();
		mVideoView.start();
		
        // Also asks the app's media service accessor to stop, so that other playback does not
        // overlap the video.
        Kernel.get().getMediaServiceAccessor().stop();	
	}
	
	@Override
	public void onPause() {
		// Playback is stopped, not paused, so it is not resumed when the activity returns.
		mVideoView.stopPlayback();
		super.onPause();
	}
	
	public boolean onError(MediaPlayer player, int what, int extra) {
		LogFactory.get().i(VideoPodcastActivity.class, "Error");
		return false;
	}

	public void onCompletion(MediaPlayer mp) {
		setResult(RESULT_OK);
	}
	
	public void onPrepared(MediaPlayer mp) {
		LogFactory.get().i(VideoPodcastActivity.class, "Prepared");
		// Both clips report to this listener; the first prepare hides the progress bar.
		mProgressBar.setVisibility(View.GONE);
	}
}
