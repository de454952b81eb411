/*
 * Plays a stream URL as an Android bound service in one of three modes: through a local proxy
 * server feeding a MediaPlayer, directly through a MediaPlayer with seek and pause, or through a
 * StreamPlayer fed by an InputStream and a decoder from DecoderFactory. Clients drive it through
 * the IMediaService binder, and each start path first tears down what is playing, then moves the
 * state to buffering and later to playing. Every state change is broadcast with an action chosen
 * by the playback type and mirrored in one ongoing notification. MediaPlayer and proxy teardown
 * runs on a new thread under the service monitor, so follow-up work is passed in as a callback. A
 * phone-state listener halts playback when a call rings and restarts it with the remembered url
 * and type when the line goes idle.
 */
package com.mirabex.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.uv.ChannelMain;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.norvazo.utils.media.MediaSettings;
import com.norvazo.utils.media.ProgressiveStream;
import com.norvazo.utils.media.ProgressiveStreamListener;
import com.norvazo.utils.media.ProxyCreatorListener;
import com.norvazo.utils.media.ProxyServer;
import com.norvazo.utils.media.ProxyServerCreator;
import com.facebook.android.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Fields such as state, type and url are shared by binder threads, MediaPlayer callbacks and
 * worker threads, and the service monitor guards most setup and teardown.
 */
public class MediaPlayerService extends Service {
	/**
	 * Buffering, start and stop each have one action per playback type, and the notify methods
	 * pick the action from type, so a receiver must register for the variant of the mode it
	 * follows.
	 */
	public static final String BUFFERING_ACTION = "com.mirabex.MediaPlayerService.Buffering";
	public static final String BUFFERING_NATIVE_ACTION = "com.mirabex.MediaPlayerService.BufferingNative";
	public static final String BUFFERING_CLIB_ACTION = "com.mirabex.MediaPlayerService.BufferingCLib";
	public static final String START_ACTION = "com.mirabex.MediaPlayerService.Start";
	public static final String STOP_ACTION = "com.mirabex.MediaPlayerService.Stop";
	public static final String STOP_NATIVE_ACTION = "com.mirabex.MediaPlayerService.StopNative";
	public static final String STOP_CLIB_ACTION = "com.mirabex.MediaPlayerService.StopCLib";
	public static final String START_NATIVE_ACTION = "com.mirabex.MediaPlayerService.StartNative";
	public static final String START_CLIB_ACTION = "com.mirabex.MediaPlayerService.StartCLib";
	public static final String BUFFER_UPDATE_ACTION = "com.mirabex.MediaPlayerService.BufferingUpdate";

	/**
	 * Set by notifyPlaying, notifyBuffering and notifyStop, and directly by pauseNative and
	 * resumeNative.
	 */
	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_BUFFERING = 2;
	public static final int STATE_PAUSED = 3;

	/**
	 * Extras of BUFFER_UPDATE_ACTION, where BUFFER_PERCENT carries a buffered amount in duration
	 * units computed in notifyBufferUpdate, and PLAY_PERCENT carries the playback position.
	 */
	public static final String BUFFER_PERCENT = "BufferPercent";
	public static final String PLAY_PERCENT = "PlayPercent";

	/**
	 * Stored in type and interruptedType, they choose the broadcast action and which restart path
	 * the phone listener takes.
	 */
	public static final int TYPE_PROXY = 0;
	public static final int TYPE_NATIVE = 1;
	public static final int TYPE_CLIB = 2;

	/**
	 * Broadcast with long extras under TARGET_AMOUNT and LOADED_AMOUNT, forwarded from the
	 * progressive stream listener.
	 */
	public static final String BUFFER_STATE_CHANGED_ACTION = "com.mirabex.MediaPlayerService.BufferingStateChanged";
	public static final String TARGET_AMOUNT = "targetAmount";
	public static final String LOADED_AMOUNT = "loadedAmount";
	/**
	 * Static and created lazily, so one instance is shared and can be removed and re-added on
	 * ProxyServerCreator or attached to each ProgressiveStream.
	 */
	private static ProgressiveStreamListener progressiveStreamListener = null;
	
	/**
	 * Turns kilobyte preference values into bytes, so a setting of "64" becomes 64000.
	 */
	private static final int BYTES_IN_KB = 1000;
	
