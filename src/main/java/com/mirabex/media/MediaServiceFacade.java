/*
 * Picks a decoder for a stream and drives the media service through MediaServiceAccessor. play()
 * reads the audio mode from resources and preferences and probes the stream's Content-Type with an
 * HTTP GET. It maps both to a DecoderFactory type and starts the CLib player, first stopping a
 * non-CLib player and waiting on a background thread until it has left the playing and buffering
 * states. playNative() does the reverse and stops an active CLib player first. Most public methods
 * are synchronized on the facade, so a blocking stream probe holds off other threads' state
 * queries.
 */
package com.mirabex.media;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public class MediaServiceFacade {

	/**
	 * Audio modes come from the audio_mode_default resource or the pref_audio_mode preference;
	 * getStreamType also returns -1 when there is no content type.
	 */
	public static final int RTSPPROXY_AUDIO_MODE = -1;

	public static final int HQ_AUDIO_MODE = 1;

	public static final int LQ_AUDIO_MODE = 2;

	public static final int AACP_FORMAT = 1;

	public static final int AAC_FORMAT = 2;

	public static final int MP3_FORMAT = 3;

	private MediaServiceAccessor serviceAccessor;
	private final Context context;

	/**
	 * These are compared for exact equality with the lowercased header, so a value carrying
	 * parameters such as a charset falls to the unknown-type exception.
	 */
	private static String TYPE_AACP = "audio/aacp";
	private static String TYPE_AAC = "audio/aac";
	private static String TYPE_MP3 = "audio/mpeg";

	/**
	 * Sends the Buffering broadcast, then makes a blocking HTTP GET to the stream url. Returns
	 * RTSPPROXY_AUDIO_MODE (-1) when Content-Type is missing or empty, and throws for any other
	 * unrecognised type and for a failed request.
	 */
	public synchronized int getStreamType(String playUrl) {
		int result = RTSPPROXY_AUDIO_MODE;

		Intent intent = new Intent();
		intent.setAction(MediaPlayerService.BUFFERING_ACTION);
		// Sent before the request, which blocks this thread and the facade lock until the response
		// headers arrive.
		context.sendBroadcast(intent);

		HttpClient httpclient = new DefaultHttpClient();
		HttpProtocolParams.setContentCharset(httpclient.getParams(), "UTF-8");

		HttpUriRequest httpget = new HttpGet(playUrl);
		HttpResponse response = null;
		try {
			response = httpclient.execute(httpget);
		} catch (ClientProtocolException e) {
			LogFactory.get().e(getClass(), e.getMessage(), e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			LogFactory.get().e(getClass(), e.getMessage(), e);
			throw new RuntimeException(e);
		} finally {
			// Only the headers are read, so the stream's connection is closed here.
			httpclient.getConnectionManager().shutdown();
		}
		// This line is reached only when execute returned, so response is set here.
		Header incomingHeader = response.getFirstHeader("Content-Type");

		if (incomingHeader != null && !StringUtils.isEmpty(incomingHeader.getValue())) {
			// Lowercasing makes the match case-insensitive: "AUDIO/MPEG" becomes "audio/mpeg" and
			// gives MP3_FORMAT.
			String contentType = incomingHeader.getValue().toLowerCase();
			if (TYPE_AAC.equals(contentType)) {
				result = AAC_FORMAT;
			} else if (TYPE_AACP.equals(contentType)) {
				result = AACP_FORMAT;
			} else if (TYPE_MP3.equals(contentType)) {
				result = MP3_FORMAT;
			} else {
				throw new RuntimeException("unknown contentType=" + contentType);
			}
		}
		return result;
	}

	/**
	 * Maps audio mode and stream type to a DecoderFactory id. Example: mode 2 (LQ) with audio/aacp
	 * gives OPENCORE_AAC, mode 1 (HQ) with audio/aac gives FFMPEG_AAC, and audio/mpeg gives
	 * FFMPEG_MP3 in either mode.
	 */
	private int getDecoderType(String url) {

		int audioMode = getAudioMode(url);

		// Mode -1 is rejected before any network request is made.
		if (audioMode == RTSPPROXY_AUDIO_MODE) {
			throw new RuntimeException("Current version is working only with CLib audio mode");
		}

		int decoderType;

		int streamType = getStreamType(url);
		// A missing Content-Type makes getStreamType return -1, which lands in default and throws.
		switch (streamType) {
		case AACP_FORMAT:
		case AAC_FORMAT:
			if (audioMode == LQ_AUDIO_MODE) {
				decoderType = DecoderFactory.OPENCORE_AAC;
			} else if (audioMode == HQ_AUDIO_MODE) {
				decoderType = DecoderFactory.FFMPEG_AAC;
			} else {
				throw new RuntimeException("unknown audio mode = " + audioMode);
			}
			break;
		case MP3_FORMAT:
			decoderType = DecoderFactory.FFMPEG_MP3;
			break;
		default:
			throw new RuntimeException("unknown streamType = " + streamType);
		}
		return decoderType;
	}

	/**
	 * Starts at LQ (2). The audio_mode_default resource replaces it if it parses, then the
	 * pref_audio_mode preference if it is non-empty and numeric. A failed parse is logged and the
	 * earlier value kept. Example: resource "1" and preference "x" give 1.
	 */
	private int getAudioMode(String url) {
		int result = LQ_AUDIO_MODE;
		try {
			result = Integer.parseInt(context.getString(R.string.audio_mode_default));
		} catch (Exception e) {
			LogFactory.get().e(getClass(), e.toString());
		}

		String audioModeAsString = Kernel.get().getPreference(context, R.string.pref_audio_mode);
		if (StringUtils.isNotEmpty(audioModeAsString)) {
			try {
				result = Integer.parseInt(audioModeAsString);
			} catch (Exception e) {
				LogFactory.get().e(getClass(), e.toString());
			}
		}
		return result;
	}

	public MediaServiceFacade(Context context) {
		this.context = context;
		serviceAccessor = new MediaServiceAccessor(context);
	}

	public synchronized void play(String url) {
		// Uses the default_play_context string as the play context.
		play(context.getString(R.string.default_play_context), url);
	}

	/**
	 * The context parameter is a play-context string and hides the Android context field inside
	 * this method and its Runnable.
	 */
	public synchronized void play(final String context, final String url) {
		// Decoder choice runs first, so an unsupported mode or stream throws before the current
		// player is touched.
		final int decoderType = getDecoderType(url);

		boolean needStopNotCPlayer = false;
		// Each state() here is a remote call; a paused non-CLib player is also stopped before
		// switching to CLib.
		if ((state() == MediaPlayerService.STATE_PLAYING || state() == MediaPlayerService.STATE_BUFFERING || state() == MediaPlayerService.STATE_PAUSED)
				&& getType() != MediaPlayerService.TYPE_CLIB) {
			needStopNotCPlayer = true;

		}
		Runnable startAACPlayer = new Runnable() {

			@Override
			public void run() {
				LogFactory.get().i(getClass(), "starting CLib Player");
				serviceAccessor.playCLib(context, url, decoderType);
			}
		};

		if (needStopNotCPlayer) {
			// The waiter starts before stop() is sent; it only loops while the state is PLAYING or
			// BUFFERING, and starts CLib once the old player has left those states.
			performWhenPlayerStopped(startAACPlayer);
			serviceAccessor.stop();
		} else {
			startAACPlayer.run();
		}
	}

	/**
	 * Polls state() every 700 ms on a new thread with no timeout; an interrupt only cuts a sleep
	 * short. The Runnable then runs on that thread, not the caller's.
	 */
	private void performWhenPlayerStopped(final Runnable startAACPlayer) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (state() == MediaPlayerService.STATE_PLAYING || state() == MediaPlayerService.STATE_BUFFERING) {
					try {

						Thread.sleep(700);

					} catch (InterruptedException e) {
						// do nothing
					}
				}
				startAACPlayer.run();
			}
		}).start();
	}

	public synchronized void playNative(String url, int position) {
		playNative(context.getString(R.string.default_play_context), url, position);
	}

	/**
	 * Mirror of play(): an active CLib player is stopped before the native player starts, with no
	 * wait in between.
	 */
	public synchronized void playNative(String context, String url, int position) {
		if ((state() == MediaPlayerService.STATE_PLAYING || state() == MediaPlayerService.STATE_BUFFERING || state() == MediaPlayerService.STATE_PAUSED)
				&& getType() == MediaPlayerService.TYPE_CLIB) {
			serviceAccessor.stopCLib();
		}
		serviceAccessor.playNative(context, url, position);
	}

	public synchronized boolean isReady() {
		return serviceAccessor.isReady();
	}

	/**
	 * Stops only the CLib player; stopNative() stops the native one.
	 */
	public synchronized void stop() {
		LogFactory.get().i(getClass(), "stopping CLib Player");
		serviceAccessor.stopCLib();
	}

	public synchronized void pauseNative() {
		serviceAccessor.pause();
	}

	public synchronized void resumeNative() {
		serviceAccessor.resume();
	}

	public synchronized void stopNative() {
		serviceAccessor.stopNative();
	}

	public synchronized int state() {
		return serviceAccessor.state();
	}

	public synchronized int getType() {
		return serviceAccessor.getType();
	}

	public void notifySongChanged(String song) {
		serviceAccessor.notifySongChanged(song);
	}

	public synchronized boolean isWorking() {
		boolean result;
		if (state() != MediaPlayerService.STATE_PLAYING && state() != MediaPlayerService.STATE_BUFFERING) {

			LogFactory.get().w(getClass(), "Not playing => stopped");
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	public synchronized int getNativePosition() {
		return serviceAccessor.getPosition();
	}

	public synchronized int getNativeDuration() {
		return serviceAccessor.getDuration();
	}

	public synchronized void seekNative(int milliseconds) {
		serviceAccessor.seek(milliseconds);
	}

	/**
	 * readyListener runs on the handler if one is given, or else on the caller's thread when
	 * already ready, or on the polling thread otherwise. Polling checks every 500 ms with no upper
	 * limit.
	 */
	public void isReadyAsync(final Runnable readyListener, final Handler handler) {
		if (isReady()) {
			if (handler != null) {
				handler.post(readyListener);
			} else {
				readyListener.run();
			}
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					do {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							LogFactory.get().e(MediaServiceFacade.class, e.getMessage(), e);
						}
					} while (!isReady());
					if (handler != null) {
						handler.post(readyListener);
					} else {
						readyListener.run();
					}
				}
			}).start();
		}
	}

	/**
	 * Stops both players, then blocks the caller, checking every 500 ms until the state is neither
	 * BUFFERING nor PLAYING. The do-while always sleeps at least once. Only then is the accessor
	 * torn down.
	 */
	public void onDestroy() {
		stopNative();
		stop();

		int counter = 0;

		do {
			LogFactory.get().i(MediaServiceFacade.class, "stopping audio (" + counter + ")");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				LogFactory.get().w(MediaServiceFacade.class, "", e);
			}
		} while (state() == MediaPlayerService.STATE_BUFFERING || state() == MediaPlayerService.STATE_PLAYING);

		try {
			// Any Throwable from releasing the service is logged, so teardown never propagates it.
			serviceAccessor.onDestroy();
		} catch (Throwable t) {
			LogFactory.get().e(MediaServiceFacade.class, "", t);
		}
	}

}
