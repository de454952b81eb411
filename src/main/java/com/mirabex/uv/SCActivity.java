/*
 * Loads a sport centre stream description from the contentUrl extra and offers radio and video
 * playback from it. onCreate sets the layout, wires the close and radio buttons, creates the audio
 * controller and starts the request. getStreamData stores the radio, high and low video URLs and,
 * on the UI thread, shows the radio and video buttons only when their URLs exist. Buttons come
 * from lazy getters that find the view and attach the listener once. Video clicks stop the radio
 * and open VideoPlay with the chosen URL.
 */
package com.mirabex.uv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.SportCenter;
import com.mirabex.uv.controller.AudioTrackController;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.NotificationUtils;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

public class SCActivity extends Activity {
	private Button buttonClose;
	private Handler mHandler;
	/**
	 * Stream URLs from the details answer, read by the click handlers; they are null until the
	 * answer arrives.
	 */
	private String contentData, radioUrl, hiVideoUrl, loVideoUrl;
	private ImageView imgPlayRadio, imgPlayHiVideo, imgPlayLoVideo;

	private AudioTrackController audioTrackController;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();

		setContentView(R.layout.sportscenter);

		contentData = getIntent().getStringExtra("contentUrl");
		System.out.println("cont:" + contentData);

		// Called early so both buttons get their listeners and the radio button starts hidden and
		// disabled before the answer.
		getCloseButton();
		getPlayRadioButton();

		audioTrackController = new AudioTrackController(this, mHandler, findViewById(R.id.audio_control), getString(R.string.sc_play_context));

		getStreamData(contentData);
	}

	private void getStreamData(String url) {

		MirabexHttpUtils.getSportsCenter(url, new SingleAsyncCallback<SportCenter>(SportCenter.template) {

			@Override
			public void onError(String message, Throwable e) {

				LogFactory.get().e(SCActivity.class, message, e);
				// On failure a message is shown and the close button is clicked on the UI thread,
				// which finishes the screen.
				NotificationUtils.showMessage(getApplicationContext(), mHandler, "Couldn`t get radio");
				mHandler.post(new Runnable() {

					public void run() {
						getCloseButton().performClick();

					}
				});

			}

			@Override
			public void onResult(SportCenter singleEntity) {
				// Fields are set on the callback thread and read in the posted runnable.
				radioUrl = singleEntity.getStreamUrl();
				hiVideoUrl = singleEntity.getHiVideoUrl();
				loVideoUrl = singleEntity.getLoVideoUrl();

				mHandler.post(new Runnable() {

					public void run() {
						// The track URL is set even when empty; the radio button is shown only
						// when it is not.
						audioTrackController.setAudioTrackUrl(radioUrl, getString(R.string.sport_center_song_name));
						if (StringUtils.isNotEmpty(radioUrl)) {
							getPlayRadioButton().setEnabled(true);
							getPlayRadioButton().setVisibility(View.VISIBLE);
						} else {
							getPlayRadioButton().setVisibility(View.GONE);
						}
						
						
						// One video button serves both qualities, and canPlayHiVideo picks the URL
						// on click.
						if (StringUtils.isNotEmpty(hiVideoUrl) || StringUtils.isNotEmpty(loVideoUrl)) {
							// at least one video url exists
							getPlayHiVideoButton().setEnabled(true);
							getPlayHiVideoButton().setVisibility(View.VISIBLE);
						} else {
							getPlayHiVideoButton().setVisibility(View.GONE);
						}
						// The low-quality button stays disabled and hidden in every case.
						getPlayLoVideoButton().setEnabled(false);
						getPlayLoVideoButton().setVisibility(View.INVISIBLE);

						Kernel.get().getMediaServiceAccessor().state();
					}
				});

			}
		});

	}

	private Button getCloseButton() {
		// Finds the back button and attaches the finish listener on the first call only.
		if (buttonClose == null) {
			buttonClose = (Button) findViewById(R.id.sc_backButton);
			buttonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SCActivity.this.finish();
				}
			});
		}
		return buttonClose;
	}

	private ImageView getPlayRadioButton() {
		if (imgPlayRadio == null) {
			imgPlayRadio = (ImageView) findViewById(R.id.playRadio);
			imgPlayRadio.setEnabled(false);
			imgPlayRadio.setVisibility(View.INVISIBLE);
			imgPlayRadio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Shows the audio controls, starts playback and hides the play button.
					findViewById(R.id.audio_control).setVisibility(View.VISIBLE);
					audioTrackController.play();
					SCActivity.this.findViewById(R.id.playRadio).setVisibility(View.INVISIBLE);
				}
			});
		}
		return imgPlayRadio;
	}

	/**
	 * Checks only that Wi-Fi is switched on, not that a network is connected.
	 */
	private boolean isWifiReachable() {
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Example: with both URLs set and Wi-Fi off it returns false, so the low URL plays; with the
	 * low URL empty it returns true whatever the high URL holds.
	 */
	private boolean canPlayHiVideo() {
		// if only one url exists this one will be loaded
		// if the both exists hi will be loaded if wifi is enabled
		return StringUtils.isEmpty(loVideoUrl) ? true : StringUtils.isNotEmpty(hiVideoUrl) && isWifiReachable();
	}

	private ImageView getPlayHiVideoButton() {
		if (imgPlayHiVideo == null) {
			imgPlayHiVideo = (ImageView) findViewById(R.id.playHiVideo);
			imgPlayHiVideo.setEnabled(false);
			imgPlayHiVideo.setVisibility(View.INVISIBLE);
			imgPlayHiVideo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Radio is stopped before the video activity starts.
					stopRadio();
					if (canPlayHiVideo()) {
						playVideo(hiVideoUrl);
					} else {
						playVideo(loVideoUrl);
					}
				}
			});
		}
		return imgPlayHiVideo;
	}

	protected void stopRadio() {
		audioTrackController.stop(true);
	}

	private ImageView getPlayLoVideoButton() {
		if (imgPlayLoVideo == null) {
			imgPlayLoVideo = (ImageView) findViewById(R.id.playLoVideo);
			imgPlayLoVideo.setEnabled(false);
			imgPlayLoVideo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					stopRadio();
					playVideo(loVideoUrl);
				}
			});
		}
		return imgPlayLoVideo;
	}

	protected void playVideo(String url) {
		Intent player = new Intent(this, VideoPlay.class);
		player.putExtra(VideoPlay.URI_PARAMETER, url);
		startActivity(player);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		audioTrackController.unbind();
	}

}
