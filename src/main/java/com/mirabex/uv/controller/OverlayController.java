/*
 * Runs a once-per-second Timer that fetches an overlay description over HTTP, loads its image
 * through BitmapLazyLoader, and shows, hides and reshows it in a container view with animations.
 * The timer task is a state machine. LOADING_OVERLAY starts a fetch and parks in
 * WAITING_FOR_OVERLAY until the async callback picks the next state. OVERLAY_LOADED reads the
 * timing fields and shows the image, and SHOWING_OVERLAY counts down the hide, show and refresh
 * delays. State, overlays, counters and the timer are changed under the instance's monitor from
 * the starter, timer and callback threads. hideOverlay posts its view work to the Handler. start
 * begins the cycle, pause and resume stop and restart ticks, and stop cancels them.
 */
package com.mirabex.uv.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.mirabex.univision.WebContentActivity;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.VideoPlay;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.Overlay;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class OverlayController {

	/**
	 * Fallback refresh interval of 300000 ms, five minutes, used when an overlay's poll value does
	 * not parse as an integer.
	 */
	protected static final int DEFAULT_POLL_TIME = 300000;
	protected static final long TIMER_DELAY = 0L;
	/**
	 * Ticks fire every 1000 ms after no initial delay, and every countdown below is decremented by
	 * this step.
	 */
	protected static final long TIMER_STEP = 1000;
	protected static final long SCORE_CHANGE_INTERVAL = 4000;

	/**
	 * Values for state, which the timer task compares only by equality.
	 */
	protected static final int LOADING_OVERLAY = 1;
	protected static final int OVERLAY_LOADED = 2;
	protected static final int SHOWING_OVERLAY = 4;
	protected static final int WAITING_FOR_OVERLAY = 5;
	protected static final int CHANGING_OVERLAY = 6;

	/**
	 * A failed fetch is retried while the consecutive error count is at most 5, so the sixth
	 * failure in a row stops the timer.
	 */
	protected static final int MAX_ERRORS = 5;
	
	/**
	 * Milliseconds the overlay stays away after its close button is pressed, or -1 when it has no
	 * hidden time. Any value above -1 also makes the close button visible.
	 */
	protected int hiddenTime;
	/**
	 * Millisecond countdowns that SHOWING_OVERLAY decrements only while positive, so -1 or 0
	 * leaves them switched off.
	 */
	protected int timeLeftBeforeHide;
	protected int timeLeftBeforeShow;
	protected int currentCategoryIndex;
	private boolean logAdditionalStates = false;
	protected String currentUrl;

	private int state;
	private Timer timer = null;
	/**
	 * Volatile because pause and resume write it on the caller's thread, while each timer tick
	 * reads it first.
	 */
	private volatile boolean paused = false;

	protected Object waitSemaphore = new Object();
	private Overlay currentOverlay;
	/**
	 * Result of the latest fetch. It is cleared before each request, so a failed fetch leaves it
	 * null.
	 */
	private Overlay newOverlay;
	/**
	 * Consecutive fetch failures, reset by start and by every successful fetch.
	 */
	private int errorsCount = 0;
	private int timeLeftBeforeRefresh = 0;

	private final Context context;
	private final Handler handler;
	private final Animation appearAnimation;
	private final Animation disappearAnimation;
	private final BitmapLazyLoader bitmapLazyLoader;

	private ViewContainer viewContainer;

	public OverlayController(final Context context, Handler handler,
			final View container, Animation appearAnimation, final Animation disappearAnimation, String defaultOverlayUrl,
			BitmapLazyLoader bitmapLazyLoader) {
		this.context = context;
		this.handler = handler;
		this.appearAnimation = appearAnimation;
		currentUrl = defaultOverlayUrl;
		this.bitmapLazyLoader = bitmapLazyLoader;
		viewContainer = new ViewContainer(container);
		this.disappearAnimation = disappearAnimation; 
		// Closing copies hiddenTime into the show countdown. A hidden time of 30 gives 30000 ms,
		// so SHOWING_OVERLAY shows the overlay again 30 ticks later.
		viewContainer.firstTimeSetOnClickListener(R.id.close,
				new View.OnClickListener() {

					public void onClick(View v) {
						if (currentOverlay != null) {
							timeLeftBeforeShow = hiddenTime;
							hideOverlay(true);
						}
					}
				});
		viewContainer.firstTimeSetOnClickListener(R.id.content,
				new View.OnClickListener() {

					public void onClick(View v) {
						// Clicks act only while content is VISIBLE, which happens at the end of
						// the appear animation, and only when the overlay has a click url.
						if ((currentOverlay != null)
								&& (viewContainer.getVisibility(R.id.content) == View.VISIBLE)
								&& (StringUtils
										.isNotEmpty(currentOverlay.getOverlayClickUrl()))) {
							// overlay types: 0 = web page, 1 = video, 3 = phone number
							switch (currentOverlay.getOverlayType()) {
							case Overlay.WEB_TYPE:
								try {
									Intent intent = new Intent(context,
											WebContentActivity.class);
									intent.putExtra("content_url",
											currentOverlay.getOverlayClickUrl());
									intent.putExtra(
											"content_url_share",
											true);
									context.startActivity(intent);
								} catch (Exception e) {
									LogFactory.get()
											.e(
													OverlayController.class,
													"Can't open WebBrowser", e);
								}
								break;
							case Overlay.VIDEO_TYPE:
								try {
									Intent intent = new Intent(context,
											VideoPlay.class);
									intent.putExtra("uri",
											currentOverlay.getOverlayClickUrl());
									context.startActivity(intent);
									// The media service is stopped after the video screen is
									// started. Both calls share one try, so a failure to start
									// also skips the stop.
									Kernel.get().getMediaServiceAccessor().stop();
								} catch (Exception e) {
									LogFactory.get().e(
											OverlayController.class,
											"Can't play video", e);
								}
								break;
							case Overlay.DIAL_TYPE:
								try {
									// ACTION_CALL places the call directly, with the click url
									// used as the number, e.g. "12345" becomes tel:12345.
									context.startActivity(new Intent(
											Intent.ACTION_CALL, Uri
													.parse("tel:"
															+ currentOverlay
																	.getOverlayClickUrl())));
								} catch (Exception e) {
									LogFactory.get().e(
											OverlayController.class,
											"Can't dial number", e);
								}
								break;
							default:
								LogFactory.get().w(
										OverlayController.class,
										"Unknown overlay_type="
												+ currentOverlay
														.getOverlayType());
								break;
							}

						}
					}
				});
	}

	/**
	 * On a new thread, stops any timer, hides the view without animation, clears the pause flag
	 * and the current overlay, and starts ticking only if currentUrl is non-empty.
	 */
	public void start() {
		new Thread(new Runnable() {
			
			public void run() {
				stop();
				hideOverlay(false);
				paused = false;
				synchronized (OverlayController.this) {
					// With no current overlay, the first fetch goes to OVERLAY_LOADED even when
					// its md5 matches what was shown before.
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
	 * Posted to the Handler, since it is called from the starter, timer and callback threads. With
	 * animation, the view becomes GONE and unclickable only when the disappear animation ends.
	 */
	protected void hideOverlay(final boolean useAnimation) {
		handler.post(new Runnable() {
			public void run() {
				LogFactory.get().i(OverlayController.class, "Visible state is " + viewContainer.getVisibility(R.id.content));
				LogFactory.get().i(OverlayController.class, "====== hiding overlay");
				if (useAnimation) {
					disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							viewContainer.setVisibility(R.id.content, View.GONE);
							viewContainer.setClickable(R.id.content, false);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
					viewContainer.startAnimation(R.id.content,
							disappearAnimation);
				} else {
					viewContainer.setVisibility(R.id.content, View.GONE);
					viewContainer.setClickable(R.id.content, false);
				}
			}				
		});
	}

	/**
	 * Requests from currentUrl, and on either outcome runs finishedRunnable while holding the
	 * instance's monitor. The runnable therefore sees newOverlay and errorsCount as this result
	 * left them.
	 */
	private void loadingOverlay(
			final String overlayUrl, final Runnable finishedRunnable) {
		synchronized (this) {
			newOverlay = null;
			MirabexHttpUtils.getOverlay(
					currentUrl, new SingleAsyncCallback<Overlay>(
							Overlay.template) {
		
						public void onError(String message, Throwable throwable) {
							synchronized (OverlayController.this) {
								errorsCount++;
								LogFactory.get().e(OverlayController.class, "ErrorsCount = " + errorsCount, throwable);
								finishedRunnable.run();
							}
		
						}
		
						public void onResult(Overlay singleEntity) {
							synchronized (OverlayController.this) {
								OverlayController.this.newOverlay = singleEntity;
								errorsCount = 0;
								finishedRunnable.run();
							}
		
						}
					});
		}
	}

	public void stop() {
				// Hides at once and cancels the timer but leaves state as it is, so a later resume
				// carries on from that state.
				hideOverlay(false);
				synchronized (OverlayController.this) {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				}
	}
	
	/**
	 * Stops the ticks only; the overlay stays as shown, so resume carries on from there.
	 */
	public void pause() {
		this.paused = true;
		synchronized (OverlayController.this) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * Restarts ticking from the saved state; after the error stop that state is LOADING_OVERLAY,
	 * so a fresh fetch follows.
	 */
	public void resume() {
		this.paused = false;
		createTimer();
	}

	// Advances the overlay state machine once per timer step.
	private TimerTask createTimeTask() {
		return new TimerTask() {

			@Override
			public void run() {
				if (paused) {
					return;
				}
				synchronized (OverlayController.this) {
					switch (state) {
					// Reached one tick after a changed overlay started hiding; moving to
					// OVERLAY_LOADED shows the new one on the next tick.
					case CHANGING_OVERLAY: {
						if (logAdditionalStates) {
							LogFactory.get().i(OverlayController.class, "###### CHANGING_OVERLAY");
						}
						state = OVERLAY_LOADED;
						break;
					}
					// Idle until the fetch callback replaces the state.
					case WAITING_FOR_OVERLAY: {
						if (logAdditionalStates) {
							LogFactory.get().i(OverlayController.class, "###### WAITING_FOR_OVERLAY");
						}
						break;
					}
					case LOADING_OVERLAY: {
						LogFactory.get().i(OverlayController.class, "###### LOADING_OVERLAY");
						// The state is switched before the request, so ticks that fire while it
						// runs do not start a second fetch.
						state = WAITING_FOR_OVERLAY;
						loadingOverlay(
								currentUrl, new Runnable() {

									public void run() {
										if (newOverlay != null) {
											if (currentOverlay != null) {
												// Same md5 as the one shown: the current overlay is
												// kept and only the refresh countdown restarts. A
												// poll of 60 gives 60000 ms, 60 ticks.
												if (StringUtils.equals(
														currentOverlay
																.getOverlayMd5(),
														newOverlay
																.getOverlayMd5())) {
													try {
														timeLeftBeforeRefresh = Integer
																.parseInt(currentOverlay
																		.getOverlayPoll()) * 1000;
													} catch (Exception e) {
														LogFactory.get().e(
																OverlayController.class,
																"using default pollTime = "
																		+ DEFAULT_POLL_TIME,
																e);
														timeLeftBeforeRefresh = DEFAULT_POLL_TIME;
													}
													state = SHOWING_OVERLAY;
													return;
												}
												// Different md5: the old overlay hides with
												// animation, and the new one is shown after passing
												// through CHANGING_OVERLAY.
												hideOverlay(true);
												currentOverlay = newOverlay;
												state = CHANGING_OVERLAY;
												return;
											}
											currentOverlay = newOverlay;
											state = OVERLAY_LOADED;
											return;
										}
										// No new overlay means the fetch failed. With errorsCount
										// 1 to 5, the next tick fetches again.
										if (errorsCount <= MAX_ERRORS) {
											state = LOADING_OVERLAY;
										} else {
											LogFactory.get().w(
													OverlayController.class,
													"ErrorsCount("
															+ errorsCount
															+ ") > MAX_ERRORS("
															+ MAX_ERRORS
															+ "). OverlayRefresh stopped");
											// A later resume loads the overlay again.
											state = LOADING_OVERLAY;
											stop();
										}
									}
								});
						break;
					}
					case OVERLAY_LOADED: {
						LogFactory.get().i(OverlayController.class, "###### OVERLAY_LOADED");
						// An overlay without an image url is not shown, but its poll value still
						// sets the refresh countdown.
						if (StringUtils.isNotEmpty(currentOverlay
								.getOverlayUrl())) {
							timeLeftBeforeShow = -1;
							timeLeftBeforeHide = -1;
							hiddenTime = -1;
							if (StringUtils.isEmpty(currentOverlay.getOverlayHiddenTime())) {
								LogFactory.get().i(OverlayController.class, "Hidden_time is empty");
								hiddenTime = -1;
							} else {
								try {
									hiddenTime = Integer
										.parseInt(currentOverlay
												.getOverlayHiddenTime()) * 1000;
								} catch (Exception e) {
									LogFactory.get().e(
											OverlayController.class,
											"Hidden_time is null", e);
									hiddenTime = -1;
								}
							}
							// Display time is read only when there is no hidden time. An overlay
							// with a close button therefore stays until it is closed or refreshed,
							// while a display time of 10 hides it after 10 ticks.
							if (hiddenTime == -1) {
								if (StringUtils.isEmpty(currentOverlay.getOverlayDispTime())) {
									LogFactory.get().i(OverlayController.class, "Display_time is empty");
								} else {
									try {
										timeLeftBeforeHide = Integer
											.parseInt(currentOverlay
													.getOverlayDispTime()) * 1000;
									} catch (Exception e) {
										LogFactory.get().e(
												OverlayController.class,
												"Display_time is null", e);
										timeLeftBeforeHide = -1;
									}
								}
							}
							showOverlay();
						}
						try {
							timeLeftBeforeRefresh = Integer
									.parseInt(currentOverlay.getOverlayPoll()) * 1000;
						} catch (Exception e) {
							LogFactory.get().e(OverlayController.class,
									"using default pollTime = " + DEFAULT_POLL_TIME,
									e);
							timeLeftBeforeRefresh = DEFAULT_POLL_TIME;
						}
						state = SHOWING_OVERLAY;
						break;
					}
					case SHOWING_OVERLAY: {	
						if (logAdditionalStates) {
							LogFactory.get().i(OverlayController.class, "###### SHOWING_OVERLAY");
						}
						// Refresh is checked first; when it runs out, the tick ends in
						// LOADING_OVERLAY without advancing the hide and show countdowns.
						timeLeftBeforeRefresh -= TIMER_STEP;
						if (timeLeftBeforeRefresh <= 0) {
							state = LOADING_OVERLAY;
							break;
						}
						if (timeLeftBeforeHide > 0) {
							timeLeftBeforeHide -= TIMER_STEP;
							if (timeLeftBeforeHide <= 0) {
								hideOverlay(true);
							}
						}
						// Armed by the close button; it counts hiddenTime down and then shows the
						// overlay again.
						if (timeLeftBeforeShow > 0) {
							timeLeftBeforeShow -= TIMER_STEP;
							if (timeLeftBeforeShow <= 0) {
								showOverlay();
							}
						}
						break;
					}
					default:
						break;
					}
				}
			}
		};
	}
	/**
	 * Uses the overlay id, or a fixed default when the id is empty, appends the name, and
	 * URL-encodes the result. For example, id 42 and name promo give 42promo.
	 */
	private String getOverlayFileName() {
		String result = "-00000001"; 
		if (StringUtils.isNotEmpty(currentOverlay.getOverlayId())) {
			result = currentOverlay.getOverlayId();
		} 
		if (StringUtils.isNotEmpty(currentOverlay.getOverlayName())) {
			result += currentOverlay.getOverlayName();
		}
		return URLEncoder.encode(result);
	}
	
	/**
	 * Does nothing when there is no current overlay.
	 */
	protected void showOverlay() {
		if (currentOverlay != null) {
			viewContainer.setTag(R.id.image, currentOverlay);
			String md5 = null;
			// Without an md5, a new random UUID is passed, so the loader gets a different value on
			// every call.
			if (StringUtils.isNotEmpty(currentOverlay.getOverlayMd5())) {
				md5 = currentOverlay.getOverlayMd5();
			} else {
				md5 = UUID.randomUUID().toString();
			}
			final Overlay overlay = currentOverlay; 
			bitmapLazyLoader.loadDrawableAsync(getOverlayFileName(), md5, currentOverlay.getOverlayUrl(), 
					new BitmapLazyLoader.ILoadDrawableDelegate() {
						
						public void loaded(Drawable drawable) {
							// Drops an image whose overlay was replaced while it loaded.
							if (overlay == currentOverlay) {
								viewContainer.setImageDrawable(R.id.image, drawable);
								
								if (hiddenTime > -1) {
									viewContainer.setVisibility(R.id.close, View.VISIBLE);
									viewContainer.setClickable(R.id.close, true);
								} else {
									viewContainer.setVisibility(R.id.close, View.GONE);
									viewContainer.setClickable(R.id.close, false);
								}
								
								RelativeLayout content = (RelativeLayout) viewContainer.getView(R.id.content);
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);								
								// statusHeight is the screen height minus the height of the
								// container's parent, and the margins are percentages of screen
								// size. Width 1080 with from-right 10 gives 108 px; height 1920,
								// parent 1860 and from-top 5 give 96 - 60 = 36 px, all with
								// integer division.
								int statusHeight = Kernel.get().getScreenHeight() - ((View) content.getParent()).getHeight();
								layoutParams.rightMargin = Kernel.get().getScreenWidth() * currentOverlay.getOverlayFromRight() / 100;  
								layoutParams.topMargin = (Kernel.get().getScreenHeight() * currentOverlay.getOverlayFromTop() / 100)  - (statusHeight);
								content.setLayoutParams(layoutParams);
								
								appearAnimation.setAnimationListener(new Animation.AnimationListener() {
									
									public void onAnimationStart(Animation animation) {
									}
									
									public void onAnimationRepeat(Animation animation) {
									}
									
									// Content becomes VISIBLE and clickable only here, which is
									// the condition the content click listener checks.
									public void onAnimationEnd(Animation animation) {
										viewContainer.setVisibility(R.id.content, View.VISIBLE);
										viewContainer.setClickable(R.id.content, true);
									}
								});
								LogFactory.get().i(OverlayController.class, "====== showing overlay");
								viewContainer.startAnimation(R.id.content, appearAnimation);
							}
						}
					}, handler);
		}
	}

	/**
	 * Holding the monitor makes the cancel and replacement atomic with pause and stop, which clear
	 * the same field.
	 */
	private void createTimer() {
		synchronized (this) {
			// A running timer is cancelled first, so a resume without a pause leaves one tick loop.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.scheduleAtFixedRate(createTimeTask(), TIMER_DELAY, TIMER_STEP);
		}
	}
}
