/*
 * Drives a play/stop button pair for a podcast stream played through the shared media service, and
 * resumes the radio afterwards if it was playing when the controller was created. The buttons stay
 * disabled until setAudioTrackUrl runs on the handler, which stores the URL and registers a
 * receiver for the service's native buffering, start and stop broadcasts. Those broadcasts, not
 * the clicks, switch which button is visible. The stop broadcast also restarts the radio channel
 * and, when unbind asked for it, unregisters the receiver. Flags shared by unbind and the receiver
 * are read and written under the instance lock.
 */
package com.mirabex.univision;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.logging.LogFactory;

public class SimpleAudioTrackController
{

	protected boolean stopAutoRefreshSeekBar = false;

	private String audioTrackUrl;

	private boolean unregisterReceiverOnStop = false;

	private BroadcastReceiver broadcastReceiver;

	private IntentFilter intentFilter;

	private boolean receiverRegistered = false;

	private View playView;

	private View stopView;

	private boolean podcastIsPlaying;

	private boolean podcastIsPaused;

	private boolean radioIsPlaying;

	/**
	 * Set by stop(true); it keeps the stop broadcast from restarting the radio.
	 */
	private boolean dontStartPreviousRadio = false;

	private final Context context;

	private final Handler handler;

	public SimpleAudioTrackController(Context context, Handler handler,
			View playView, View stopView)
	{
		this.context = context;
		this.handler = handler;
		init(playView, stopView);
	}

	private void init(View playView, View stopView)
	{
		this.playView = playView;
		this.stopView = stopView;

		// This snapshot is taken once at construction; later changes to the radio state are not
		// tracked.
		int state = Kernel.get().getMediaServiceAccessor().state();
		// 1 and 2 are the radio's buffering and playing states
		radioIsPlaying = (state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_BUFFERING);
		podcastIsPlaying = false;
		podcastIsPaused = false;

		showPlayButton();

		// Disabled until setAudioTrackUrl has stored a URL and registered the receiver.
		playView.setEnabled(false);
		stopView.setEnabled(false);

		playView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Reads the field at click time, so the URL set later by setAudioTrackUrl is the
				// one used.
				play(audioTrackUrl);
			}
		});

		stopView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				stop();
			}
		});
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// Last-resort cleanup if unbind was never called; receiverRegistered keeps a second
		// unregister from happening.
		unbind();
		super.finalize();
	}

	public void setAudioTrackUrl(final String value)
	{
		// Posted to the handler, so the URL, the receiver registration and the enabling of the
		// buttons happen on its thread in one step.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				audioTrackUrl = value;
				registerReceiver();
				playView.setEnabled(true);
				stopView.setEnabled(true);
			}
		});
	}

	public void unbind()
	{

		// While a podcast is playing, the flag below lets the stop broadcast unregister the
		// receiver itself if it is handled in time.
		if (podcastIsPlaying)
		{
			stop();
			synchronized (SimpleAudioTrackController.this)
			{
				unregisterReceiverOnStop = true;
			}
			try
			{
				// Blocks the calling thread for one second to give the stop broadcast a chance to
				// be handled before the unregister below.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{

			}
			// The stop broadcast arrives only after the screen is gone, so the receiver is let go
			// here.
			unregisterReceiver();
		}
		else
		{
			unregisterReceiver();
		}
	}

	private synchronized void unregisterReceiver()
	{
		LogFactory.get().i(SimpleAudioTrackController.class,
				"trying unregister received");
		// receiverRegistered makes repeat calls harmless, so the receiver path and unbind can both
		// call this and only the first one unregisters.
		if (receiverRegistered)
		{
			context.unregisterReceiver(getBroadcastReceiver());
			receiverRegistered = false;
			LogFactory.get().i(SimpleAudioTrackController.class,
					"received is unregistered");
		}
	}

	public IntentFilter getIntentFilter()
	{
		if (intentFilter == null)
		{
			intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.mirabex.MediaPlayerService.BufferingNative");
			intentFilter
					.addAction("com.mirabex.MediaPlayerService.StartNative");
			intentFilter.addAction("com.mirabex.MediaPlayerService.StopNative");
		}
		return intentFilter;
	}

	private BroadcastReceiver getBroadcastReceiver()
	{
		if (broadcastReceiver == null)
		{
			broadcastReceiver = new BroadcastReceiver()
			{

				@Override
				public void onReceive(Context context, Intent intent)
				{
					String intentAction = intent.getAction();
					// Buffering and start both show the stop button, so the user can stop playback
					// while it is still buffering.
					if ("com.mirabex.MediaPlayerService.BufferingNative"
							.equals(intentAction))
					{
						showStopButton();
					}
					else if ("com.mirabex.MediaPlayerService.StartNative"
							.equals(intentAction))
					{
						showStopButton();
					}
					else if ("com.mirabex.MediaPlayerService.StopNative"
							.equals(intentAction))
					{
						podcastIsPlaying = false;
						showPlayButton();

						// For example, if the radio was playing at construction, a podcast was
						// played and then StopNative arrives, the channel stream URL is played
						// again unless stop(true) set dontStartPreviousRadio.
						if (radioIsPlaying)
						{
							boolean dontStartRadio;
							synchronized (SimpleAudioTrackController.this)
							{
								dontStartRadio = dontStartPreviousRadio;
							}

							if (!dontStartRadio)
							{
								Kernel.get()
										.getMediaServiceAccessor()
										.play(Kernel.get()
												.getChannelStreamUrl());
							}
						}

						boolean unregisterNow;
						synchronized (SimpleAudioTrackController.this)
						{
							unregisterNow = unregisterReceiverOnStop;
						}

						if (unregisterNow)
						{

							unregisterReceiver();
						}
					}
				}

			};
		}
		return broadcastReceiver;
	}

	protected void play(String audioSrc)
	{
		// A paused podcast is resumed and the stop button is shown at once. Otherwise playback
		// starts fresh, and the stop button waits for the buffering or start broadcast.
		if (podcastIsPaused)
		{
			Kernel.get().getMediaServiceAccessor().resumeNative();
			podcastIsPaused = false;
			showStopButton();
		}
		else
		{
			podcastIsPlaying = true;
			Kernel.get().getMediaServiceAccessor().playNative(audioSrc, 0);
		}

	}

	protected void pause()
	{
		// Not tied to any view here; callers invoke it directly, and the next play resumes instead
		// of restarting.
		Kernel.get().getMediaServiceAccessor().pauseNative();
		podcastIsPaused = true;
		showPlayButton();
	}

	protected void stop()
	{
		// The swap back to the play button waits for the StopNative broadcast.
		podcastIsPlaying = false;
		Kernel.get().getMediaServiceAccessor().stopNative();
	}

	private synchronized Intent registerReceiver()
	{
		Intent result = context.registerReceiver(getBroadcastReceiver(),
				getIntentFilter());
		receiverRegistered = true;
		return result;
	}

	public void stop(boolean atAll)
	{
		if (atAll)
		{
			synchronized (SimpleAudioTrackController.this)
			{
				// Set before stop(), so the flag is in place when the stop broadcast reads it.
				dontStartPreviousRadio = true;
			}
		}
		stop();

	}

	public void play()
	{
		// Goes through the click listener, so it uses the stored audioTrackUrl exactly as a real
		// tap would.
		playView.performClick();
	}

	private void showPlayButton()
	{
		playView.setVisibility(View.VISIBLE);
		stopView.setVisibility(View.GONE);
	}

	private void showStopButton()
	{
		playView.setVisibility(View.GONE);
		stopView.setVisibility(View.VISIBLE);
	}

}