	/**
	 * Returns the same listener on every call, which lets createPlayer remove it and then add it
	 * again without registering a duplicate.
	 */
	private ProgressiveStreamListener getProgressiveStreamListener() {
		if ( null == progressiveStreamListener ){
			progressiveStreamListener = new ProgressiveStreamListener(){
				@Override
				public void bufferStateChanged(InputStream sender,
						long targetAmount,
						long loadedAmount) {
					notifyBufferStateChanged(targetAmount,loadedAmount);
				}
			};
		}
		return progressiveStreamListener;
	}
	
	/**
	 * One id is used by showNotification and hideNotification, so each update replaces the
	 * previous notification instead of adding another.
	 */
	private static int NOTIFICATION_ID = R.layout.mainscreen_stationlist;
	/**
	 * Mode of the current or last started session; decoderType is kept so an interrupted
	 * stream-library session restarts with the same decoder.
	 */
	private int type;
	private int decoderType;
	private int state;
	/**
	 * Serializes showNotification and hideNotification, which run on binder, callback and worker
	 * threads.
	 */
	private Object notificationLockObject = new Object();

	/**
	 * playContext is the prefix of the buffering notification text and is replaced by each binder
	 * play call; songTitle is the text shown while playing.
	 */
	private String playContext = "Starting radio";
	private String songTitle = "";

	/**
	 * The last started stream, used to restart after a call and returned by the binder getUrl.
	 */
	private String url;

	/**
	 * Set only when a ringing call halted active playback and cleared by every new start, so an
	 * idle line resumes only a session the user has not replaced.
	 */
	private boolean radioInterrupted = false;
	private int interruptedType;

	/**
	 * Set while the proxy MediaPlayer prepares or a stop thread runs; in this class it is only
	 * read for logging.
	 */
	private volatile boolean operationInProgress = false;

	/**
	 * Assigned in the ProxyCreatorListener onCreated callback and stopped and cleared by the stop
	 * thread.
	 */
	private ProxyServer proxyserver = null;

	/**
	 * Shared by proxy and native modes; null means no player exists, and the stop thread releases
	 * it and sets it back to null.
	 */
	private MediaPlayer mediaPlayer = null;

	/**
	 * Millisecond offset applied once the native player is prepared, then reset to 0 so a later
	 * prepare starts at the beginning.
	 */
	private int nativePosition;

	private NotificationManager notificationManager = null;

	private TelephonyManager telephonyManager = null;

	/**
	 * Set first in onDestroy so a proxy that becomes ready afterwards does not start a player.
	 */
	private volatile boolean destroyed = false;

	/**
	 * Stream-library mode: aacStream is the stream being fed to streamPlayer and is closed
	 * whenever that player stops, fails or reopens.
	 */
	private StreamPlayer streamPlayer = null;
	protected InputStream aacStream = null;
	
	public MediaPlayerService() {
		super();
	}

	private DecoderFactory decoderFactory = null;
	
