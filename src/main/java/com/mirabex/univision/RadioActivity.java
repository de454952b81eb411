/*
 * Runs a radio-player screen that combines a content slider, a bottom navigation bar built from
 * navigation JSON, play/stop/buffering buttons, a favorite toggle and a volume seek bar, all
 * driven through the shared Kernel. onCreate builds these views and registers one broadcast
 * receiver. That receiver routes player state changes, slider taps, navigation commands, language
 * changes and splash completion to the matching view updates or screen launches. Calls into the
 * media service accessor to play or stop are made on new threads, and work from timers and loader
 * callbacks is posted to the activity's Handler. onResume waits until the media service is ready,
 * then restores or starts playback and refreshes the buttons; onDestroy releases the overlay, the
 * volume timer, the receiver and the slider.
 */
package com.mirabex.univision;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.univision.api.NavigationButtonData;
import com.mirabex.univision.api.NavigationController;
import com.mirabex.univision.controllers.OverlayController;
import com.mirabex.univision.slider.CellFactory;
import com.mirabex.utils.Animations;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.PlaylistActivity;
import com.mirabex.uv.SplashActivity;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.ListEntity;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.norvazo.utils.animation.AnimationUtils;
import com.norvazo.widget.FramedProgressBar;
import com.norvazo.widget.HorizontalTaskBarScrollView;
import com.norvazo.widget.extended.BaseExtendedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts the radio screen inside the base extended activity, which takes its layout from
 * getExtendedActivityLayoutId and can open child screens through launchActivity, such as the
 * splash screen.
 */
public class RadioActivity extends BaseExtendedActivity {
	/**
	 * Bundle keys written by onSaveInstanceState: SAVED_KEY marks a bundle this class wrote, and
	 * PLAYING_KEY records whether the player was buffering or playing at that moment.
	 */
	private final static String PLAYING_KEY = "playing";
	private final static String SAVED_KEY = "saved";

	private AudioManager audioManager;
	private IntentFilter intentFilter;
	private BroadcastReceiver broadcastReceiver;
	private ViewContainer viewContainer;
	private LinearLayout.LayoutParams navigationParams;
	private Timer volumeTrackTimer;
	/**
	 * Holds the bundle passed to onCreate (null on a fresh start) so onResume can still read it;
	 * it is never replaced afterwards, so every resume of a restored instance sees the same
	 * bundle.
	 */
	private Bundle savedInstanceState;
	/**
	 * True from onCreate until the first ready callback in onResume, so the "startRadio" extra
	 * starts playback at most once per instance.
	 */
	private boolean justStarted;
	private Handler handler;
	private Context context;
	private LinearLayout navigation;
	private View.OnClickListener navigationListener;
	private OverlayController overlayController = null;
	/**
	 * intentList, titleList and states are parallel lists: index i of each describes the same
	 * navigation button. addTab fills them and setupNavigation clears all three together, which
	 * keeps the indexes aligned.
	 */
	private List<Intent> intentList;
	private List<String> titleList;
	/**
	 * Each element is a Drawable[3] of {on, off, disabled}, read back by index in commit.
	 */
	private List states;
	private ImageView bufferingImageView;

	private RadioScreenController radioScreenController;

	private String sliderUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		justStarted = true;
		this.savedInstanceState = savedInstanceState;
		// Kernel must be initialised before any Kernel.get() call below, including the profile
		// reads.
		Kernel.init(getApplicationContext());
		Kernel.get().setDoesNotShowNowPlaying(false);
		this.context = this;
		this.handler = new Handler();
		this.intentList = new ArrayList<Intent>();
		this.titleList = new ArrayList<String>();
		this.states = new ArrayList<Drawable[]>();

		// Container that commit fills with one Button per visible navigation entry.
		this.navigation = (LinearLayout) findViewById(R.id.bottomMenu);

		viewContainer = new ViewContainer(getWindow().getDecorView());

		setBackground();

		// prepareSlider creates radioScreenController, which setupSliderEvents and startSlider
		// both use, so it has to run first.
		prepareSlider();
		setupSliderEvents();
		// Slider source URL from the launching intent; it is null when the extra is absent.
		this.sliderUrl = getIntent().getStringExtra("contentUrl");
		startSlider();
		
