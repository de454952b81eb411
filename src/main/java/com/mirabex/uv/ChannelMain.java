/*
 * Runs the main station-list screen of a radio app. onCreate sets up the Kernel singleton, a
 * three-record HTTP response cache, the saved language and a single broadcast receiver. It then
 * restores the saved tab, hands off to a delayed restart when another instance is marked running,
 * or opens the radio or splash activity. Three tabs fill one ListView with genre, city or
 * GPS-nearby station adapters, and the chosen tab's drawable id is kept for saved state and
 * language refresh. A chain of async callbacks fetches the master profile, checks the app version
 * and counts down navigation, icon and profile image loads under a lock on the activity before the
 * stations are stored and shown. Broadcasts from the media service and splash drive the play/stop
 * buttons, buffering spinner and error text.
 */
package com.mirabex.uv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.WrapperListAdapter;

import com.mirabex.cache.ContextResponseCache;
import com.mirabex.location.AllowLocationDelegate;
import com.mirabex.location.LocationPair;
import com.mirabex.location.LocationReceiver;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.univision.RadioActivity;
import com.mirabex.univision.RadioScreenController;
import com.mirabex.univision.api.NavigationButtonData;
import com.mirabex.univision.api.NavigationController;
import com.mirabex.univision.api.SplashController;
import com.mirabex.univision.api.StationLoadLogic;
import com.mirabex.univision.api.StationProfileMaster;
import com.mirabex.univision.list.accessors.CityDataAccessor;
import com.mirabex.univision.list.accessors.GenresDataAccessor;
import com.mirabex.univision.list.accessors.StationsForGPSDataAccessor;
import com.mirabex.univision.list.items.CityListItemCreator;
import com.mirabex.univision.list.items.GenreListItemCreator;
import com.mirabex.univision.list.items.StationListItemCreator;
import com.mirabex.univision.model.MasterProfile;
import com.mirabex.univision.model.Station;
import com.mirabex.utils.Animations;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.NavigationControl;
import com.mirabex.uv.api.Song;
import com.mirabex.uv.controller.AutomaticSongFetcher;
import com.mirabex.uv.controller.Kernel;
import com.mirabex.uv.controller.OverlayController;
import com.mirabex.uv.controller.ScoresController;
import com.mirabex.uv.controller.SongChangeListener;
import com.mirabex.uv.list.PlainListAdapterImpl;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.items.EmptyItemCreator;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.HttpUtils;
import com.norvazo.utils.animation.AnimationItem;
import com.norvazo.utils.animation.AnimationsChain;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.norvazo.widget.list.DataAccessor;
import com.norvazo.widget.list.RequestListener;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Keeps cross-screen state in the Kernel singleton (language, profile, stations, media accessor,
 * running flag). Its own Handler, created on the UI thread in onCreate, posts callback results
 * back onto that thread.
 */
public class ChannelMain extends BaseExtendedActivity {

	private static final String CURRENT_TAB_KEY = "current_tab";
	/**
	 * Bundle flag that tells a restore after process or configuration loss apart from a fresh
	 * launch in onCreate.
	 */
	private static final String SAVED_KEY = "saved";

	protected static final String SHARE_CODE_ACTIVITY_ID = "SHARE_CODE_ACTIVITY";

	private static final int UPDATE_SLIDER_DELAY = 1300;

	public static String STATION_SPLASH;

	private Handler handler;

	private RadioScreenController radioScreenController;
	private Context context;

	private BitmapLazyLoader bitmapLazyLoader;
	/**
	 * Plain flag with a getter and setter for other objects to read and set; nothing in this class
	 * reads it.
	 */
	private boolean ignoreSliderSelectionEvent = false;
	private int currentSliderItem = 0;

	/**
	 * Stays false until the master profile is retrieved, so play-button taps before then are
	 * ignored by handlePlayButtonClick.
	 */
	private boolean canPlay = false;
	private ScoresController scoresContainer = null;
	private boolean firstSong = true;

	private BroadcastReceiver broadcastReceiver;
	private IntentFilter intentFilter;
	private ImageView bufferingImageView;
	private OverlayController overlayController;
	private AnimationsChain playAnimationsChain;
	private AutomaticSongFetcher songFetcher;
	private ProgressDialog progressDialog;
	private ImageView stationSplashImage;
	private SplashController splashController;

	private View playImageView;

	/**
	 * Navigation images still loading, three per button; decremented under a lock on the activity,
	 * and reaching zero moves on to the station profile step.
	 */
	private int countImagesForNavigation;

	/**
	 * Station icons still loading; reaching zero under the activity lock triggers loading of the
	 * three profile images.
	 */
	private int countImagesForStations;

	private ImageView loadedSplash;
	private View stopImageView;
	private AnimationsChain stopAnimationsChain;
	private ProgressBar progressBar;
	private TextView splashCountdown;
	private TextView splashText;
	private TextView textViewVersion;
	private TextView textViewCounting;
	private TextView connectingTextView;
	private Activity activity;

	/**
	 * Copied from the profile's splash duration once the master profile arrives.
	 */
	private int countdownTime;

	private View scoresContainerView;

	private int loaderCount;

	private Timer countownTimer;

	/**
	 * Set only when onCreate finishes this instance to make way for a restart; onResume and
	 * onDestroy then skip their work for it.
	 */
	private boolean closeActivity;

	/**
	 * Makes selectLanguage act once, so taps during the closing animation cannot set the locale
	 * again.
	 */
	private boolean languageSelected;

	/**
	 * Countdown for the logo, live background and navigation background loads started in
	 * stationImagesAreLoaded.
	 */
	private int imagesToLoad;

	private TextView splashTextPrimary;

	private TextView splashTextSecondary;

	private View splashView;

	/**
	 * Drawable resource id of the selected tab, normal or big variant. It is saved in the instance
	 * state, matched on restore, and reapplied after a language change.
	 */
	private int currentTabDrawable = R.drawable.tab1;

	/**
	 * Volatile because onDestroy sets it while icon-load callbacks read it, so late callbacks stop
	 * before touching a destroyed screen.
	 */
	private volatile boolean closed = false;

	private ViewContainer viewContainer;