	/**
	 * The notification is shown with empty text at creation and stays until onDestroy hides it;
	 * the call-state listener registered here is unregistered in onDestroy.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.decoderFactory = new DecoderFactory();
		this.state = STATE_STOPPED;
		LogFactory.get().i(getClass(), "init service");
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		showNotification("");
		telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		// Set before teardown so a pending proxy onReady sees it and stops instead of starting a
		// player.
		destroyed = true;
		super.onDestroy();
		// Returns at once while the teardown thread runs, whereas stopCLib on the next line
		// completes before returning.
		stop(false);
		stopCLib();
		hideNotification();
		// Cleared after hiding so later showNotification calls from the stop thread do nothing.
		notificationManager = null;
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		LogFactory.get().i(getClass(), "-----------service stopped--------");
	}

	/**
	 * Proxy mode: starts playback once prepareAsync completes, broadcasts playing even if start
	 * threw, and clears the flag that initPlayer set.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer player) {
			LogFactory.get().i(getClass(), "start playing");
			try {
				LogFactory.get().i(getClass(), "Duration = " + player.getDuration());
				player.start();
			}
			catch (Exception e) {
				LogFactory.get().e(getClass(), "start error", e);
			}
			notifyPlaying(STATE_PLAYING);
			operationInProgress = false;
		}
	};

	/**
	 * Native mode: seeks to the requested start before starting, so playNative with pos 90000
	 * begins 90 seconds in.
	 */
	private MediaPlayer.OnPreparedListener nativePreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			LogFactory.get().i(getClass(), "start playing");
			try {
				LogFactory.get().i(getClass(), "Duration = " + mp.getDuration());
				if (nativePosition > 0) {
					mp.seekTo(nativePosition);
					nativePosition = 0;
				}
				mp.start();
			}
			catch (Exception e) {
				LogFactory.get().e(getClass(), "", e);
			}
			notifyPlaying(STATE_PLAYING);
		}
	};

	/**
	 * Called from the proxy onReady with the proxy's local url. A player is created only when none
	 * exists; if one remains, it is stopped and this request is not played.
	 */
	private void initPlayer(String url) {
		if (mediaPlayer == null) {
			LogFactory.get().i(getClass(), "start creating player");
			operationInProgress = true;
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnCompletionListener(completeListener);
			mediaPlayer.setOnErrorListener(errorListener);
			try {
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepareAsync();
				LogFactory.get().i(getClass(), "created player");
			}
			catch (Exception e) {
				LogFactory.get().e(getClass(), "Unexpected initialize error", e);
				stop(true);
			}
		}
		else {
			stop(false);
		}
	}

	/**
	 * Broadcasts the stop first, which sets STOPPED, then tears down without a second broadcast.
	 */
	private MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
			notifyStop(STATE_STOPPED);
			stop(false);
		}
	};
	private MediaPlayer.OnCompletionListener nativeCompleteListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
			notifyStop(STATE_STOPPED);
			stop(false);
		}
	};

	/**
	 * Returning false makes MediaPlayer also invoke the completion listener, so the proxy player
	 * gets a stop broadcast from that path too.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			stop(true);
			LogFactory.get().e(getClass(), "player error occured: " + what + ":" + extra);
			return false;
		}
	};

	/**
	 * Registered only on the native player; updates are skipped while paused or still preparing.
	 */
	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mp.isPlaying()) {
				notifyBufferUpdate(mp.getDuration(), mp.getCurrentPosition(), percent);
			}
		}
	};

	/**
	 * The state parameter is the call state and hides the field, so service state is read through
	 * getState(). On ringing, active playback is halted: proxy is fully stopped, native is paused
	 * and keeps its position, and stream library is stopped. Idle resumes it only when flagged and
	 * the service is stopped or paused. Off-hook is not handled, so playback stays halted until
	 * the line goes idle.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if ((getState() == MediaPlayerService.STATE_STOPPED || getState() == MediaPlayerService.STATE_PAUSED) && radioInterrupted) {
						radioInterrupted = false;
						switch (interruptedType) {
							case TYPE_PROXY:
								createPlayer(url);
								break;
							case TYPE_NATIVE:
								resumeNative();
								break;
							case TYPE_CLIB:
								playCLib(url, decoderType);
								break;
						}
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (getState() == MediaPlayerService.STATE_PLAYING || getState() == MediaPlayerService.STATE_BUFFERING) {
						radioInterrupted = true;
						interruptedType = type;
						switch (interruptedType) {
							case TYPE_PROXY:
								stop(true);
								break;
							case TYPE_NATIVE:
								pauseNative();
								break;
							case TYPE_CLIB:
								stopCLib();
								break;
						}
					}
					break;
			}
		}
	};

	/**
	 * The position is stored before stopIfPlaying because the callback may run later on the stop
	 * thread; type is set in the callback before notifyBuffering so the buffering broadcast uses
	 * the native action.
	 */
	public void createNativePlayer(final String urlString, int pos) {
		radioInterrupted = false;
		nativePosition = pos;
		stopIfPlaying(new Runnable() {
			public void run() {
				type = TYPE_NATIVE;
				url = urlString;
				notifyBuffering(STATE_BUFFERING);
				if (mediaPlayer == null) {
					LogFactory.get().i(getClass(), "start creating player");
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnPreparedListener(nativePreparedListener);
					mediaPlayer.setOnCompletionListener(nativeCompleteListener);
					mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
					try {
						mediaPlayer.setDataSource(url);
						mediaPlayer.prepareAsync();
						LogFactory.get().i(getClass(), "created player");
					}
					catch (Exception e) {
						LogFactory.get().e(getClass(), "Unexpected error", e);
						stop(true);
					}
				}
				else {
					LogFactory.get().w(getClass(), "mediaPlayer is not null. Strange...");
					stop(false);
				}
			}
		});
	}

	/**
	 * The callback may run at once or on the stop thread after teardown. A further thread then
	 * creates the proxy while holding the service monitor, and only if state is still STOPPED, so
	 * a start that already moved to buffering makes this one do nothing.
	 */
	public synchronized void createPlayer(final String urlString) {
		radioInterrupted = false;
		LogFactory.get().w(getClass(), "Operation in progress: " + operationInProgress);
		LogFactory.get().i(getClass(), "creating player");
		stopIfPlaying(new Runnable() {
			public void run() {
				LogFactory.get().i(MediaPlayerService.this.getClass(), "creating player (previous is stopped)");
				type = TYPE_PROXY;
				url = urlString;

				final HashMap<String, Integer> settings = new HashMap<String, Integer>();

				readPlayerPreferences(settings);

				new Thread(new Runnable() {
					public void run() {
						// Holding the monitor here makes stop threads, which also synchronize on
						// the service, wait until proxy creation has been requested.
						synchronized (MediaPlayerService.this) {
							try {
								if (state == STATE_STOPPED) {
									notifyBuffering(STATE_BUFFERING);
									LogFactory.get().i(MediaPlayerService.this.getClass(), "creating proxy");
									ProxyServerCreator.get().createProxy(url, settings, new ProxyCreatorListener() {
										@Override
										public void onCreated(ProxyServer server) {
											LogFactory.get().i(MediaPlayerService.this.getClass(), "proxy created");
											proxyserver = server;
										}

										// Starts the MediaPlayer on the proxy url only if still
										// buffering and not destroyed; otherwise the proxy just
										// created is torn down.
										@Override
										public void onReady(ProxyServer server) {
											LogFactory.get().i(MediaPlayerService.this.getClass(), "proxy ready");
											if (state == STATE_BUFFERING && !destroyed) {
												initPlayer(server.getUrl());
											}
											else {
												MediaPlayerService.this.stop(false);
											}
										}

										@Override
										public void onFailure(Exception e) {
											LogFactory.get().e(MediaPlayerService.this.getClass(), "Unexpected creation error", e);
											MediaPlayerService.this.stop(true);
										}
										
									});
									// Remove then add keeps the shared listener registered once
									// across repeated createPlayer calls.
									ProxyServerCreator.get().removeListener(getProgressiveStreamListener());
									ProxyServerCreator.get().addListener(getProgressiveStreamListener());
								}
							}
							catch (Exception e) {
								LogFactory.get().e(MediaPlayerService.this.getClass(), "Unexpected error", e);
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Fills settings for a ProgressiveStream or proxy. Each threshold takes the user preference,
	 * falls back to a string resource when empty, and is stored only if still non-empty; a start
	 * buffer of "128" is stored as 128000 bytes. Any exception, such as non-numeric text, ends
	 * filling and keeps the entries already put, and callers continue with that partial map.
	 */
	private void readPlayerPreferences(HashMap<String, Integer> settings) {
		Context c = getApplicationContext();
		String pref = null;
			
		try {
			// Always on, even when the remaining buffering settings are skipped.
			settings.put(MediaSettings.SETTING_BUFFER_STATE_CHANGE_NOTIFICATION, 1);
			
			if (Kernel.get().getBooleanPreference(c, R.string.pref_extra_buff)) {
				settings.put(MediaSettings.SETTING_USE_PROGRESSIVE_BUFFERING, 1);
				
				// The total buffer comes only from a resource, not from a user preference.
				settings.put(MediaSettings.SETTING_TOTAL_BUFFER, Integer.parseInt(c.getString(R.string.text_total_buffer)) * BYTES_IN_KB);
					
				pref = Kernel.get().getPreference(c, R.string.pref_start_buff);
				if (StringUtils.isEmpty(pref)) {
					pref = c.getString(R.string.text_start_default);
				}
				if (!StringUtils.isEmpty(pref)) {
					settings.put(MediaSettings.SETTING_START_BUFFER, Integer.parseInt(pref) * BYTES_IN_KB);
				}
					
				pref = Kernel.get().getPreference(c, R.string.pref_restart_threshold);
				if (StringUtils.isEmpty(pref)) {
					pref = c.getString(R.string.text_restart_default);
				}
				if (!StringUtils.isEmpty(pref)) {
					settings.put(MediaSettings.SETTING_RESTART_WHEN_MORE, Integer.parseInt(pref) * BYTES_IN_KB);
				}
					
				pref = Kernel.get().getPreference(c, R.string.pref_pause_threshold);
				if (StringUtils.isEmpty(pref)) {
					pref = c.getString(R.string.text_pause_default);
				}
				if (!StringUtils.isEmpty(pref)) {
					settings.put(MediaSettings.SETTING_PAUSE_WHEN_LESS, Integer.parseInt(pref) * BYTES_IN_KB);
				}
					
				pref = Kernel.get().getPreference(c, R.string.pref_chunk_size);
				if (StringUtils.isEmpty(pref)) {
					pref = c.getString(R.string.text_chunk_default);
				}
				if (!StringUtils.isEmpty(pref)) {
					// Chunk size is stored without the kilobyte multiplier.
					settings.put(MediaSettings.SETTING_READ_CHUNK, Integer.parseInt(pref));
				}

			}
		}catch ( Exception e ){
			LogFactory.get().e(getClass(),"",e);
		}
	}

	public void stop(boolean isNotifyStopped) {
		stop(isNotifyStopped, null);
	}

	/**
	 * Returns immediately, and the thread waits for the service monitor, so it runs after any
	 * proxy-creation thread holding it. Order is player stop and release, then proxy stop, then
	 * the optional broadcast, then the callback on this thread while still holding the monitor.
	 * Stop and release are caught separately so release runs even when stop throws.
	 */
	public synchronized void stop(final boolean isNotifyStopped, final Runnable callback) {
		LogFactory.get().w(getClass(), "Operation in progress: " + operationInProgress);
		LogFactory.get().i(getClass(), "Stopping player");
		operationInProgress = true;
		new Thread() {
			public void run() {
				synchronized (MediaPlayerService.this) {
					if (mediaPlayer != null) {
						LogFactory.get().i(MediaPlayerService.this.getClass(), "stopping audio");
						try {
							mediaPlayer.stop();
						}
						catch (Exception e) {
							LogFactory.get().e(MediaPlayerService.this.getClass(), "stopping error:", e);
						}
						try {
							mediaPlayer.release();
						}
						catch (Exception e) {
							LogFactory.get().e(MediaPlayerService.this.getClass(), "release error:", e);
						}
						mediaPlayer = null;
					}
					LogFactory.get().i(MediaPlayerService.this.getClass(), "closing server");
					if (proxyserver != null) {
						LogFactory.get().i(MediaPlayerService.this.getClass(), "destroying proxy");
						proxyserver.stopServer();
						proxyserver = null;
					}
					else {
						LogFactory.get().i(MediaPlayerService.this.getClass(), "proxy is null");
					}
					if (isNotifyStopped) {
						notifyStop(STATE_STOPPED);
					}
					operationInProgress = false;
					if (callback != null) {
						callback.run();
					}
				}
			}
		}.start();
	}

	/**
	 * Stream-library playback is stopped first, since stop() tears down only the MediaPlayer and
	 * proxy. When nothing else is active, the callback runs at once on the caller's thread.
	 * Otherwise it runs on the stop thread after teardown, and a stop broadcast is sent first.
	 */
	private void stopIfPlaying(Runnable stopCallback) {
		// When a stream-library session exists, stopCLib sets STOPPED through notifyStop, so the
		// state check below fails and the callback runs at once.
		stopCLib();
		if (state == STATE_PLAYING || state == STATE_BUFFERING || state == STATE_PAUSED) {
			stop(true, stopCallback);
		}
		else if (stopCallback != null) {
			stopCallback.run();
		}
	}

	/**
	 * Only pauses a native player that is actually playing; the state becomes PAUSED without a
	 * broadcast, and a failure falls back to a full stop.
	 */
	private void pauseNative() {
		if (type == TYPE_NATIVE && state == STATE_PLAYING && mediaPlayer != null && mediaPlayer.isPlaying()) {
			try {
				mediaPlayer.pause();
				state = STATE_PAUSED;
			}
			catch (Exception e) {
				LogFactory.get().e(getClass(), "pausing failed", e);
				stop(true);
			}
		}
	}

	/**
	 * Does not check for a prior pause; start on a paused prepared player continues from its
	 * position, and the state becomes PLAYING without a broadcast.
	 */
	private void resumeNative() {
		if (type == TYPE_NATIVE && mediaPlayer != null) {
			try {
				mediaPlayer.start();
				state = STATE_PLAYING;
			}
			catch (Exception e) {
				LogFactory.get().e(getClass(), "pausing failed", e);
				stop(true);
			}
		}
	}

	/**
	 * State is set before the broadcast so a receiver querying state() sees the new value; with an
	 * unknown type the intent is still sent without an action.
	 */
	private void notifyPlaying(int state) {
		this.state = state;
		Intent intent = new Intent();
		if (type == TYPE_PROXY) {
			intent.setAction(START_ACTION);
		}
		else if (type == TYPE_NATIVE) {
			intent.setAction(START_NATIVE_ACTION);
		}
		else if (type == TYPE_CLIB) {
			intent.setAction(START_CLIB_ACTION);
		}
		else {
			LogFactory.get().e(getClass(), "Unknown playing type for notifying");
		}
		sendBroadcast(intent);
		showNotification(songTitle);
	}
	
	/**
	 * Forwards progressive buffering progress without changing state.
	 */
	private void notifyBufferStateChanged(long targetAmount, long loadedAmount){
		Intent intent = new Intent();
		intent.setAction(BUFFER_STATE_CHANGED_ACTION);
		intent.putExtra(TARGET_AMOUNT, targetAmount);
		intent.putExtra(LOADED_AMOUNT, loadedAmount);
		sendBroadcast(intent);
	}
	
	/**
	 * The buffered amount is percent times duration over 100 in integer math, so 40 percent of
	 * 200000 ms gives 80000; the product stays in int range only for durations up to about
	 * 21474836 ms.
	 */
	private void notifyBufferUpdate(int duration, int position, int percent) {
		Intent intent = new Intent();
		intent.setAction(BUFFER_UPDATE_ACTION);
		intent.putExtra(BUFFER_PERCENT, percent * duration / 100);
		intent.putExtra(PLAY_PERCENT, position);
		sendBroadcast(intent);
	}

	/**
	 * The notification shows the play context followed by ". Please wait...".
	 */
	private void notifyBuffering(int state) {
		this.state = state;
		Intent intent = new Intent();
		if (type == TYPE_PROXY) {
			intent.setAction(BUFFERING_ACTION);
		}
		else if (type == TYPE_NATIVE) {
			intent.setAction(BUFFERING_NATIVE_ACTION);
		}
		else if (type == TYPE_CLIB) {
			intent.setAction(BUFFERING_CLIB_ACTION);
		}
		else {
			LogFactory.get().e(getClass(), "Unknown playing type for notifying");
		}
		sendBroadcast(intent);
		showNotification(playContext + ". Please wait...");
	}

	/**
	 * The notification is kept with empty text rather than removed.
	 */
	private void notifyStop(int state) {
		this.state = state;
		Intent intent = new Intent();
		if (type == TYPE_PROXY) {
			intent.setAction(STOP_ACTION);
		}
		else if (type == TYPE_NATIVE) {
			intent.setAction(STOP_NATIVE_ACTION);
		}
		else if (type == TYPE_CLIB) {
			intent.setAction(STOP_CLIB_ACTION);
		}
		else {
			LogFactory.get().e(getClass(), "Unknown playing type for notifying");
		}
		sendBroadcast(intent);
		showNotification("");
	}

	/**
	 * Calls arrive on binder threads; each play call stores the context first so the buffering
	 * notification uses it. stop and stopNative both run the same full stop, which leaves
	 * stream-library playback to stopCLib.
	 */
	private final IMediaService.Stub m_binder = new IMediaService.Stub() {
		public void createPlayer(String context, String url) {
			playContext = context;
			MediaPlayerService.this.createPlayer(url);
		}

		public int state() {
			return getState();
		}

		public void stop() {
			MediaPlayerService.this.stop(true);
		}

		public void playNative(String context, String url, int pos) {
			playContext = context;
			createNativePlayer(url, pos);
		}

		public void stopNative() {
			MediaPlayerService.this.stop(true);
		}

		public void notifySongChanged(String songTitle) throws RemoteException {
			MediaPlayerService.this.notifySongChanged(songTitle);
		}

		// Still returns the last url after playback has stopped.
		public String getUrl() throws RemoteException {
			return url;
		}

		public void pause() throws RemoteException {
			pauseNative();
		}

		public void resume() throws RemoteException {
			resumeNative();
		}

		public int getNativePosition() throws RemoteException {
			return getPosition();
		}

		public int getDuration() throws RemoteException {
			return getNativeDuration();
		}

		public void seek(int msec) throws RemoteException {
			seekNative(msec);
		}

		public void playCLib(String context, String url, int decoderType) throws RemoteException {
			playContext = context;
			MediaPlayerService.this.playCLib(url, decoderType);
		}

		public void stopCLib() throws RemoteException {
			MediaPlayerService.this.stopCLib();
		}

		public int getType() throws RemoteException {
			return MediaPlayerService.this.getType();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	/**
	 * The title is always stored but shown only while playing; otherwise it appears on the next
	 * notifyPlaying.
	 */
	public void notifySongChanged(String newSongTitle) {
		songTitle = newSongTitle;
        if ( getState() == STATE_PLAYING ){
        	showNotification(songTitle);
        }
	}

	/**
	 * Builds an ongoing notification that opens the launcher activity; FLAG_UPDATE_CURRENT updates
	 * the existing PendingIntent, and failures from notify are swallowed.
	 */
	private void showNotification(String text) {
		synchronized (notificationLockObject) {
			if (notificationManager != null) {
				Notification notification = new Notification(R.drawable.icon_small, text, System.currentTimeMillis());
	
				Intent intent = new Intent(getApplicationContext(), ChannelMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(getApplicationContext(), getText(R.string.notification_message), text, contentIntent);
	
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
	
				try {
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
				catch (Exception e) {
					// notification failures are ignored
				}
			}
		}
	}

	private void hideNotification() {
		synchronized (notificationLockObject) {
			if (notificationManager != null) {
				notificationManager.cancel(NOTIFICATION_ID);
			}
		}
	}

	/**
	 * Acts only in native mode and prints the position before and after the seek to standard
	 * output.
	 */
	private void seekNative(int pos) {
		if (type == TYPE_NATIVE && mediaPlayer != null) {
			try {
				System.out.println("pos:" + mediaPlayer.getCurrentPosition() + " seek to " + pos);
				mediaPlayer.seekTo(pos);
				System.out.println("pos2:" + mediaPlayer.getCurrentPosition());
			}
			catch (Exception e) {
				LogFactory.get().e(getClass(), "", e);
			}
		}
	}

	/**
	 * Returns 0 unless a native player is playing, which includes returning 0 while paused.
	 */
	private int getNativeDuration() {
		int result = 0;
		if (type == TYPE_NATIVE && mediaPlayer != null && mediaPlayer.isPlaying()) {
			try {
				result = mediaPlayer.getDuration();
			}
			catch (Exception e) {
				LogFactory.get().e(getClass(), "", e);
			}
		}
		return result;
	}

	/**
	 * Returns the native position even while paused and 0 in any other mode.
	 */
	private int getPosition() {
		int result = 0;
		if (type == TYPE_NATIVE && mediaPlayer != null) {
			try {
				result = mediaPlayer.getCurrentPosition();
			}
			catch (Exception e) {
				LogFactory.get().e(getClass(), "", e);
			}
		}
		return result;
	}
	
	/**
	 * An existing stream-library session is stopped first with its stop broadcast. Fields are set
	 * before any callback can run so they and the phone listener see TYPE_CLIB. The buffering
	 * broadcast is sent before the player thread starts, so it precedes the started callback, and
	 * opening the stream happens on that thread, off the caller's.
	 */
	public synchronized void playCLib(final String url, int decoderType) {
		if ( streamPlayer != null ){
			stopCLib();
		}
		LogFactory.get().i(MediaPlayerService.class, "starting stream with type=" + decoderType);
		radioInterrupted = false;
		this.url = url;
		this.type = TYPE_CLIB;
		this.decoderType = decoderType;
		
		this.streamPlayer = new StreamPlayer();
		
		streamPlayer.setOnAudioStarted(new Runnable(){
			public void run() {
				notifyPlaying(STATE_PLAYING);
			}
		});
		
		// Runs under the monitor so it does not interleave with stopCLib or a new playCLib while
		// it closes the stream and drops the player.
		streamPlayer.setOnAudioStoppedOnError(new Runnable(){
			public void run() {
				synchronized (MediaPlayerService.this) {
					notifyStop(STATE_STOPPED);
					if ( aacStream != null ){
						try {
							aacStream.close();
						} catch (Exception e) {
							LogFactory.get().e(getClass(),e.toString());			
						}
						aacStream = null;
					}
					streamPlayer = null;
				}
			}
		});
		
		
		// Closes the current stream and hands the player a fresh one from the same url; if opening
		// fails, aacStream stays null, the player gets no new stream and the error is only logged.
		streamPlayer.setReopenStream(new Runnable(){
			public void run() {
				if ( aacStream != null ){
					try {
						aacStream.close();
					} catch (Exception e) {
						LogFactory.get().e(getClass(),e.toString());			
					}
					aacStream = null;
				}
				try {
					aacStream = openInputStreamForAAC(url);
					streamPlayer.setInputStream(aacStream);
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, e.toString(), e);
				}
			}
		});
		
		
		Thread playerThread = new Thread(new Runnable(){
			public void run() {
				try {
					aacStream = openInputStreamForAAC(url);
					streamPlayer.play(aacStream, decoderFactory.createDecoder(decoderType));
				} catch (Exception e) {
					LogFactory.get().e(MediaPlayerService.class, e.toString(), e);
				}
			}
		});
		playerThread.setPriority(Thread.MAX_PRIORITY);
		notifyBuffering(STATE_BUFFERING);
		playerThread.start();
	}
	
	private InputStream openInputStream(String url) 
		throws MalformedURLException, IOException {
		InputStream result;
		if ( url.indexOf(':') > 0 ){
			URLConnection cn = new URL(url).openConnection();
			cn.connect();
			result = cn.getInputStream();
		}else{
			result = new FileInputStream(url);
		}
		return result;
	}
	
	/**
	 * Preferences are read on every open, so a reopen picks up changed settings; the stream is
	 * wrapped and started only when progressive buffering is set to 1.
	 */
	private InputStream openInputStreamForAAC(String url)
		throws MalformedURLException, IOException {
		InputStream result =  openInputStream(url);
		final HashMap<String, Integer> settings = new HashMap<String, Integer>();
		readPlayerPreferences(settings);
		if ( settings.containsKey(MediaSettings.SETTING_USE_PROGRESSIVE_BUFFERING) && 
			1 == settings.get(MediaSettings.SETTING_USE_PROGRESSIVE_BUFFERING) ){
			result = new ProgressiveStream(result, settings);
			((ProgressiveStream)result).addListener(getProgressiveStreamListener());
			((ProgressiveStream)result).start();
		}
		return result;
	}
	
	/**
	 * The stop broadcast is sent only if a stream player existed, while the stream is closed
	 * either way; every start path calls this, so starting another mode during stream-library
	 * playback first broadcasts STOP_CLIB_ACTION.
	 */
	public synchronized void stopCLib() {
		if ( streamPlayer != null ){
			streamPlayer.stop();
			streamPlayer = null;
			notifyStop(STATE_STOPPED);
		}
		if ( aacStream != null ){
			try {
				aacStream.close();
			} catch (Exception e) {
				LogFactory.get().e(getClass(),e.toString());			
			}
			aacStream = null;
		}
	}
	

	/**
	 * Read without locking by binder calls and the phone listener.
	 */
	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}
}
