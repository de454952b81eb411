/*
 * Builds one list screen whose look, data and buttons all depend on the integer "contentId" intent
 * extra, with "contentUrl" and a few name extras as input. Each screen branch adds its header and
 * footer views, creates a SectionAdapter over a data accessor and passes it to fetchData, which
 * attaches it to the shared ListView and starts loading. Request listeners show and hide one
 * shared progress dialog, and the paged variants also drive a "more" button in a footer. Several
 * screens give the options button an edit mode that collects marked and unmarked rows, sends tag
 * or team add and delete requests, evicts caches and then refetches. The teams screens slide in
 * and out with animations and call back into a hosting PlaylistActivity, and a receiver registered
 * in onCreate and removed in onDestroy refreshes labels on a language change or finishes on a
 * close request.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.mirabex.location.AllowLocationDelegate;
import com.mirabex.location.LocationPair;
import com.mirabex.location.LocationReceiver;
import com.mirabex.univision.RadioActivity;
import com.mirabex.univision.list.accessors.FavoritesDataAccessor;
import com.mirabex.univision.list.accessors.PodcastDataAccessor;
import com.mirabex.univision.list.accessors.PodcastEpisodeDataAccessor;
import com.mirabex.univision.list.accessors.RecentlyPlayedDataAccessor;
import com.mirabex.univision.list.accessors.StationsByParameterDataAccessor;
import com.mirabex.univision.list.accessors.VideoDataAccessor;
import com.mirabex.univision.list.items.PodcastEpisodeListItemCreator;
import com.mirabex.univision.list.items.PodcastListItemCreator;
import com.mirabex.univision.list.items.RecentlyPlayedListItemCreator;
import com.mirabex.univision.list.items.StationListItemCreator;
import com.mirabex.univision.list.items.VideoListItemCreator;
import com.mirabex.univision.model.Podcast;
import com.mirabex.univision.model.PodcastEpisode;
import com.mirabex.univision.model.PodcastEpisodeHeader;
import com.mirabex.univision.model.PodcastHeader;
import com.mirabex.univision.model.RecentlyPlayed;
import com.mirabex.univision.model.RecentlyPlayedHeader;
import com.mirabex.univision.model.Station;
import com.mirabex.univision.model.Video;
import com.mirabex.univision.model.VideoHeader;
import com.mirabex.utils.AsyncResult;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.Pair;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.App;
import com.mirabex.uv.api.CachingListHeader;
import com.mirabex.uv.api.EmptyListEntity;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.EspnMySports;
import com.mirabex.uv.api.EspnMyTeams;
import com.mirabex.uv.api.Login;
import com.mirabex.uv.api.MyFavorite;
import com.mirabex.uv.api.MyTeams;
import com.mirabex.uv.api.MyTeamsFull;
import com.mirabex.uv.api.PodcastSubitem;
import com.mirabex.uv.api.PodcastSubitemCachingListHeader;
import com.mirabex.uv.api.Search;
import com.mirabex.uv.api.Stations;
import com.mirabex.uv.api.TabsPodcast;
import com.mirabex.uv.api.Twitter;
import com.mirabex.uv.api.TwitterCachingListHeader;
import com.mirabex.uv.controller.Kernel;
import com.mirabex.uv.list.DataFetcher;
import com.mirabex.uv.list.EditablePlainListAdapter;
import com.mirabex.uv.list.EditableSectionAdapterWrapper;
import com.mirabex.uv.list.MyFavoriteAdapter;
import com.mirabex.uv.list.MyTeamsAdapter;
import com.mirabex.uv.list.MyTeamsEmptyAdapter;
import com.mirabex.uv.list.PlainListAdapterImpl;
import com.mirabex.uv.list.ReturnSomethingSectionAdapterWrapper;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.StationsListAdapter;
import com.mirabex.uv.list.SwitchSectionAdapterWrapper;
import com.mirabex.uv.list.accessors.AppsDataAccessor;
import com.mirabex.uv.list.accessors.EspnSportsDataAccessor;
import com.mirabex.uv.list.accessors.EspnTeamsDataAccessor;
import com.mirabex.uv.list.accessors.MyFavoriteDataAccessor;
import com.mirabex.uv.list.accessors.MyTeamsDataAccessor;
import com.mirabex.uv.list.accessors.MyTeamsEditDataAccessor;
import com.mirabex.uv.list.accessors.PodcastsDataAccessor;
import com.mirabex.uv.list.accessors.SearchDataAccessor;
import com.mirabex.uv.list.accessors.StationsDataAccessor;
import com.mirabex.uv.list.accessors.SubPodcastsDataAccessor;
import com.mirabex.uv.list.accessors.TwitterDataAccessor;
import com.mirabex.uv.list.items.AppsListItemCreator;
import com.mirabex.uv.list.items.EmptyItemCreator;
import com.mirabex.uv.list.items.EspnSportsListItemCreator;
import com.mirabex.uv.list.items.EspnTeamsListItemCreator;
import com.mirabex.uv.list.items.MyFavoriteHeaderItemCreator;
import com.mirabex.uv.list.items.MyFavoriteListItemCreator;
import com.mirabex.uv.list.items.MyTeamsEditListItemCreator;
import com.mirabex.uv.list.items.MyTeamsHeaderItemCreator;
import com.mirabex.uv.list.items.MyTeamsListItemCreator;
import com.mirabex.uv.list.items.PodcastsListItem;
import com.mirabex.uv.list.items.PodcastsListItemCreator;
import com.mirabex.uv.list.items.PodcastsSubListItemCreator;
import com.mirabex.uv.list.items.SearchListItemCreator;
import com.mirabex.uv.list.items.StationsListItemCreator;
import com.mirabex.uv.list.items.TwitterListItemCreator;
import com.norvazo.api.IAsyncCallback;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageCache;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.LayoutUtils;
import com.norvazo.utils.StringUtils;
import com.norvazo.utils.animation.AnimationEndAdapter;
import com.norvazo.utils.animation.AnimationItem;
import com.norvazo.utils.animation.AnimationsChain;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.norvazo.widget.extended.ResponsibleForClose;
import com.norvazo.widget.list.DataAccessor;
import com.norvazo.widget.list.RequestListener;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistActivity extends BaseExtendedActivity implements
		ResponsibleForClose {
	protected static final String LOGIN_ACTIVITY_ID = "login-activity";
	/**
	 * Delay in milliseconds before internalIsMyTeamsAuthenticated sends the login request again
	 * after a failed attempt.
	 */
	private static final int LOGIN_RETRY_TIMEOUT = 500;
	private static final String MYTEAMS_SETTINGS_ACTIVITY_ID = "myteams.settings.activity";
	/**
	 * Errors are counted from zero and compared with "greater than", so failures one to five each
	 * schedule a retry and the sixth gives up: six login requests at most per check.
	 */
	protected static final int MAX_LOGIN_ERROR_COUNT = 5;
	private ListView listView;
	private ViewContainer viewContainer;
	private View titleBar;
	private ProgressDialog progressDialog;
	/**
	 * Created only once a location answer arrives in initScreenForStations; the stations tab
	 * listeners and the options button read it, so they must not fire before that posted setup has
	 * run.
	 */
	private StationsListAdapter<Stations> stationsAdapter;
	private Handler handler;
	private View stationsFooter;
	private View stationsHeader;
	private TextView titleBarText;
	private View footer;
	private Button fetchNextButton;
	/**
	 * Shared by every updateSubPodcastHeaderImage call, which reads the loaded bitmap back out of
	 * it rather than receiving it directly.
	 */
	private ImageCache<String> subPodcastHeaderImageCache = new ImageCache<String>();
	private View subpodcastHeader;
	/**
	 * Posted to the handler after each successful request by both request listeners; the 1014
	 * branch uses it to fill the episode header and the 1025 branch to react to an empty list, and
	 * null means nothing extra happens.
	 */
	protected Runnable updateHeaderListener = null;
	private IntentFilter intentFilter;
	private BroadcastReceiver broadcostReceiver;
	private Context context;
	/**
	 * True from onCreate until onDestroy; the add-to-favorites result checks it before showing a
	 * dialog, because that network answer can arrive after the activity is gone.
	 */
	private Boolean isActivityOpened;
	private Activity currentActivity;
	private View myTeamsSettingsFooter;
	private View myTeamsSettingsHeader;
	private View myFavoritesHeader;
	/**
	 * Wraps myFavoritesPartAdapter and can be switched to myTeamsPartAdapter; the list shows
	 * whichever part it currently points to.
	 */
	private SwitchSectionAdapterWrapper myFavoritesAdapter;
	private EditableSectionAdapterWrapper<MyFavorite, EmptyListEntity, MyFavorite> myFavoritesPartAdapter;
	/**
	 * True while the favorites part is shown; it decides what the options button does and what
	 * label updateMyFavoritesEditButton gives it.
	 */
	private boolean myFavoritesFavoritesOpened;
	/**
	 * Makes the teams part fetch only the first time it is opened; returnToMyTeamsList clears it
	 * after evicting the teams cache so the next open reloads.
	 */
	private boolean myTeamsFeatched = false;
	private SectionAdapter<MyTeamsFull, EmptyListEntity> myTeamsPartAdapter;
	private EditableSectionAdapterWrapper<EmptySingleEntity, MyTeams, MyTeams> myTeamsEditAdapter;
	/**
	 * Caches a successful login check so later checks answer true at once without a request;
	 * returnToMyFavoritesTab(true) clears it.
	 */
	private boolean myTeamsLogged = false;
	private View searchFooter;
	private View searchHeader;
	private SectionAdapter<EmptySingleEntity, Search> searchAdapter;
	private SearchDataAccessor searchAccessor;
	/**
	 * Counts failed login requests within one isMyTeamsAuthenticated call and is reset to zero at
	 * its start.
	 */
	private int loginErrorsCount;
	/**
	 * Read from the intent in onCreate; a missing extra gives 0, which matches no case in any
	 * switch, so that screen gets the default background and back button and no list.
	 */
	private int contentId;
	private String contentData;
	private View podcastEpisodeHeader;
	private View espnTeamSportFooter;
	private View favoritesHeader;
	private PodcastsDataAccessor podcastAccessor;
	private EditablePlainListAdapter<CachingListHeader, Podcast, Podcast> podcastAdapter;
	/**
	 * Guards closeEditMyTeamsActivity so repeated back presses or closeActivity calls start the
	 * close animation and the parent callback only once.
	 */
	private boolean closePressed;
	private PlainListAdapterImpl<PodcastEpisodeHeader, PodcastEpisode> podcastEpisodeAdapter;
	/**
	 * Kept in a field because the 1025 header listener reads its row count after loading finishes.
	 */
	private SectionAdapter<?, ?> videoAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before anything else; a branch of initScreenWithData may set it again for this
		// screen.
		updateHeaderListener = null;
		super.onCreate(savedInstanceState);
		handler = new Handler();
		context = this;

		isActivityOpened = true;

		// The container wraps the window's decor view so later calls can address views by id; the
		// stations image is cleared and then set to the big variant only on 960x540 screens.
		viewContainer = new ViewContainer(this.getWindow().getDecorView());
		viewContainer.setImageDrawable(R.id.stations, null);
		if (is960x540()) {
			viewContainer.setImageResource(R.id.stations,
					R.drawable.favorites_selected_big);
		} else {
			viewContainer.setImageResource(R.id.stations,
					R.drawable.favorites_selected);
		}

		// The root stays hidden until onAppears decides when to show it: at once for most screens,
		// after the sliding animation for 1019.
		viewContainer.setVisibility(R.id.root, View.GONE);

		// getBroadcostRecevier hands back the same instance on every call, which is what lets
		// onDestroy unregister the exact receiver registered here.
		registerReceiver(getBroadcostRecevier(), getIntentFilter());

		Intent intent = getIntent();

		contentId = intent.getIntExtra("contentId", 0);
		contentData = intent.getStringExtra("contentUrl");

		// Order matters: the screen and its views are configured first, closePressed is reset, and
		// onAppears runs last so the root only becomes visible once everything is in place.
		initBackground(contentId, contentData);

		currentActivity = this;
		initScreenWithData(contentId, contentData);
		initBackButton(contentId, contentData);

		closePressed = false;
		onAppears(contentId, contentData);
	}

	/**
	 * Loads the list background asynchronously by key, checksum and URL taken from the profile,
	 * passing the activity's handler along; when the drawable arrives it is set as the background
	 * of the playlist view.
	 */
	protected void setBackground() {
		Kernel.get()
				.getBitmapLazyLoader()
				.loadDrawableAsync(
						"navigation_background",
						Kernel.get().getProfile().getListBackgroundMd5(),
						Kernel.get().getProfile().getListBackgroundUrl(),
						new BitmapLazyLoader.ILoadDrawableDelegate() {

							@Override
							public void loaded(Drawable result) {
								viewContainer
										.setBackgroundDrawable(
												R.id.playlist,
												result);
							}
						}, handler);
	}

	/**
	 * Decides how the hidden root becomes visible; the 1019 animation is posted so it starts after
	 * onCreate has returned rather than inside it.
	 */
	private void onAppears(int contentId, String contentData) {
		switch (contentId) {
		case 1019:
			// my teams settings screen slides in instead of showing at once
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					getMyTeamsSettingsOpenAnimationChain().startAnimation();
				}
			});
			break;
		default:
			viewContainer.setVisibility(R.id.root, View.VISIBLE);
			break;
		}
	}

	/**
	 * Builds the slide-in chain for the root; the chain itself posts VISIBLE when the animation
	 * starts, and this end callback sets VISIBLE again once it has finished.
	 */
	private AnimationsChain getMyTeamsSettingsOpenAnimationChain() {
		return getSlidingOpenAnimationChain(viewContainer.getView(R.id.root),
					new AnimationEndAdapter() {

						@Override
						public void onAnimationEnd(Animation animation) {
							viewContainer.getView(R.id.root).setVisibility(
									View.VISIBLE);
						}
					});
	}

	/**
	 * Builds the slide-out chain; the given runnable runs directly in the end callback, while the
	 * chain's hiding of the root is posted and therefore happens afterwards.
	 */
	private AnimationsChain getMyTeamsSettingsCloseAnimationChain(final Runnable runnable) {
			return getSlidingCloseAnimationChain(viewContainer.getView(R.id.root),
					new AnimationEndAdapter() {
						@Override
						public void onAnimationStart(Animation animation) {
							super.onAnimationStart(animation);
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							runnable.run();
						}
					});
	}

	/**
	 * All other content ids get the downloaded list background through setBackground instead of a
	 * fixed colour.
	 */
	private void initBackground(int contentId, String contentData) {
		switch (contentId) {
		// my teams screens use a plain dark background
		case 1019:
		case 1020:
		case 1021:
			viewContainer.setBackgroundColor(R.id.playlist,
					Color.parseColor("#444444"));
			break;

		default:
			setBackground();
			break;
		}
	}

	/**
	 * Created lazily and reused; an action other than the two tested strings is ignored, and the
	 * actions match those added in getIntentFilter.
	 */
	private BroadcastReceiver getBroadcostRecevier() {
		if (broadcostReceiver == null) {
			broadcostReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							"com.mirabex.univision.langauge_changed"))
						updateLanguage();
					else if (intent.getAction().equals(
							"com.mirabex.univision.close_station_list"))
						finish();
				}
			};
		}
		return broadcostReceiver;
	}

	/**
	 * True only for an exact 960 by 540 size in either orientation, for example height 960 and
	 * width 540, or height 540 and width 960; a 960 by 600 screen gives false. Both sizes are
	 * logged on every call.
	 */
	private boolean is960x540() {
		LogFactory.get().i(ChannelMain.class,
				"h = " + Integer.toString(Kernel.get().getScreenHeight()));
		LogFactory.get().i(ChannelMain.class,
				"w = " + Integer.toString(Kernel.get().getScreenWidth()));
		return (Kernel.get().getScreenHeight() == 960 && Kernel.get()
				.getScreenWidth() == 540)
				|| (Kernel.get().getScreenHeight() == 540 && Kernel.get()
						.getScreenWidth() == 960);
	}

	/**
	 * Runs on the language broadcast; for 1022 the title is chosen again from "contentNameSpa"
	 * when the Kernel language is "spa" in any case, otherwise from "contentName", and for 1017
	 * the title and stations image are set again.
	 */
	protected void updateLanguage() {
		if (contentId == 1022) {
			getTitleBarText().setText("");
			if ("spa".equalsIgnoreCase(Kernel.get().getLanguage()))
				getTitleBarText().setText(
						getIntent().getStringExtra("contentNameSpa"));
			else
				getTitleBarText().setText(
						getIntent().getStringExtra("contentName"));
		}
		if (contentId == 1017) {
			getTitleBarText().setText("");
			getTitleBarText().setText(R.string.title_myFavorites);
		}
		if (contentId == 1017) {
			viewContainer.setImageDrawable(R.id.stations, null);
			if (is960x540()) {
				viewContainer.setImageResource(R.id.stations,
						R.drawable.favorites_selected_big);
			} else {
				viewContainer.setImageResource(R.id.stations,
						R.drawable.favorites_selected);
			}
		}
		// Applied on every screen, including those whose options button shows an Edit or Delete
		// label.
		viewContainer.setBackgroundColor(R.id.options_button, Color.BLACK);
		viewContainer.setBackgroundResource(R.id.options_button,
				R.drawable.hdr_now_playing_btn_en);
	}

	/**
	 * setupNowPlaying runs before super.onResume so the options button is in its final state when
	 * the screen comes back.
	 */
	@Override
	protected void onResume() {
		setupNowPlaying();
		super.onResume();
	}

	/**
	 * For 1017, 1022 and 1023 the options button loses its text and is shown or made invisible by
	 * the Kernel flag; INVISIBLE keeps its space in the title bar.
	 */
	private void setupNowPlaying() {
		switch (contentId) {
		// favorites, genre and city listings show the "now playing" button
		case 1017:
		case 1022:
		case 1023:
			viewContainer.setText(R.id.options_button, "");
			if (Kernel.get().isDoesNotShowNowPlaying())
				viewContainer.setVisibility(R.id.options_button, View.INVISIBLE);
			else
				viewContainer.setVisibility(R.id.options_button, View.VISIBLE);
			viewContainer.setBackgroundResource(R.id.options_button,
					R.drawable.hdr_now_playing_btn_en);
			break;
		default:
			// Other screens keep the options button as they set it (hidden, or their own Edit or
			// Delete button), also when they resume.
			break;
		}
		// The click handler opens RadioActivity with the profile's slider URL as "contentUrl" and
		// "startRadio" set to false.
		viewContainer.firstTimeSetOnClickListener(R.id.options_button,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PlaylistActivity.this,
								RadioActivity.class);
						intent.putExtra("contentUrl", Kernel.get()
								.getProfile().getSliderUrl());
						intent.putExtra("startRadio", false);
						startActivity(intent);
					}
				});
	}

	/**
	 * One lazily built filter carrying both actions that the receiver tests for.
	 */
	private IntentFilter getIntentFilter() {
		if (intentFilter == null) {
			intentFilter = new IntentFilter(
					"com.mirabex.univision.close_station_list");
			intentFilter.addAction(
					"com.mirabex.univision.langauge_changed");
		}
		return intentFilter;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(getBroadcostRecevier());
		// Clears the location delegate that initScreenForStations installs, so the provider no
		// longer refers to this activity's dialog code.
		Kernel.get().getLocationProvider().setAllowLocationDeletage(null);
		isActivityOpened = false;
		super.onDestroy();
	}

	private void initScreenWithData(int contentId, String data) {
		LogFactory.get().i(PlaylistActivity.class, data == null ? "<null>" : data);
		// Hides the options button and resets it to the plain background at 14 sp; branches that
		// need it show it again.
		resetOptionsButton();
		switch (contentId) {
		case 1002:
			// In each branch headers and footers are added before fetchData, which calls
			// setAdapter; on older platform versions ListView rejects header views added after an
			// adapter is set.
			fetchData(getTwitterAdapter(data));
			getTitleBarText().setText(R.string.title_twitter);
			break;
		case 1011:
			fetchData(getAppsAdapter(data));
			getTitleBarText().setText(R.string.title_apps);
			break;
		case 1012:
			fetchData(getPodcastAdapter(data));
			getTitleBarText().setText(R.string.title_podcasts);
			break;
		case 1013:
			showPodcastsEditButton(contentId);
			fetchData(getShowsPodcastsAdapter(data, contentId));
			getTitleBarText().setText(R.string.title_shows);
			break;
		case 1014:
			// Final local so the header runnable and its background thread can capture it.
			final String contentImageUrl = getIntent().getStringExtra("contentImageUrl");
			// After each successful load the header text is taken from the adapter's header line,
			// the image view is tagged with the URL, and the bitmap is downloaded on a new thread
			// and set back on the main thread.
			updateHeaderListener = new Runnable() {

				@Override
				public void run() {
					PodcastEpisodeHeader header = podcastEpisodeAdapter.getHeader();
					((TextView) getPodcastEpisodeHeader().findViewById(R.id.text)).setText(header.getLine1());
					getPodcastEpisodeHeader().findViewById(R.id.image).setTag(contentImageUrl);
					new Thread(new Runnable() {

						@Override
						public void run() {
							final Bitmap bitmap = ImageUtils
									.getImageBitmap(contentImageUrl);
							handler.post(new Runnable() {

								@Override
								public void run() {
									// The tag check skips a bitmap whose URL no longer matches the
									// image view's tag, so an older download cannot overwrite a
									// newer one.
									if(contentImageUrl.equals(getPodcastEpisodeHeader().findViewById(R.id.image).getTag()))
										((ImageView) getPodcastEpisodeHeader()
											.findViewById(R.id.image))
											.setImageBitmap(bitmap);
								}
							});
						}
					}).start();
				}
			};
			
			// The episode header goes in before fetchData sets the adapter, so the header runnable
			// finds it already in the list.
			addPodcastEpisodeHeader();
			fetchData(getPodcastEpisodeAdapter(data));
			getTitleBarText().setText(getIntent().getStringExtra("contentName"));
			break;
		case 1015:
			addSearchHeader();
			addSearchFooter();
			// The search list is attached and fetched at once, before any text has been entered;
			// the Enter key in the header refetches it with the typed text.
			fetchData(getSearchAdapter());
			getTitleBarText().setText(R.string.title_search);
			break;
		case 1016:
			initScreenForStations(data);
			break;
		case 1017:
			addFavoritesHeader();
			// contentData is passed as the URL argument; getFavoritesAdapter builds its list from
			// the Kernel station list.
			fetchData(getFavoritesAdapter(contentData));
			getTitleBarText().setText(R.string.title_myFavorites);
			setupNowPlaying();
			break;
		case 1019:
			// The edit button, header and footer are set up before getMyTeamsEditAdapter, whose
			// adapter starts in edit mode right away.
			initMyTeamsEditButton();
			initMyTeamsSettingsHeader();
			initMyTeamsSettingsFooter();
			getListView().setDivider(getResources().getDrawable(R.drawable.transparent));
			fetchData(getMyTeamsEditAdapter());
			getTitleBarText().setText(R.string.title_myteams_edit);
			break;
		case 1020:
			getListView().setDivider(getResources().getDrawable(R.drawable.transparent));
			// The footer is added with isSelectable false, so taps on it do not reach the item
			// click listener.
			getListView().addFooterView(getEspnTeamSportFooter(), null, false);
			fetchData(getEspnSportsAdapter());
			getTitleBarText().setText(R.string.title_possible_teams);
			break;
		case 1021:
			getListView().setDivider(getResources().getDrawable(R.drawable.transparent));
			getListView().addFooterView(getEspnTeamSportFooter(), null, false);
			fetchData(getEspnTeamsAdapter(contentData));
			getTitleBarText().setText(getIntent().getStringExtra("contentName"));
			break;
		case 1022:
			// Same language choice as in updateLanguage, so the title matches after a later
			// language broadcast.
			if ("spa".equalsIgnoreCase(Kernel.get().getLanguage()))
				getTitleBarText().setText(
						getIntent().getStringExtra("contentNameSpa"));
			else
				getTitleBarText().setText(
						getIntent().getStringExtra("contentName"));
			fetchData(getStationByParameterAdapterForGenres(data));
			setupNowPlaying();
			break;
		case 1023:
			// The title is contentData itself, which is also the value the cities adapter filters
			// by.
			getTitleBarText().setText(contentData);
			fetchData(getStationByParameterAdapterForCities(data));
			setupNowPlaying();
			break;
		case 1024:
			// The paged footer is added selectable and starts hidden; the paged request listener
			// shows it once more rows are available.
			getListView().addFooterView(getFooter(), null, true);
			fetchData(getRecentlyPlayedAdapter(data));
			getTitleBarText().setText(R.string.title_recently_played);
			break;
		case 1025:
			// After each successful load the check is posted once more; when the video adapter has
			// no rows a non-cancelable dialog appears whose OK button finishes the activity.
			updateHeaderListener = new Runnable() {

				@Override
				public void run() {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							LogFactory.get().i(PlaylistActivity.class,	Integer.toString(videoAdapter.getCount()));
							if (videoAdapter.getCount() == 0) {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setMessage(
										getResources().getString(
												R.string.no_video_message))
										.setCancelable(false);
								builder.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					});
				}
			};

			getListView().addFooterView(getFooter(), null, true);
			fetchData(getVideoAdapter(data));
			getTitleBarText().setText(R.string.title_video);
			break;
		}
	}

	private void addFavoritesHeader() {
		// The stations image acts as a button on this screen; see the touch rule below.
		findViewById(R.id.stations).setVisibility(View.VISIBLE);
		findViewById(R.id.stations).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				int width = v.getMeasuredWidth();
				// Only a press in the left half finishes and consumes the event; with a measured
				// width of 200, x 80 is below 100 and closes the screen, while x 150 returns false
				// and the touch passes on.
				if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() < width/2) {
					finish();
					result = true;
				}
				return result;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Result from the 1020 screen started by the teams footer's add button.
		case 1020:
			// a team was picked, add it and reload the list
			if (resultCode == RESULT_OK) {
				// The progress dialog is posted, and the refetch is posted from the request
				// callback, so both run on the main thread.
				this.handler.post(new Runnable() {
					
					@Override
					public void run() {
						showProgressDialog();
					}
				});
				// The picked item's id is read from "contentItemId" and sent with the Kernel
				// cookies; the list is refetched only when the add request's runnable runs.
				String composerParam = data.getStringExtra("contentItemId");
				MirabexHttpUtils.myTeamsAddTeam(composerParam, Kernel.get().getCookies(), new Runnable() {
					
					@Override
					public void run() {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								myTeamsEditAdapter.fetch();
							}
						});
					}
				});
			}
			break;
		case 1021:
			// The result is handed on unchanged to the screen that started this one; on OK this
			// screen also finishes, so the pick travels back through each open screen.
			setResult(resultCode, data);
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		}

	}

	/**
	 * The footer is inflated once and reused; its user-name text is filled from a template with
	 * the stored login each time this runs.
	 */
	private void initMyTeamsSettingsFooter() {
		if (myTeamsSettingsFooter == null)
			myTeamsSettingsFooter = LayoutUtils.loadLayout(this,
					R.layout.my_teams_edit_footer);
		((TextView)myTeamsSettingsFooter.findViewById(R.id.user_name)).setText(getString(R.string.myteams_settings_username_template, Kernel.get().getMyEspnLogin()));
		myTeamsSettingsFooter.findViewById(R.id.add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PlaylistActivity.this,
								PlaylistActivity.class);
						intent.putExtra("contentId", 1020);
						startActivityForResult(intent, 1020);
					}
				});
		// Tapping the user name clears the stored login and password, slides the screen out, and
		// then asks the hosting PlaylistActivity to show its favorites tab with a forced logout,
		// so this screen must be hosted inside a PlaylistActivity parent.
		myTeamsSettingsFooter.findViewById(R.id.user_name).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Kernel.get().setMyTeamsLogin("");
				Kernel.get().setMyTeamsPassword("");
				getMyTeamsSettingsCloseAnimationChain(new Runnable() {
					
					@Override
					public void run() {
						((PlaylistActivity)getParent()).returnToMyFavoritesTab(true);
					}
				}).startAnimation();
			}
		});
		// Added as a non-selectable footer, so its own buttons handle taps instead of the list's
		// item click listener.
		getListView().addFooterView(myTeamsSettingsFooter, null, false);
	}

	private void initMyTeamsSettingsHeader() {
		if (myTeamsSettingsHeader == null)
			myTeamsSettingsHeader = LayoutUtils.loadLayout(this,
					R.layout.my_teams_edit_header);
		getListView().addHeaderView(myTeamsSettingsHeader, null, false);
	}

	/**
	 * Installs the delegate that shows location prompts, then asks for a location; the list setup
	 * happens only after an answer, which may carry a null location.
	 */
	private void initScreenForStations(final String data) {
		getTitleBarText().setText(R.string.title_stations);
		Kernel.get().getLocationProvider().setAllowLocationDeletage(getAllowLocationDelegate());
		getLocationIfPossible(new LocationReceiver() {

			boolean received = false;

			@Override
			public void gotLocation(final Location location, LocationPair loc) {
				// The flag keeps the setup to a single run even if the provider reports more than
				// one location.
				if(!received){
					received = true; 
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Order inside the posted setup: footer and edit button first, then
							// the adapter, then the header, whose init calls setFilter on the
							// adapter, then the button label, which also reads the adapter, and
							// fetchData last.
							addStationsFooter();
							initStationsEditButton();
						    stationsAdapter = getStationsAdapter(data, location);
						    initStationsHeader();
						    updateStationsEditButton();
						    fetchData(stationsAdapter);
						}
					});
				}
			}
		});
	}
	
	private View getSearchFooter() {
		if (searchFooter == null)
			searchFooter = LayoutUtils.loadLayout(this, R.layout.search_footer);
		return searchFooter;
	}
	
	/**
	 * The search header is inflated once; its Enter handler copies the typed text into
	 * searchAccessor, hides the keyboard and the footer hint lines, and refetches.
	 */
	private View getSearchHeader() {
		if (searchHeader == null) {
			searchHeader = LayoutUtils.loadLayout(this,
					R.layout.search_textedit);
			final EditText textEdit = (EditText) searchHeader
					.findViewById(R.id.edit);
			textEdit.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode,
						KeyEvent event) {
					boolean result;

					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						searchAccessor.setSearchText(textEdit.getText()
								.toString());
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
						hideSearchFooter();
						fetchData(searchAdapter);
						result = true;
					} else
						result = false;
					// Only Enter is consumed; every other key returns false so the text field
					// still receives it.
					return result;
				}
			});

		}
		return searchHeader;
	}
	
	private View getPodcastEpisodeHeader() {
		if (podcastEpisodeHeader == null)
			podcastEpisodeHeader = LayoutUtils.loadLayout(this,
					R.layout.univision_podcast_episode_header);
		return podcastEpisodeHeader;
	}
	
	private View getStationsFooter() {
		if (stationsFooter == null)
			stationsFooter = LayoutUtils.loadLayout(this, R.layout.stations_footer);
		return stationsFooter;
	}
	
	/**
	 * The two tab buttons act as a pair: a tap does something only when the other button is
	 * checked, then unchecks it and changes the adapter's filter.
	 */
	private View getStationsHeader() {
		if (stationsHeader == null) {
			stationsHeader = LayoutUtils.loadLayout(this, R.layout.stations_tabs);
			stationsHeader.findViewById(R.id.favorites_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CompoundButton justListButton = (CompoundButton) getStationsHeader().findViewById(R.id.just_list_button);
					if (justListButton.isChecked()) {
						justListButton.setChecked(false);
						// Favorites tab: filter on, and updateStationsEditButton shows the Edit
						// label and the footer lines.
						stationsAdapter.setFilter(true);
						updateStationsEditButton();
					}
				}
			});
			stationsHeader.findViewById(R.id.just_list_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CompoundButton favoritesButton = (CompoundButton) getStationsHeader().findViewById(R.id.favorites_button);
					if (favoritesButton.isChecked() ) {
						favoritesButton.setChecked(false);
						// Just-list tab: filter off and any unconfirmed edit is dropped, so
						// updateStationsEditButton hides the options button.
						stationsAdapter.setFilter(false);
						stationsAdapter.resetEditMode();
						updateStationsEditButton();
					}
				}
			});
		}
		return stationsHeader;
	}
	
	/**
	 * Puts the favorites tab in its checked state and records that the favorites part is open.
	 */
	private void initMyFavoritesHeader() {
		CompoundButton justListButton = (CompoundButton) getMyFavoritesHeader().findViewById(R.id.just_list_button);
		CompoundButton favoritesButton = (CompoundButton) getMyFavoritesHeader().findViewById(R.id.favorites_button);
		favoritesButton.setChecked(true);
		justListButton.setChecked(false);
		myFavoritesFavoritesOpened = true;
	}
	
	/**
	 * Inflated once; the favorites tab reopens the favorites part and the list tab starts the
	 * login check before the teams part is shown.
	 */
	private View getMyFavoritesHeader() {
		if (myFavoritesHeader == null) {
			myFavoritesHeader = LayoutUtils.loadLayout(this, R.layout.myfavorites_tabs);
			myFavoritesHeader.findViewById(R.id.favorites_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CompoundButton justListButton = (CompoundButton) getMyFavoritesHeader().findViewById(R.id.just_list_button);
					if (justListButton.isChecked()) {
						openMyFavoritesTab();
					}
				}
			});
			myFavoritesHeader.findViewById(R.id.just_list_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CompoundButton favoritesButton = (CompoundButton) getMyFavoritesHeader().findViewById(R.id.favorites_button);
					if (favoritesButton.isChecked() ) {
						prepareToOpenMyTeamsTab();
					}
				}

			});
		}
		return myFavoritesHeader;
	}
	
	private View getEspnTeamSportFooter() {
		if (espnTeamSportFooter == null)
			espnTeamSportFooter = LayoutUtils.loadLayout(this, R.layout.espn_team_sport_footer);
		return espnTeamSportFooter;
	}
	
	/**
	 * Leaving the favorites part first unchecks its tab and resets the options button, which also
	 * drops any favorites edit mode; the login result is posted to the main thread and leads
	 * either to the login screen or to the teams tab.
	 */
	protected void prepareToOpenMyTeamsTab() {
		CompoundButton favoritesButton = (CompoundButton) getMyFavoritesHeader().findViewById(R.id.favorites_button);
		favoritesButton.setChecked(false);
		myFavoritesFavoritesOpened = false;
		updateMyFavoritesEditButton();
		isMyTeamsAuthenticated(new AsyncResult<Boolean>() {

			@Override
			public void onResult(final Boolean result) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (!result) {
							Intent intent = new Intent();
							intent.setClass(PlaylistActivity.this,
									LoginActivity.class);
							launchActivity(LOGIN_ACTIVITY_ID, intent);
						} else {
							openMyTeamsTab();
						}
					}

				});
			}

		});
	}
	
	/**
	 * Resets the error count so every check gets its full number of retries.
	 */
	protected void isMyTeamsAuthenticated(final AsyncResult<Boolean> result) {
		this.loginErrorsCount = 0;
		internalIsMyTeamsAuthenticated(result);
	}

	/**
	 * Three outcomes: a cached login answers true at once, an empty stored login or password
	 * answers false without any request, and otherwise a login request runs behind the progress
	 * dialog.
	 */
	protected void internalIsMyTeamsAuthenticated(final AsyncResult<Boolean> result) {
		if(myTeamsLogged) {
			result.onResult(true);
		} else {
			
			String login = Kernel.get().getMyEspnLogin();
			String password = Kernel.get().getMyEspnPassword();
			if(StringUtils.isEmpty(login) || StringUtils.isEmpty(password)) {
				result.onResult(false);
			} else {
				showProgressDialog(R.string.check_login_please_wait);
				SingleAsyncCallback<Login> callback = new SingleAsyncCallback<Login>(Login.template) {
		
					@Override
					public void onError(String errorMessage, Throwable exception) {
						// The counter is shared across retries of one check; each retry is posted
						// with the delay and calls this method again, which shows the dialog
						// again.
						loginErrorsCount++;
						if(loginErrorsCount > MAX_LOGIN_ERROR_COUNT) {
							hideProgressDialog();
							LogFactory.get().e(PlaylistActivity.class, "Can't check myTeams login (errorsCount = " + loginErrorsCount + ").", exception);
							result.onResult(false);
						} else {
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									internalIsMyTeamsAuthenticated(result);
								}
							}, LOGIN_RETRY_TIMEOUT);
							LogFactory.get().e(PlaylistActivity.class, "Can't check myTeams login. Re-trying", exception);
						}
					}
		
					@Override
					public void onResult(Login loginResult) {
						hideProgressDialog();
						// The server's answer is cached; a false answer is not cached as true, so
						// the next check sends another request.
						myTeamsLogged = loginResult.isLogged();
						result.onResult(myTeamsLogged);
					}
				};
				MirabexHttpUtils.myTeamsLogin(login, password, callback);
			}
		}
	}

	private void addSearchHeader() {
		View header = getSearchHeader();
		getListView().addHeaderView(header, null, false);
	}
	
	private void addPodcastEpisodeHeader() {
		View header = getPodcastEpisodeHeader();
		getListView().addHeaderView(header, null, false);
	}
	
	private void addSearchFooter() {
		View footer = getSearchFooter();
		getListView().addFooterView(footer, null, false);
		// The hint lines are shown when the footer is added and hidden again by hideSearchFooter
		// once a search runs.
		footer.findViewById(R.id.line1).setVisibility(View.VISIBLE);
		footer.findViewById(R.id.line2).setVisibility(View.VISIBLE);
	}
	
	private void addStationsFooter() {
		View footer = getStationsFooter();
		getListView().addFooterView(footer, null, false);
		footer.findViewById(R.id.line1).setVisibility(View.VISIBLE);
		footer.findViewById(R.id.line2).setVisibility(View.VISIBLE);
	}

	private void hideSearchFooter() {
		View footer = getSearchFooter();
		// INVISIBLE rather than GONE, so the footer keeps its height after a search.
		footer.findViewById(R.id.line1).setVisibility(View.INVISIBLE);
		footer.findViewById(R.id.line2).setVisibility(View.INVISIBLE);
	}


	private void showPodcastsEditButton(int contentId) {
	}

	/**
	 * Turns the options button into an add-to-favorites button for one item; the request is tagged
	 * with the profile's station id, the item id and the current time.
	 */
	private void showAddToFavoritesButton(final String mediaType, final String itemId) {
		viewContainer.setVisibility(R.id.options_button, View.VISIBLE);
        viewContainer.setText(R.id.options_button, R.string.favorites_add_episode_button);
        viewContainer.setTextSize(R.id.options_button, 18);
        viewContainer.setOnClickListener(R.id.options_button,
                new View.OnClickListener() {
                    public void onClick(View v) {
            			int kindOfOperation = MirabexHttpUtils.TAG_PODCAST; // Add podcast episode to favorite
            			// Both sides are upper-cased, so the match ignores case: "Show" or "SHOW"
            			// choose the show tag, and null or any other value keeps the podcast tag.
            			if (mediaType != null && mediaType.toUpperCase().equals("show".toUpperCase())) {
            	        	kindOfOperation = MirabexHttpUtils.TAG_SHOW;
            	        }
                        MirabexHttpUtils.setTag(Kernel.get().getProfile().getStationId(), itemId,
                        		kindOfOperation, new Date(),
                                new IAsyncCallback() {
                                    @Override
                                    public void onResult(final String result) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                int messageId;
                                                // On success the favorites cache and the show or
                                                // podcast list cache are evicted, matching the tag
                                                // kind chosen on click, so later lists reload.
                                                if (MirabexHttpUtils.isSetTagSuccesful(result)) {
                                                    messageId = R.string.info_fav_added_message;
                                                    MirabexHttpUtils.evictMyFavoritesCache();
                                        			if (mediaType != null && mediaType.toUpperCase().equals("show".toUpperCase())) {
                                        				MirabexHttpUtils.evictShowListCache();
                                        			} else {
                                        				MirabexHttpUtils.evictPodcastListCache();
                                        			}
                                                } else
                                                    messageId = R.string.info_fav_add_failed_message;
                                                // The dialog needs a live activity; once onDestroy
                                                // has run only a log line is written.
                                                if(isActivityOpened){
                                                    new AlertDialog.Builder(PlaylistActivity.this).setMessage(messageId)
                                                        .setCancelable(true)
                                                        .setNeutralButton(R.string.info_fav_ok_button, null)
                                                        .setTitle(R.string.info_fav_title)
                                                        .show();                                                
                                                } else{
                                                    LogFactory.get().e(PlaylistActivity.class, "Podcast added to Favorite. Dialog not showed, because activity closed");
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(String errorMessage, Throwable exception) {
                                    }
                                });
                    }
                });
	}

	/**
	 * Resets the tabs to favorites with the filter on and no edit mode, then adds the header;
	 * stationsAdapter must already exist.
	 */
	private void initStationsHeader() {
		CompoundButton justListButton = (CompoundButton) getStationsHeader().findViewById(R.id.just_list_button);
		CompoundButton favoritesButton = (CompoundButton) getStationsHeader().findViewById(R.id.favorites_button);
		favoritesButton.setChecked(true);
		justListButton.setChecked(false);
		stationsAdapter.setFilter(true);
		stationsAdapter.resetEditMode();
		getListView().addHeaderView(getStationsHeader(), null, false);
	}
	
	private void initStationsEditButton() {
		viewContainer.setVisibility(R.id.options_button, View.VISIBLE);
		viewContainer.setBackgroundResource(R.id.options_button, R.drawable.plain_button_selector);
		viewContainer.setOnClickListener(R.id.options_button, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// First tap enters edit mode and second tap confirms; updateStationsEditButton at
				// the end relabels the button for the new state.
				if (!stationsAdapter.isEditMode() ) {
					Set<Stations> markedSet = new HashSet<Stations>();
					Set<Stations> unmarkedSet = new HashSet<Stations>();
					// The filter is switched off before the loop, so getCount and getChild see the
					// adapter in its unfiltered state.
					stationsAdapter.setFilter(false);
					for (int i = 0; i < stationsAdapter.getCount(); i++) {
						Object child = stationsAdapter.getChild(0, i);
						if (child instanceof Stations) {
							Stations station = (Stations) child;
							// A station with an empty tag starts unmarked and one with a tag
							// starts marked, so the marks show the current favorites.
							if (StringUtils.isEmpty(station.getTag())) {
								unmarkedSet.add(station);
							} else {
								markedSet.add(station);
							}
						}
					}
					stationsAdapter.setEditMode(markedSet, unmarkedSet);
				} else {
					// confirm edit
					stationsAdapter.resetEditMode();
					stationsAdapter.setFilter(true);
					List<Pair<Integer, String>> toDelete = new ArrayList<Pair<Integer, String>>();
					List<Pair<Integer, String>> toAdd = new ArrayList<Pair<Integer, String>>();
					// station tag kind
					Integer kindOfOperation = MirabexHttpUtils.TAG_STATION;
					// Only changes are sent: for example a tagged station A left unmarked is
					// deleted by its tag, an untagged station B now marked is added by its id, and
					// a tagged station C still marked sends nothing.
					for (Stations station : stationsAdapter.getUnmarkedSet()) {
						if (StringUtils.isNotEmpty(station.getTag())) {
							toDelete.add(new Pair<Integer, String>(kindOfOperation, station.getTag()));
						}
					}
					for (Stations station : stationsAdapter.getMarkedSet()) {
						if (StringUtils.isEmpty(station.getTag())) {
							toAdd.add(new Pair<Integer, String>(kindOfOperation, station.getId()));
						}
					}
					// With no changes no request is made and no refetch happens.
					if(toAdd.size() + toDelete.size() > 0) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								showProgressDialog();
							}
						});
						// Caches are evicted before the update request, and the refetch is posted
						// only from the result callback, so the reload sees the new tags.
						MirabexHttpUtils.evictStationListCache();
						MirabexHttpUtils.evictMyFavoritesCache();
						MirabexHttpUtils.updateTags(Kernel.get().getProfile().getStationId(), toAdd, toDelete, new Date(),
								new IAsyncCallback() {

									@Override
									public void onResult(String result) {
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												fetchData(stationsAdapter);
											}
										});
									}

									@Override
									public void onError(String errorMessage, Throwable exception) {
									}
								});
					}
				}
				updateStationsEditButton();
			}
		});
	}

	private void initMyFavoriesEditButton() {
		viewContainer.setVisibility(R.id.options_button, View.VISIBLE);
		viewContainer.setBackgroundResource(R.id.options_button, R.drawable.plain_button_selector);
		viewContainer.setOnClickListener(R.id.options_button, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the favorites part is shown the button toggles delete mode; while the
				// teams part is shown it opens the team settings screen instead.
				if (myFavoritesFavoritesOpened) {
					if (!myFavoritesPartAdapter.isEditMode() ) {
						Set<MyFavorite> markedSet = new HashSet<MyFavorite>();
						Set<MyFavorite> unmarkedSet = new HashSet<MyFavorite>();
						int groupCount = myFavoritesPartAdapter.getGroupCount();
						for(int groupPosition = 0; groupPosition < groupCount; groupPosition++) {
							int childrenCount = myFavoritesPartAdapter
									.getChildrenCount(groupPosition);
							for (int childrenPosition = 0; childrenPosition < childrenCount; childrenPosition++) {
								Object child = myFavoritesPartAdapter.getChild(groupPosition, childrenPosition);
								if (child instanceof MyFavorite) {
									MyFavorite item = (MyFavorite) child;
									// Every favorite of every group starts unmarked and nothing
									// marked, so the user marks the ones to delete.
									unmarkedSet.add(item);
								}
							}
						}
						myFavoritesPartAdapter.setEditMode(markedSet, unmarkedSet);
					} else {
						boolean needToFlushPodcasts = false;
						boolean needToFlushShows = false;
						boolean needToFlushStations = false;
						myFavoritesPartAdapter.resetEditMode();
						List<Pair<Integer, String>> toDelete = new ArrayList<Pair<Integer, String>>();
						// Marked favorites with a non-empty tag are deleted by tag; the type picks
						// the tag kind and notes which list cache must also be evicted.
						for (MyFavorite favorite : myFavoritesPartAdapter.getMarkedSet()) {
							if (StringUtils.isNotEmpty(favorite.getTag())) {
								// Stays null for a type other than the three handled below.
								Integer kindOfOperation = null;
								switch (favorite.getType()) {
								case MyFavorite.STATION:
									// station
									kindOfOperation = MirabexHttpUtils.TAG_STATION;
									needToFlushStations = true;
									break;
								case MyFavorite.PODCAST:
									// podcast
									kindOfOperation = MirabexHttpUtils.TAG_PODCAST; 
									needToFlushPodcasts = true;
									break;
								case MyFavorite.SHOW:
									// show
									kindOfOperation = MirabexHttpUtils.TAG_SHOW;
									needToFlushShows = true;
									break;
								}
								toDelete.add(new Pair<Integer, String>(kindOfOperation, favorite.getTag()));
							}
						}
						if(toDelete.size() > 0) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									showProgressDialog();
								}
							});
							MirabexHttpUtils.evictMyFavoritesCache();
							if(needToFlushPodcasts) {
								MirabexHttpUtils.evictPodcastListCache();
							}
							if(needToFlushShows) {
								MirabexHttpUtils.evictShowListCache();
							}
							if(needToFlushStations) {
								MirabexHttpUtils.evictStationListCache();
							}
							// An empty add list is sent, so this request only deletes.
							MirabexHttpUtils.updateTags(Kernel.get().getProfile().getStationId(), Collections.<Pair<Integer, String>>emptyList(), toDelete, new Date(),
									new IAsyncCallback() {

										@Override
										public void onResult(String result) {
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													fetchData(myFavoritesAdapter);
												}
											});
										}

										@Override
										public void onError(String errorMessage, Throwable exception) {
										}
									});
						}
					}
				} else {
					openMyTeamsEditActivity();
				}
				updateMyFavoritesEditButton();
			}

		});
	}
	
	/**
	 * On the team settings screen the options button is a blue Delete button, and the list is
	 * always in edit mode.
	 */
	private void initMyTeamsEditButton() {
		viewContainer.setVisibility(R.id.options_button, View.VISIBLE);
		viewContainer.setBackgroundResource(R.id.options_button, R.drawable.blue_button_selector);
		viewContainer.setText(R.id.options_button, R.string.myteams_delete_button);
		viewContainer.setOnClickListener(R.id.options_button, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myTeamsEditAdapter.resetEditMode();
				ArrayList<String> toDelete = new ArrayList<String>();
				Set<MyTeams> markedSet = myTeamsEditAdapter.getMarkedSet();
				for (MyTeams team : markedSet) {
					// Each marked team is sent as sport id and team id joined by a colon, for
					// example sport 3 and team 17 give "3:17".
					toDelete.add(team.getSportId() + ":" + team.getTeamId());
				}
				if(toDelete.size() > 0) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							showProgressDialog();
						}
					});
					MirabexHttpUtils.myTeamsDeleteTeam(toDelete, Kernel.get().getCookies(), new Runnable() {
						
						@Override
						public void run() {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									myTeamsEditAdapter.fetch();
								}
							});
						}
					});
				}
				// Edit mode is entered again at once, with all rows present at this moment
				// unmarked, so the screen stays ready for the next delete.
				setMyTeamsEditAdapterToEditMode();
			}
		});
	}

	protected void resetOptionsButton() {
		viewContainer.setBackgroundResource(R.id.options_button, R.drawable.plain_button_selector);
		viewContainer.setTextSize(R.id.options_button, 14);
		viewContainer.setVisibility(R.id.options_button, View.GONE);
	}

	/**
	 * Three states: edit mode shows the blue Confirm label, the favorites filter shows the Edit
	 * label, and the plain list hides both the button and the footer lines.
	 */
	protected void updateStationsEditButton() {
		if (stationsAdapter.isEditMode()) {
			getStationsFooter().findViewById(R.id.line1).setVisibility(View.VISIBLE);
			getStationsFooter().findViewById(R.id.line2).setVisibility(View.VISIBLE);
			viewContainer.setVisibility(R.id.options_button, View.VISIBLE);
			viewContainer.setBackgroundResource(R.id.options_button, R.drawable.blue_button_selector);
			viewContainer.setText(R.id.options_button, R.string.favorites_confirm_edit_button);
		} else if(stationsAdapter.getFilter()){
			getStationsFooter().findViewById(R.id.line1).setVisibility(View.VISIBLE);
			getStationsFooter().findViewById(R.id.line2).setVisibility(View.VISIBLE);
			viewContainer.setVisibility(R.id.options_button, View.VISIBLE);
			viewContainer.setBackgroundResource(R.id.options_button, R.drawable.plain_button_selector);
			viewContainer.setText(R.id.options_button, R.string.favorites_edit_button);
		} else {
			getStationsFooter().findViewById(R.id.line1).setVisibility(View.GONE);
			getStationsFooter().findViewById(R.id.line2).setVisibility(View.GONE);
			viewContainer.setVisibility(R.id.options_button, View.GONE);
		}
	}

	/**
	 * Switching to the teams part resets the favorites edit mode, so unconfirmed marks are dropped
	 * when the tab changes.
	 */
	protected void updateMyFavoritesEditButton() {
		if (myFavoritesFavoritesOpened) {
			if (myFavoritesPartAdapter.isEditMode()) {
				viewContainer.setVisibility(R.id.options_button, View.VISIBLE);
				viewContainer.setBackgroundResource(R.id.options_button, R.drawable.blue_button_selector);
				viewContainer.setText(R.id.options_button, R.string.favorites_confirm_delete_button);
			} else {
				viewContainer.setVisibility(R.id.options_button, View.VISIBLE);
				viewContainer.setBackgroundResource(R.id.options_button, R.drawable.plain_button_selector);
				viewContainer.setText(R.id.options_button, R.string.favorites_delete_button);
			}
		} else {
			myFavoritesPartAdapter.resetEditMode();
			viewContainer.setVisibility(R.id.options_button, View.VISIBLE);
			viewContainer.setBackgroundResource(R.id.options_button, R.drawable.plain_button_selector);
			viewContainer.setText(R.id.options_button, R.string.myteams_edit_button);
		}
	}

	/**
	 * Only changes the button's look: with the favorites filter it reads Delete or Confirm Delete,
	 * without it Edit or Confirm Edit, chosen by the adapter's edit mode. podcastAccessor and
	 * podcastAdapter must both be set before it is called.
	 */
	private void updatePodcastEditButton() {
		if (podcastAccessor.getFavoritesFilter()) {
			if (podcastAdapter.isEditMode()) {
				viewContainer.setBackgroundResource(R.id.options_button, R.drawable.blue_button_selector);
				viewContainer.setText(R.id.options_button, R.string.favorites_confirm_delete_button);
			} else {
				viewContainer.setBackgroundResource(R.id.options_button, R.drawable.plain_button_selector);
				viewContainer.setText(R.id.options_button, R.string.favorites_delete_button); 
			}
		} else {
			if (podcastAdapter.isEditMode()) {
				viewContainer.setBackgroundResource(R.id.options_button, R.drawable.blue_button_selector);
				viewContainer.setText(R.id.options_button, R.string.favorites_confirm_edit_button);
			} else {
				viewContainer.setBackgroundResource(R.id.options_button, R.drawable.plain_button_selector);
				viewContainer.setText(R.id.options_button, R.string.favorites_edit_button); 
			}
		}
	}

	/**
	 * Adds the adapter's own headers and footers as non-selectable views, attaches the adapter and
	 * starts its fetch; the refetch paths call it again with the same adapter.
	 */
	private void fetchData(SectionAdapter<?, ?> adapter) {
		View[] headers = adapter.getHeaders();
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				getListView().addHeaderView(headers[i], null, false);
			}
		}
		View[] footers = adapter.getFooters();
		if (footers != null) {
			for (int i = 0; i < footers.length; i++) {
				getListView().addFooterView(footers[i], null, false);
			}
		}
		getListView().setAdapter(adapter);
		adapter.fetch();
	}

	public View getTitleBar() {
		if (titleBar == null)
			titleBar = findViewById(R.id.playlist_titlebar);
		return titleBar;
	}

	/**
	 * 1019 closes with the sliding animation, 1020 and 1021 use a labelled back button that just
	 * finishes, and every other screen uses the plain header back image.
	 */
	public void initBackButton(int contentId, String contentData) {
		switch (contentId) {
		case 1019:
			viewContainer.setBackgroundResource(R.id.playlist_backButton,
					R.drawable.back_selector);
			viewContainer.setText(R.id.playlist_backButton,
					R.string.myteams_settings_back_button);
			viewContainer.setOnClickListener(R.id.playlist_backButton,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							closeEditMyTeamsActivity();
						}

					});
			break;
		case 1020:
		case 1021:
			viewContainer.setBackgroundResource(R.id.playlist_backButton,
					R.drawable.back_selector);
			viewContainer.setText(R.id.playlist_backButton,
					R.string.espn_teams_back_button);
			viewContainer.setOnClickListener(R.id.playlist_backButton,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}

					});
			break;
		default:
			viewContainer.setBackgroundResource(R.id.playlist_backButton,
					R.drawable.hdr_back_btn);
			viewContainer.setText(R.id.playlist_backButton, "");
			viewContainer.setOnClickListener(R.id.playlist_backButton,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}

					});
			break;
		}
	}

	public TextView getTitleBarText() {
		if (this.titleBarText == null)
			this.titleBarText = ((TextView) findViewById(R.id.playlist_title));
		return this.titleBarText;
	}

	/**
	 * Tells the base activity which view holds the content and which layout to inflate.
	 */
	@Override
	protected int getContentViewId() {
		return R.id.contentViewLayout;
	}

	@Override
	protected int getExtendedActivityLayoutId() {
		return R.layout.playlist;
	}

	//----------LISTS ADAPTERS--------//

	private ListView getListView() {
		// Created once; the item click handler unwraps adapters, such as the header and footer
		// wrapper ListView adds, until it reaches a SectionAdapter, and passes the clicked view to
		// its performClick. If no SectionAdapter is found the click does nothing, and the position
		// is not used.
		if (this.listView == null) {
			this.listView = ((ListView) findViewById(R.id.playlist_items));

			this.listView.setFooterDividersEnabled(false);
			this.listView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position,
								long id) {
							
								ListAdapter listAdapter = listView
										.getAdapter();
								while (true) {
									if (!(listAdapter instanceof SectionAdapter)) {
										if (!(listAdapter instanceof WrapperListAdapter))
											break;
										listAdapter = ((WrapperListAdapter) listAdapter)
												.getWrappedAdapter();
										continue;
									}
									((SectionAdapter) listAdapter)
											.performClick(view);
									break;
								}
							
						}
					});

		}
		return this.listView;
	}

	private StationsListAdapter<Stations> getStationsAdapter(String url, Location location) {
		DataAccessor<CachingListHeader, Stations> stationsAccessor;
		// Without a location the accessor is built from the URL alone; with one, its latitude and
		// longitude go along too.
		if (location != null)
			stationsAccessor = new StationsDataAccessor(url,
					location.getLatitude(), location.getLongitude());
		else
			stationsAccessor = new StationsDataAccessor(url);
		StationsListAdapter<Stations> adapter = new StationsListAdapter<Stations>(
				this, new EmptyItemCreator(this),
				new StationsListItemCreator(this), stationsAccessor);
		adapter.setRequestListener(createCommonRequestListener());
		return adapter;
	}

	/**
	 * Provides the two location prompts to the location provider, each reporting the choice
	 * through the allowed or disallowed runnable.
	 */
	private AllowLocationDelegate getAllowLocationDelegate() {
		return new AllowLocationDelegate() {
			
			@Override
			public void showEnableGPSDialog(final Runnable allowed, final Runnable disallowed) {
				// Once the user has declined enabling GPS, the flag set by the No button makes
				// this call disallowed directly, on the calling thread, without a dialog.
				if(Kernel.get().getUserDoesNotWantEnableGPS()) {
					disallowed.run();
				} else {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(PlaylistActivity.this);
					        builder.setMessage("Yout GPS seems to be disabled, do you want to enable it?")
					               .setCancelable(false)
					               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int id) {
					                	   allowed.run();
					                   }
					               })
					               .setNegativeButton("No", new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int id) {
					                	   Kernel.get().setUserDoesNotWantEnableGPS(true);
					                        dialog.cancel();
					                	   disallowed.run();
					                   }
					               });
					        AlertDialog alert = builder.create();
					        alert.show();
						}
					});
				}
			}
			
			@Override
			public void showDialog(final Runnable allowed, final Runnable disallowed) {
				// Yes and No store the choice in the Kernel GPS flag; cancelling with the back key
				// runs disallowed without storing anything.
				handler.post(new Runnable() {

				    public void run() {
				            new AlertDialog.Builder(PlaylistActivity.this)
				            .setMessage(R.string.use_your_current_location_message)
				            .setPositiveButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Kernel.get().setGPSEnabled(true);
                                    allowed.run();
                                }
                            })
				            .setNegativeButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Kernel.get().setGPSEnabled(false);
                                    disallowed.run();
                                }
                            })
                            .setCancelable(true)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    disallowed.run();
                                }
                            })
				            .show();
				    }
				});

			}
		};
	}
	
	/**
	 * Shows the location progress dialog and forwards the answer, null or not, to the given
	 * receiver; the dialog is the shared one, so it stays up until a later request listener hides
	 * it.
	 */
	private void getLocationIfPossible(final LocationReceiver locationReceiver) {
		showProgressDialog(R.string.finding_your_location);
		Kernel.get().getLocationProvider().getLocation(new LocationReceiver() {
			
			@Override
			public void gotLocation(Location location, LocationPair locationPair) {
				// Boolean.TRUE.equals treats a null GPS flag as false, so the failure alert
				// appears only when GPS was explicitly allowed and no location came back.
				if(location == null && Boolean.TRUE.equals(Kernel.get().getGPSEnabled())) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							new AlertDialog.Builder(PlaylistActivity.this)
							.setTitle(R.string.cant_retrieve_current_location_header)
				            .setMessage(R.string.cant_retrieve_current_location_message)
				            .setPositiveButton(R.string.cant_retrieve_current_location_ok_button, null)
				            .setCancelable(true)
				            .show();
						}
					});
				}
				locationReceiver.gotLocation(location, locationPair);
			}
		});
	}

	private SectionAdapter<?, ?> getSearchAdapter() {
		// The accessor and adapter are stored in fields because the Enter handler in the search
		// header uses both.
		searchAccessor = new SearchDataAccessor();
		searchAdapter = new PlainListAdapterImpl<EmptySingleEntity, Search>(
				this, new EmptyItemCreator(this),
				new SearchListItemCreator(this), searchAccessor,
				EmptySingleEntity.template, Search.template) {
		};
		searchAdapter.setRequestListener(createCommonRequestListener());
		return searchAdapter;
	}

	private SectionAdapter<?, ?> getAppsAdapter(String url) {
		SectionAdapter<?, ?> adapter;
		DataAccessor<CachingListHeader, App> accessor = new AppsDataAccessor(
				url);
		adapter = new PlainListAdapterImpl<CachingListHeader, App>(this,
				new EmptyItemCreator(this), new AppsListItemCreator(this),
				accessor, CachingListHeader.template, App.template);
		adapter.setRequestListener(createCommonRequestListener());
		return adapter;
	}

	/**
	 * Paged lists get the listener that also drives the footer's "more" button through the
	 * accessor's hasNext.
	 */
	private SectionAdapter<?, ?> getRecentlyPlayedAdapter(String url) {
		SectionAdapter<?, ?> adapter;
		DataAccessor<RecentlyPlayedHeader, RecentlyPlayed> accessor = new RecentlyPlayedDataAccessor(
				url, handler, this);
		adapter = new PlainListAdapterImpl<RecentlyPlayedHeader, RecentlyPlayed>(
				this, new EmptyItemCreator(this),
				new RecentlyPlayedListItemCreator(this), accessor,
				RecentlyPlayedHeader.template, RecentlyPlayed.template);
		adapter.setRequestListener(createCommonRequestListener(adapter,
				accessor));
		return adapter;
	}

	private SectionAdapter<?, ?> getVideoAdapter(String url) {
		DataAccessor<VideoHeader, Video> accessor = new VideoDataAccessor(url,
				handler, this);
		videoAdapter = new PlainListAdapterImpl<VideoHeader, Video>(this,
				new EmptyItemCreator(this), new VideoListItemCreator(this),
				accessor, VideoHeader.template, Video.template);
		videoAdapter.setRequestListener(createCommonRequestListener(
				videoAdapter, accessor));
		return videoAdapter;
	}

	private SectionAdapter<?, ?> getPodcastAdapter(String url) {
		SectionAdapter<?, ?> adapter;
		DataAccessor<PodcastHeader, Podcast> accessor = new PodcastDataAccessor(
				url, handler, this);
		adapter = new PlainListAdapterImpl<PodcastHeader, Podcast>(this,
				new EmptyItemCreator(this), new PodcastListItemCreator(this),
				accessor, PodcastHeader.template, Podcast.template);
		adapter.setRequestListener(createCommonRequestListener(adapter,
				accessor));
		return adapter;
	}

	private SectionAdapter<?, ?> getPodcastEpisodeAdapter(String url) {
		DataAccessor<PodcastEpisodeHeader, PodcastEpisode> accessor = new PodcastEpisodeDataAccessor(url);
		this.podcastEpisodeAdapter = new PlainListAdapterImpl<PodcastEpisodeHeader, PodcastEpisode>(
				this, new EmptyItemCreator(this), new PodcastEpisodeListItemCreator(
						this), accessor, PodcastEpisodeHeader.template, PodcastEpisode.template);
		this.podcastEpisodeAdapter.setRequestListener(createCommonRequestListener(
				this.podcastEpisodeAdapter, accessor));
		return this.podcastEpisodeAdapter;
	}

	private SectionAdapter<?, ?> getStationByParameterAdapterForGenres(String url) {
		LogFactory.get().i(PlaylistActivity.class, "GenresAdapter called");
		// contentData is passed as the second argument and an empty string as the third; the
		// cities version below swaps them. No request listener is attached to this adapter.
		StationsByParameterDataAccessor accessor = new StationsByParameterDataAccessor(
																				Kernel.get().getStations(),
																				this.contentData,"");
		
		PlainListAdapterImpl<EmptySingleEntity, Station> adapter = new PlainListAdapterImpl<EmptySingleEntity, Station>(
						this, new EmptyItemCreator(this), new StationListItemCreator(
								this), accessor, EmptySingleEntity.template, Station.template);
		return adapter;
	}

	private SectionAdapter<?, ?> getStationByParameterAdapterForCities(String url) {
		LogFactory.get().i(PlaylistActivity.class, "CitiesAdapter called");
		StationsByParameterDataAccessor accessor = new StationsByParameterDataAccessor(
		Kernel.get().getStations(),"",
		this.contentData);
	
		PlainListAdapterImpl<EmptySingleEntity, Station> adapter = new PlainListAdapterImpl<EmptySingleEntity, Station>(
		this, new EmptyItemCreator(this), new StationListItemCreator(
				this), accessor, EmptySingleEntity.template, Station.template);
		return adapter;
}
	
	/**
	 * Built from the Kernel station list; no request listener is attached.
	 */
	private SectionAdapter<?, ?> getFavoritesAdapter(String url) {
		FavoritesDataAccessor accessor = new FavoritesDataAccessor(
																Kernel.get().getStations());
		
		PlainListAdapterImpl<EmptySingleEntity, Station> adapter = new PlainListAdapterImpl<EmptySingleEntity, Station>(
						this, new EmptyItemCreator(this), new StationListItemCreator(
								this), accessor, EmptySingleEntity.template, Station.template);
		return adapter;
	}
	
	private SectionAdapter<?, ?> getSubPodcastsAdapter(String url) {
		SectionAdapter<?, ?> adapter;
		DataAccessor<PodcastSubitemCachingListHeader, PodcastSubitem> podcastsAccessor = new SubPodcastsDataAccessor(
				url);
		adapter = new PlainListAdapterImpl<PodcastSubitemCachingListHeader, PodcastSubitem>(
				this, new EmptyItemCreator(this),
				new PodcastsSubListItemCreator(this), podcastsAccessor,
				PodcastSubitemCachingListHeader.template, PodcastSubitem.template);
		adapter.setRequestListener(createCommonRequestListener(adapter,
				podcastsAccessor));
		return adapter;
	}

	/**
	 * The favorites filter is restored from the Kernel for the given content type before the
	 * adapter is built.
	 */
	private SectionAdapter<?, ?> getShowsPodcastsAdapter(String url, final int contentType) {
		podcastAccessor = new PodcastsDataAccessor(
				url);
		switch(contentType) {
		case 1012 :
			podcastAccessor.setFavortiesFilter(Kernel.get().isPodcastFavoritesOpened());
			break;
		case 1013 :
			podcastAccessor.setFavortiesFilter(Kernel.get().isShowFavoritesOpened());
			break;
		}
		final EditablePlainListAdapter<CachingListHeader, Podcast, Podcast> adapter = new EditablePlainListAdapter<CachingListHeader, Podcast, Podcast>(
				this, new EmptyItemCreator(this),
				new PodcastsListItemCreator(PlaylistActivity.this), podcastAccessor,
				CachingListHeader.template, Podcast.template) {
			TabsPodcast tabsPodcast = null;

			// the first child is the tabs row, the real items follow it
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				Object result;
				if(childPosition == 0) {
					// The tabs row is created once; its fetcher saves the current filter in the
					// Kernel for this content type, relabels the options button and refetches
					// through fetchData.
					if(tabsPodcast == null) {
						final EditablePlainListAdapter thisAdapter = this;
						tabsPodcast = new TabsPodcast(podcastAccessor, new DataFetcher() {
							
							@Override
							public void fetch() {
								switch(contentType) {
								case 1012 :
									Kernel.get().setPodcastFavoritesOpened(podcastAccessor.getFavoritesFilter());
									break;
								case 1013 :
									Kernel.get().setShowFavoritesOpened(podcastAccessor.getFavoritesFilter());
									break;
								}
								updatePodcastEditButton();
								@SuppressWarnings("unchecked")
								SectionAdapter<CachingListHeader, Podcast> sectionAdapter = thisAdapter;
								fetchData(sectionAdapter);
							}
						});
					}
					result = tabsPodcast;
				} else {
					result = super.getChild(groupPosition, childPosition - 1);
				}
				return result;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				// One more than the parent's count to make room for the tabs row; for example 4
				// podcasts give 5 children.
				return super.getChildrenCount(groupPosition) + 1;
			}

			@Override
			public int getGroupCount() {
				return 1;
			}
		};
		podcastAdapter = adapter;
		// Called only after podcastAdapter is assigned, because updatePodcastEditButton reads it.
		updatePodcastEditButton();
		adapter.setRequestListener(createCommonRequestListener());
		return adapter;
	}
	
	
	private SectionAdapter<?, ?> getTwitterAdapter(String url) {
		SectionAdapter<?, ?> adapter;
		DataAccessor<TwitterCachingListHeader, Twitter> accessor = new TwitterDataAccessor(
				url);
		adapter = new PlainListAdapterImpl<TwitterCachingListHeader, Twitter>(
				this, new EmptyItemCreator(this),
				new TwitterListItemCreator(this), accessor,
				TwitterCachingListHeader.template, Twitter.template);
		adapter.setRequestListener(createCommonRequestListener());
		return adapter;
	}
	
	private SectionAdapter<?, ?> getEspnSportsAdapter() {
		SectionAdapter<?, ?> adapter;
		DataAccessor<EmptySingleEntity, EspnMySports> accessor = new EspnSportsDataAccessor();
		adapter = new PlainListAdapterImpl<EmptySingleEntity, EspnMySports>(
				this, new EmptyItemCreator(this),
				new EspnSportsListItemCreator(this), accessor,
				EmptySingleEntity.template, EspnMySports.template);
		adapter.setRequestListener(createCommonRequestListener());
		return adapter;
	}
	
	private SectionAdapter<?, ?> getEspnTeamsAdapter(String url) {
		SectionAdapter<?, ?> adapter;
		DataAccessor<EmptySingleEntity, EspnMyTeams> accessor = new EspnTeamsDataAccessor(
				url);
		adapter = new PlainListAdapterImpl<EmptySingleEntity, EspnMyTeams>(
				this, new EmptyItemCreator(this),
				new EspnTeamsListItemCreator(this), accessor,
				EmptySingleEntity.template, EspnMyTeams.template);
		adapter.setRequestListener(createCommonRequestListener());
		return adapter;
	}
	
	private SectionAdapter<?, ?> getMyFavoritesAdapter(String url) {
		SectionAdapter<MyFavorite, EmptyListEntity> adapter;
		DataAccessor<MyFavorite, EmptyListEntity> accessor = new MyFavoriteDataAccessor(
				url);
		// The list adapter is wrapped twice: the editable wrapper adds marking, and the switch
		// wrapper returned here lets the list swap to the teams part.
		adapter = new MyFavoriteAdapter(this, new MyFavoriteHeaderItemCreator(this), new MyFavoriteListItemCreator(this), accessor);
		myFavoritesPartAdapter = new EditableSectionAdapterWrapper<MyFavorite, EmptyListEntity, MyFavorite>(adapter);
		myFavoritesAdapter = new SwitchSectionAdapterWrapper<>(myFavoritesPartAdapter);
		adapter.setRequestListener(createCommonRequestListener());
		return myFavoritesAdapter;
	}
	
	private SectionAdapter<?, ?> getMyTeamsAdapter() {
		SectionAdapter<MyTeamsFull, EmptyListEntity> myTeamsAdapter;
		DataAccessor<MyTeamsFull, EmptyListEntity> accessor = new MyTeamsDataAccessor();
		myTeamsAdapter = new MyTeamsAdapter(this, new MyTeamsHeaderItemCreator(this), new MyTeamsListItemCreator(this), accessor);
		
		myTeamsAdapter.setRequestListener(createCommonRequestListener());
		// The teams adapter is wrapped together with a MyTeamsEmptyAdapter; the stored wrapper is
		// what openMyTeamsTab switches to and fetches.
		myTeamsPartAdapter = new ReturnSomethingSectionAdapterWrapper<>(handler, myTeamsAdapter, new MyTeamsEmptyAdapter(this));
		return myTeamsPartAdapter;
	}
	
	private SectionAdapter<?, ?> getMyTeamsEditAdapter() {
		SectionAdapter<EmptySingleEntity, MyTeams> adapter;
		DataAccessor<EmptySingleEntity, MyTeams> accessor = new MyTeamsEditDataAccessor();
		adapter = new PlainListAdapterImpl<EmptySingleEntity, MyTeams>(
				this, new EmptyItemCreator(this),
				new MyTeamsEditListItemCreator(this), accessor,
				EmptySingleEntity.template, MyTeams.template);
		myTeamsEditAdapter = new EditableSectionAdapterWrapper<EmptySingleEntity, MyTeams, MyTeams>(adapter);
		// Edit mode is entered before any fetch, so the unmarked set holds whatever rows exist at
		// that moment.
		setMyTeamsEditAdapterToEditMode();
		myTeamsEditAdapter.setRequestListener(createCommonRequestListener());
		return myTeamsEditAdapter;
	}

	/**
	 * Nothing starts marked and every row of group 0 starts unmarked.
	 */
	private void setMyTeamsEditAdapterToEditMode() {
		Set<MyTeams> unmarkedSet = new HashSet<MyTeams>();
		for(int i = 0 ; i < myTeamsEditAdapter.getCount(); i++) {
			unmarkedSet.add((MyTeams)myTeamsEditAdapter.getChild(0, i));
		}
		myTeamsEditAdapter.setEditMode(Collections.<MyTeams>emptySet(), unmarkedSet);
	}

	/**
	 * Non-paged listener: start shows the dialog, completion hides it, focuses the list and posts
	 * updateHeaderListener when set, and an error only hides the dialog and focuses the list.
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
				gainListFocus();
				if (updateHeaderListener != null)
					handler.post(updateHeaderListener);
			}

			@Override
			public void onError(String errorMessage, Throwable exception) {
				hideProgressDialog();
				gainListFocus();
			}
		};
	}
	
	public void gainListFocus() {
		// Posted so the focus request runs after the list has taken in the new data.
		handler.post(new Runnable() {
			@Override
			public void run() {
				getListView().requestFocus();
			}
		});
	}

	/**
	 * The button is found once in the footer, and its listener keeps the adapter passed on that
	 * first call; later calls, including those passing null, return the same button and leave the
	 * listener as it is.
	 */
	private Button getNextButton(final ListAdapter dataAdapter) {
		if (fetchNextButton == null) {
			fetchNextButton = ((Button) getFooter().findViewById(
					R.id.listFooter_fetchNext));
			fetchNextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dataAdapter instanceof SectionAdapter) {
						SectionAdapter<?, ?> adapter = (SectionAdapter<?, ?>) dataAdapter;
						adapter.fetchNext();
					}
				}
			});
		}
		return fetchNextButton;
	}
	
	/**
	 * The header is inflated once and its description updated on every call; the image comes from
	 * the first sub-item's large cover, or an empty URL when the list is empty or the request
	 * fails.
	 */
	private View getSubpodcastHeader(String url, String description) {
		if (subpodcastHeader == null)
			subpodcastHeader = (RelativeLayout) LayoutUtils.loadLayout(this,
					R.layout.podcast_sublist_header);
		
		((TextView)subpodcastHeader.findViewById(R.id.description)).setText(description);
		
		MirabexHttpUtils
				.getSubPodcasts(
						url,
						new ListAsyncCallback<PodcastSubitemCachingListHeader, PodcastSubitem>(
								PodcastSubitemCachingListHeader.template,
								PodcastSubitem.template) {

							@Override
							public void onError(String errorMessage,
									Throwable exception) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										updateSubPodcastHeaderImage(
												handler,
												"",
												(ImageView) subpodcastHeader
														.findViewById(R.id.image));
									}
								});
							}

							@Override
							public void onResult(
									PodcastSubitemCachingListHeader header,
									final List<PodcastSubitem> list) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										if (list.size() > 0)
											updateSubPodcastHeaderImage(
													handler,
													list.get(0)
															.getCover_large(),
													(ImageView) subpodcastHeader
															.findViewById(R.id.image));
										else
											updateSubPodcastHeaderImage(
													handler,
													"",
													(ImageView) subpodcastHeader
															.findViewById(R.id.image));
									}
								});

							}
						});

		return subpodcastHeader;
	}
	
	/**
	 * Sets the placeholder and tags the view with the URL, then asks ImageUtils to load into the
	 * shared cache; the callback reads the bitmap back from the cache.
	 */
	private synchronized void updateSubPodcastHeaderImage(final Handler handler,
			final String imageUrl, final ImageView imageView) {
		imageView.setImageResource(R.drawable.no_cover);
		imageView.setTag(imageUrl);
		ImageUtils.updateImage(handler, subPodcastHeaderImageCache, imageUrl,
				new Runnable() {

					@Override
					public void run() {
						// Skips a finished load whose URL no longer matches the view's tag, so an
						// older request cannot replace a newer image.
						if (imageUrl.equals(imageView.getTag()))
							handler.post(new Runnable() {

								@Override
								public void run() {
									Bitmap bitmap = subPodcastHeaderImageCache
											.getBitmap();
									// An empty bitmap while the cache is not marked null means
									// loading is still under way, so the whole update is retried
									// after 500 ms; when the cache is marked null the placeholder
									// stays.
									if (bitmap == null) {
										if (!subPodcastHeaderImageCache.isNull()) {
											LogFactory.get().e(
													PodcastsListItem.class,
													"bitmap is empty");
											handler.postDelayed(new Runnable() {

												@Override
												public void run() {
													updateSubPodcastHeaderImage(handler, imageUrl, imageView);
												}
											}, 500);
										}
										return;
									}
									imageView.setImageBitmap(bitmap);
								}
							});
					}
				});
	}
	
	/**
	 * Inflated once and hidden until a paged request listener decides whether more rows exist.
	 */
	private View getFooter() {
		if (footer == null) {
			footer = ((LinearLayout) LayoutUtils.loadLayout(this,
					R.layout.list_footer));
			footer.setVisibility(View.GONE);
		}
		return footer;
	}

	/**
	 * Paged listener: start disables the button and shows the loading text, and completion enables
	 * it with the "more" text only while the accessor reports more pages.
	 */
	private RequestListener createCommonRequestListener(
			final ListAdapter dataAdapter,
			final DataAccessor<?, ?> dataAccessor) {
		return new RequestListener() {
			@Override
			public void onRequestStart() {
				getNextButton(dataAdapter).setEnabled(false);;
				getNextButton(dataAdapter).setText(R.string.playlist_loading_button);
				showProgressDialog();
			}

			@Override
			public void onRequestComplete() {
					if (dataAccessor.hasNext()) {
						getNextButton(dataAdapter).setEnabled(true);
						getNextButton(dataAdapter).setText(R.string.playlist_more_button);
						getFooter().setVisibility(View.VISIBLE);
						getListView().setFooterDividersEnabled(true);
					}
					else{
						// INVISIBLE keeps the footer's space after the last page.
						getFooter().setVisibility(View.INVISIBLE);
					}

				hideProgressDialog();
				if (updateHeaderListener != null)
					handler.post(updateHeaderListener);
			}

			@Override
			public void onError(String errorMessage, Throwable exception) {
					// After an error the button is enabled again with the "more" text, so the user
					// can retry the page.
					getNextButton(null).setEnabled(true);
					getNextButton(null).setText(R.string.playlist_more_button);
					getFooter().setVisibility(View.VISIBLE);
				hideProgressDialog();
			}
		};
	}

	protected void showProgressDialog() {
		showProgressDialog(R.string.loading_please_wait);
	}
	
	protected void showProgressDialog(int stringResId) {
		ProgressDialog dialog = getProgressDialog();
		dialog.setMessage(getString(stringResId));
		dialog.show();
	}

	/**
	 * Created lazily and cancelable; while it exists every show reuses the same dialog and only
	 * replaces its message.
	 */
	protected ProgressDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(getString(R.string.loading_please_wait));
		}
		return progressDialog;
	}

	protected void hideProgressDialog() {
		if (progressDialog != null) {
			// Dismissed and dropped, so the next show builds a new dialog; when two requests
			// overlap, the first to finish hides the dialog for both.
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Checks the favorites tab, switches the list to the favorites part and relabels the options
	 * button for it.
	 */
	private void openMyFavoritesTab() {
		CompoundButton justListButton = (CompoundButton) getMyFavoritesHeader().findViewById(R.id.just_list_button);
		CompoundButton favoritesButton = (CompoundButton) getMyFavoritesHeader().findViewById(R.id.favorites_button);
		justListButton.setChecked(false);
		favoritesButton.setChecked(true);
		myFavoritesAdapter.switchTo(myFavoritesPartAdapter);
		myFavoritesFavoritesOpened = true;
		updateMyFavoritesEditButton();
	}
	
	/**
	 * Called on the hosting activity by the team settings screen; a forced logout clears the
	 * cached login before the favorites tab opens and the child screen is popped.
	 */
	public void returnToMyFavoritesTab(boolean forceLogout) {
		if(forceLogout) {
			myTeamsLogged = false;
		}
		openMyFavoritesTab();
		popActivity();
	}
	
	/**
	 * Posted so it runs on the main thread; the child is popped, the teams cache evicted and the
	 * fetched flag cleared, so openMyTeamsTab reloads the teams.
	 */
	public void returnToMyTeamsList() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				popActivity();
				MirabexHttpUtils.evictMyTeamsCache();
				myTeamsFeatched = false;
				openMyTeamsTab();
			}
		});
	}
	
	/**
	 * The flag is cleared before updateMyFavoritesEditButton, so the button shows the teams Edit
	 * label and any favorites edit mode is dropped; the switch happens before the first fetch.
	 */
	private void openMyTeamsTab() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				CompoundButton favoritesButton = (CompoundButton) getMyFavoritesHeader().findViewById(R.id.favorites_button);
				CompoundButton justListButton = (CompoundButton) getMyFavoritesHeader().findViewById(R.id.just_list_button);
				favoritesButton.setChecked(false);
				justListButton.setChecked(true);
				myFavoritesFavoritesOpened = false;
				updateMyFavoritesEditButton();
				myFavoritesAdapter.switchTo(myTeamsPartAdapter);
				if(!myTeamsFeatched) {
					myTeamsFeatched = true;
					myTeamsPartAdapter.fetch();
				}
			}
		});
	}
	
	/**
	 * Loads the slide-in and slide-out animations from resources on each call.
	 */
	protected Animation getOpenTranslateAnimation(){
		return AnimationUtils.loadAnimation(this, R.anim.slidingshow);
	}
	
	protected Animation getCloseTranslateAnimation(){
		return AnimationUtils.loadAnimation(this, R.anim.slidingclose);
	}
	
	/**
	 * A one-item chain over the slider; its start callback posts VISIBLE so the view appears as
	 * the animation begins, then the optional adapter is told.
	 */
	protected AnimationsChain getSlidingOpenAnimationChain(final View slider, final AnimationEndAdapter adapter) {
		final List<AnimationItem> animationItems = new ArrayList<AnimationItem>(1);
		
		animationItems.add(new AnimationItem(slider, getOpenTranslateAnimation()));
		
		return new AnimationsChain(animationItems,
				new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						if (adapter != null)
							adapter.onAnimationEnd(animation);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
						PlaylistActivity.this.handler.post(new Runnable() {
							
							@Override
							public void run() {
								slider.setVisibility(View.VISIBLE);
							}
						});
						if (adapter != null)
							adapter.onAnimationStart(animation);
					}
				});
	}
	
	/**
	 * A one-item chain; its end callback posts GONE and then calls the optional adapter directly,
	 * so the adapter runs before the view is hidden.
	 */
	protected AnimationsChain getSlidingCloseAnimationChain(final View slider, final AnimationEndAdapter adapter) {
		final List<AnimationItem> animationItems = new ArrayList<AnimationItem>(1);
		
		animationItems.add(new AnimationItem(slider, getCloseTranslateAnimation()));
		
		return new AnimationsChain(animationItems,
				new Animation.AnimationListener() {

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
						if (adapter != null)
							adapter.onAnimationStart(animation);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						PlaylistActivity.this.handler.post(new Runnable() {
							@Override
							public void run() {
								slider.setVisibility(View.GONE);
							}
						});
						if (adapter != null)
							adapter.onAnimationEnd(animation);
					}
				});
	}

	/**
	 * Posted; the current child is popped first, then the team settings screen is launched in its
	 * place.
	 */
	public void returnAndOpenMyTeamsEdit() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				popActivity();
				openMyTeamsEditActivity();
			}
		});		
	}

	/**
	 * currentActivity is this activity, set in onCreate; the settings screen is launched under
	 * MYTEAMS_SETTINGS_ACTIVITY_ID with content id 1019.
	 */
	private void openMyTeamsEditActivity() {
		Intent intent = new Intent();
		intent.setClass(currentActivity, PlaylistActivity.class);
		intent.putExtra("contentId", 1019);
		launchActivity(MYTEAMS_SETTINGS_ACTIVITY_ID, intent);
	}

	/**
	 * Close requests from the host go through the same guarded slide-out as the back button on
	 * 1019.
	 */
	@Override
	public void closeActivity() {
		closeEditMyTeamsActivity();
	}

	private void closeEditMyTeamsActivity() {
		// After the slide-out the hosting PlaylistActivity is told to return to its teams list, so
		// this screen must be hosted inside one.
		if(!closePressed) {
			closePressed = true;
			getMyTeamsSettingsCloseAnimationChain(new Runnable() {
				
				@Override
				public void run() {
					((PlaylistActivity)getParent()).returnToMyTeamsList();
				}
			}).startAnimation();
		}
	}
}