	static {
		LogFactory.setLogLevel(0);
		STATION_SPLASH = "station_splash";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With readAgain false, defaults from the preference XML are written only if they were
		// never applied before, so user choices survive.
		PreferenceManager.setDefaultValues(this, R.xml.pref, false);

		viewContainer = new ViewContainer(getWindow().getDecorView());

		handler = new Handler();

		// Must run before any Kernel.get() call below, including the language and screen-size
		// checks.
		Kernel.init(getApplicationContext());

		viewContainer.setImageDrawable(R.id.favorites, null);
		if (is960x540()) {
			viewContainer.setImageResource(R.id.favorites, R.drawable.stations_selected_big);
		} else {
			viewContainer.setImageResource(R.id.favorites, R.drawable.stations_selected);
		}

		// The cache is handed to the HTTP utility class, so later requests in the app go through
		// it, keeping at most three responses.
		ContextResponseCache responseCache = new ContextResponseCache(this);
		responseCache.setMaxCachedRecords(3);
		MirabexHttpUtils.setResponseCache(responseCache);

		context = this;
		activity = this;

		// Applies a language chosen in an earlier run before the tabs and list build their text.
		if (Kernel.get().getLanguage() != null) {
			setLocale(Kernel.get().getLanguage());
		}

		setupNowPlayning();

		setupTabs();
		setupFavoritesButton();

		// The receiver is registered before the branches below, so even an instance that finishes
		// here holds a registration it must release.
		registerReceiver(getBroadcastReceiver(), getIntentFilter());

		bitmapLazyLoader = new BitmapLazyLoader(this);

		final Context applicationContext = getApplicationContext();

		// A restore rebuilds the saved tab directly and skips the running-instance check and the
		// splash or radio launch.
		if (savedInstanceState != null && savedInstanceState.getBoolean(SAVED_KEY, false)) {
			int savedTab = savedInstanceState.getInt(CURRENT_TAB_KEY);

			// Matching both the normal and big drawable ids restores the right tab whatever screen
			// size saved it; any other value, such as tab3 or tab3_big, opens near me.
			if (savedTab == R.drawable.tab1 || savedTab == R.drawable.tab1_big) {
				setGenreTab();
			} else if (savedTab == R.drawable.tab2 || savedTab == R.drawable.tab2_big) {
				setCityTab();
			} else {
				openNearMe();
			}
			// Item clicks are wired here because a restore skips onStationsLoaded, which wires
			// them otherwise.
			setupListHandler();
		} else {
			// Another instance marked running is cleared, and this one finishes and schedules a
			// relaunch of its own intent after 1500 ms.
			if (Kernel.get().isRunnedInstance()) {
				Kernel.get().setRunnedInstance(false);
				// Tells onResume and onDestroy that this instance never finished setting up.
				closeActivity = true;
				finish();
				// onDestroy skips its work for this instance, so the receiver is released here.
				unregisterReceiver(getBroadcastReceiver());
				final Intent finalIntent = getIntent();
				// restart only if the previous instance has not come back in the meantime
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Read through the application context, which outlives this finished
						// activity; the file name is the package name plus a fixed suffix, opened
						// in private mode.
						SharedPreferences preferences = applicationContext.getSharedPreferences(applicationContext.getPackageName() + "mirabex.univision.preferences", Context.MODE_PRIVATE);
						if (!preferences.getBoolean("runnedInstance", false)) {
							getApplicationContext().startActivity(finalIntent);
						}
					}
				}, 1500);
				// Returning early also skips marking this instance as running at the end of
				// onCreate.
				return;
			}

			// A known language means the splash already ran once, so RadioActivity is opened with
			// its splash flag; its result may finish this screen through onActivityResult.
			if (Kernel.get().getLanguage() != null) {
				Intent intent = new Intent(context, RadioActivity.class);
				intent.putExtra("contentUrl", Kernel.get().getProfile().getSliderUrl());
				intent.putExtra("startRadio", false);
				intent.putExtra("SHOW_SPLASH", true);
				startActivityForResult(intent, 0);
			} else {
				// Without a saved language the splash activity is shown first, and it presumably
				// lets the user choose one.
				Intent intent = new Intent(this, com.mirabex.uv.SplashActivity.class);
				launchActivity("splash-activity", intent);
			}
		}

		// Cleared again in onDestroy; a second instance created while this flag is set takes the
		// restart branch above.
		Kernel.get().setRunnedInstance(true);

	}

	/**
	 * Back presses are sent to onExiting on key down; while it returns false the event is consumed
	 * and never reaches the default handling that would finish the activity.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (!onExiting()) {
					return true;
				}
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Stores the saved marker and the current tab's drawable id, which onCreate reads back to
	 * choose genre, city or near me.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_KEY, true);
		outState.putInt(CURRENT_TAB_KEY, currentTabDrawable);
	}

	/**
	 * Called from onCreate and again on every resume, so the now-playing button's visibility
	 * follows the Kernel flag each time the screen returns. INVISIBLE keeps its layout space.
	 */
	private void setupNowPlayning() {
		viewContainer.firstTimeSetOnClickListener(R.id.now_playing, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RadioActivity.class);
				intent.putExtra("contentUrl", Kernel.get().getProfile().getSliderUrl());
				intent.putExtra("startRadio", false);
				context.startActivity(intent);
			}
		});
		if (Kernel.get().isDoesNotShowNowPlaying()) {
			viewContainer.setVisibility(R.id.now_playing, View.INVISIBLE);
		} else {
			viewContainer.setVisibility(R.id.now_playing, View.VISIBLE);
		}
	}

	/**
	 * Each view getter looks the view up on first use and caches it; the text getters also set the
	 * Helvetica typeface once at that point.
	 */
	private ImageView getStationSplashImage() {
		if (stationSplashImage == null) {
			stationSplashImage = (ImageView) findViewById(R.id.splash_image);
		}
		return stationSplashImage;
	}

	/**
	 * Shares the splash_text view id with getSplashText but caches into its own field, and only
	 * this getter applies the typeface.
	 */
	private TextView getSplashTextPrimary() {
		if (splashTextPrimary == null) {
			splashTextPrimary = (TextView) findViewById(R.id.splash_text);
			splashTextPrimary.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
		}
		return splashTextPrimary;
	}

	private TextView getSplashTextSecondary() {
		if (splashTextSecondary == null) {
			splashTextSecondary = (TextView) findViewById(R.id.splash_text2);
			splashTextSecondary.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
		}
		return splashTextSecondary;
	}

	private TextView getTextViewCounting() {
		if (textViewCounting == null) {
			textViewCounting = (TextView) findViewById(R.id.splash_countdown);
			textViewCounting.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
		}
		return textViewCounting;
	}

	private TextView getTextViewVersion() {
		if (textViewVersion == null) {
			textViewVersion = (TextView) findViewById(R.id.version);
			textViewVersion.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
		}
		return textViewVersion;
	}

	protected void hideStationSplash() {
		handler.post(new Runnable() {

			@Override
			public void run() {

			}
		});
	}

	/**
	 * The touch handler splits the measured width with integer division. With width 300, x below
	 * 100 opens genres, 100 to 200 opens cities and above 200 opens near me. A touch exactly on
	 * 100 or 200 matches no branch and returns false, so the event is not consumed.
	 */
	private void setupTabs() {
		ImageView tabView = (ImageView) findViewById(R.id.tabs);

		// the tab image is split into three equal parts: genre, city, near me
		tabView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {

				int width = v.getMeasuredWidth();

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (event.getX() < width / 3) {
						setGenreTab();
						return true;
					} else if (event.getX() > width / 3 && event.getX() < width * 2 / 3) {
						setCityTab();
						return true;
					} else if (event.getX() > width * 2 / 3) {
						openNearMe();
						return true;
					}
				}
				return false;
			}
		});

	}

	/**
	 * Only touches on the right half of the favorites image act; on the left half the handler
	 * returns false so the event continues to other handlers.
	 */
	private void setupFavoritesButton() {
		ImageView favoritesView = (ImageView) findViewById(R.id.favorites);
		favoritesView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {

				final int width = v.getMeasuredWidth();
				boolean result = false;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (event.getX() > width / 2) {
						openFavorites();
						result = true;
					}
				}
				return result;
			}
		});

	}

	/**
	 * Fires the favorites request for the current station and language, then opens the playlist
	 * screen with a fixed content id.
	 */
	protected void openFavorites() {
		MirabexHttpUtils.getFavorites(Kernel.get().getStationId(), Kernel.get().getLanguage());
		Intent intent = new Intent();
		intent.setClass(context, com.mirabex.uv.PlaylistActivity.class);
		intent.putExtra("contentId", 1017);
		context.startActivity(intent);
	}

	/**
	 * Switches the tab image, installs the location-permission delegate before asking for a
	 * location, then fills the list with nearby stations once a location, or null, arrives.
	 */
	protected void openNearMe() {

		if (is960x540()) {
			currentTabDrawable = R.drawable.tab3_big;
		} else {
			currentTabDrawable = R.drawable.tab3;
		}

		ImageView tabView = (ImageView) findViewById(R.id.tabs);

		if (is960x540()) {
			tabView.setImageResource(R.drawable.tab3_big);
		} else {
			tabView.setImageResource(R.drawable.tab3);
		}

		Kernel.get().getLocationProvider().setAllowLocationDeletage(getAllowLocationDelegate());
		getLocationIfPossible(new LocationReceiver() {

			// Later deliveries from the location provider are dropped, so the list adapter is
			// built and fetched only once per tab tap.
			boolean received = false;

			public void gotLocation(final Location location, LocationPair locationPair) {

				if (received) {
					return;
				}

				received = true;

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs through the handler so the adapter and ListView are touched on the
						// UI thread.
						PlainListAdapterImpl<EmptySingleEntity, Station> adapter = getStationsAdapter(location);

						ListView listView = (ListView) findViewById(R.id.list);
						listView.setAdapter(adapter);

						// With a location the fetch's request listener takes over the progress
						// dialog; without one the dialog from getLocationIfPossible is dismissed
						// here and the list stays empty.
						if (location != null) {
							adapter.fetch();
						} else {
							hideProgressDialog();
						}
					}
				});

			}
		});

	}

	/**
	 * A null location becomes coordinates 0,0 for the data accessor. The common request listener
	 * ties the fetch to the shared progress dialog.
	 */
	private PlainListAdapterImpl<EmptySingleEntity, Station> getStationsAdapter(Location location) {
		DataAccessor<EmptySingleEntity, Station> dataAccessor = new StationsForGPSDataAccessor(location == null ? 0 : location.getLatitude(),
				location != null ? location.getLongitude() : 0);
		PlainListAdapterImpl<EmptySingleEntity, Station> adapter = new PlainListAdapterImpl<EmptySingleEntity, Station>(this, new EmptyItemCreator(this),
				new StationListItemCreator(this), dataAccessor, EmptySingleEntity.template, Station.template);
		adapter.setRequestListener(createCommonRequestListener());
		return adapter;
	}

	protected void showProgressDialog() {
		showProgressDialog(R.string.loading_please_wait);
	}

	/**
	 * Clearing the field makes the next showProgressDialog build a fresh dialog, since a dismissed
	 * one is not reused.
	 */
	protected void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Every request outcome, success or error, ends by hiding the dialog, so a failed fetch never
	 * leaves the spinner up.
	 */
	private RequestListener createCommonRequestListener() {
		return new RequestListener() {

			@Override
			public void onRequestStart() {
				showProgressDialog();
			}

			@Override
			public void onRequestComplete() {
				hideProgressDialog();
			}

			@Override
			public void onError(String errorDescription, Throwable cause) {
				hideProgressDialog();
			}
		};
	}

	/**
	 * Reuses any dialog already showing and swaps its message, so the finding-location dialog
	 * turns into the loading dialog when the stations fetch starts.
	 */
	protected void showProgressDialog(int messageId) {
		ProgressDialog progressDialog = getProgressDialog();
		progressDialog.setMessage(getString(messageId));
		progressDialog.show();
	}

	/**
	 * Created lazily and cancelable, so the user can dismiss it with back while a request is
	 * pending.
	 */
	protected ProgressDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(getString(R.string.loading_please_wait));
		}
		return progressDialog;
	}

	/**
	 * Shows the location progress dialog first, then forwards whatever the provider delivers,
	 * including null, to the caller's receiver.
	 */
	private void getLocationIfPossible(final LocationReceiver locationReceiver) {
		showProgressDialog(R.string.finding_your_location);
		Kernel.get().getLocationProvider().getLocation(new LocationReceiver() {
			public void gotLocation(Location location, LocationPair locationPair) {
				if (location == null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
				locationReceiver.gotLocation(location, locationPair);
			}
		});
	}

	private AllowLocationDelegate getAllowLocationDelegate() {
		return new AllowLocationDelegate() {
			public void showEnableGPSDialog(Runnable enabled, Runnable nonEnabled) {
				if (Kernel.get().getUserDoesNotWantEnableGPS()) {
					nonEnabled.run();
				} else {
					nonEnabled.run();
				}
			}

			// The dialog is built through the handler so it is shown on the UI thread. OK stores
			// GPS as enabled and runs allowed; Don't allow stores it as disabled. Cancelling by
			// back or outside touch runs disallowed without storing a choice.
			public void showDialog(final Runnable allowed, final Runnable disallowed) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(ChannelMain.this).setMessage(R.string.use_your_current_location_message)
								.setPositiveButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Kernel.get().setGPSEnabled(true);
										allowed.run();
									}
								})
								.setNegativeButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Kernel.get().setGPSEnabled(false);
										disallowed.run();
									}
								}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										disallowed.run();
									}
								}).show();
					}
				});
			}
		};
	}

	/**
	 * True for 960x540 in either orientation; each call logs both screen dimensions.
	 */
	private boolean is960x540() {
		LogFactory.get().i(ChannelMain.class, "h = " + Integer.toString(Kernel.get().getScreenHeight()));
		LogFactory.get().i(ChannelMain.class, "w = " + Integer.toString(Kernel.get().getScreenWidth()));
		return (Kernel.get().getScreenHeight() == 960 && Kernel.get().getScreenWidth() == 540) ? true : (Kernel.get().getScreenHeight() == 540 && Kernel.get()
				.getScreenWidth() == 960) ? true : false;
	}

	/**
	 * Records the tab's drawable id for saved state before swapping the image. A new genre adapter
	 * is built and fetched from the Kernel's station list on every call.
	 */
	protected void setGenreTab() {
		if (is960x540()) {
			currentTabDrawable = R.drawable.tab1_big;
		} else {
			currentTabDrawable = R.drawable.tab1;
		}

		ImageView tabView = (ImageView) findViewById(R.id.tabs);
		if (is960x540()) {
			tabView.setImageResource(R.drawable.tab1_big);
		} else {
			tabView.setImageResource(R.drawable.tab1);
		}

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(getGenresAdapter());
	}

	/**
	 * Same sequence as the genre tab, with the city drawables and a city-grouped adapter over the
	 * Kernel's stations.
	 */
	protected void setCityTab() {
		if (is960x540()) {
			currentTabDrawable = R.drawable.tab2_big;
		} else {
			currentTabDrawable = R.drawable.tab2;
		}

		ImageView tabView = (ImageView) findViewById(R.id.tabs);
		if (is960x540()) {
			tabView.setImageResource(R.drawable.tab2_big);
		} else {
			tabView.setImageResource(R.drawable.tab2);
		}

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(getCityAdapter());
	}

	/**
	 * The English and Spanish buttons pass the codes eng and spa, which setLocale maps to the es
	 * and en locales.
	 */
	private void setupLanguageLayout() {
		final ViewGroup langaugeLayout = (ViewGroup) findViewById(R.id.language_root);

		langaugeLayout.findViewById(R.id.english).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectLanguage("eng");
			}
		});
		langaugeLayout.findViewById(R.id.spanish).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectLanguage("spa");
			}
		});
	}

	/**
	 * Sets the locale, saves the language in the Kernel and refreshes the localized images before
	 * the language panel animates away.
	 */
	protected void selectLanguage(String language) {
		if (!languageSelected) {
			languageSelected = true;
			setLocale(language);
			Kernel.get().setLanguage(language);

			updateLangauge();

			Animation disapearAnimation = AnimationUtils.loadAnimation(this, R.anim.langauge_close);

			final View langaugeRoot = findViewById(R.id.language_root);

			disapearAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Posting defers removing the panel until after the animation callback has
					// returned, rather than detaching the view from inside its own animation end.
					handler.post(new Runnable() {

						@Override
						public void run() {
							ViewGroup viewGroup = (ViewGroup) langaugeRoot.getParent();
							viewGroup.removeView(langaugeRoot);
						}
					});
				}
			});

			langaugeRoot.startAnimation(disapearAnimation);
		}
	}

	/**
	 * Each image is cleared before its resource is set again. Without that, ImageView skips
	 * setting a resource id it already holds, and the drawable would not be re-resolved for the
	 * new locale.
	 */
	private void updateLangauge() {
		viewContainer.setImageDrawable(R.id.favorites, null);
		if (is960x540()) {
			viewContainer.setImageResource(R.id.favorites, R.drawable.stations_selected_big);
		} else {
			viewContainer.setImageResource(R.id.favorites, R.drawable.stations_selected);
		}

		viewContainer.setImageDrawable(R.id.tabs, null);
		// Reapplies whichever tab drawable is current, so the selected tab survives the language
		// switch.
		viewContainer.setImageResource(R.id.tabs, currentTabDrawable);

		viewContainer.setImageDrawable(R.id.now_playing, null);
		viewContainer.setImageResource(R.id.now_playing, R.drawable.hdr_now_playing_btn_en);

		((ListView) findViewById(R.id.list)).invalidateViews();

	}

	/**
	 * spa in any letter case selects Spanish; every other code falls back to English. Both the JVM
	 * default locale and the base context's resource configuration are updated, so later string
	 * and drawable lookups use it.
	 */
	private void setLocale(String lang) {
		String languageToLoad;

		if ("spa".equalsIgnoreCase(lang)) {
			languageToLoad = "es";
		} else {
			languageToLoad = "en";
		}

		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	/**
	 * Returns a positive number when v1 is newer, negative when older and zero when equal. For
	 * 2.10 against 2.9, the parts 2 and 10 against 2 and 9 first differ at index 1, giving 10 - 9
	 * = 1. For 2.3 against 2.3.0 the shared parts match, so the lengths decide: 2 - 3 = -1. Any
	 * part that fails to parse counts as 0.
	 */
	public int compareVersions(String v1, String v2) {
		v1 = prepareVersionString(v1);
		v2 = prepareVersionString(v2);

		LogFactory.get().i(ChannelMain.class, v1);
		LogFactory.get().i(ChannelMain.class, v2);

		String[] versionParts1 = v1.split("\\.");
		String[] versionParts2 = v2.split("\\.");

		int[] versionArray1 = new int[versionParts1.length];
		int[] versionArray2 = new int[versionParts2.length];

		for (int i = 0; i < versionParts1.length; i++) {
			try {
				versionArray1[i] = Integer.parseInt(versionParts1[i]);
			} catch (Exception e) {
				LogFactory.get().e(ChannelMain.class, "can't parse version item", e);
				versionArray1[i] = 0;
			}
		}

		for (int i = 0; i < versionParts2.length; i++) {
			try {
				versionArray2[i] = Integer.parseInt(versionParts2[i]);
			} catch (Exception e) {
				LogFactory.get().e(ChannelMain.class, "can't parse version item", e);
				versionArray2[i] = 0;
			}
		}

		LogFactory.get().i(ChannelMain.class, versionParts1[0] + "x" + versionParts2[0]);

		// Only the overlapping parts are compared; when they all match, the version with more
		// parts counts as newer.
		for (int i = 0; i < Math.min(versionParts1.length, versionParts2.length); i++) {
			if (versionArray1[i] != versionArray2[i]) {
				return (versionArray1[i] - versionArray2[i]);
			}
		}
		return (versionParts1.length - versionParts2.length);
	}

	/**
	 * Turns the word markers, spaces and dashes into dot separators so that only numeric parts
	 * remain to split, for example 2.3-1 becomes 2.3.1.
	 */
	private String prepareVersionString(String version) {
		version = version.replace("beta", ".-2.").replace("build", ".-1.").replace(" ", ".").replace("-", ".");
		// collapse repeated dots
		for (int i = 1; i < 1000; i++) {
			version = version.replace("..", ".");
		}
		return version;
	}

	/**
	 * Continues straight away on the calling thread when the server reports no version or a
	 * version that is not newer. Otherwise a non-cancelable dialog offers the update. With
	 * cancel-update 0 the user may decline; any other value leaves only the update button, which
	 * finishes this screen and opens the update URL.
	 */
	private void checkAppVersion(final MasterProfile profile, final Runnable continuation) {
		String serverVersion = profile.getAppVersion();
		String localVersion = Kernel.get().getAppVersion();
		if (serverVersion != null && compareVersions(serverVersion, localVersion) > 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(profile.getAppUpdateText()).setCancelable(false);
			if (profile.getCancelUpdate() == 0) {
				builder.setPositiveButton(R.string.new_version_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
						String url = profile.getAppUpdateUrl();
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				builder.setNegativeButton(R.string.new_version_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Declining runs the continuation on a new thread rather than on the UI
						// thread that delivers the click.
						new Thread(continuation).start();
					}
				});
			} else {
				builder.setPositiveButton(R.string.force_new_version_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
						String url = profile.getAppUpdateUrl();
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
			}
			// The builder is created on the calling thread but the dialog is built and shown
			// through the handler, on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		} else {
			continuation.run();
		}
	}

	/**
	 * Starts the startup chain: master profile, then the version check, then navigation button
	 * images, and finally onStationProfileRetrived once every image has loaded.
	 */
	private void getChannelInfo() {
		// retrieve info about us
		
		MirabexHttpUtils.getMasterProfile(Kernel.get().getStationId(), Kernel.get().getLanguage(), new SingleAsyncCallback<MasterProfile>(MasterProfile.template) {
			@Override
			public void onError(String message, Throwable exception) {
				onNetworkError(message, exception);
			}

			@Override
			public void onResult(final MasterProfile result) {
				Runnable runnable = new Runnable() {
					public void run() {
						MirabexHttpUtils.getNavigation(result.getNavigationUrl(), Kernel.get().getLanguage(),
								new ListAsyncCallback<EmptySingleEntity, NavigationController>(EmptySingleEntity.template, NavigationController.template) {

									@Override
									public void onResult(EmptySingleEntity parameters, List<NavigationController> resultSet) {
										// Only the first navigation entry is read, so the result
										// must contain at least one.
										int count = resultSet.get(0).getNavigationButtonDatas().size();

										// Each button contributes three images: enabled, disabled
										// and focused. Two buttons give a countdown of 6. With
										// zero buttons no load starts, so the count never reaches
										// zero through the delegate and onStationProfileRetrived
										// is not called.
										countImagesForNavigation = count * 3;

										BitmapLazyLoader.ILoadDrawableDelegate delegate = new BitmapLazyLoader.ILoadDrawableDelegate() {
											public void loaded(Drawable d) {
												// Locking on the activity keeps concurrent load
												// callbacks from losing a decrement, so exactly one
												// of them sees zero and moves on.
												synchronized (ChannelMain.this) {
													countImagesForNavigation--;
													if (countImagesForNavigation == 0) {
														onStationProfileRetrived(result);
													}
												}
											}
										};

										for (int i = 0; i < count; i++) {
											NavigationButtonData item = resultSet.get(0).getNavigationButtonDatas().get(i);
											{
												Kernel.get().getBitmapLazyLoader()
														.loadDrawableAsync(item.getClearedEnabledName(), item.getClearedEnabledName(), item.getEnabledMD5(),
																item.getEnabledURL(), delegate, handler);
											}
											{
												Kernel.get()
														.getBitmapLazyLoader()
														.loadDrawableAsync(item.getClearedDisabledName(), item.getClearedDisabledName(), item.getDisabledMD5(),
																item.getDisabledURL(), delegate, handler);
											}
											{
												Kernel.get().getBitmapLazyLoader()
														.loadDrawableAsync(item.getClearedFocusedName(), item.getClearedFocusedName(), item.getFocusedMD5(),
																item.getFocusedURL(), delegate, handler);
											}
										}
									}

									@Override
									public void onError(String message, Throwable exception) {
									}

								});
					}
				};
				checkAppVersion(result, runnable);
			}
		});
	}

	/**
	 * Stores the profile in the Kernel and enables playback. It then requests the station list and
	 * counts down icon loads before moving on to stationImagesAreLoaded.
	 */
	protected void onStationProfileRetrived(final MasterProfile profile) {

		Kernel.get().setProfile(profile);
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshTitle();
			}
		});
		canPlay = true;

		countdownTime = profile.getSplashDuration();

		MirabexHttpUtils.getStations(new ListAsyncCallback<EmptySingleEntity, Station>(EmptySingleEntity.template, Station.template) {

			@Override
			public void onError(String message, Throwable exception) {
				onNetworkError(message, exception);
			}

			@Override
			public void onResult(EmptySingleEntity parameters, final List<Station> resultSet) {

				// Counts one icon per station; with an empty list no load starts and the later
				// steps are not reached.
				countImagesForStations = resultSet.size();
				int count = countImagesForStations;
				BitmapLazyLoader.ILoadDrawableDelegate delegate = new BitmapLazyLoader.ILoadDrawableDelegate() {
					public void loaded(Drawable d) {

						// Skips counting once onDestroy has run, so a destroyed screen never
						// proceeds to the profile image stage.
						if (closed) {
							return;
						}

						synchronized (ChannelMain.this) {
							countImagesForStations--;
							if (countImagesForStations == 0) {
								stationImagesAreLoaded(profile, resultSet);
							}
						}
					}
				};

				for (int i = 0; i < count; i++) {
					Kernel.get().getBitmapLazyLoader().loadDrawableAsync(resultSet.get(i).getClearedIcon(), resultSet.get(i).getClearedIcon(),
							resultSet.get(i).getIconMd5(), resultSet.get(i).getIcon(), delegate, handler);
				}
			}

		});

		// This broadcast goes out as soon as the stations request is issued, not after it
		// completes.
		Intent intent = new Intent("com.mirabex.broadcastInit");
		sendBroadcast(intent);
	}

	/**
	 * Loads the logo, live background and navigation background, then applies them, stores the
	 * stations, shows the genre tab and hands the profile and a StationLoadLogic to the splash
	 * controller.
	 */
	private void stationImagesAreLoaded(final MasterProfile profile, final List<Station> stations) {

		imagesToLoad = 3;

		BitmapLazyLoader.ILoadDrawableDelegate delegate = new BitmapLazyLoader.ILoadDrawableDelegate() {
			public void loaded(Drawable d) {
				synchronized (ChannelMain.this) {
					imagesToLoad--;
					if (imagesToLoad == 0) {
						setLogoAndBackground();
						onStationsLoaded(stations);
						splashController.setState(SplashController.DISAPPEAR_LOADED);
						splashController.setStationProfile(profile);
						StationProfileMaster stationProfileMaster = profile.getStationProfileMaster();
						StationLoadLogic stationLoadLogic = new StationLoadLogic(stationProfileMaster, activity);
						splashController.setStationProfileMaster(stationProfileMaster);
						splashController.setStationLoadLogic(stationLoadLogic);
					}
				}
			}
		};

		bitmapLazyLoader.loadDrawableAsync("logo", profile.getLogoMd5(), profile.getLogoUrl(), delegate, null);
		bitmapLazyLoader.loadDrawableAsync("live_background", profile.getMainBackgroundMd5(), profile.getMainBackgroundUrl(), delegate, null);
		bitmapLazyLoader.loadDrawableAsync("navigation_background", profile.getListBackgroundMd5(), profile.getListBackgroundUrl(), delegate, null);
	}

	/**
	 * Requests the same cache keys again, this time with the handler, and places the drawables on
	 * both the language screen and the main screen.
	 */
	protected void setLogoAndBackground() {
		bitmapLazyLoader.loadDrawableAsync("logo", Kernel.get().getProfile().getLogoMd5(), Kernel.get().getProfile().getLogoUrl(),
				new BitmapLazyLoader.ILoadDrawableDelegate() {
					public void loaded(Drawable d) {
						viewContainer.setImageDrawable(R.id.lang_logo_title, d);
						viewContainer.setImageDrawable(R.id.logo_title, d);
					}
				}, handler);

		bitmapLazyLoader.loadDrawableAsync("live_background", Kernel.get().getProfile().getMainBackgroundMd5(), Kernel.get().getProfile()
				.getMainBackgroundUrl(), new BitmapLazyLoader.ILoadDrawableDelegate() {
			public void loaded(Drawable d) {
				viewContainer.setBackgroundDrawable(R.id.main_root, d);
				viewContainer.setBackgroundDrawable(R.id.lang_background, d);
			}
		}, handler);
	}

	/**
	 * The Kernel must hold the stations before the posted tab setup runs, because the genre
	 * adapter reads them from there.
	 */
	protected void onStationsLoaded(final List<Station> stations) {
		Kernel.get().setStations(stations);
		handler.post(new Runnable() {
			@Override
			public void run() {
				setGenreTab();
				setupListHandler();
			}
		});
	}

	/**
	 * Groups the Kernel's current stations by genre and fetches right away, before the adapter is
	 * attached to the list.
	 */
	private ListAdapter getGenresAdapter() {
		DataAccessor<EmptySingleEntity, Station> dataAccessor = new GenresDataAccessor(Kernel.get().getStations());
		PlainListAdapterImpl<EmptySingleEntity, Station> adapter = new PlainListAdapterImpl<EmptySingleEntity, Station>(this, new EmptyItemCreator(this),
				new GenreListItemCreator(this), dataAccessor, EmptySingleEntity.template, Station.template);
		adapter.fetch();
		return adapter;
	}

	private ListAdapter getCityAdapter() {
		DataAccessor<EmptySingleEntity, Station> dataAccessor = new CityDataAccessor(Kernel.get().getStations());
		PlainListAdapterImpl<EmptySingleEntity, Station> adapter = new PlainListAdapterImpl<EmptySingleEntity, Station>(this, new EmptyItemCreator(this),
				new CityListItemCreator(this), dataAccessor, EmptySingleEntity.template, Station.template);
		adapter.fetch();
		return adapter;
	}

	/**
	 * Logs the error, then on the UI thread hides the progress bar, moves the splash controller to
	 * its error state and shows the two failure strings.
	 */
	protected void onNetworkError(String message, Throwable exception) {

		LogFactory.get().e(ChannelMain.class, message, exception);

		handler.post(new Runnable() {
			@Override
			public void run() {
				// This screen runs no splash of its own; a hosted SplashActivity shows the failure.
				if (splashController == null) {
					return;
				}
				getProgressBar().setVisibility(View.GONE);
				splashController.setState(SplashController.NETWORK_ERROR);
				getSplashText().setText(R.string.start_app_failed);
				// The bottom padding is 40 dp converted to pixels, for example 80 px at density
				// 2.0.
				getSplashText().setPadding(0, 0, 0, (int) (getResources().getDisplayMetrics().density * 40));
				getSplashText().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				viewContainer.setText(R.id.splash_text2, R.string.start_app_failed2);
				viewContainer.setVisibility(R.id.splash_text2, View.VISIBLE);
			}
		});
	}

	protected void onNavigationRetrived(NavigationControl navigationControl, List<NavigationButtonData> resultSet) {

		handler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	public void setIgnoreSliderSelectionEvent(boolean ignoreSliderSelectionEvent) {
		this.ignoreSliderSelectionEvent = ignoreSliderSelectionEvent;
	}

	public boolean isIgnoreSliderSelectionEvent() {
		return ignoreSliderSelectionEvent;
	}

	private void startSlider() {
		radioScreenController.start("http://dev1.streaming.example/ws/getSliderMaster.php?sid=1021&station_grp_id=23&s_content=main&playlist_id=5897c8b78ad4&poll=136&scrn=32x48&did=ip320&uid=88888&app_ver=2.3&lat=&lon=&msg_fmt=json&lang=eng&car=&mcc=&mnc=&misocc=&sess=");
	}

	private void prepareTextSwitchers(ViewGroup slider) {
		((TextSwitcher) slider.findViewById(R.id.line1)).setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView textView = new TextView(ChannelMain.this);
				textView.setTextAppearance(ChannelMain.this, R.style.SliderLine1);
				return textView;
			}
		});

		((TextSwitcher) slider.findViewById(R.id.line2)).setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView textView = new TextView(ChannelMain.this);
				textView.setTextAppearance(ChannelMain.this, R.style.SliderLine2);
				return textView;
			}
		});
	}

	/**
	 * Returning false leaves the exit to the confirmation dialog, so dispatchKeyEvent consumes the
	 * back press.
	 */
	@Override
	protected boolean onExiting() {
		exitDialog();
		return false;
	}

	/**
	 * A result of 2334 from the activity started in onCreate finishes this screen too; any other
	 * result leaves it open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 2334) {
			finish();
		}
	}

	/**
	 * Confirming tells the splash to close through a broadcast and then finishes; the cancel
	 * button has no listener and only dismisses the dialog.
	 */
	public void exitDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.exit_message).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent("com.mirabex.univision.broadcastCloseSplash");
				sendBroadcast(intent);
				finish();
			}
		}).setNegativeButton(R.string.cancel_button, null).show();
	}

	@Override
	protected int getExtendedActivityLayoutId() {
		return R.layout.mainscreen_stationlist;
	}

	public ProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.splash_progress);
		}
		return progressBar;
	}

	public TextView getSplashCountdown() {
		if (splashCountdown == null) {
			splashCountdown = (TextView) findViewById(R.id.splash_countdown);
		}
		return splashCountdown;
	}

	public TextView getSplashText() {
		if (splashText == null) {
			splashText = (TextView) findViewById(R.id.splash_text);
		}
		return splashText;
	}

	public ImageView getLoadedSplash() {
		if (loadedSplash == null) {
			loadedSplash = (ImageView) findViewById(R.id.loaded_splash_image);
		}
		return loadedSplash;
	}

	/**
	 * When this instance is finishing for a restart, nothing in the body runs. Otherwise the
	 * now-playing button is refreshed, the overlay resumes, and RadioActivity is reopened without
	 * animation if it was the current screen.
	 */
	@Override
	protected void onResume() {
		if (!closeActivity) {
			super.onResume();

			setupNowPlayning();

			if (overlayController != null) {
				overlayController.resume();
			}

			if (Kernel.get().getCurrentIsRadioActivity()) {
				Intent intent = new Intent(context, RadioActivity.class);
				intent.putExtra("contentUrl", Kernel.get().getProfile().getSliderUrl());
				intent.putExtra("startRadio", false);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(intent);
			}
		}

	}

	/**
	 * The overlay is paused before the base class pauses.
	 */
	@Override
	protected void onPause() {
		if (overlayController != null) {
			overlayController.pause();
		}
		super.onPause();
	}

	/**
	 * Setting closed first stops pending icon-load callbacks. The teardown is skipped for an
	 * instance that finished itself in onCreate, because it already released its receiver, and
	 * unregistering the same receiver twice throws.
	 */
	@Override
	protected void onDestroy() {
		closed = true;

		if (!closeActivity) {
			if (splashController != null) {
				splashController.cancel();
				splashController = null;
			}

			if (overlayController != null) {
				overlayController.stop();
				overlayController = null;
			}
			if (countownTimer != null) {
				countownTimer.cancel();
			}

			if (radioScreenController != null) {
				radioScreenController.stop();
				radioScreenController = null;
			}
			// This must be the same receiver instance that was registered, which the cached getter
			// guarantees.
			unregisterReceiver(getBroadcastReceiver());

			Kernel.get().getMediaServiceAccessor().onDestroy();

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LogFactory.get().w(ChannelMain.class, "", e);
			}

			// Clearing the running flag lets the next launch skip the restart branch in onCreate.
			Kernel.get().setRunnedInstance(false);
			Kernel.finish();

			HttpUtils.stopProccessingAllRequest();
		}
		super.onDestroy();
	}

	/**
	 * Built once, so every registration uses the same set of splash, base, navigation and language
	 * actions.
	 */
	public IntentFilter getIntentFilter() {
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction("com.mirabex.broadcastBaseErr");
			intentFilter.addAction("com.mirabex.broadcastBaseLoaded");
			intentFilter.addAction("com.mirabex.univision.navigationCommand");
			intentFilter.addAction("com.mirabex.univision.langauge_changed");
			intentFilter.addAction("com.mirabex.univision.broadcastSplashFinish");
			intentFilter.addAction("com.mirabex.univision.broadcastExitBySplash");
		}
		return intentFilter;
	}

	@Override
	protected int getContentViewId() {
		return R.id.contentViewLayout;
	}

	/**
	 * The media accessor is called on its own thread, so the UI thread does not wait on the
	 * player. Failures there are logged.
	 */
	protected void stopRadio() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Kernel.get().getMediaServiceAccessor().stop();
				} catch (Exception e) {
					LogFactory.get().e(this.getClass(), "", e);
				}
			}
		}).start();
	}

	/**
	 * Starts the Kernel's channel stream on a new thread, off the UI thread.
	 */
	protected void playRadio() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Kernel.get().getMediaServiceAccessor().play(Kernel.get().getChannelStreamUrl());
			}
		}).start();
	}

	/**
	 * Stops and drops the overlay and resets the first-song flag, so the next song is treated as
	 * the first again.
	 */
	public void resetOverlayContainer() {
		if (overlayController != null) {
			overlayController.stop();
			overlayController = null;
		}
		firstSong = true;
	}

	/**
	 * Cached so that registerReceiver and both unregisterReceiver calls use one instance.
	 */
	private BroadcastReceiver getBroadcastReceiver() {
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					// Handled apart from the chain below, so a language change never blocks the
					// other action checks.
					if ("com.mirabex.univision.langauge_changed".equals(action)) {
						updateLangauge();
					}

					if ("com.mirabex.broadcastBaseLoaded".equals(action)) {

					} else if ("com.mirabex.univision.broadcastSplashFinish".equals(action)) {
						hideStationSplash();
						onStationsLoaded(Kernel.get().getStations());
					} else if ("com.mirabex.univision.broadcastExitBySplash".equals(action)) {
						ChannelMain.this.finish();
					} else if ("com.mirabex.broadcastBaseErr".equals(action)) {
						onNetworkError("", new RuntimeException("Could not load base"));
					} else if ("com.mirabex.univision.navigationCommand".equals(action)) {
						Kernel.get().handleNavigationCommand(intent.getStringExtra("navigationCommandName"), intent.getStringExtra("navigationCommandService"));
					} else if ("com.mirabex.MediaPlayerService.Buffering".equals(action) || "com.mirabex.MediaPlayerService.BufferingCLib".equals(action)) {
						startBufferingAnimation();
						viewContainer.setVisibility(R.id.play_button_image, View.INVISIBLE);
						viewContainer.setVisibility(R.id.stop_button_image, View.VISIBLE);
						getPlayAnimationsChain().startAnimation();
					} else if ("com.mirabex.MediaPlayerService.Start".equals(action) || "com.mirabex.MediaPlayerService.StartCLib".equals(action)) {
						stopBufferingAnimation();
						viewContainer.setVisibility(R.id.play_button_image, View.INVISIBLE);
						viewContainer.setVisibility(R.id.stop_button_image, View.VISIBLE);
						getPlayAnimationsChain().startAnimation();
					} else if ("com.mirabex.MediaPlayerService.Stop".equals(action) || "com.mirabex.MediaPlayerService.StopCLib".equals(action)) {
						stopBufferingAnimation();
						viewContainer.setVisibility(R.id.play_button_image, View.VISIBLE);
						viewContainer.setVisibility(R.id.stop_button_image, View.INVISIBLE);
						getStopAnimationsChain().startAnimation();
					} else if ("com.mirabex.MediaPlayerService.BufferingStateChanged".equals(action)) {
						// Both amounts must be present and stored as Long extras, since they are
						// cast to Long before being passed on.
						if (intent.getExtras().containsKey("targetAmount") && intent.getExtras().containsKey("loadedAmount")) {
							long targetAmount = (Long) intent.getExtras().get("targetAmount");
							long loadedAmount = (Long) intent.getExtras().get("loadedAmount");
							updateBufferState(targetAmount, loadedAmount);
						}
					}
				}
			};
		}

		return broadcastReceiver;
	}

	protected void updateBufferState(long targetAmount, long loadedAmount) {
	}

	private Animation getBufferingAnimation() {
		return Animations.getRotateAnimation(2000);
	}

	/**
	 * Looked up once and dimmed to alpha 150 of 255 at that time.
	 */
	public View getBufferingImageView() {
		if (bufferingImageView == null) {
			bufferingImageView = (ImageView) findViewById(R.id.buffering_button_image);
			bufferingImageView.setAlpha(150);
		}
		return bufferingImageView;
	}

	/**
	 * Starts the rotation only when none is attached, so repeated buffering broadcasts do not
	 * restart it; clearAnimation in stopBufferingAnimation detaches it so the next buffering
	 * starts a new one.
	 */
	private void startBufferingAnimation() {
		if (getBufferingImageView().getAnimation() == null) {
			getBufferingImageView().startAnimation(getBufferingAnimation());
		}
	}

	protected void stopBufferingAnimation() {
		getBufferingImageView().clearAnimation();
	}

	/**
	 * Ignored until canPlay is set by the profile step; the media state is read at tap time.
	 */
	protected void handlePlayButtonClick() {
		if (canPlay) {
			int state = Kernel.get().getMediaServiceAccessor().state();

			// Stopped starts playback; playing and buffering both stop it; any other state is ignored.
			if (state == MediaPlayerService.STATE_STOPPED) {
				playRadio();
			} else if (state == MediaPlayerService.STATE_PLAYING) {
				stopRadio();
			} else if (state == MediaPlayerService.STATE_BUFFERING) {
				stopRadio();
			}
		}
	}

	/**
	 * Built once around the stop button, which becomes visible when playback starts or buffers.
	 */
	public AnimationsChain getPlayAnimationsChain() {
		if (playAnimationsChain == null) {
			List<AnimationItem> animationItems = new ArrayList<AnimationItem>();
			animationItems.add(new AnimationItem(getStopImageView(), Animations.getAlphaZoomAnimation(800, true, .5f, .99f)));
			playAnimationsChain = new AnimationsChain(animationItems, null);
		}
		return playAnimationsChain;
	}

	/**
	 * Built once around the play button, which becomes visible when playback stops.
	 */
	public AnimationsChain getStopAnimationsChain() {
		if (stopAnimationsChain == null) {
			List<AnimationItem> animationItems = new ArrayList<AnimationItem>();
			animationItems.add(new AnimationItem(getPlayImageView(), Animations.getAlphaZoomAnimation(800, true, .5f, .99f)));
			stopAnimationsChain = new AnimationsChain(animationItems, null);
		}
		return stopAnimationsChain;
	}

	private View getPlayImageView() {
		if (playImageView == null) {
			playImageView = findViewById(R.id.play_button_image);
		}
		return playImageView;
	}

	public View getStopImageView() {
		if (stopImageView == null) {
			stopImageView = findViewById(R.id.stop_button_image);
		}
		return stopImageView;
	}

	/**
	 * Created lazily with one song-change listener attached at creation.
	 */
	public AutomaticSongFetcher getSongFetcher() {
		if (songFetcher == null) {

			songFetcher = new AutomaticSongFetcher();
			songFetcher.addSongChangeListener(new SongChangeListener() {
				public void onSongChange(Song newSong) {
				}
			});
		}
		return songFetcher;
	}

	public void refreshLiveBackground() {
	}

	public void refreshTitle() {
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public void showLoadingStation() {
		handler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	private void showCantReceiveLocation() {
		new AlertDialog.Builder(this).setTitle(R.string.cant_retrieve_current_location_header).setMessage(R.string.cant_retrieve_current_location_message)
				.setPositiveButton(R.string.cant_retrieve_current_location_ok_button, null).setCancelable(true).show();
	}

	/**
	 * The adapter is read at click time, so clicks follow whichever tab's adapter is currently
	 * set.
	 */
	private void setupListHandler() {
		((ListView) findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// unwrap the list adapter until the section adapter is reached
				Adapter adapter = ((ListView) findViewById(R.id.list)).getAdapter();
				while (!(adapter instanceof SectionAdapter)) {
					if (!(adapter instanceof WrapperListAdapter)) {
						// No SectionAdapter anywhere in the wrapper chain means the click is
						// ignored.
						return;
					}
					adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
				}
				((SectionAdapter) adapter).performClick(view);
			}
		});
	}
}