		// The receiver is created once by getBroadcastReceiver, and onDestroy unregisters that
		// same instance.
		registerReceiver(getBroadcastReceiver(), getIntentFilter());
		setupStartStopButtons();
		setupNavigation();
		((TextView)findViewById(R.id.title)).setText(Kernel.get().getProfile().getDisplayName());
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the Kernel's radio-screen flag before leaving, matching the Back-key path
				// in dispatchKeyEvent.
				Kernel.get().setCurrentIsRadioActivity(false);
				finish();
			}
		});
		final ImageView addToFavoriteButton = ((ImageView)findViewById(R.id.favorite));
		// The icon reflects whether the current profile id is stored as a favorite; each click
		// flips both the icon and the stored favorite, so they stay in step.
		if (Kernel.get().isFavorite(Kernel.get().getProfile().getId())) {
			addToFavoriteButton.setImageResource(R.drawable.favorite_btn_sel);
		}else{
			addToFavoriteButton.setImageResource(R.drawable.favorite_btn);
		}
		addToFavoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Kernel.get().isFavorite(Kernel.get().getProfile().getId())) {
					addToFavoriteButton.setImageResource(R.drawable.favorite_btn);
					Kernel.get().deleteFavorite(Kernel.get().getProfile().getId());
				}else{
					addToFavoriteButton.setImageResource(R.drawable.favorite_btn_sel);
					Kernel.get().addFavorite(Kernel.get().getProfile().getId());
				}
			}
		});
		// setupVolumeControl reads the maximum and current music volume, so audioManager must be
		// set first.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setupVolumeControl();


		// The splash opens only on a fresh start (no bundle, or a bundle this class did not write)
		// and only when SHOW_SPLASH is true. A recreated activity therefore does not show it
		// again.
		if ((savedInstanceState == null  ||  !savedInstanceState.getBoolean(SAVED_KEY, false)) && getIntent().getBooleanExtra("SHOW_SPLASH", false)) {
			Intent intent = new Intent(this, SplashActivity.class);
			launchActivity("splash-activity", intent);
		}


	}


	/**
	 * Loads the profile's main background asynchronously under the "live_background" key, using
	 * its md5 and URL. The delegate puts the result into the live_background image; the activity's
	 * handler is passed to the loader together with the delegate.
	 */
	protected void setBackground() {
		Kernel.get().getBitmapLazyLoader().loadDrawableAsync("live_background", Kernel.get().getProfile().getMainBackgroundMd5(), Kernel.get().getProfile().getMainBackgroundUrl(), new BitmapLazyLoader.ILoadDrawableDelegate() {
			@Override
			public void loaded(Drawable drawable) {
				viewContainer.setImageDrawable(R.id.live_background, drawable);                  
			}
		}, handler);
	}
	
	

	/**
	 * When Back is pressed while the splash is the current child screen, the user is asked to
	 * confirm exit, and returning false without calling super keeps the default Back handling from
	 * running. Otherwise the radio-screen flag is cleared and the key goes on to the base class.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (hasOpenedActivities() && "splash-activity".equals(getCurrentActivityId())) {
					showExitDialog();
					return false;
				} else {
					Kernel.get().setCurrentIsRadioActivity(false);
				}
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * On OK, broadcasts the close-splash action, sets result code 2334 and finishes. Cancel has no
	 * listener, so it only dismisses the dialog.
	 */
	public void showExitDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.exit_message)
				.setPositiveButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent("com.mirabex.univision.broadcastCloseSplash");
								sendBroadcast(intent);
								setResult(2334);
								finish();
							}
						}
				)
				.setNegativeButton(R.string.cancel_button, null).show();
	}
	
	/**
	 * PLAYING_KEY is true only for the CLIB player type in the buffering or playing state; every
	 * other type saves false. SAVED_KEY is always true, which is how onCreate and onResume
	 * recognise a restored instance.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogFactory.get().i(RadioActivity.class, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		boolean playing = false;
		if (Kernel.get().getMediaServiceAccessor().getType() == MediaPlayerService.TYPE_CLIB) {
			if (Kernel.get().getMediaServiceAccessor().state() == MediaPlayerService.STATE_BUFFERING || Kernel.get().getMediaServiceAccessor().state() == MediaPlayerService.STATE_PLAYING) {
				playing = true;
			} else {
				playing = false;
			}
		}
		outState.putBoolean(SAVED_KEY, true);
		outState.putBoolean(PLAYING_KEY, playing);
	}

	/**
	 * Maps "spa" to Spanish ("es") and any other code to English. It sets the default locale and
	 * pushes it into the base context's resources. lang must not be null, because equals is called
	 * on it.
	 */
	private void setLocale(String lang) {
		String languageToLoad = "en";
		if (lang.equals("spa")) {
			languageToLoad = "es";
		}
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);

	}
	
	/**
	 * Reapplies the back button, the on-air title and the slider button images from resources, so
	 * they pick up the newly loaded language. It then blocks input with a non-cancelable progress
	 * dialog while the Kernel reloads the navigation and its resources.
	 */
	private void updateLanguage() {
		viewContainer.setBackgroundColor(R.id.back, Color.BLACK);
		viewContainer.setBackgroundResource(R.id.back, R.drawable.stations);
		// The title is first set to empty and then to the localized string resource.
		viewContainer.setText(R.id.small_title, "");
		viewContainer.setText(R.id.small_title, R.string.on_air);
		viewContainer.setImageBitmap(R.id.lyrics_button, null);
		viewContainer.setImageResource(R.id.lyrics_button, R.drawable.lyrics_button);
		viewContainer.setImageBitmap(R.id.share_button, null);
		viewContainer.setImageResource(R.id.share_button, R.drawable.share_button);
		viewContainer.setImageBitmap(R.id.buy_button, null);
		viewContainer.setImageResource(R.id.buy_button, R.drawable.buy_button);
		

		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getString(R.string.please_wait));
		progressDialog.show();
		// Both callbacks post to the handler, so the dialog is dismissed on the thread that
		// created the handler. Only the success callback rebuilds the navigation bar; on failure
		// the old bar stays.
		Kernel.get().loadNavigationWillAllResources(Kernel.get().getProfile().getNavigationUrl(), new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						setupNavigation();
					}
				});

			}
		}, new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		}) ;
	}

	/**
	 * Maps player state to exactly one visible control. Buffering hides both play and stop and
	 * spins the buffering image; playing shows stop; any other state, or a non-CLIB player, shows
	 * play.
	 */
	private void setupStartStopButtonsStates() {
		if (Kernel.get().getMediaServiceAccessor().getType() == MediaPlayerService.TYPE_CLIB) {
			if (Kernel.get().getMediaServiceAccessor().state() == MediaPlayerService.STATE_BUFFERING) {
				viewContainer.setVisibility(R.id.stop_button_image, View.GONE);
				viewContainer.setVisibility(R.id.play_button_image, View.GONE);
				startBufferingAnimation();
			} else if (Kernel.get().getMediaServiceAccessor().state() == MediaPlayerService.STATE_PLAYING) {
				viewContainer.setVisibility(R.id.stop_button_image, View.VISIBLE);
				viewContainer.setVisibility(R.id.play_button_image, View.GONE);
				stopBufferingAnimation();
			} else {
				viewContainer.setVisibility(R.id.stop_button_image, View.GONE);
				viewContainer.setVisibility(R.id.play_button_image, View.VISIBLE);
				stopBufferingAnimation();
			}
		} else {
			viewContainer.setVisibility(R.id.stop_button_image, View.GONE);
			viewContainer.setVisibility(R.id.play_button_image, View.VISIBLE);
			stopBufferingAnimation();
		}
	}

	/**
	 * The slider runs this callback when it has an overlay poll URL, and startOverlay replaces any
	 * running overlay with one for that URL.
	 */
	private void setupSliderEvents() {
		radioScreenController.setOverlayPollUrlEvent(new Runnable() {
			@Override
			public void run() {
				startOverlay(radioScreenController.getOverlayPollUrl());
			}
		});
	}

	/**
	 * Stops the previous controller first, so at most one overlay polls at a time. It shares the
	 * activity lock with stopOverlay and with the pause and resume blocks, and fades in and out
	 * over 1000 ms.
	 */
	protected synchronized void startOverlay(String overlayPollUrl) {
		stopOverlay();
		this.overlayController = new OverlayController(this,
				handler,
				findViewById(R.id.content),
				AnimationUtils.getApearAnimation(1000),
				AnimationUtils.getDisapearAnimation(1000), overlayPollUrl,
				Kernel.get().getBitmapLazyLoader());
		this.overlayController.start();
	}

	private synchronized void stopOverlay() {
		if (this.overlayController != null) {
			this.overlayController.stop();
			this.overlayController = null;
		}
	}

	/**
	 * Only user drags change the system volume (fromUser). The setMax and setProgress calls below,
	 * and the timer's updates, report fromUser as false and so never write back to AudioManager.
	 */
	private void setupVolumeControl() {
		SeekBar volumeControl = ((SeekBar)findViewById(R.id.seekbar));
		volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}
		});
		// The seek bar range equals the stream's volume index range, so progress maps one-to-one
		// to volume. For example, with a maximum of 15, dragging to 7 sets index 7.
		volumeControl.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		startVolumeTrackTimer(volumeControl);
	}

	/**
	 * Cancels any running timer first, so the start in onCreate followed by the one in onResume
	 * leaves a single timer. The first check runs immediately and then every 1000 ms.
	 */
	private void startVolumeTrackTimer(final SeekBar seekBar) {
		synchronized (this) {
			stopVolumeTrackTimer();
			volumeTrackTimer = new Timer();
			volumeTrackTimer.schedule(getVolumeTrackTimerTask(seekBar), 0, 1000);
		}
	}

	private void stopVolumeTrackTimer() {
		synchronized (this) {
			if (volumeTrackTimer != null) {
				volumeTrackTimer.cancel();
				volumeTrackTimer = null;
			}
		}
	}

	/**
	 * Runs on the Timer's own thread and only posts to the handler, so the SeekBar is touched on
	 * the handler's thread. It updates the bar only when it differs from the real volume; for
	 * example, a volume key raising the index from 5 to 6 moves the bar to 6 within about a
	 * second.
	 */
	private TimerTask getVolumeTrackTimerTask(final SeekBar seekBar) {
		return new TimerTask() {
			@Override
			public void run() {
				synchronized (RadioActivity.this) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (seekBar.getProgress() != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
								seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
							}
						}
					});
				}
			}
		};
	}

	/**
	 * One shared listener for all navigation buttons. Each button's tag holds its command Intent,
	 * set in commit, and the click broadcasts it back to this activity's receiver.
	 */
	private View.OnClickListener getNavigationListener() {
		if (this.navigationListener == null) {
			this.navigationListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					RadioActivity.this.sendBroadcast((Intent) view.getTag());
				}
			};
		}
		return this.navigationListener;
	}

	/**
	 * Parses the navigation JSON cached in the Kernel and uses the first entity as the
	 * NavigationController. The three lists are cleared before refilling, so repeated calls, such
	 * as after a language change, do not duplicate buttons. Any exception, including an empty list
	 * at get(0), is printed and leaves the bar as it was.
	 */
	private void setupNavigation() {
		LogFactory.get().i(RadioActivity.class, Kernel.get().getProfile().getNavigationUrl());
		try {
			List<ListEntity> list = NavigationController.template.parseList(Kernel.get().getNavigationJSON());
			this.titleList.clear();
			this.intentList.clear();
			this.states.clear();
			onNavigationRetrived((NavigationController) list.get(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * For each button accepted by isShowButton, builds a command intent carrying the button's name
	 * and service, loads its focused, enabled and disabled drawables through the lazy loader, and
	 * records them with addTab. commit is posted to the handler instead of being called directly.
	 */
	protected void onNavigationRetrived(NavigationController navigation) {
		List<NavigationButtonData> buttons = navigation.getNavigationButtonDatas();
		for (int i = 0; i < buttons.size(); i++) {
			NavigationButtonData button = buttons.get(i);
			if (this.isShowButton(button.getName())) {
				Intent commandIntent = new Intent();
				commandIntent.setAction("com.mirabex.univision.navigationCommand");
				commandIntent.putExtra("navigationCommandName", button.getName());
				commandIntent.putExtra("navigationCommandService", button.getService());
				Drawable enabledDrawable = Kernel.get().getBitmapLazyLoader().loadDrawable(button.getClearedEnabledName(), button.getClearedEnabledName(), button.getEnabledMD5(), button.getEnabledURL());
				Drawable disabledDrawable = Kernel.get().getBitmapLazyLoader().loadDrawable(button.getClearedDisabledName(), button.getClearedDisabledName(), button.getDisabledMD5(), button.getDisabledURL());
				Drawable focusedDrawable = Kernel.get().getBitmapLazyLoader().loadDrawable(button.getClearedFocusedName(), button.getClearedFocusedName(), button.getFocusedMD5(), button.getFocusedURL());
				this.addTab(button.getName(), focusedDrawable,
						enabledDrawable, disabledDrawable, commandIntent);
			}
		}

		this.handler.post(new Runnable() {
			@Override
			public void run() {
				RadioActivity.this.commit();
			}
		});

		// The arrow check is delayed 500 ms so the bar has time to be laid out; before layout,
		// getWidth returns 0 and the arrows would be set from wrong widths.
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setCorrectStateForLeftRightArrows();
			}
		}, 500);

	}

	/**
	 * Callers pass the focused image as onDrawable and the enabled image as offDrawable. All three
	 * lists get one entry, keeping index i aligned.
	 */
	private void addTab(String name, Drawable onDrawable,
			Drawable offDrawable, Drawable disabledDrawable, Intent intent) {
		Drawable[] states = { onDrawable, offDrawable, disabledDrawable };

		this.states.add(states);
		this.intentList.add(intent);
		this.titleList.add(name);
	}

	/**
	 * Rebuilds the bottom bar from the parallel lists. resultIndex counts only the buttons
	 * actually added, so they sit next to each other in the container, while each button's id
	 * keeps its list index i.
	 */
	private void commit() {
		this.navigation.removeAllViews();
		int resultIndex = 0;
		try {
			WindowManager w = getWindowManager();
			Display d = w.getDefaultDisplay();
			int width = d.getWidth();
			int height = (int) (width / 64.0);
		} catch (Exception e) {
		}

		this.navigationParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.navigationParams.gravity = Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL;

		for (int i = 0; i < this.intentList.size(); i++) {
			String service = this.intentList.get(i).getStringExtra("navigationCommandService");
			// The "tel:" or "sms:" prefix is stripped only for this visibility test, and "0"
			// counts as no number. The intent keeps the full value, which the receiver later
			// parses as a Uri.
			if (service.trim().startsWith("tel:")) {
				service = service.substring(4).trim();
				if (service.equals("0")) service = "";
			}
			if (service.trim().startsWith("sms:")) {
				service = service.substring(4).trim();
				if (service.equals("0")) service = "";
			}

			
			// Only these seven names produce buttons. call_station and text_station also need a
			// number: "tel:0" or a bare "tel:" hides the call button, while "tel: 123" shows it.
			if (this.titleList.get(i).equals("playlist") || 
					this.titleList.get(i).equals("podcasts") ||
					this.titleList.get(i).equals("videos") ||
					(this.titleList.get(i).equals("call_station") && StringUtils.isNotEmpty(service)) ||
					(this.titleList.get(i).equals("text_station") && StringUtils.isNotEmpty(service)) ||
					this.titleList.get(i).equals("help") ||
					this.titleList.get(i).equals("settings")) {

				Button button = new android.widget.Button(this);
				Drawable[] states = (Drawable[]) this.states.get(i);
				setStateImageDrawables(button, states[0], states[1], states[2]);
				button.setId(i);

				button.setTag(this.intentList.get(i));
				button.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);

				button.setOnClickListener(getNavigationListener());

				this.navigation.addView(button, resultIndex++,
						this.navigationParams);
			}
		}
		// Scrolling the bar refreshes the arrow visibility. Left scrolls back to the start, and
		// right scrolls to the last position, which is the content width minus the visible width.
		final HorizontalTaskBarScrollView bottomBar = (HorizontalTaskBarScrollView) findViewById(R.id.bottomBar);
		bottomBar.setOnScrollChangedListener(new Runnable() {
			@Override
			public void run() {
				setCorrectStateForLeftRightArrows();
			}
		});
		View slideLeft = findViewById(R.id.slideLeft);
		slideLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBar.smoothScrollTo(0, 0);
			}
		});
		View slideRight = findViewById(R.id.slideRight);
		slideRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomBar.smoothScrollTo(navigation.getWidth() - bottomBar.getWidth(), 0);
			}
		});
	}

	/**
	 * A StateListDrawable uses the first entry whose spec matches, so order matters. Without
	 * window focus the off image wins; pressed always shows on; focus shows on only for checked
	 * buttons; after that, checked shows on and unchecked shows off. The disabled entry is added
	 * only when a disabled image was loaded.
	 */
	public void setStateImageDrawables(Button button, Drawable onDrawable,
			Drawable offDrawable, Drawable disabledDrawable) {
		StateListDrawable states = new StateListDrawable();
		int checked = android.R.attr.state_checked;
		int focused = android.R.attr.state_focused;
		int pressed = android.R.attr.state_pressed;
		int window_focused = android.R.attr.state_window_focused;
		int enabled = android.R.attr.state_enabled;
		Drawable defaultDrawable = getResources().getDrawable(R.drawable.bottom_bar_highlight);
		states.addState(new int[] { checked, -window_focused }, offDrawable);
		states.addState(new int[] { -checked, -window_focused }, offDrawable);
		states.addState(new int[] { checked, pressed }, onDrawable);
		states.addState(new int[] { -checked, pressed }, onDrawable);
		states.addState(new int[] { checked, focused }, onDrawable);
		states.addState(new int[] { -checked, focused }, offDrawable);
		states.addState(new int[] { checked }, onDrawable);
		states.addState(new int[] { -checked }, offDrawable);
		if (disabledDrawable != null) {
			states.addState(new int[] { -enabled }, disabledDrawable);
		}
		
		//default:
		states.addState(new int[] {}, defaultDrawable);
		button.setBackgroundDrawable(states);
	}

	/**
	 * Returns true for every name, so the name filter in commit alone decides which buttons
	 * appear.
	 */
	public boolean isShowButton(String name) {
		return true;
	}

	/**
	 * All three images share one listener, and handlePlayButtonClick decides from the current
	 * player state whether to play or stop.
	 */
	private void setupStartStopButtons() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePlayButtonClick();
			}
		};
		findViewById(R.id.stop_button_image).setOnClickListener(listener);
		findViewById(R.id.play_button_image).setOnClickListener(listener);
		findViewById(R.id.buffering_button_image).setOnClickListener(listener);
	}

	/**
	 * Built once and reused for registration. It covers navigation commands, media service
	 * buffering, start and stop actions in both plain and CLib forms, buffering progress, slider
	 * taps, language change and splash finish.
	 */
	public IntentFilter getIntentFilter() {
		if (this.intentFilter == null) {
			this.intentFilter = new IntentFilter();
			this.intentFilter.addAction("com.mirabex.univision.navigationCommand");

			this.intentFilter.addAction("com.mirabex.MediaPlayerService.Buffering");
			this.intentFilter.addAction("com.mirabex.MediaPlayerService.Start");
			this.intentFilter.addAction("com.mirabex.MediaPlayerService.Stop");
			this.intentFilter.addAction("com.mirabex.MediaPlayerService.BufferingCLib");
			this.intentFilter.addAction("com.mirabex.MediaPlayerService.StartCLib");
			this.intentFilter.addAction("com.mirabex.MediaPlayerService.StopCLib");
			this.intentFilter.addAction("com.mirabex.MediaPlayerService.BufferingStateChanged");

			this.intentFilter.addAction("Univision.RadioScreenController.ItemTapped");

			this.intentFilter.addAction("com.mirabex.univision.langauge_changed");
			this.intentFilter.addAction("com.mirabex.univision.broadcastSplashFinish");
		}
		return this.intentFilter;
	}

	/**
	 * Created once, so registering and unregistering use the same object. Actions are tested in
	 * order, and each broadcast triggers at most one branch.
	 */
	private BroadcastReceiver getBroadcastReceiver() {
		if (this.broadcastReceiver == null) {
			this.broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String intentAction = intent.getAction();
					// When the splash finishes, playback of the channel stream starts on a new
					// thread, keeping the play call off the receiver's thread.
					if ("com.mirabex.univision.broadcastSplashFinish".equals(intentAction)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								Kernel.get().getMediaServiceAccessor().play(Kernel.get().getChannelStreamUrl());
							}
						}).start();
					} else if ("com.mirabex.univision.langauge_changed".equals(intentAction)) {
						updateLanguage();
					} else if ("Univision.RadioScreenController.ItemTapped".equals(intentAction) && radioScreenController.isCurrentCell(intent)) {
						if ("web".equalsIgnoreCase(intent.getStringExtra("type"))) {
							Intent intentContent = new Intent(RadioActivity.this, WebContentActivity.class);
							intentContent.putExtra("content_url", intent.getStringExtra("url"));
							intentContent.putExtra("content_url_share", true);
							intentContent.putExtra("show_email_link", true);
							startActivity(intentContent);							
						} else if ("normal".equalsIgnoreCase(intent.getStringExtra("type"))) {
							Intent intentContent = new Intent(RadioActivity.this, SongInfoMasterActivity.class);
							intentContent.putExtra("contentUrl", intent.getStringExtra("url"));
							intentContent.putExtra("contentName", intent.getStringExtra("name"));
							startActivity(intentContent);
						} else {
							LogFactory.get().w(RadioActivity.class, "Unknown value of cell_atn_type");
						}
					} else if ("com.mirabex.univision.navigationCommand".equals(intentAction) && isKnownNavigationCommand(intent)) {
						String navigationCommandName = intent.getStringExtra("navigationCommandName");
						if (navigationCommandName.equals("settings")) {
							Intent settingsIntent = new Intent();
							settingsIntent.setClass(context, SettingsActivity.class);
							startActivity(settingsIntent);
						} else if (navigationCommandName.equals("help")) {
							Intent intentContent = new Intent(context, WebContentActivity.class);
							String content_url = intent.getStringExtra("navigationCommandService");
							intentContent.putExtra("content_url", content_url);
							startActivity(intentContent);
						} else if (navigationCommandName.equals("playlist")){
							Intent intentContent = new Intent(context, PlaylistActivity.class);
							intentContent.putExtra("contentId", 1024);
							intentContent.putExtra("contentUrl", intent.getStringExtra("navigationCommandService"));
							startActivity(intentContent);
						} else if (navigationCommandName.equals("podcasts")){
							Intent intentContent = new Intent(context, PlaylistActivity.class);
							intentContent.putExtra("contentId", 1012);
							intentContent.putExtra("contentUrl", intent.getStringExtra("navigationCommandService"));
							startActivity(intentContent);
						} else if (navigationCommandName.equals("videos")){
							Intent intentContent = new Intent(context, PlaylistActivity.class);
							intentContent.putExtra("contentId", 1025);
							intentContent.putExtra("contentUrl", intent.getStringExtra("navigationCommandService"));
							startActivity(intentContent);
						} else if (navigationCommandName.equals("call_station")){
							context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(intent.getStringExtra("navigationCommandService"))));	
						} else if (navigationCommandName.equals("text_station")){
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("navigationCommandService"))));	
						}
					} else if ("com.mirabex.MediaPlayerService.Buffering".equals(intentAction)||
							"com.mirabex.MediaPlayerService.BufferingCLib".equals(intentAction)) {
						startBufferingAnimation();
						viewContainer.setVisibility(R.id.play_button_image, View.GONE);
						viewContainer.setVisibility(R.id.stop_button_image, View.GONE);
					} else if ("com.mirabex.MediaPlayerService.Start".equals(intentAction)||
							"com.mirabex.MediaPlayerService.StartCLib".equals(intentAction)) {
						stopBufferingAnimation();
						viewContainer.setVisibility(R.id.play_button_image, View.GONE);
						viewContainer.setVisibility(R.id.stop_button_image, View.VISIBLE);
					} else if ("com.mirabex.MediaPlayerService.Stop".equals(intentAction)||
							"com.mirabex.MediaPlayerService.StopCLib".equals(intentAction)) {
						stopBufferingAnimation();
						viewContainer.setVisibility(R.id.play_button_image, View.VISIBLE);
						viewContainer.setVisibility(R.id.stop_button_image, View.GONE);
					} else if ("com.mirabex.MediaPlayerService.BufferingStateChanged".equals(intentAction)) {
						// The amounts are read only when both extras are present, and the casts
						// require Long values.
						if (intent.getExtras().containsKey("targetAmount") && intent.getExtras().containsKey("loadedAmount")) {
							final long targetAmount = (Long) intent.getExtras().get("targetAmount");
							final long loadedAmount = (Long) intent.getExtras().get("loadedAmount");
						}
					}
				}
			};

		}
		return this.broadcastReceiver;
	}

	/**
	 * Returns true only when both the name and the service equal those of an intent built by
	 * onNavigationRetrived; TextUtils.equals treats two nulls as equal. A broadcast with an
	 * unknown pair is ignored.
	 */
	private boolean isKnownNavigationCommand(Intent intent) {
		String name = intent.getStringExtra("navigationCommandName");
		String service = intent.getStringExtra("navigationCommandService");
		for (Intent known : this.intentList) {
			if (TextUtils.equals(name, known.getStringExtra("navigationCommandName"))
					&& TextUtils.equals(service, known.getStringExtra("navigationCommandService"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up the buffering image once and sets its alpha to 150 out of 255 the first time, then
	 * returns the cached view.
	 */
	public View getBufferingImageView() {
		if (this.bufferingImageView == null) {
			this.bufferingImageView = (ImageView) findViewById(R.id.buffering_button_image);
			this.bufferingImageView.setAlpha(150);
		}
		return this.bufferingImageView;
	}

	private Animation getBufferingAnimation() {
		return Animations.getRotateAnimation(2000);
	}

	/**
	 * Starts the 2000 ms rotation only when none is attached, so repeated buffering broadcasts do
	 * not restart the spin. stopBufferingAnimation clears it and hides the image.
	 */
	private void startBufferingAnimation () {
		getBufferingImageView().setVisibility(View.VISIBLE);
		if (getBufferingImageView().getAnimation() == null) {
			getBufferingImageView().startAnimation(getBufferingAnimation ());  
		}
	}

	protected void stopBufferingAnimation () {
		getBufferingImageView().clearAnimation();
		getBufferingImageView().setVisibility(View.GONE);
	}

	private void startSlider() {
		radioScreenController.start(sliderUrl);
	}

	/**
	 * Styles the slider's page indicator with selected and normal circle images and a 3 dp gap
	 * converted to pixels, for example 6 px at density 2.0. It then wires the controller to the
	 * slider's scroll view, items container, two text lines, indicator and share, buy and lyrics
	 * buttons.
	 */
	private void prepareSlider() {
		CellFactory cellFactory = new CellFactory(this, new BitmapLazyLoader(this));
		ViewGroup sliderContainer = (ViewGroup) findViewById(R.id.slider_container);
		FramedProgressBar progressBar = (FramedProgressBar) sliderContainer.findViewById(R.id.progress); 
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.circle_selected));
		progressBar.setCurrDrawable(getResources().getDrawable(R.drawable.circle));

		progressBar.setDrawGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		final float scale = getResources().getDisplayMetrics().density;		
		progressBar.setDrawXPadding((int) (3 * scale));
		
		radioScreenController = new RadioScreenController(this,
				(HorizontalScrollView) sliderContainer.findViewById(R.id.scrollView),
				(LinearLayout) sliderContainer.findViewById(R.id.items_container),
				(TextSwitcher) sliderContainer.findViewById(R.id.line1),
				(TextSwitcher) sliderContainer.findViewById(R.id.line2),                    
				progressBar,
				sliderContainer.findViewById(R.id.share_button),
				sliderContainer.findViewById(R.id.buy_button),
				sliderContainer.findViewById(R.id.lyrics_button),
				cellFactory);

		prepareTextSwitchers(sliderContainer);
	}
	/**
	 * Each TextSwitcher calls its factory to create its child TextViews; line1 and line2 use
	 * separate text styles.
	 */
	private void prepareTextSwitchers(ViewGroup sliderContainer) {
		((TextSwitcher) sliderContainer.findViewById(R.id.line1)).setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView t = new TextView(RadioActivity.this);
				t.setTextAppearance(RadioActivity.this, R.style.SliderLine1);
				return t;
			}});

		((TextSwitcher) sliderContainer.findViewById(R.id.line2)) .setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView t = new TextView(RadioActivity.this);
				t.setTextAppearance(RadioActivity.this, R.style.SliderLine2);
				return t;
			}});

	}

	@Override
	protected int getContentViewId() {
		return R.id.contentViewLayout;
	}

	@Override
	protected int getExtendedActivityLayoutId() {
		return R.layout.radio_screen;
	}
	/**
	 * For a CLIB player: stopped starts playback, playing or buffering stops it, and any other
	 * state does nothing. Any other player type always calls play.
	 */
	protected void handlePlayButtonClick() {
		int state = Kernel.get().getMediaServiceAccessor().state();
		if (Kernel.get().getMediaServiceAccessor().getType() == MediaPlayerService.TYPE_CLIB) {
			if (state == MediaPlayerService.STATE_STOPPED) {
				playRadio();
			} else if (state == MediaPlayerService.STATE_PLAYING) {
				stopRadio();
			} else if( state == MediaPlayerService.STATE_BUFFERING) {
				stopRadio();
			}
		} else {
			playRadio();
		}
	}

	/**
	 * Stops on a new thread and logs any exception, so a failed stop does not reach the UI.
	 */
	protected void stopRadio() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Kernel.get().getMediaServiceAccessor().stop();
				} catch (Exception e) {
					LogFactory.get().e(getClass(), "", e);
				}
			}
		}).start();
	}

	/**
	 * Plays the Kernel's channel stream URL on a new thread; unlike stopRadio, exceptions are not
	 * caught here.
	 */
	protected void playRadio() {
		new Thread(new Runnable() {
			public void run() {
				Kernel.get().getMediaServiceAccessor().play(Kernel.get().getChannelStreamUrl());
			}
		}).start();
		
	}

	/**
	 * Stops the volume timer and pauses the overlay under the same lock that startOverlay and
	 * stopOverlay use.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopVolumeTrackTimer();
		synchronized (this) {
			if(overlayController != null) {
				overlayController.pause();
			}
		}
	}
	/**
	 * Marks this screen as current, restarts the volume timer and resumes the overlay. It then
	 * chooses one action and runs it through isReadyAsync with the handler once the media service
	 * is ready.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Kernel.get().setCurrentIsRadioActivity(true);
		startVolumeTrackTimer((SeekBar) viewContainer.getView(R.id.seekbar));
		synchronized (this) {
			if(overlayController != null) {
				overlayController.resume();
			}
		}
		Runnable action = null;
		// For a restored instance, playback restarts only if it was playing when saved and the
		// player is not already buffering or playing (or is not CLIB). Clearing justStarted keeps
		// the startRadio extra from being applied later.
		if (this.savedInstanceState != null && this.savedInstanceState.getBoolean(SAVED_KEY, false)) {
			justStarted = false;
			action = new Runnable() {
				@Override
				public void run() {
					if (savedInstanceState.getBoolean(PLAYING_KEY, false)) {
						if (Kernel.get().getMediaServiceAccessor().getType() != MediaPlayerService.TYPE_CLIB ||
								(Kernel.get().getMediaServiceAccessor().state() != MediaPlayerService.STATE_BUFFERING
										&& Kernel.get().getMediaServiceAccessor().state() != MediaPlayerService.STATE_PLAYING)) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									Kernel.get().getMediaServiceAccessor().play(Kernel.get().getChannelStreamUrl());
								}
							}).start();
						}
					}
					setupStartStopButtonsStates();
				}
			};
		} else {
			// On a fresh instance, the startRadio extra is honoured only on the first ready
			// callback. Both branches end by syncing the buttons with the player state.
			action = new Runnable() {
				@Override
				public void run() {
					if (justStarted) {
						justStarted = false;
						if (getIntent().getBooleanExtra("startRadio", false)) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									Kernel.get().getMediaServiceAccessor().play(Kernel.get().getChannelStreamUrl());
								}
							}).start();
						}
					}
					setupStartStopButtonsStates();
				}
			};
		}
		Kernel.get().getMediaServiceAccessor().isReadyAsync(action, handler);
	}

	/**
	 * Releases what onCreate and onResume started: the overlay, the volume timer, the broadcast
	 * receiver and the slider controller.
	 */
	@Override
	protected void onDestroy() {
		stopOverlay();
		stopVolumeTrackTimer();
		unregisterReceiver(getBroadcastReceiver());
		radioScreenController.stop();
		super.onDestroy();
	}

	/**
	 * Uses a 20 px tolerance at both ends. Left shows once the bar is scrolled more than 20 px.
	 * Right hides within 20 px of the end: with content 1000 wide and the bar 600, the end is 400,
	 * so x = 385 hides it. Content narrower than the bar gives a negative threshold, so right
	 * stays hidden.
	 */
	private void setCorrectStateForLeftRightArrows() {
		HorizontalScrollView bottomBar = (HorizontalScrollView)findViewById(R.id.bottomBar);
		View slideLeft = findViewById(R.id.slideLeft);
		View slideRight = findViewById(R.id.slideRight);
		int x = bottomBar.getScrollX();
		if (x > 20) {
			slideLeft.setVisibility(View.VISIBLE);
		} else {
			slideLeft.setVisibility(View.GONE);
		}
		if (x >= navigation.getWidth() - bottomBar.getWidth() - 20) {
			slideRight.setVisibility(View.GONE);
		} else {			
			slideRight.setVisibility(View.VISIBLE);
		}
	}
}
