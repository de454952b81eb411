/*
 * Runs a horizontally paged carousel of slides that is filled and refreshed from a remote slider
 * feed, and drives the share, buy and lyrics buttons for the slide in view. start resets the views
 * on a background thread and launches a java.util.Timer whose task, once a second, auto-advances
 * the slides and steps a small state machine (load, wait, apply, wait for the next poll, back off
 * after an error) that calls loadSlider and updateSlides. The timer task and the network callbacks
 * change shared fields under the controller's monitor, and view updates from those threads are
 * posted to a Handler on the main looper. When a feed has more than one cell, a copy of the first
 * cell is appended, so scrolling past the last real slide lands on the copy and the timer then
 * jumps back to index 0 without animation. Touch handling snaps to whole slides, delays
 * auto-advance after interaction and broadcasts taps with the tapped cell's type, first line and
 * song info URL.
 */
package com.mirabex.univision;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.mirabex.univision.model.Slider;
import com.mirabex.univision.model.SliderCell;
import com.mirabex.univision.model.SongInfoMaster;
import com.mirabex.univision.slider.CellFactory;
import com.mirabex.uv.ShareCodeActivity;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.norvazo.utils.animation.AnimationUtils;
import com.norvazo.widget.FramedProgressBar;
import com.norvazo.widget.extended.BaseExtendedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RadioScreenController {
     
	/**
	 * Extra keys of the ITEM_TAPPED broadcast: URL carries the cell's song info URL, TYPE its type
	 * and NAME its first line; isCurrentCell reads the same keys back.
	 */
	public static final String URL_PARAMETER = "url";

	
	public static final String TYPE_PARAMETER = "type";
	
	
	public static final String NAME_PARAMETER = "name";
	
	
	/**
	 * Broadcast action sent by onSingleTapUp through the activity.
	 */
	protected static final String ITEM_TAPPED = "Univision.RadioScreenController.ItemTapped";
	
	
	/**
	 * Values of state. A tick in LOADING_SLIDER moves to WAITING_FOR_SLIDER and calls loadSlider,
	 * whose callback sets SLIDER_LOADED or ERROR_TIMEOUT; both later count timerCounter down to
	 * LOADING_SLIDER again, the loaded path by way of WAIT_FOR_NEXT_SLIDER_UPDATE. No case leaves
	 * DONT_LOAD_SLIDER, so only a new start() loads again.
	 */
	private static final int DONT_LOAD_SLIDER = 3;
	
	
	protected static final int ERROR_TIMEOUT = 5;
	
	
	protected static final int SLIDER_LOADED = 4;
	
	
	protected static final int WAITING_FOR_SLIDER = 2;
	
	
	protected static final int LOADING_SLIDER = 1;
	
	
	/**
	 * loadSlider still sends a request while errorsCount is at most 5, so the sixth failure in a
	 * row (count 6) stops loading; any success resets the count to 0.
	 */
	protected static final int MAX_ERRORS = 5;
	
	
	/**
	 * Milliseconds counted down by TIMER_STEP in ERROR_TIMEOUT: 5000 reaches 0 after five ticks,
	 * state returns to LOADING_SLIDER, and the retry goes out on the following tick.
	 */
	protected static final int TIMEOUT_ON_ERROR = 5 * 1000;
	
	
	protected static final long TIMER_DELAY = 0;
	
	
	/**
	 * Tick period in milliseconds; every countdown in this class subtracts it once per tick, and
	 * the first tick runs at once because the delay is 0.
	 */
	protected static final long TIMER_STEP = 1000;
	
	
	protected static final int WAIT_FOR_NEXT_SLIDER_UPDATE = 6;
	
	
	/**
	 * Gates the logs of the waiting states, which would otherwise be written on every tick.
	 */
	private boolean logAdditionalStates = false;
	
	
	/**
	 * Gates the logs written when a load starts and when a loaded feed is applied.
	 */
	protected boolean logStates = true;
	       
    
    /**
     * Written by start, pause and resume on their callers' threads and read by the timer thread
     * before it takes the monitor.
     */
    private volatile boolean paused = false;
	
	
	/**
	 * Consecutive failed loads; reset by a successful load and by start.
	 */
	private int errorsCount = 0;

	
	private CellFactory cellFactory;

	
	/**
	 * Milliseconds left in the current wait, either the feed's poll interval or the error
	 * back-off, lowered by TIMER_STEP each tick.
	 */
	private int timerCounter = 0;

	
	/**
	 * Milliseconds until the next automatic advance; starts at 0, is set to
	 * currentPauseOnInteraction after a touch and to currentPauseDuration each time it runs out.
	 */
	private int autoScrollTimer = 0;

	
	private BaseExtendedActivity context;
	
	
	private HorizontalScrollView horizontalScrollView;

	
	private LinearLayout itemsContainer;

	
	private TextSwitcher line1;
	private TextSwitcher line2;


	
	/**
	 * Latest successful feed, set by the loadSlider callback and read by the SLIDER_LOADED case
	 * and updateSlides; null after a failed load.
	 */
	private Slider newSlider;

	
	/**
	 * URL the next load requests; after each successful load it is replaced by the poll URL the
	 * feed supplies.
	 */
	private String currentSliderUrl;

	
	/**
	 * Item-set hash of the last applied feed; start sets it to null so the first feed with cells
	 * is always applied.
	 */
	private String currentItemsMd5;


	private FramedProgressBar framedProgressBar;



	
	/**
	 * Defaults that hold until a loaded feed supplies its own durations, given there in seconds.
	 */
	protected int currentPauseDuration = 5 * 1000;

	
	protected int currentPauseOnInteraction = 10 * 1000;
	
	
	/**
	 * Taken from the first successful feed only, because the callback sets it only while it is
	 * still null.
	 */
	private String overlayPollUrl = null;
	
	
	/**
	 * Listener run once, when overlayPollUrl is first set.
	 */
	private Runnable overlayPollUrlEvent = null;

	/**
	 * One entry per ViewAnimator child of itemsContainer, in the same order; when a feed has more
	 * than one cell the last entry is a copy of the first.
	 */
	private List<SliderCell> currentCells;

	
	/**
	 * Number of real cells, not counting the copy; 1 for the placeholder. It is the divisor that
	 * maps an entry index to a progress-bar position and a button state.
	 */
	private int actualCellsCount;

	
	public static final String WEB_TYPE_VALUE = "web";
	
	/**
	 * Only cells whose type equals this value, ignoring case, trigger the song info lookup that
	 * can show the lyrics button.
	 */
	public static final String NORMAL_TYPE_VALUE = "normal";

	
	/**
	 * Index into currentCells of the slide in view; scrollTo and smoothScrollTo set it before
	 * their posted scroll runs, so readers see the target slide at once.
	 */
	protected int currentSlideIndex;

	
	/**
	 * Real-slide index (currentSlideIndex % actualCellsCount) the buttons were last set for; -1
	 * makes the next updateButtons refresh them.
	 */
	protected int buttonsUpdatedForSlideIndex = -1;

	
	private final View shareButton;

	
	private final View buyButton;
	
	
	/**
	 * The visibility flags make show and hide act only on a change, so repeated calls do not
	 * replay the fade animations.
	 */
	private boolean buyButtonVisible = false;
	
	
	private final View lyricsButton;
	
	
	private boolean lyricsButtonVisible = false;
	
	
	/**
	 * Song info URL of the latest lookup; responses for any other URL are dropped.
	 */
	private String currentSongInfoUrl;

	private boolean shareButtonVisible = false;

	/**
	 * Bound to the main looper, so runnables posted from the start thread, the timer and the
	 * network callbacks touch views on the UI thread.
	 */
	private Handler handler;


	

	/**
	 * Stores the views and the cell factory, creates the main-thread handler and wires the
	 * buttons; nothing loads until start is called.
	 */
	public RadioScreenController(BaseExtendedActivity context, HorizontalScrollView horizontalScrollView, LinearLayout itemsContainer, TextSwitcher line1, TextSwitcher line2, FramedProgressBar framedProgressBar, View shareButton, View buyButton, View lyricsButton, CellFactory cellFactory) {
		this.context = context;
		this.horizontalScrollView = horizontalScrollView;
		this.itemsContainer = itemsContainer;
		this.line1 = line1;
		this.line2 = line2;
		this.framedProgressBar = framedProgressBar;
		this.shareButton = shareButton;
		this.buyButton = buyButton;
		this.lyricsButton = lyricsButton;
		this.cellFactory = cellFactory;
		handler = new Handler(context.getMainLooper());
		setupButtons();
	}



	/**
	 * Each button reads its payload from the view tag that updateButtons sets: buy a URL string,
	 * share a "line2 - line1" string, lyrics a two-element String array.
	 */
	private void setupButtons() {
		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The tag is parsed as a URI and opened with ACTION_VIEW by whichever activity
				// handles it.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((String) view.getTag()));
				context.startActivity(i);
			}

		});

		
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent trackSharingIntent = new Intent();
				trackSharingIntent.setClass(context, ShareCodeActivity.class);
				trackSharingIntent.putExtra("track_name_parameter", (String) view.getTag());
				context.launchActivity("share-activity", trackSharingIntent);
			}

		});


		
		lyricsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent lyricsActivityIntent = new Intent();
				lyricsActivityIntent.setClass(context, LyricsActivity.class);
				// data[0] is the song info's second line and data[1] its lyrics URL, in the order
				// updateButtons stores them.
				String[] data = (String[]) view.getTag();
				lyricsActivityIntent.putExtra("contentUrl", data[1]);
				lyricsActivityIntent.putExtra("contentName", data[0]);
				context.launchActivity("LYRICS_ACTIVITY_ID", lyricsActivityIntent);
			}

		});

	}
	
	
	/**
	 * Runs on a new thread so it can be called from the UI thread. With an empty URL it only
	 * leaves the carousel stopped, with cleared cells and hidden lines and progress bar.
	 */
	public void start(final String initialSliderUrl) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Cancels the timer of an earlier start so it stops scheduling ticks before the
				// views and fields are reset below.
				stop();

				hideFramedProgressBar();

				hideLines();

				clearSlider();

				paused = false;

				synchronized(RadioScreenController.this) {
					currentSliderUrl = initialSliderUrl;
				}

				if (StringUtils.isNotEmpty(currentSliderUrl)) {
					
					synchronized (RadioScreenController.this) {

						// setup HorizontalScrollView
						setupHorizontalScrollView();

						// Replaced before the placeholder is posted, because the placeholder
						// runnable adds its entry to this list.
						currentCells = new ArrayList<SliderCell>();

						handler.post(new Runnable() {

							@Override
							public void run() {
								resetButtons();
							}

						});

						// The single empty placeholder gives the tick, the tap handler and
						// updateText an entry at index 0 before the first feed arrives.
						showPlaceholderSlider();

						currentItemsMd5 = null;
						newSlider = null;
						errorsCount = 0;
						currentSlideIndex = 0;

						// Because the timer's first tick runs with no delay, the first request
						// goes out right after createTimer.
						state = LOADING_SLIDER;

						// start loading slider data
						createTimer();

					}
				}
			}

		}).start();

	}



	/**
	 * Hides all three buttons and sets -1, so the next updateButtons sets them again even for the
	 * same slide index.
	 */
	protected void resetButtons() {
		hideBuyButton();
		hideLyricsButton();
		hideShareButton();
		buttonsUpdatedForSlideIndex = -1;
	}



	/**
	 * Removes every cell view on the main thread; start replaces currentCells separately.
	 */
	private void clearSlider() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				while (itemsContainer.getChildCount() > 0) {
					itemsContainer.removeViewAt(0);
				}
			}

		});
	}



	protected void showPlaceholderSlider() {
		handler.post(new Runnable() {

			@Override
			public void run() {
		
				SliderCell nextCellData = new SliderCell();
				// A count of 1 keeps the tick from auto-advancing and makes every modulo by it
				// give 0.
				actualCellsCount = 1;
		
				currentCells.add(nextCellData);
		
				// add new ViewAnimator for cell
				ViewAnimator nextCell = cellFactory.addViewAnimator(itemsContainer);
		
				// create view for new cell
				View cellView = cellFactory.createCell(nextCellData);
		
				// add view
				nextCell.addView(cellView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
				// show first child
				nextCell.setDisplayedChild(0);
		
				// perform layout
				itemsContainer.requestLayout();
		
				// configure progress bar and set its current position
				framedProgressBar.setCount(1);

				scrollTo(0);
			}

		});

	}



	/**
	 * Touches go to the gesture detector first; a release or cancel that it does not consume snaps
	 * the scroll view to the nearest whole slide.
	 */
	protected void setupHorizontalScrollView() {
		handler.post(new Runnable() {

			@Override
			public void run() {

				// create gesture detector
				final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

					@Override
			        public boolean onSingleTapUp(MotionEvent e) {

						SliderCell currentCellDataInUi;

						synchronized(RadioScreenController.this) {

							// Read under the monitor that the timer tick holds while it moves
							// currentSlideIndex.
							currentCellDataInUi = currentCells.get(currentSlideIndex);

						}

						// After a tap, auto-advance waits the pause-on-interaction time before the
						// next step.
						autoScrollTimer = currentPauseOnInteraction;

						Intent i = new Intent(ITEM_TAPPED);
						i.putExtra(TYPE_PARAMETER, currentCellDataInUi.getAtnType());
						i.putExtra(NAME_PARAMETER, currentCellDataInUi.getLine1());
						i.putExtra(URL_PARAMETER, currentCellDataInUi.getSongInfoUrl());
						context.sendBroadcast(i);

					    // The base listener returns false, so the release also reaches the
					    // snapping branch in onTouch.
					    return super.onSingleTapUp(e);
					}

					
					
				    @Override
			        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			        	try {

				            // right to left swipe
				            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				            	int newSlideIndex = 0;
				            	// The bound is the entry count, copy included, so a swipe can land
				            	// on the copy of the first slide and the next tick jumps back to
				            	// 0. Example: 3 cells plus copy give size 4; from index 2 a swipe
				            	// goes to 3, from 3 it stays at 3.
				            	int maxSlideIndex = currentCells.size();



				            	if (currentSlideIndex < (maxSlideIndex - 1)) {
				            		newSlideIndex = currentSlideIndex + 1;
				            	} else {
				            		newSlideIndex = maxSlideIndex - 1;
				            	}

				                smoothScrollTo(newSlideIndex);
				                updateText();
				                
				                autoScrollTimer = currentPauseOnInteraction;  


				                return true;


				            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				            	// Swiping towards earlier slides stops at index 0; there is no
				            	// backward wrap.
				            	int newSlideIndex = 0;

				            	if (currentSlideIndex > 0) {
				            		newSlideIndex = currentSlideIndex - 1;
				            	}else {
				            		newSlideIndex = 0;
				            	}


				                smoothScrollTo(newSlideIndex);
				                updateText();
				                
				                autoScrollTimer = currentPauseOnInteraction;



				                return true;  

				            }  


				        } catch (Exception e) {



				        } 

				        // Reached when neither swipe qualifies or the block throws; false leaves
				        // the event to onTouch.
				        return false;  


				    }

			    });
				
				
				// config horizontal scroll view
				horizontalScrollView.setHorizontalScrollBarEnabled(false);
				horizontalScrollView.setSmoothScrollingEnabled(true);
				horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						if (gestureDetector.onTouchEvent(event)) {
							return true;

						} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

				        	int horizontalScrollViewWidth = horizontalScrollView.getMeasuredWidth();
				        	int scrollX = horizontalScrollView.getScrollX();
				        	
				        	// Rounds to the nearest page: with width 480, scrollX 700 gives (700 +
				        	// 240) / 480 = 1, and scrollX 730 gives 970 / 480 = 2.
				        	int newSlideIndex = (scrollX + horizontalScrollViewWidth / 2) / horizontalScrollViewWidth;
						
				        	smoothScrollTo(newSlideIndex);
				            updateText();
				            
				            autoScrollTimer = currentPauseOnInteraction;  

				            return true;
						}

				        return false;
					}

				});

			}

		});

	}

	
	
	/**
	 * Cancels only the timer; state, cells and paused stay as they are, so a later createTimer
	 * carries on from the same state.
	 */
	public void stop() {

		synchronized (RadioScreenController.this) {
			if (timer != null) {

				timer.cancel();

				timer = null;
			}

		}
		
	}

	
	/**
	 * The flag also makes a tick that fires before the cancel skip its work.
	 */
	public void pause() {
		paused = true;
		stop();
	}
	
	
	/**
	 * The new timer continues the state machine from where it was; a DONT_LOAD_SLIDER state stays
	 * as it is.
	 */
	public void resume()
	{
		paused = false;
		createTimer();
	}
	
	/**
	 * One of the state codes above; changed by the timer tick, by start and by the loader
	 * callbacks, all under the monitor.
	 */
	private int state;
	
	
	
	private Timer timer = null;

	
	/**
	 * The first tick runs at once and the rest follow every TIMER_STEP milliseconds.
	 */
	private void createTimer() {
		synchronized (RadioScreenController.this) {
			timer = new Timer();
			timer.scheduleAtFixedRate(createTimeTask(), TIMER_DELAY, TIMER_STEP);
		}
	}

	private TimerTask createTimeTask() {
		return new TimerTask() {

			@Override
			public void run()
			{

				if(!paused)
				{
					synchronized(RadioScreenController.this) {

						if (currentCells.size() > 0) {
							
							// With more than one cell the last entry is the copy of the first, so
							// the jump without animation to 0 shows the same content. Example: 3
							// cells, 4 entries; auto-advance smooth-scrolls from 2 to 3, and the
							// next tick jumps from 3 to 0. With only the placeholder this
							// re-positions at 0 on every tick.
							if (currentSlideIndex == (currentCells.size() - 1)) {
								
								scrollTo(0);
												
								updateText();	
								
							}
				
							// Example: with a 5000 ms pause the countdown reaches 0 on the fifth
							// tick, and only then does the carousel advance.
							autoScrollTimer -= TIMER_STEP;
				
							if (autoScrollTimer <= 0) {
								
								autoScrollTimer = currentPauseDuration;
								
								// A single real cell is never advanced; the next index cannot run
								// past the list, because a tick on the last entry has already
								// moved to 0.
								if (actualCellsCount > 1) {
									
									smoothScrollTo(currentSlideIndex + 1);	
									
									updateText();		
								
								}
							}
						}

						switch(state)
						{
							case LOADING_SLIDER:
								if (logStates) {
									LogFactory.get().i(RadioScreenController.class, "###### LOADING_SLIDER");
								}

								// Set before the request so the following ticks wait instead of
								// sending a second request while the response is pending.
								state = WAITING_FOR_SLIDER;

								loadSlider(currentSliderUrl);

								break;
							case WAITING_FOR_SLIDER:

								if (logAdditionalStates) {
									LogFactory.get().i(RadioScreenController.class, "###### WAITING_FOR_SLIDER");
								}

								
								break;
							case DONT_LOAD_SLIDER:

								if (logAdditionalStates) {
									LogFactory.get().i(RadioScreenController.class, "###### DONT_LOAD_SLIDER");
								}

								break;
							case SLIDER_LOADED:
								if (logStates) {
									LogFactory.get().i(RadioScreenController.class, "###### SLIDER_LOADED");
								}
								
								// The feed gives these in seconds. Example: poll 30 gives 30000,
								// which the WAIT_FOR_NEXT_SLIDER_UPDATE case counts down over 30
								// ticks before setting LOADING_SLIDER, and the next load starts on
								// the tick after that.
								timerCounter = newSlider.getPoll() * 1000;
								currentSliderUrl = newSlider.getPollUrl();
								currentPauseDuration = newSlider.getPauseDuration() * 1000;
								currentPauseOnInteraction = newSlider.getPauseOnInteract() * 1000;
								
								state = WAIT_FOR_NEXT_SLIDER_UPDATE;
								
								// Called after the state change; updateSlides can leave the views
								// as they are.
								updateSlides();

								break;
							case ERROR_TIMEOUT:

								if (logAdditionalStates) {
									LogFactory.get().i(RadioScreenController.class, "###### ERROR_TIMEOUT");
								}

								// Counts down the back-off that onError set.
								timerCounter -= TIMER_STEP;

								if (timerCounter <= 0)
								{
									state = LOADING_SLIDER;
								}

								break;

								
							case WAIT_FOR_NEXT_SLIDER_UPDATE:

								if (logAdditionalStates) {
									LogFactory.get().i(RadioScreenController.class, "###### WAIT_FOR_NEXT_SLIDER_UPDATE");
								}

								timerCounter -= TIMER_STEP;

								if (timerCounter <= 0) {

									state = LOADING_SLIDER;

								}

								break;
						}
					}
				}
			}
		};
	}

	/**
	 * The posted runnable reads currentSlideIndex when it runs, not when updateText is called.
	 * Text is replaced only when it differs, so a TextSwitcher does not animate to the same text.
	 */
	protected void updateText() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// showLines posts its own runnable, so the lines become visible right after this
				// one finishes.
				showLines();

				SliderCell currentCellData = currentCells.get(currentSlideIndex);

				TextView l1 = (TextView) line1.getCurrentView();
				TextView l2 = (TextView) line2.getCurrentView();

				if (stringNotEquals(currentCellData.getLine1(), l1.getText())) {
					line1.setText(currentCellData.getLine1());
				}
				if (stringNotEquals(currentCellData.getLine2(), l2.getText())) {
					line2.setText(currentCellData.getLine2());
				}
			}

		});
	}

	/**
	 * A null first value equals only null: (null, null) gives false and (null, "a") gives true;
	 * otherwise equals decides.
	 */
	private boolean stringNotEquals(CharSequence s1, CharSequence s2) {
		if (s1 == null) {
			return s2 != null;
		}

		return !s1.equals(s2);
	}

	protected void updateSlides() {
		// The slides are rebuilt only when the server asks for a reload, sends cells and the item set
		// hash has changed. Otherwise the views stay as they are.
		if (newSlider.isReload() && newSlider.getCells().size() > 0 && !StringUtils.equals(currentItemsMd5, newSlider.getItemsMd5())) {

			// Set on the timer thread before the rebuild is posted, so ticks that follow already
			// use the new count.
			actualCellsCount = newSlider.getCells().size();

			handler.post(new Runnable() {

				@Override
				public void run() {
					if (actualCellsCount > 1) {
						showFramedProgressBar();
					} else {
						hideFramedProgressBar();
					}

					framedProgressBar.setCount(actualCellsCount);

					resetButtons();
					// Clamps the index to the new last real cell, e.g. index 5 with 3 new cells
					// gives 2. The scroll and updateText post runnables that queue behind this
					// one, so they run after the cells below are changed.
					scrollTo(Math.min(currentSlideIndex, newSlider.getCells().size() - 1));

					updateText();

					// The trim includes the copy of the first cell left by the last build.
					// Example: 3 old cells plus copy make 4 entries; with 3 new cells the copy is
					// removed, the 3 remaining entries are compared, none are added, and a new
					// copy brings the count back to 4.
					while (currentCells.size() > newSlider.getCells().size()) {
						// we have extra cell, remove it
						removeLatestCell();
					}

					for (int i = 0; i < currentCells.size(); i++) {
						// Only cells whose hash changed are rebuilt; after start, the placeholder
						// at index 0 is compared against the first new cell this way.
						if (!StringUtils.equals(currentCells.get(i).getMd5(), newSlider.getCells().get(i).getMd5())) {
							// "old" cell has different md5 than "new" one
							updateCell(i, newSlider.getCells().get(i));
						}
					}

					for (int i = currentCells.size(); i < newSlider.getCells().size(); i++) {
						// we have extra cell we need to add
						addCell(newSlider.getCells().get(i));
					}

					if(actualCellsCount > 1)
					{
						// The copy of the first cell is what lets the timer wrap from the last
						// slide to the first without a visible jump.
						addCell(newSlider.getCells().get(0));
					}

					// Stored last, so a later poll with the same hash skips the rebuild.
					currentItemsMd5 = newSlider.getItemsMd5();

				}

			});
		}
	}

	/**
	 * Adds the list entry and its view together, keeping list indexes aligned with
	 * itemsContainer's children.
	 */
	private void addCell(SliderCell sliderCell) {

		currentCells.add(sliderCell);

		// add new ViewAnimator for cell
		ViewAnimator nextCell = cellFactory.addViewAnimator(itemsContainer);

		// create view for new cell
		View cellView = cellFactory.createCell(sliderCell);

		// add view
		nextCell.addView(cellView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// show first child
		nextCell.setDisplayedChild(0);

	}


	/**
	 * Keeps the cell's ViewAnimator in place: once the views before the displayed one are removed,
	 * the old view is child 0, and the new view is appended and shown as child 1, so the animator
	 * runs its transition.
	 */
	private void updateCell(int index, SliderCell sliderCell) {
		

		currentCells.set(index, sliderCell);
		

		ViewAnimator currentViewAnimator = (ViewAnimator) itemsContainer.getChildAt(index);

		// create view for new cell
		View newView = cellFactory.createCell(sliderCell);

		// remove the views placed before the displayed one
		while (currentViewAnimator.getDisplayedChild() > 0) {
			currentViewAnimator.removeViewAt(0);
		}

		currentViewAnimator.addView(newView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		currentViewAnimator.setDisplayedChild(1);

	}


	/**
	 * Removes the last list entry and the last container view together, keeping the two aligned.
	 */
	private void removeLatestCell() {

		currentCells.remove(currentCells.size() - 1);

		itemsContainer.removeViewAt(itemsContainer.getChildCount() - 1);

	}

	/**
	 * The index changes at once on the calling thread, while the jump is posted. The progress bar
	 * shows the index modulo the real count, so with 3 cells the copy at index 3 lights position
	 * 0.
	 */
	private void scrollTo(final int slideIndex) {
		currentSlideIndex = slideIndex;

		handler.post(new Runnable() {

			@Override
			public void run() {
				horizontalScrollView.scrollTo(getSlideX(slideIndex), 0);
				
				framedProgressBar.setCurrent(currentSlideIndex % actualCellsCount);
		    	
				updateButtons();

			}

		});


	}



	/**
	 * Does nothing when the real-slide index matches the last refresh, e.g. moving from the copy
	 * at 3 to index 0 with 3 cells leaves the buttons untouched.
	 */
	protected void updateButtons() {
		handler.post(new Runnable() {

			@Override
			public void run() {

				if (buttonsUpdatedForSlideIndex != (currentSlideIndex % actualCellsCount))
				{
					buttonsUpdatedForSlideIndex = currentSlideIndex % actualCellsCount;
				}
				else
				{

					return;
				}

				if (currentSlideIndex >= 0 && currentSlideIndex <= currentCells.size() - 1) {


					SliderCell currentCellData = currentCells.get(currentSlideIndex);

					if (StringUtils.isEmpty(currentCellData.getLine1())) {
						hideShareButton();
					} else {
						String trackName = currentCellData.getLine2() + " - " + currentCellData.getLine1();
						shareButton.setTag(trackName);
						showShareButton();
					}

					if (StringUtils.isEmpty(currentCellData.getMerchantUrl())) {
						hideBuyButton();
					} else {
						buyButton.setTag(currentCellData.getMerchantUrl());
						showBuyButton();
					}

					// Lyrics stay hidden unless the song info lookup below returns a lyrics URL
					// for this same slide.
					hideLyricsButton();

					if (StringUtils.isNotEmpty(currentCellData.getSongInfoUrl())) {
						if (NORMAL_TYPE_VALUE.equalsIgnoreCase(currentCellData.getAtnType())) {
							currentSongInfoUrl = currentCellData.getSongInfoUrl();

							final String songInfoUrl = currentCellData.getSongInfoUrl();


							// The lookup runs asynchronously with the kernel's language; its
							// result is applied only through the URL check below.
							MirabexHttpUtils.getSongInfoMaster(
									songInfoUrl,
									Kernel.get().getLanguage(),
									new SingleAsyncCallback<SongInfoMaster>(SongInfoMaster.template) {

										@Override
										public void onResult(final SongInfoMaster singleEntity) {

											// A response is used only if no other song info lookup
											// started after this one.
											if (songInfoUrl.equals(currentSongInfoUrl)) {
												if (StringUtils.isNotEmpty(singleEntity.getLyricsUrl())) {
													handler.post(new Runnable() {

														@Override
														public void run() {
															// Stored as {name, lyrics URL}, the order the lyrics
															// click listener reads.
															lyricsButton.setTag(new String[] { singleEntity.getLine2(), singleEntity.getLyricsUrl() });
															showLyricsButton();
														}

													});
												}
											}

										}

										@Override
										public void onError(String error, Throwable t) {

											LogFactory.get().e(RadioScreenController.class, error, t);

										}

									});



						}
					}
				}else {
					hideLyricsButton();

					hideBuyButton();

					hideShareButton();
				}
			}

		});

	}

	/**
	 * Works like scrollTo but animates the scroll; the index and button refresh follow the same
	 * rules.
	 */
	private void smoothScrollTo(final int slideIndex) {

		currentSlideIndex = slideIndex;

		handler.post(new Runnable() {

			@Override
			
			public void run() {
				horizontalScrollView.smoothScrollTo(getSlideX(slideIndex), 0);

				framedProgressBar.setCurrent(currentSlideIndex % actualCellsCount);
		    	
		    	updateButtons();
			}

		});

	}

	/**
	 * Each slide is one scroll-view width wide, e.g. width 480 and index 2 give x = 960.
	 */
	private int getSlideX(int slideIndex) {
		LogFactory.get().i(RadioScreenController.class, "slideX = " + (horizontalScrollView.getMeasuredWidth() * slideIndex));
		return horizontalScrollView.getMeasuredWidth() * slideIndex;
	}

	public synchronized String getOverlayPollUrl() {
		return overlayPollUrl;
	}

	/**
	 * Whether a tap broadcast names a slide shown now, with the extras onSingleTapUp sends.
	 */
	public synchronized boolean isCurrentCell(Intent tap) {
		// Matches against every entry, not only the one in view; before the first start the list
		// is null and the result is false.
		for (int i = 0; currentCells != null && i < currentCells.size(); i++) {
			SliderCell cell = currentCells.get(i);
			if (StringUtils.equals(cell.getAtnType(), tap.getStringExtra(TYPE_PARAMETER)) && StringUtils.equals(cell.getLine1(), tap.getStringExtra(NAME_PARAMETER))
					&& StringUtils.equals(cell.getSongInfoUrl(), tap.getStringExtra(URL_PARAMETER))) {
				return true;
			}
		}
		return false;
	}

	protected void loadSlider(final String currentSliderUrl) {
		synchronized(this) {
			// Runs under the monitor; the response arrives later through the callback, which sets
			// the next state.
			if (errorsCount <= MAX_ERRORS) {

				MirabexHttpUtils.getSlider(
						currentSliderUrl,
						new SingleAsyncCallback<Slider>(Slider.template) {

							@Override
							public void onResult(Slider singleEntity) {
								synchronized (RadioScreenController.this) {

									newSlider =  singleEntity;

									errorsCount = 0;

									state = SLIDER_LOADED;

									// The overlay URL is captured only from the first successful
									// feed, and its listener runs while the monitor is still held.
									if (overlayPollUrl == null) {
										overlayPollUrl = singleEntity.getOverlayPollUrl();
										fireOverlayPollUrlEvent();
									}
								}
							}

							@Override
							public void onError(String error, Throwable t) {
								synchronized (RadioScreenController.this) {

									newSlider = null;
									errorsCount++;
									LogFactory.get().e(RadioScreenController.class, "ErrorsCount = " + errorsCount, t);
									// Starts the back-off that the ERROR_TIMEOUT case counts down.
									timerCounter = TIMEOUT_ON_ERROR;
									state = ERROR_TIMEOUT;

								}
							}

						});

			}else {

				LogFactory.get().w(RadioScreenController.class,"ErrorsCount(" + errorsCount + ") > MAX_ERRORS(" + MAX_ERRORS + "). SliderRefresh stopped");

				// No tick case leaves this state, so requests stop until the next start.
				state = DONT_LOAD_SLIDER;

			}
		}
	}

	/**
	 * Runs the registered listener on the calling thread, if one is set.
	 */
	protected void fireOverlayPollUrlEvent() {
	    if (overlayPollUrlEvent != null) {
	    	overlayPollUrlEvent.run();
	    }
	}
	
	private void hideFramedProgressBar() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				framedProgressBar.setVisibility(View.INVISIBLE);
			}

		});
	}
	
	private void hideLines() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				line1.setVisibility(View.INVISIBLE);
				line2.setVisibility(View.INVISIBLE);
			}

		});
	}

	private void showLines() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
			}

		});
	}

	private void showFramedProgressBar() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				framedProgressBar.setVisibility(View.VISIBLE);
			}

		});
	}
	
	public synchronized Runnable getOverlayPollUrlEvent() {
	    return overlayPollUrlEvent;
	}
	
	public synchronized void setOverlayPollUrlEvent(Runnable overlayPollUrlEvent) {
    	this.overlayPollUrlEvent = overlayPollUrlEvent;
	}

	private void hideBuyButton() {
		// The button is made unclickable before its 600 ms fade, so it ignores taps while it
		// disappears.
		if (buyButtonVisible) {
			buyButton.setClickable(false);
			buyButton.clearAnimation();
			buyButton.startAnimation(AnimationUtils.getDisapearAnimation(600));
			buyButton.setVisibility(View.INVISIBLE);
			buyButtonVisible = false;
		}
	}



	private void hideLyricsButton() {
		if (lyricsButtonVisible) {
			lyricsButton.setClickable(false);
			lyricsButton.clearAnimation();
			lyricsButton.startAnimation(AnimationUtils.getDisapearAnimation(600));
			lyricsButton.setVisibility(View.INVISIBLE);
			lyricsButtonVisible = false;
		}
	}

	private void showLyricsButton() {
		// The button becomes clickable as its 600 ms fade-in starts.
		if (!lyricsButtonVisible) {
			lyricsButton.setClickable(true);
			lyricsButton.clearAnimation();
			lyricsButton.startAnimation(AnimationUtils.getApearAnimation(600));
			lyricsButton.setVisibility(View.VISIBLE);
			lyricsButtonVisible = true;
		}
	}



	private void showBuyButton() {
		if (!buyButtonVisible) {
			buyButton.setClickable(true);
			buyButton.clearAnimation();
			buyButton.startAnimation(AnimationUtils.getApearAnimation(600));
			buyButton.setVisibility(View.VISIBLE);
			buyButtonVisible = true;
		}
	}



	private void showShareButton() {
		if (!shareButtonVisible) {
			shareButton.setClickable(true);
			shareButton.clearAnimation();
			shareButton.startAnimation(AnimationUtils.getApearAnimation(600));
			shareButton.setVisibility(View.VISIBLE);
			shareButtonVisible = true;
		}
	}



	private void hideShareButton() {
		if (shareButtonVisible) {
			shareButton.setClickable(false);
			shareButton.clearAnimation();
			shareButton.startAnimation(AnimationUtils.getDisapearAnimation(600));
			shareButton.setVisibility(View.INVISIBLE);
			shareButtonVisible = false;
		}
	}
	/**
	 * Pixel-per-second speed and pixel distance that onFling requires before it treats a fling as
	 * a swipe.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 250;
	private static final int SWIPE_MIN_DISTANCE = 5;
}
