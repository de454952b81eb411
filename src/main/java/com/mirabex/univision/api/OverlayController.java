/*
 * Shows, hides and periodically re-shows an overlay image over a container view, driven by a
 * one-second Timer state machine. start() queues a hide, then on a new thread sets SHOWING_OVERLAY
 * and requests the image. resume() creates the timer, whose task locks the controller and counts
 * down the refresh, hide and show intervals in milliseconds. stop() and pause() queue a hide and
 * cancel that timer. View changes are posted to the handler or arrive through the BitmapLazyLoader
 * callback on it. The close button hides the overlay and arms a later re-show, and the content
 * view opens video, web content or the dialer depending on the overlay type.
 */
package com.mirabex.univision.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.mirabex.univision.R;
import com.mirabex.univision.WebContentActivity;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.VideoPlay;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class OverlayController {

    /**
     * The tick switch handles OVERLAY_LOADED, SHOWING_OVERLAY, WAITING_FOR_OVERLAY and
     * CHANGING_OVERLAY; a tick in LOADING_OVERLAY matches no case and does nothing.
     */
    protected static final int LOADING_OVERLAY = 1;
    protected static final int OVERLAY_LOADED = 2;
    protected static final int SHOWING_OVERLAY = 4;
    protected static final int WAITING_FOR_OVERLAY = 5;
    protected static final int CHANGING_OVERLAY = 6;

    protected static final int MAX_ERRORS = 5;
    protected static final long SCORE_CHANGE_INTERVAL = 4000;
    private boolean logAdditionalStates = false;

    private final Context context;
    private final Handler handler;

    /**
     * The first tick runs at once and then one runs every 1000 ms. Every countdown loses
     * TIMER_STEP per tick, so all of them are in milliseconds.
     */
    protected static final long TIMER_DELAY = 0;
    protected static final long TIMER_STEP = 1000;

    /**
     * 300000 ms, five minutes, is the refresh interval used when the poll text is not an integer.
     */
    protected static final int DEFAULT_POLL_TIME = 300000;

    private Overlay overlay;
    private Runnable overlayLoaded;
    private Overlay currentOverlay;
    private Overlay newOverlay;
    private int state;

    private Timer timer = null;
    /**
     * volatile because the timer thread, the start() thread and the caller of pause() or resume()
     * write and read it without a common lock.
     */
    private volatile boolean paused = false;

    /**
     * Countdowns in milliseconds. The tick decrements only values above 0, so -1 or 0 leaves a
     * countdown inactive.
     */
    protected int timeLeftBeforeShow;
    protected int timeLeftBeforeHide;
    protected int hiddenTime;
    protected Object waitSemaphore = new Object();

    protected String currentUrl;
    protected int currentCategoryIndex;
    private int errorsCount = 0;
    private int timeLeftBeforeRefresh = 0;

    private final Animation appearAnimation;

    private final BitmapLazyLoader bitmapLazyLoader;
    private ViewContainer viewContainer;

    private final Animation disappearAnimation;

    public OverlayController(Context context, Handler handler, View overlayContainer,
                             Animation appearAnimation, Animation disappearAnimation, BitmapLazyLoader bitmapLazyLoader,
                             Overlay overlay, Runnable overlayLoaded) {
        this.context = context;
        this.handler = handler;
        this.overlay = overlay;
        this.overlayLoaded = overlayLoaded;
        this.appearAnimation = appearAnimation;
        this.bitmapLazyLoader = bitmapLazyLoader;
        // All later view lookups by id (close, content, image) go through this wrapper around the
        // container.
        this.viewContainer = new ViewContainer(overlayContainer);
        this.disappearAnimation = disappearAnimation;

        viewContainer.firstTimeSetOnClickListener(
                R.id.close,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (OverlayController.this.overlay != null) {
                            // Arms the show countdown with the hidden time, so the overlay returns
                            // after that many milliseconds. If hiddenTime is -1, the countdown
                            // stays inactive and the overlay stays hidden until the next refresh
                            // shows it again.
                            timeLeftBeforeShow = hiddenTime;
                            hideOverlay(true);
                        }
                    }
                });

        viewContainer.firstTimeSetOnClickListener(
                R.id.content,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Acts only while the content is VISIBLE. Once a hide has set it GONE,
                        // clicks are ignored; during a hide animation it is still VISIBLE and
                        // still reacts.
                        if (OverlayController.this.overlay != null && viewContainer.getVisibility(R.id.content) == View.VISIBLE) {
                            // An empty click URL makes the overlay non-interactive for every type.
                            if (StringUtils.isNotEmpty(overlay.getOverlayClickUrl())) {
                                switch (overlay.getOverlayType()) {
                                    case Overlay.VIDEO_TYPE:
                                        try {
                                            Intent intent = new Intent(OverlayController.this.context, VideoPlay.class);
                                            intent.putExtra("uri", overlay.getOverlayClickUrl());
                                            OverlayController.this.context.startActivity(intent);
                                            // The media service is stopped only after
                                            // startActivity returns. If starting the activity
                                            // throws, the stop is skipped and the error is logged.
                                            Kernel.get().getMediaServiceAccessor().stop();

                                        } catch (Exception e) {
                                            LogFactory.get().e(OverlayController.class, "Can't play video", e);
                                        }
                                        break;
                                    case Overlay.WEB_TYPE:
                                        try {
                                            Intent activityIntent = new Intent(context, WebContentActivity.class);
                                            activityIntent.putExtra("content_url", overlay.getOverlayClickUrl());
                                            activityIntent.putExtra("content_url_share", true);
                                            context.startActivity(activityIntent);
                                        } catch (Exception e) {
                                            LogFactory.get().e(OverlayController.class, "Can't open WebBrowser", e);
                                        }
                                        break;
                                    case Overlay.DIAL_TYPE:
                                        try {
                                            // The click URL is used as the phone number, so "123"
                                            // dials "tel:123". ACTION_CALL needs the CALL_PHONE
                                            // permission, and a refusal is caught and logged like
                                            // any other exception.
                                            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + overlay.getOverlayClickUrl())));
                                        } catch (Exception e) {
                                            LogFactory.get().e(OverlayController.class, "Can't dial number", e);
                                        }
                                        break;
                                    default:
                                        LogFactory.get().w(OverlayController.class, "Unknown overlay_type=" + overlay.getOverlayType());
                                        break;
                                }
                            }
                        }
                    }
                });


    }

    public void start() {
        // stop() first cancels any running timer and queues a hide, on the calling thread, so a
        // resume() that follows keeps its timer. The rest runs on a fresh thread. start() does not
        // create a timer itself; resume() does that.
        stop();
        new Thread(new Runnable() {

            @Override
            public void run() {
                paused = false;
                // Taking the same monitor as the timer task keeps this state change and image
                // request from interleaving with a tick.
                synchronized (OverlayController.this) {
                    errorsCount = 0;
                    // timeLeftBeforeRefresh may still be 0 here, so a running timer's next tick
                    // moves straight on to OVERLAY_LOADED.
                    state = SHOWING_OVERLAY;
                    showOverlay();
                }
            }
        }).start();
    }

    public void hideOverlay(final boolean animated) {
        // The check and the view changes run on the handler, so this can be called from the timer
        // thread. Hiding an overlay that is already hidden does nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogFactory.get().i(OverlayController.class, "Visible state is " + viewContainer.getVisibility(R.id.content));
                if (viewContainer.getVisibility(R.id.content) == View.VISIBLE) {
                    LogFactory.get().i(OverlayController.class, "====== hiding overlay");
                    if (animated) {
                        // The listener is replaced on each call because the animation object is
                        // shared. The content stays VISIBLE and clickable until onAnimationEnd
                        // sets it GONE.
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
            }
        });
    }

    public void stop() {
        // The hide is only queued here. Timer.cancel below stops future ticks, but a tick already
        // running still finishes.
        hideOverlay(false);
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                // A cancelled Timer cannot be rescheduled, so the field is cleared and resume()
                // builds a new one.
                timer = null;
            }
        }
    }

    public void pause() {
        // Set before stop() so that a tick firing before the cancel sees paused and skips its
        // work.
        paused = true;
        stop();
    }

    public void resume() {
        paused = false;
        // createTimer replaces the field without cancelling an earlier timer, so each resume()
        // follows a pause(), a stop() or a start().
        createTimer();
    }

    private TimerTask createTimeTask() {
        return new TimerTask() {

            @Override
            public void run() {
                if (!paused) {
                    synchronized (OverlayController.this) {
                        switch (state) {
                            case OVERLAY_LOADED:
                                LogFactory.get().i(OverlayController.class, "###### OVERLAY_LOADED");
                                if (StringUtils.isNotEmpty(overlay.getOverlayUrl())) {
                                    // Dropping the show countdown means a re-show armed by the
                                    // close button does not survive a refresh.
                                    timeLeftBeforeShow = -1;
                                    hiddenTime = -1;
                                    if (StringUtils.isEmpty(overlay.getOverlayHiddenTime())) {
                                        LogFactory.get().i(OverlayController.class, "Hidden_time is empty");
                                        hiddenTime = -1;
                                    } else {
                                        try {
                                            // Hidden time is in seconds: "30" gives 30000 ms. Text
                                            // that is not an integer gives -1, the same as empty
                                            // text.
                                            hiddenTime = Integer.parseInt(overlay.getOverlayHiddenTime()) * 1000;
                                        } catch (Exception e) {
                                            LogFactory.get().e(OverlayController.class, "Hidden_time is null", e);
                                            hiddenTime = -1;
                                        }
                                    }

                                    timeLeftBeforeHide = -1;
                                    // The display time applies only when no hidden time is set.
                                    // With hidden "" and display "10", the overlay hides after ten
                                    // ticks. With a hidden time set, the overlay stays visible
                                    // until the user closes it.
                                    if (hiddenTime == -1) {
                                        if (StringUtils.isEmpty(overlay.getOverlayDispTime())) {
                                            LogFactory.get().i(OverlayController.class, "Display_time is empty");
                                        } else {
                                            try {
                                                timeLeftBeforeHide = Integer.parseInt(overlay.getOverlayDispTime()) * 1000;
                                            } catch (Exception e) {
                                                LogFactory.get().e(OverlayController.class, "Display_time is null", e);
                                                timeLeftBeforeHide = -1;
                                            }
                                        }
                                    }
                                    // showOverlay only starts an asynchronous load; the image
                                    // appears later, on the handler.
                                    showOverlay();
                                }
                                try {
                                    // Poll "60" gives 60000 ms before the next reload. The empty
                                    // default text fails to parse and falls back to
                                    // DEFAULT_POLL_TIME.
                                    timeLeftBeforeRefresh = Integer.parseInt(overlay.getOverlayPoll()) * 1000;
                                } catch (Exception e) {
                                    LogFactory.get().e(OverlayController.class, "using default pollTime = " + DEFAULT_POLL_TIME, e);
                                    timeLeftBeforeRefresh = DEFAULT_POLL_TIME;
                                }
                                state = SHOWING_OVERLAY;
                                break;
                            case SHOWING_OVERLAY:
                                if (logAdditionalStates) LogFactory.get().i(OverlayController.class, "###### SHOWING_OVERLAY");

                                // Each tick takes TIMER_STEP off the refresh countdown. A poll of
                                // "60" reaches zero after sixty ticks and moves the state to
                                // OVERLAY_LOADED, which applies the given overlay again. The
                                // countdown starts at 0 if it was never set, so the first tick
                                // after start() already switches.
                                timeLeftBeforeRefresh -= TIMER_STEP;
                                if (timeLeftBeforeRefresh <= 0) {
                                    state = OVERLAY_LOADED;
                                    break;
                                }

                                // The guard stops further decrements once the value reaches 0 or
                                // below, so hideOverlay(true) fires once per armed countdown. For
                                // example, 10000 fires on the tenth tick.
                                if (timeLeftBeforeHide > 0) {
                                    timeLeftBeforeHide -= TIMER_STEP;
                                    if (timeLeftBeforeHide <= 0) {
                                        hideOverlay(true);
                                    }
                                }

                                // This countdown is armed only by the close button. When it runs
                                // out, the same overlay is loaded and shown again.
                                if (timeLeftBeforeShow > 0) {
                                    timeLeftBeforeShow -= TIMER_STEP;
                                    if (timeLeftBeforeShow <= 0) {
                                        showOverlay();
                                    }
                                }
                                break;
                            case WAITING_FOR_OVERLAY:
                                if (logAdditionalStates) LogFactory.get().i(OverlayController.class, "###### WAITING_FOR_OVERLAY");
                                // This state leaves itself unchanged, so ticks stay idle until the
                                // state is set elsewhere.
                                break;
                            case CHANGING_OVERLAY:
                                if (logAdditionalStates) LogFactory.get().i(OverlayController.class, "###### CHANGING_OVERLAY");
                                // The next tick then runs the OVERLAY_LOADED setup again.
                                state = OVERLAY_LOADED;
                                break;
                        }
                    }
                }
            }
        };
    }

    private String getOverlayFileName() {
        // An empty id falls back to "-00000001". The name, or nothing, is then appended and the
        // result is URL-encoded. For example, id "7" with name "Promo Ad" gives "7Promo+Ad".
        String id = "-00000001";
        if (StringUtils.isNotEmpty(overlay.getOverlayId()))
            id = overlay.getOverlayId();
        String name = "";
        if (StringUtils.isNotEmpty(overlay.getOverlayName()))
            name = overlay.getOverlayName();
        return URLEncoder.encode("" + id + name);
    }

    protected void showOverlay() {
        if (overlay != null) {
            viewContainer.setTag(R.id.image, overlay);
            String md5;
            // Without an MD5, a fresh random UUID is passed on each call, so no two requests for
            // that overlay share a checksum value.
            if (StringUtils.isNotEmpty(overlay.getOverlayMd5())) {
                md5 = overlay.getOverlayMd5();
            } else {
                md5 = UUID.randomUUID().toString();
            }
            final Overlay overlayFinal = overlay;

            bitmapLazyLoader.loadDrawableAsync(
                    getOverlayFileName(), md5, overlay.getOverlayUrl(), new BitmapLazyLoader.ILoadDrawableDelegate() {
                        @Override
                        public void loaded(Drawable drawable) {
                              if (overlayFinal == overlay) {
                                viewContainer.setImageDrawable(R.id.image, drawable);
                                RelativeLayout content = (RelativeLayout) viewContainer.getView(R.id.content);

                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                // The status bar height is estimated as the screen height minus
                                // the parent view's height. With a screen height of 1920 and a
                                // parent height of 1845, it is 75.
                                int statusBarHeight = Kernel.get().getScreenHeight() - ((View) content.getParent()).getHeight();
                                // Percent of screen width, truncated by integer division: 5% of
                                // 1080 gives a right margin of 54.
                                lp.rightMargin = Kernel.get().getScreenWidth() * overlay.getOverlayFromRight() / 100;

                                // The offset is measured from the full screen top and then shifted
                                // into the parent: 10% of 1920 is 192, minus 75, gives a top
                                // margin of 117.
                                lp.topMargin = Kernel.get().getScreenHeight() * overlay.getOverlayFromTop() / 100 - statusBarHeight;
                                content.setLayoutParams(lp);

                                viewContainer.setVisibility(R.id.content, View.VISIBLE);
                                viewContainer.setClickable(R.id.content, true);

                                // The caller's callback runs on each successful show, on the
                                // handler thread.
                                overlayLoaded.run();

                                LogFactory.get().i(OverlayController.class, "====== showing overlay");
                            }
                        }
                    }, handler
            );
        }
    }

    private void createTimer() {
        synchronized (this) {
            // Built under the same monitor that stop() uses to cancel, so creating and cancelling
            // the timer cannot interleave. scheduleAtFixedRate catches up on ticks that start
            // late.
            timer = new Timer();
            timer.scheduleAtFixedRate(createTimeTask(), TIMER_DELAY, TIMER_STEP);
        }
    }

}
