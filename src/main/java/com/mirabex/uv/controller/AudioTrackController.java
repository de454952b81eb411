/*
 * Drives a podcast player widget: play and stop buttons, hold-to-rewind/forward buttons, a seek
 * bar and time labels, all reached through a ViewContainer over the given view. Commands go to the
 * media service accessor from Kernel. Results come back as broadcasts that a receiver, registered
 * in setAudioTrackUrl, turns into button, animation and timer changes. A one-second timer copies
 * the native position onto the seek bar unless stopAutoRefreshSeekBar is set. On stop, a radio
 * stream that was active at construction is restarted unless stop(true) was called.
 * setAudioTrackUrl must run before play can be clicked.
 */
package com.mirabex.uv.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.utils.Animations;
import com.mirabex.utils.ViewContainer;
import com.norvazo.logging.LogFactory;
import com.facebook.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class AudioTrackController {

    /**
     * Periods in milliseconds; both the seek-bar refresh and the rewind/forward counter tick once
     * a second.
     */
    private static final int TIMER_PERIOD = 1000;
    private static final int COUNTING_TIMER_PERIOD = 1000;

    private final Context context;
    private final Handler handler;
    /**
     * Upper bound used by tryToSeekOn, written from the "BufferPercent" extra of each
     * buffering-update broadcast; volatile so a write on one thread is visible to reads on
     * another.
     */
    protected volatile int maxAllowedPosition;
    private IntentFilter intentFilter;
    private BroadcastReceiver broadcastReceiver;
    private String audioTrackUrl;
    private String artistName;
    private String playContext;
    private ImageView bufferingImageView;
    private ViewContainer viewContainer;
    /**
     * podcastIsPlaying is set by play and StartNative and cleared by stop and StopNative;
     * podcastIsPaused decides whether play resumes or starts the track over.
     */
    private boolean podcastIsPlaying;
    private boolean podcastIsPaused;
    /**
     * Taken once in init: whether the clip-type media was playing or buffering when this
     * controller was built. StopNative uses it to restart the channel stream.
     */
    private boolean radioIsPlaying;
    private Timer positionTimer;
    private Timer countingTimer;
    /**
     * While true, the position timer leaves the seek bar alone; it is set during a seek-bar drag
     * or a held rewind/forward and read and written under this object's lock.
     */
    protected boolean stopAutoRefreshSeekBar = false;
    /**
     * currentPosition is the position in milliseconds shown while rewind/forward is held; each
     * counting tick moves it by currentDelta.
     */
    protected int currentPosition;
    protected int currentDelta;
    private boolean unregisterReceiverOnStop = false;
    /**
     * Lets unregisterReceiver call Context.unregisterReceiver only after a registration, since
     * Android throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Set by stop(true); nothing in this class clears it again.
     */
    private boolean dontStartPreviousRadio = false;

    public AudioTrackController(
            final Context context,
            final Handler handler,
            final View view,
            final String playContext) {
        this.context = context;
        this.handler = handler;
        this.playContext = playContext;
        viewContainer = new ViewContainer(view);
        init();
    }

    /**
     * Reads the current media state, resets the widget to an empty state with play and stop
     * disabled, and installs the listeners. The buttons stay disabled until setAudioTrackUrl
     * enables them.
     */
    private void init() {
        int mediaState = Kernel.get().getMediaServiceAccessor().state();
        int mediaType = Kernel.get().getMediaServiceAccessor().getType();

        // radio counts as active when playing or buffering
        radioIsPlaying = (mediaState == MediaPlayerService.STATE_PLAYING
                || mediaState == MediaPlayerService.STATE_BUFFERING)
                && mediaType == MediaPlayerService.TYPE_CLIB;

        podcastIsPlaying = false;
        podcastIsPaused = false;
        resetTrackInfoIndicators();
        showPlayButton();
        viewContainer.setEnabled(R.id.play_button_image, false);
        viewContainer.setEnabled(R.id.stop_button_image, false);

        // Reads audioTrackUrl and artistName at click time, so it uses whatever setAudioTrackUrl
        // last stored.
        viewContainer.firstTimeSetOnClickListener(R.id.play_button_image, new View.OnClickListener() {
            public void onClick(final View view) {
                play(audioTrackUrl, artistName);
            }
        });

        // Holding forward or rewind moves the shown position by 30000 ms (30 s) per counting tick;
        // the actual seek happens on release.
        viewContainer.firstTimeSetOnTouchListener(R.id.forward, new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                return handleRewindForward(event, 30000);
            }
        });

        viewContainer.firstTimeSetOnTouchListener(R.id.rewind, new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                return handleRewindForward(event, -30000);
            }
        });

        viewContainer.firstTimeSetOnClickListener(R.id.stop_button_image, new View.OnClickListener() {
            public void onClick(final View view) {
                pause();
            }
        });

        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Seeks only while a podcast plays, and never past the secondary progress: a drag
                // to 90000 with 60000 as secondary progress seeks to 60000.
                if (podcastIsPlaying) {
                    Kernel.get().getMediaServiceAccessor().seekNative(
                            Math.min(seekBar.getProgress(), seekBar.getSecondaryProgress()));
                }
                // Automatic refresh resumes after every drag, whether or not a seek was sent.
                synchronized (AudioTrackController.this) {
                    stopAutoRefreshSeekBar = false;
                }
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
                synchronized (AudioTrackController.this) {
                    stopAutoRefreshSeekBar = true;
                }
                // Shows progress as minutes and zero-padded seconds: 125000 ms is 125 s, shown as
                // "2:05".
                viewContainer.setText(R.id.current_time, String.format("%d:%02d",
                        seekBar.getProgress() / 1000 / 60,
                        seekBar.getProgress() / 1000 % 60));
            }

            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Posted to the handler so the label is written on the handler's thread.
                handler.post(new Runnable() {
                    public void run() {
                        viewContainer.setText(R.id.current_time, String.format("%d:%02d",
                                progress / 1000 / 60,
                                progress / 1000 % 60));
                    }
                });
            }
        });

    }

    /**
     * Same minutes:seconds format, taken from the counted currentPosition instead of the seek bar.
     */
    private void showCurrentPosition() {
        viewContainer.setText(R.id.current_time, String.format("%d:%02d",
                currentPosition / 1000 / 60,
                currentPosition / 1000 % 60));
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the position timer and the receiver when the object is collected.
        unbind();

        super.finalize();
    }

    /**
     * Ignored unless a podcast is playing. Otherwise the position is clamped to
     * 0..maxAllowedPosition: with 60000, a request of 90000 seeks to 60000 and -3000 seeks to 0.
     */
    public void tryToSeekOn(final int msec) {
        if (podcastIsPlaying) {
            Kernel.get().getMediaServiceAccessor().seekNative(Math.max(Math.min(maxAllowedPosition, msec), 0));
        }
    }

    public void setTextColor(final int color) {
        // Posted so both TextViews are changed on the handler's thread.
        handler.post(new Runnable() {
            public void run() {
                ((TextView) viewContainer.getView(R.id.length_time)).setTextColor(color);
                ((TextView) viewContainer.getView(R.id.current_time)).setTextColor(color);
            }
        });

    }

    public void setAudioTrackUrl(final String value, final String artistName) {
        // artistName is stored at once. The URL, receiver registration and button enabling wait
        // for the handler, so a play click is only possible after that post has run. Each call
        // registers the receiver again.
        this.artistName = artistName;
        handler.post(new Runnable() {
            public void run() {
                audioTrackUrl = value;
                registerReceiver();
                viewContainer.setEnabled(R.id.play_button_image, true);
                viewContainer.setEnabled(R.id.stop_button_image, true);
            }
        });

    }

    public void unbind() {
        stopPositionTimer();
        unregisterReceiver();
    }

    /**
     * Synchronized with registerReceiver, so the flag and the actual registration change together.
     */
    private synchronized void unregisterReceiver() {
        LogFactory.get().i(AudioTrackController.class, "trying unregister received");
        if (receiverRegistered) {
            context.unregisterReceiver(getBroadcastReceiver());
            receiverRegistered = false;
            LogFactory.get().i(AudioTrackController.class, "received is unregistered");
        }
    }

    /**
     * Any running timer is cancelled first, so at most one position timer exists. The first tick
     * runs at once (delay 0), then every TIMER_PERIOD ms.
     */
    protected synchronized void startPositionTimer() {
        if (positionTimer != null) {
            stopPositionTimer();
        }
        positionTimer = new Timer();
        positionTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread only posts; the seek bar and the native position are
                        // read on the handler's thread.
                        handler.post(new Runnable() {
                            public void run() {
                                SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.seek_bar);

                                int position = Kernel.get().getMediaServiceAccessor().getNativePosition();
                                boolean refreshStopped;
                                synchronized (AudioTrackController.this) {
                                    refreshStopped = stopAutoRefreshSeekBar;
                                }

                                // Skipped while the user drags or holds rewind/forward, so the
                                // timer does not overwrite the position being chosen.
                                if (!refreshStopped) {
                                    seekBar.setProgress(position);
                                }
                            }
                        });
                    }
                }, 0, TIMER_PERIOD);
    }

    /**
     * Same cancel-then-schedule pattern as the position timer; the first tick applies currentDelta
     * right away.
     */
    protected synchronized void startCountingTimer() {
        if (countingTimer != null) {
            stopCountingTimer();
        }
        countingTimer = new Timer();
        countingTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {

                                // Starting at 120000 with delta -30000, ticks give 90000, 60000,
                                // 30000, 0, and then stay at 0 because negatives are clamped.
                                currentPosition += currentDelta;
                                if (currentPosition < 0) {
                                    currentPosition = 0;
                                }

                               int duration = Kernel.get().getMediaServiceAccessor().getNativeDuration();

                               // Stops one second before the end: with a duration of 300000,
                               // forward holds at 299000.
                               if (currentPosition > duration - 1000) {
                                    currentPosition = duration - 1000;
                               }
                               showCurrentPosition();
                            }
                        });
                    }
                }, 0, COUNTING_TIMER_PERIOD);
    }

    private synchronized void stopCountingTimer() {
        if (countingTimer != null) {
            countingTimer.cancel();
            countingTimer = null;
        }
    }


    private synchronized void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Built once; its four actions match the four branches of the receiver.
     */
    public IntentFilter getIntentFilter() {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.mirabex.MediaPlayerService.BufferingNative");
            intentFilter.addAction("com.mirabex.MediaPlayerService.StartNative");
            intentFilter.addAction("com.mirabex.MediaPlayerService.StopNative");
            intentFilter.addAction("com.mirabex.MediaPlayerService.BufferingUpdate");
        }
        return intentFilter;
    }

    /**
     * Created once and reused, so unregisterReceiver passes the same instance that was registered.
     */
    private BroadcastReceiver getBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    String intentAction = intent.getAction();
                    // While buffering, the spinner shows and both buttons are hidden until
                    // StartNative or StopNative arrives.
                    if ("com.mirabex.MediaPlayerService.BufferingNative".equals(intentAction)) {
                        startBufferingAnimation();
                        hideAllButtons();
                    } else if ("com.mirabex.MediaPlayerService.StartNative".equals(intentAction)) {
                        // Marks playing, shows the stop button, sets the length label and seek-bar
                        // max from the native duration, and starts the position refresh.
                        podcastIsPlaying = true;
                        stopBufferingAnimation();
                        showStopButton();
                        initTrackInfoIndicators();
                        startPositionTimer();
                    } else if ("com.mirabex.MediaPlayerService.StopNative".equals(intentAction)) {
                        // A stopped track is started anew by the next play, not resumed, and a
                        // held rewind/forward ends with it.
                        podcastIsPlaying = false;
                        podcastIsPaused = false;
                        stopBufferingAnimation();
                        showPlayButton();
                        stopPositionTimer();
                        stopCountingTimer();
                        synchronized (AudioTrackController.this) {
                            stopAutoRefreshSeekBar = false;
                        }
                        resetTrackInfoIndicators();

                        // The radio stream is restarted only if it was active when this controller
                        // was built and stop(true) has not been called.
                        boolean startRadio;
                        if (radioIsPlaying) {
                            synchronized (AudioTrackController.this) {
                                startRadio = !dontStartPreviousRadio;
                            }
                            if (startRadio) {
                                Kernel.get().getMediaServiceAccessor().play(Kernel.get().getChannelStreamUrl());
                            }
                        }
                        boolean unregister;
                        synchronized (AudioTrackController.this) {
                            unregister = unregisterReceiverOnStop;
                        }
                        if (unregister) {
                            unregisterReceiver();
                        }
                    } else if ("com.mirabex.MediaPlayerService.BufferingUpdate".equals(intent.getAction())) {
                        // A missing extra gives 0. The value becomes both the seek limit for
                        // tryToSeekOn and the seek bar's secondary progress, which also caps a
                        // drag seek.
                        int bufferPercent = intent.getIntExtra("BufferPercent", 0);
                        maxAllowedPosition = bufferPercent;
                        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.seek_bar);
                        seekBar.setSecondaryProgress(bufferPercent);
                    }

                }
            };
        }
        return broadcastReceiver;
    }

    protected void initTrackInfoIndicators() {
        // Duration in milliseconds is used both for the length label and as the seek bar's max, so
        // all progress values are milliseconds.
        int duration = Kernel.get().getMediaServiceAccessor().getNativeDuration();
        String lenght = String.format("%d:%02d", duration / 1000 / 60, duration / 1000 % 60);
        viewContainer.setText(R.id.length_time, lenght);
        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.seek_bar);
        seekBar.setMax(duration);
    }

    private void startBufferingAnimation() {
        viewContainer.setVisibility(R.id.buffering_button_image, View.VISIBLE);
        // Starts the rotation only when none is attached, so repeated buffering broadcasts don't
        // restart it.
        if (getBufferingImageView().getAnimation() == null) {
            getBufferingImageView().startAnimation(getBufferingAnimation());
        }
    }

    protected void stopBufferingAnimation() {
        viewContainer.setVisibility(R.id.buffering_button_image, View.INVISIBLE);
        getBufferingImageView().clearAnimation();
    }

    public View getBufferingImageView() {
        // Looked up once; alpha 150 of 255 leaves the image partly transparent.
        if (bufferingImageView == null) {
            bufferingImageView = (ImageView) viewContainer.getView(R.id.buffering_button_image);
            bufferingImageView.setAlpha(150);
        }
        return bufferingImageView;
    }

    private Animation getBufferingAnimation() {
        return Animations.getRotateAnimation(2000);
    }

    private void resetTrackInfoIndicators() {
        // Blank state: "0:00", an empty length label, and a seek bar with progress, secondary
        // progress and max all 0.
        viewContainer.setText(R.id.current_time, "0:00");
        viewContainer.setText(R.id.length_time, "");
        SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.seek_bar);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setMax(0);
    }

    protected void play(final String audioSrc, final String artistName) {
        // A paused track is resumed in place. A new start first disables Kernel's song-change
        // notification and reports artistName as the changed song. Its stop button appears only
        // when StartNative arrives.
        if (podcastIsPaused) {
            Kernel.get().getMediaServiceAccessor().resumeNative();
            podcastIsPaused = false;
            showStopButton();
        } else {
            podcastIsPlaying = true;
            Kernel.get().setSongChangeNotificationEnabled(false);
            Kernel.get().getMediaServiceAccessor().notifySongChanged(artistName);
            SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.seek_bar);
            seekBar.setProgress(0);
            // The progress was just set to 0, so the track starts from offset 0.
            Kernel.get().getMediaServiceAccessor().playNative(playContext, audioSrc, seekBar.getProgress());
        }
    }

    protected void pause() {
        // podcastIsPlaying stays true here, so seeking and rewind/forward still work while paused.
        Kernel.get().getMediaServiceAccessor().pauseNative();
        podcastIsPaused = true;
        showPlayButton();
    }

    protected void stop() {
        podcastIsPlaying = false;
        // Re-enables the song-change notification that play disabled. The UI reset and any radio
        // restart happen when the StopNative broadcast arrives.
        Kernel.get().getMediaServiceAccessor().stopNative();
        Kernel.get().setSongChangeNotificationEnabled(true);
    }

    private synchronized Intent registerReceiver() {
        Intent retval = context.registerReceiver(getBroadcastReceiver(), getIntentFilter());
        receiverRegistered = true;
        return retval;
    }

    /**
     * With keepRadioStopped set, the later StopNative does not restart the previous radio.
     */
    public void stop(final boolean keepRadioStopped) {
        // The flag is set before stop() so it is already in place when StopNative is handled.
        if (keepRadioStopped) {
            synchronized (AudioTrackController.this) {
                dontStartPreviousRadio = true;
            }
        }
        stop();
    }

    public void play() {
        // Goes through the play button's click listener, so it follows the same resume-or-start
        // path as a tap.
        viewContainer.getView(R.id.play_button_image).performClick();
    }

    private void showPlayButton() {
        viewContainer.setVisibility(R.id.play_button_image, View.VISIBLE);
        viewContainer.setVisibility(R.id.stop_button_image, View.INVISIBLE);
    }

    private void hideAllButtons() {
        viewContainer.setVisibility(R.id.play_button_image, View.INVISIBLE);
        viewContainer.setVisibility(R.id.stop_button_image, View.INVISIBLE);
    }

    private void showStopButton() {
        viewContainer.setVisibility(R.id.play_button_image, View.INVISIBLE);
        viewContainer.setVisibility(R.id.stop_button_image, View.VISIBLE);
    }

    private boolean handleRewindForward(final MotionEvent event, final int delta){
        // Consumes DOWN, UP and CANCEL only while a podcast plays; otherwise it returns false and
        // nothing changes.
        if (podcastIsPlaying) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                synchronized (AudioTrackController.this) {
                    stopAutoRefreshSeekBar = true;
                }
                currentDelta = delta;
                // Counting starts from the real native position, not from the seek bar.
                currentPosition = Kernel.get().getMediaServiceAccessor().getNativePosition();
                startCountingTimer();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On release: stop counting, seek to the counted position as clamped by
                // tryToSeekOn, then resume refresh.
                stopCountingTimer();
                tryToSeekOn(currentPosition);
                synchronized (AudioTrackController.this) {
                    stopAutoRefreshSeekBar = false;
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // On cancel, the counted position is dropped without seeking.
                stopCountingTimer();
                synchronized (AudioTrackController.this) {
                    stopAutoRefreshSeekBar = false;
                }
                return true;
            }
        }
        return false;
    }

}
