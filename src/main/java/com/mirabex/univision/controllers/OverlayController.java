/*
 * Runs a timed image overlay on an Android view. A java.util.Timer ticks once a second and steps a
 * state machine that fetches the overlay from currentUrl, shows its image, hides it after a
 * display time and polls again for changes. The state, the current and fetched overlay, the error
 * count and the timer are shared by the timer thread, the HTTP callback and the control calls, and
 * they are guarded by the instance lock. Nothing ticks until start runs. pause and resume cancel
 * and recreate the timer without resetting state, and a click on the overlay opens a page, plays a
 * video or dials a number.
 */
package com.mirabex.univision.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import com.mirabex.univision.R;
import com.mirabex.univision.WebContentActivity;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.VideoPlay;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.Overlay;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class OverlayController {

    /**
     * Gates the per-tick log lines of the states that repeat every second; the loading and loaded
     * states always log.
     */
    private boolean logAdditionalStates = true;

    /**
     * Usual path: LOADING_OVERLAY, then WAITING_FOR_OVERLAY while the fetch runs. After that comes
     * OVERLAY_LOADED for a first overlay, or CHANGING_OVERLAY for a new md5, which turns into
     * OVERLAY_LOADED one tick later. Then SHOWING_OVERLAY holds until the poll countdown sends it
     * back to loading.
     */
    protected static final int LOADING_OVERLAY = 1;
    protected static final int OVERLAY_LOADED = 2;
    protected static final int SHOWING_OVERLAY = 4;
    protected static final int WAITING_FOR_OVERLAY = 5;
    protected static final int CHANGING_OVERLAY = 6;

    protected static final long SCORE_CHANGE_INTERVAL = 4000;
    private Timer timer = null;
    /**
     * Volatile because control calls write it and the timer thread reads it outside the lock; a
     * tick that sees it true does nothing.
     */
    private volatile boolean paused = false;
    protected Object waitSemaphore = new Object();

    private int state;
    /**
     * A failed fetch is retried on the next tick; refresh stops only when errorsCount exceeds
     * this, i.e. on the sixth failure in a row. A success resets the count to 0.
     */
    protected static final int MAX_ERRORS = 5;
    private int errorsCount = 0;

    private final Context context;
    private final Handler handler;
    private final Animation appearAnimation;
    protected String currentUrl;
    private final BitmapLazyLoader bitmapLazyLoader;

    private ViewContainer viewContainer;

    private final Animation disappearAnimation;

    public OverlayController(Context context, Handler handler, View overlayContainer, Animation appearAnimation, Animation disappearAnimation, String overlayUrl, BitmapLazyLoader bitmapLazyLoader) {
        this.context = context;
        this.handler = handler;
        this.appearAnimation = appearAnimation;
        this.currentUrl = overlayUrl;
        this.bitmapLazyLoader = bitmapLazyLoader;
        this.viewContainer = new ViewContainer(overlayContainer);
        this.disappearAnimation = disappearAnimation;

        viewContainer.firstTimeSetOnClickListener(R.id.close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing arms the reshow countdown with hiddenTime, which SHOWING_OVERLAY ticks
                // count down. For example, hidden time "30" becomes 30000 ms, so the overlay
                // returns after 30 ticks. A value of -1 never fires.
                if (currentOverlay != null) {
                    // we can't show it now, but show it later
                    timeLeftBeforeShow = hiddenTime;
                    hideOverlay(true);
                }
            }
        });
        viewContainer.firstTimeSetOnClickListener(R.id.content, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click counts only while the content is visible and the overlay has a click
                // URL. The URL is interpreted by overlay type, and a failed launch is only logged.
                if (currentOverlay != null && viewContainer.getVisibility(R.id.content) == View.VISIBLE) {
                    if (StringUtils.isNotEmpty(currentOverlay.getOverlayClickUrl())) {
                        switch (currentOverlay.getOverlayType()) {
                            case Overlay.WEB_TYPE:
                                try {
                                    Intent activityIntent = new Intent(OverlayController.this.context, WebContentActivity.class);
                                    activityIntent.putExtra("content_url", currentOverlay.getOverlayClickUrl());
                                    activityIntent.putExtra("content_url_share", true);
                                    OverlayController.this.context.startActivity(activityIntent);
                                } catch (Exception e) {
                                    LogFactory.get().e(OverlayController.class, "Can't open WebBrowser", e);
                                }
                                break;
                            case Overlay.VIDEO_TYPE:
                                try {
                                    Intent intent = new Intent(OverlayController.this.context, VideoPlay.class);
                                    intent.putExtra("uri", currentOverlay.getOverlayClickUrl());
                                    OverlayController.this.context.startActivity(intent);
                                    // Reached only after startActivity returned; if that throws,
                                    // this stop call is skipped.
                                    Kernel.get().getMediaServiceAccessor().stop();
                                } catch (Exception e) {
                                    LogFactory.get().e(OverlayController.class, "Can't play video", e);
                                }
                                break;
                            case Overlay.DIAL_TYPE:
                                try {
                                    // The click URL becomes the number after a tel: scheme, and
                                    // ACTION_CALL places the call directly instead of opening the
                                    // dialer.
                                    OverlayController.this.context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + currentOverlay.getOverlayClickUrl())));
                                } catch (Exception e) {
                                    LogFactory.get().e(OverlayController.class, "Can't dial number", e);
                                }
                                break;
                            default:
                                LogFactory.get().w(OverlayController.class, "Unknown overlay_type=" + currentOverlay.getOverlayType());
                        }
                    }
                }
            }
        });
    }

    /**
     * Resets on a new thread: stop cancels any timer, then the view is hidden at once and pause
     * and the current overlay are cleared. Ticking restarts in LOADING_OVERLAY with a zero error
     * count only when currentUrl is non-empty; otherwise the controller stays idle.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
                hideOverlay(false);
                paused = false;
                synchronized (OverlayController.this) {
                    currentOverlay = null;
                }
                if (StringUtils.isNotEmpty(currentUrl)) {
                    synchronized (OverlayController.this) {
                        errorsCount = 0;
                        state = LOADING_OVERLAY;
                        createTimer();
                    }
                }
            }
        }).start();
    }

    /**
     * Posts to the handler, so the view is touched on the handler's thread whatever thread calls
     * this. An animated hide makes the content GONE and unclickable only when the disappear
     * animation ends.
     */
    protected void hideOverlay(final boolean animated) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogFactory.get().i(OverlayController.class, "Visible state is " + viewContainer.getVisibility(R.id.content));
                LogFactory.get().i(OverlayController.class, "====== hiding overlay");
                if (animated) {
                    disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            viewContainer.setVisibility(R.id.content, View.GONE);
                            viewContainer.setClickable(R.id.content, false);
                        }
                    });

                    viewContainer.startAnimation(R.id.content, disappearAnimation);
                } else {
                    viewContainer.setVisibility(R.id.content, View.GONE);
                    viewContainer.setClickable(R.id.content, false);
                }
            }
        });
    }


    /**
     * Cleared before each request, so a null after the callback means the fetch failed.
     */
    private Overlay newOverlay;

    /**
     * Both callbacks run finishedRunnable while holding the instance lock, so that logic never
     * overlaps a timer tick. The lock is reentrant, so a callback delivered on the ticking thread
     * itself still proceeds.
     */
    private void loadingOverlay(String overlayUrl, final Runnable finishedRunnable) {
        synchronized (this) {
            newOverlay = null;
            MirabexHttpUtils.getOverlay(currentUrl, new SingleAsyncCallback<Overlay>(Overlay.template) {
                @Override
                public void onError(String errorMessage, Throwable error) {
                    synchronized (OverlayController.this) {
                        errorsCount++;
                        LogFactory.get().e(OverlayController.class, "ErrorsCount = " + errorsCount, error);
                        finishedRunnable.run();
                    }
                }

                @Override
                public void onResult(Overlay result) {
                    synchronized (OverlayController.this) {
                        newOverlay = result;
                        errorsCount = 0;
                        finishedRunnable.run();
                    }
                }
            });
        }
    }

    /**
     * Leaves state, countdowns and currentOverlay untouched; start resets them, while resume
     * continues from them.
     */
    public void stop() {
        hideOverlay(false);
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Unlike stop, the view stays as it is; the paused flag also makes any tick that starts
     * afterwards return without work.
     */
    public void pause() {
        paused = true;
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * A fresh timer ticks at once and continues from the stored state and countdowns.
     */
    public void resume() {
        paused = false;
        createTimer();
    }

    protected static final long TIMER_STEP = 1000;
    protected static final long TIMER_DELAY = 0;

    private TimerTask createTimeTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (!paused) {
                    synchronized (OverlayController.this) {
                        switch (state) {
                            case LOADING_OVERLAY: {
                                LogFactory.get().i(OverlayController.class, "###### LOADING_OVERLAY");
                                // Set before the request, so ticks during the fetch only wait and
                                // do not issue another request.
                                state = WAITING_FOR_OVERLAY;
                                loadingOverlay(currentUrl, new Runnable() {
                                    @Override
                                    public void run() {
                                        // With an overlay already on screen, equal md5 values mean
                                        // nothing changed, so only the poll countdown is re-armed.
                                        // A different md5 hides the old overlay with animation and
                                        // swaps in the new one. With no result, the state returns
                                        // to LOADING_OVERLAY for a retry unless the error limit
                                        // was passed.
                                        if (newOverlay != null) {
                                            if (currentOverlay != null) {
                                                if (StringUtils.equals(currentOverlay.getOverlayMd5(),
                                                        newOverlay.getOverlayMd5())) {
                                                    try {
                                                        // Poll time is in seconds: "60" gives 60000 ms, i.e.
                                                        // 60 ticks until the next fetch. A missing or
                                                        // non-numeric value (parseInt throws) falls back to
                                                        // DEFAULT_POLL_TIME, 300000 ms.
                                                        timeLeftBeforeRefresh = Integer.parseInt(currentOverlay.getOverlayPoll()) * 1000;
                                                    } catch (Exception ex) {
                                                        LogFactory.get().e(OverlayController.class, "using default pollTime = " + DEFAULT_POLL_TIME, ex);
                                                        timeLeftBeforeRefresh = DEFAULT_POLL_TIME;
                                                    }
                                                    state = SHOWING_OVERLAY;
                                                } else {
                                                    hideOverlay(true);
                                                    currentOverlay = newOverlay;
                                                    state = CHANGING_OVERLAY;
                                                }
                                            } else {
                                                currentOverlay = newOverlay;
                                                state = OVERLAY_LOADED;
                                            }
                                        } else if (errorsCount > MAX_ERRORS) {
                                            LogFactory.get().w(OverlayController.class, "ErrorsCount(" + errorsCount + ") > MAX_ERRORS(" + MAX_ERRORS + "). " +
                                                    "OverlayRefresh stopped");
                                            stop();
                                        } else {
                                            state = LOADING_OVERLAY;
                                        }
                                    }
                                });

                                break;
                            }
                            case OVERLAY_LOADED: {
                                LogFactory.get().i(OverlayController.class, "###### OVERLAY_LOADED");
                                // An overlay with no image URL is never shown but still gets a
                                // poll countdown, so it is fetched again later.
                                if (StringUtils.isNotEmpty(currentOverlay.getOverlayUrl())) {
                                    // Reset so that a reshow countdown left by the previous
                                    // overlay's close cannot fire for this one.
                                    timeLeftBeforeShow = -1;
                                    hiddenTime = -1;
                                    if (StringUtils.isEmpty(currentOverlay.getOverlayHiddenTime())) {
                                        LogFactory.get().i(OverlayController.class, "Hidden_time is empty");
                                        hiddenTime = -1;
                                    } else {
                                        try {
                                            hiddenTime = Integer.parseInt(currentOverlay.getOverlayHiddenTime()) * 1000;
                                        } catch (Exception e) {
                                            LogFactory.get().e(OverlayController.class, "Hidden_time is null", e);
                                            hiddenTime = -1;
                                        }
                                    }
                                    timeLeftBeforeHide = -1;
                                    // Display time applies only when no hidden time is set (-1, or
                                    // "-1" s as -1000), e.g. "10" hides after 10000 ms. -1 means it
                                    // stays until changed.
                                    if (hiddenTime < 0) {
                                        if (StringUtils.isEmpty(currentOverlay.getOverlayDispTime())) {
                                            LogFactory.get().i(OverlayController.class, "Display_time is empty");
                                        } else {
                                            try {
                                                // A display time of "0" also leaves it shown,
                                                // because the hide countdown runs only while it is
                                                // above 0.
                                                timeLeftBeforeHide = Integer.parseInt(currentOverlay.getOverlayDispTime()) * 1000;
                                            } catch (Exception e) {
                                                LogFactory.get().e(OverlayController.class, "Display_time is null", e);
                                                timeLeftBeforeHide = -1;
                                            }
                                        }
                                    }
                                    showOverlay();
                                }
                                try {
                                    timeLeftBeforeRefresh = Integer.parseInt(currentOverlay.getOverlayPoll()) * 1000;
                                } catch (Exception e) {
                                    LogFactory.get().e(OverlayController.class, "using default pollTime = " + DEFAULT_POLL_TIME, e);
                                    timeLeftBeforeRefresh = DEFAULT_POLL_TIME;
                                }
                                state = SHOWING_OVERLAY;
                                break;
                            }
                            case SHOWING_OVERLAY: {
                                if (logAdditionalStates) {
                                    LogFactory.get().i(OverlayController.class, "###### SHOWING_OVERLAY");
                                }
                                // The refresh check comes first, and a due refresh ends the tick.
                                // Hide and reshow countdowns therefore freeze until the state is
                                // back in SHOWING_OVERLAY.
                                timeLeftBeforeRefresh -= TIMER_STEP;
                                if (timeLeftBeforeRefresh <= 0) {
                                    state = LOADING_OVERLAY;
                                    break;
                                }

                                // Only positive countdowns run, so -1 and 0 never trigger; 10000
                                // ms hides on the tenth tick.
                                if (timeLeftBeforeHide > 0) {
                                    timeLeftBeforeHide -= TIMER_STEP;
                                    if (timeLeftBeforeHide <= 0) {
                                        hideOverlay(true);
                                    }
                                }

                                if (timeLeftBeforeShow > 0) {
                                    timeLeftBeforeShow -= TIMER_STEP;
                                    if (timeLeftBeforeShow <= 0) {
                                        showOverlay();
                                    }
                                }
                                break;
                            }
                            case WAITING_FOR_OVERLAY: {
                                if (logAdditionalStates) {
                                    LogFactory.get().i(OverlayController.class, "###### WAITING_FOR_OVERLAY");
                                }
                                break;
                            }
                            case CHANGING_OVERLAY: {
                                if (logAdditionalStates) {
                                    LogFactory.get().i(OverlayController.class, "###### CHANGING_OVERLAY");
                                }
                                // The new overlay is shown one tick after the animated hide of the
                                // old one was posted.
                                state = OVERLAY_LOADED;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        };
    }

    /**
     * Replaced by the fetch callback and cleared by start. The image callback compares it by
     * reference to drop drawables for an overlay that has since been replaced.
     */
    private Overlay currentOverlay;

    /**
     * hiddenTime, timeLeftBeforeHide and timeLeftBeforeShow are milliseconds, with -1 meaning
     * unset. Both the timer thread and the close click write them.
     */
    protected int hiddenTime;
    protected int currentCategoryIndex;
    protected int timeLeftBeforeHide;
    private int timeLeftBeforeRefresh = 0;
    protected int timeLeftBeforeShow;

    protected static final int DEFAULT_POLL_TIME = 300000;

    /**
     * File name passed to the image loader: the overlay id, or "-00000001" when the id is empty,
     * followed by the name, URL-encoded. For example, id "7" and name "ad 1" give "7ad+1".
     */
    private String getOverlayFileName() {
        String overlayGuid = "-00000001";
        if (StringUtils.isNotEmpty(currentOverlay.getOverlayId())) {
            overlayGuid = currentOverlay.getOverlayId();
        }
        String overlayName = "";
        if (StringUtils.isNotEmpty(currentOverlay.getOverlayName())) {
            overlayName = currentOverlay.getOverlayName();
        }
        return URLEncoder.encode(overlayGuid + overlayName);
    }

    protected void showOverlay() {
        if (currentOverlay != null) {
            viewContainer.setTag(R.id.image, currentOverlay);
            String md5;
            // Without an md5, a random UUID is passed, so each call gives the loader a different
            // value.
            if (StringUtils.isNotEmpty(currentOverlay.getOverlayMd5())) {
                md5 = currentOverlay.getOverlayMd5();
            } else {
                md5 = UUID.randomUUID().toString();
            }
            final Overlay overlay = currentOverlay;
            bitmapLazyLoader.loadDrawableAsync(getOverlayFileName(), md5, currentOverlay.getOverlayUrl(),
                    new BitmapLazyLoader.ILoadDrawableDelegate() {
                        @Override
                        public void loaded(Drawable drawable) {
                            if (overlay == currentOverlay) {
                                viewContainer.setImageDrawable(R.id.image, drawable);
                                // The close button is shown only when a hidden time of 0 ms or
                                // more is set; -1, or -1000 from "-1", keeps it gone.
                                if (hiddenTime > -1) {
                                    viewContainer.setVisibility(R.id.close, View.VISIBLE);
                                    viewContainer.setClickable(R.id.close, true);
                                } else {
                                    viewContainer.setVisibility(R.id.close, View.GONE);
                                    viewContainer.setClickable(R.id.close, false);
                                }
                                appearAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        viewContainer.setVisibility(R.id.content, View.VISIBLE);
                                        viewContainer.setClickable(R.id.content, true);
                                    }
                                });
                                LogFactory.get().i(OverlayController.class, "====== showing overlay");
                                // Made visible before the appear animation starts, but clicks are
                                // enabled only when the animation ends.
                                viewContainer.setVisibility(R.id.content, View.VISIBLE);
                                viewContainer.startAnimation(R.id.content, appearAnimation);
                            }
                        }
                    }, handler);
        }
    }

    /**
     * Each call makes a new Timer, which runs the task on its own background thread: first at
     * once, then every TIMER_STEP ms at a fixed rate.
     */
    private void createTimer() {
        synchronized (this) {
            timer = new Timer();
            timer.scheduleAtFixedRate(createTimeTask(), TIMER_DELAY, TIMER_STEP);
        }
    }

}
