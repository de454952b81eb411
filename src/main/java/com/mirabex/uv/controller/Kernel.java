/*
 * Builds one process-wide Kernel in init(context) and hands it out through get(). init reads
 * device, screen and carrier details and creates the shared helpers: location provider, media
 * facade, bitmap and background loaders and navigation handler. User state is kept in two
 * SharedPreferences stores. Language and the GPS choice live in the default store; favorites,
 * station, profile, navigation and station JSON and the remaining flags live in a private named
 * file. Several of these values are cached in fields and restored lazily from preferences when the
 * field is still null. init must run before get() or any instance method is used, and finish()
 * stops location updates and drops the singleton.
 */
package com.mirabex.uv.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.mirabex.location.AllowedStorage;
import com.mirabex.location.LocationProvider;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.settings.MirabexConfig;
import com.mirabex.univision.api.NavigationButtonData;
import com.mirabex.univision.api.NavigationController;
import com.mirabex.univision.model.MasterProfile;
import com.mirabex.univision.model.Station;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.ViewBackgroundLoader;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.Song;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.ListEntity;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.facebook.android.Facebook;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Kernel {

  /**
   * Preference key for a flag that the crash handler installed in init resets to false before the
   * previous handler runs.
   */
  public static final String RUNNED_INSTANCE_KEY = "runnedInstance";
  
  public static final String PROFILE_JSON_KEY = "profile_json";

  /**
   * These format strings are not final, so any caller can reassign them; formatDate(Date) always
   * reads the current DATE_TIME_FORMAT.
   */
  public static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  public static String DATE_FORMAT = "yyyy-MM-dd";
  public static String DATE_WEEK_FORMAT = "'Week of' MMMMM, dd yyyy";
  
  public static final String PREFERENCES_NAME = "mirabex.univision.preferences";
  
  private static final String GPS_ENABLED_KEY = "gpsEnabled";
  
  public static final String NAVIGATION_COMMAND_ACTION = "com.mirabex.univision.navigationCommand";
  
  public static final String CLOSE_STATION_LIST_ACTION = "com.mirabex.univision.close_station_list";
  
  public static final String LANGUAGE_CHANGED = "com.mirabex.univision.langauge_changed";
    
  public static final String NAVIGATION_JSON_KEY = "navigation_json";
  
  public static final String STATIONS_JSON_KEY = "stations_json";
  
  public static final String NAVIGATION_COMMAND_NAME = "navigationCommandName";
  
  public static final String NAVIGATION_COMMAND_SERVICE = "navigationCommandService";
  
  private static final String MY_TEAMS_LOGIN_KEY = "my.teams.login";
  
  private static final String MY_TEAMS_PASSWORD_KEY = "my.teams.password";
  
  private static final String STATION_ID_KEY = "stationId";
  
  public static final String LANGUAGE_KEY = "language";
  
  private static final String OAUTH_TOKEN_KEY = "oauth.token";
  
  private static final String OAUTH_TOKEN_SECRET_KEY = "oauth.token.secret";

  private static final String FAVORITES_LIST_KEY = "favorites";
  private static final String PODCAST_FAVORITES = "podcast_favorites";
  private static final String SHOW_FAVORITES = "show_favorites";
  private static final String CURRENT_IS_RADIO_ACTIVITY_KEY ="currentIsRadioActivity";
  private static final String DOES_NOT_SHOW_NOW_PLAYING_KEY = "doesNotShowNowPlaying";

  /**
   * Null before init and after finish; get() returns this field as it stands.
   */
  private static Kernel instance = null;

  private String uid;

  private String appVersion;

  private int screenWidth;

  private int screenHeight;

  private MirabexConfig config;

  private BitmapLazyLoader bitmapLoader;

  private ViewBackgroundLoader viewBackgroundLoader;

  private NavigationHandler navigationHandler;

  /**
   * In-memory favorites set; putFavorites writes it to preferences after each add or delete, and
   * init fills it from the stored comma-joined string.
   */
  private HashSet<String> favorites;
  
  private MediaServiceFacade mediaServiceAccessor;
  
  /**
   * Held only in memory, so it starts as false on every init and is never read from or written to
   * preferences.
   */
  private boolean userDoesNotWantEnableGPS;
  
  private List<Station> stations;
  
  /**
   * Tri-state cache: null means the preference has not been read yet, and isDoesNotShowNowPlaying
   * loads it on first use.
   */
  private Boolean doesNotShowNowPlaying = null;
  
  private boolean currentIsRadioActivity = false;

  /**
   * Starts as three null slots; setCookies replaces the whole array reference rather than filling
   * these slots.
   */
  private Cookie[] cookies = new Cookie[3];

  private LocationProvider locationProvider;

  private String navigationJSON; 
  
  private String carrierName;
  
  private String mcc;

  private String mnc;

  private String misocc;
  
  private String sessionId;
  
  private MasterProfile profile;
  
  public boolean isRunnedInstance() {
    // Reads the private named preferences, so calling it before init sets preferences throws a
    // NullPointerException.
    return preferences.getBoolean(RUNNED_INSTANCE_KEY, false);
  }
  
  public void setRunnedInstance(boolean value) {
    preferences.edit().putBoolean(RUNNED_INSTANCE_KEY, value).commit();
  }
  
  private boolean songChangeNotificationEnabled = true;

  private Facebook facebook;

  private SharedPreferences defaultPreferences;
  
  private SharedPreferences preferences;
  
  public String getNavigationJSON() {
    // Restores lazily from preferences; if nothing was ever stored, the cached value becomes the
    // empty string, not null.
    if (this.navigationJSON == null) {
      LogFactory.get().i(Kernel.class, "navigation_json is null. Restoring from preferences");
      this.navigationJSON = this.preferences.getString(NAVIGATION_JSON_KEY, "");
    }
    return this.navigationJSON;
  }
  
  public void setNavigationJSON(String navigationJSON) {
    this.navigationJSON = navigationJSON;
    // Updates the field and the stored copy together, so a later process can restore the same
    // navigation JSON.
    this.preferences.edit().putString(NAVIGATION_JSON_KEY, navigationJSON).commit();
  }

  public static void init(final Context context) {
    // Later calls are ignored while an instance exists; after finish() a call builds a fresh
    // Kernel with a new session id.
    if (instance == null) {
      
      final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
      
      // Wraps the existing default handler: a crash first clears the runned-instance flag in
      // preferences, then defers to the earlier handler.
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
          instance.setRunnedInstance(false);
          oldHandler.uncaughtException(thread, ex);  
        }
      });
      
      instance = new Kernel();

      // The file name is the package name joined directly to PREFERENCES_NAME with no separator,
      // e.g. package a.b gives a.bmirabex.univision.preferences.
      instance.preferences = context.getSharedPreferences(context.getPackageName() + PREFERENCES_NAME,
          Context.MODE_PRIVATE);
      
      // Preferences must be assigned before the location provider and getFavorites below, because
      // both read through instance.
      instance.defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);

      instance.locationProvider = new LocationProvider(context, new AllowedStorage() {
        
        @Override
        public void setAllowed(Boolean value) {
        }
        
        @Override
        public Boolean getAllowed() {
           // Answers TRUE only when the GPS preference is stored as true; when it is false or
           // unset this returns null rather than FALSE, and setAllowed above discards the value.
           return Boolean.valueOf(true).equals(instance.getGPSEnabled()) ? Boolean.valueOf(true) : null;
        }
      });

      instance.locationProvider.start();

      final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // A null device id is replaced with the fixed fallback a few lines below, so getUid never
      // returns null after init.
      instance.uid = manager.getDeviceId(); 
      
      WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowService.getDefaultDisplay();
      instance.screenHeight = display.getHeight();
      instance.screenWidth = display.getWidth();

      LogFactory.get().i(Kernel.class, "creating media service facade");
      instance.mediaServiceAccessor = new MediaServiceFacade(context);
      LogFactory.get().i(Kernel.class, "media service facade is created");

      if (instance.uid == null) {
        instance.uid = "00000000";
      }
      
      instance.carrierName = manager.getNetworkOperatorName();
      
      if (instance.carrierName == null) {
        LogFactory.get().w(Kernel.class, "carrierName is null. Changed to empty string");
        instance.carrierName = "";
      }
      
      String mccMnc = manager.getNetworkOperator();
      
      // The operator string is MCC then MNC, e.g. 310260 gives mcc 310 and mnc 260; anything
      // shorter than four characters or null leaves both empty.
      if(mccMnc != null && mccMnc.length()>=4) {
        instance.mcc = mccMnc.substring(0,3);
        instance.mnc = mccMnc.substring(3);
      } else {
        LogFactory.get().e(Kernel.class, "Can't determine MCC and MNC because MCCMNC pair is " + ((mccMnc==null) ? "<null>" : mccMnc.toString()));
        instance.mcc = "";
        instance.mnc = "";
      }

      instance.misocc = manager.getNetworkCountryIso();
      
      if (instance.misocc == null) {
        LogFactory.get().w(Kernel.class, "misocc is null. Changed to empty string");
        instance.misocc = "";
      }
      
      // A random UUID is created per init, so each process start (or init after finish) gets a new
      // session id.
      instance.sessionId = UUID.randomUUID().toString();
      
      if (instance.sessionId == null) {
        LogFactory.get().w(Kernel.class, "sessionId is null. Changed to empty string");
        instance.sessionId = "";
      }
      
      instance.appVersion = getPackageVersion(context);

      instance.config = new MirabexConfig(context);

      instance.bitmapLoader = new BitmapLazyLoader(context);

      instance.viewBackgroundLoader = new ViewBackgroundLoader(instance.bitmapLoader);
      instance.navigationHandler = new NavigationHandler(context);

      instance.userDoesNotWantEnableGPS = false;
      
      // Loads favorites through the static reader, which depends on instance.preferences already
      // being set above.
      instance.favorites = getFavorites();

      instance.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
      
      // No language stored yet hides now-playing; once a language exists it is shown. The flag is
      // rewritten to preferences on every init.
      if (instance.getLanguage() == null) {
        instance.setDoesNotShowNowPlaying(true);
      } else {
        instance.setDoesNotShowNowPlaying(false);
      }
    }
  }

  public static HashSet getFavorites() {
    // Splits the comma-joined string written by putFavorites, e.g. a,b, gives a, b and an empty
    // last token; empty tokens are skipped and the rest trimmed.
    String[] storedFavorites = instance.preferences.getString(FAVORITES_LIST_KEY,"").split(",");
    HashSet result = new HashSet();
    for(int i=0; i<storedFavorites.length;i++) {
       if (StringUtils.isNotEmpty(storedFavorites[i]))
           result.add(storedFavorites[i].trim());
    }

    return result;
  }
  
  public void putFavorites()
  {
     // Each entry is followed by a comma, including the last, which getFavorites tolerates by
     // skipping empty tokens; order follows the HashSet and is not stable.
     StringBuilder favoritesString = new StringBuilder();
      for(String favorite : favorites)
          favoritesString.append(favorite).append(',');
    SharedPreferences preferences = getPreferences();

    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(FAVORITES_LIST_KEY,favoritesString.toString());
    editor.commit();

  }
  public  boolean isFavorite(String data) {
    StringBuilder favoritesString = new StringBuilder();
    for(String favorite : favorites)
      favoritesString.append(favorite).append(',');

    LogFactory.get().i(Kernel.class, "favorites = "+favoritesString.toString() + "data = " +data);
    // Returns false for an empty set, otherwise plain set membership of the exact string.
    return !favorites.isEmpty() ? favorites.contains(data) : false;
  }
  
  public void addFavorite(String data)
  {
    // The server call happens before the local set changes; putFavorites then persists the whole
    // set again.
    MirabexHttpUtils.addToFavorites(getStationId(),  data, getLanguage());
    favorites.add(data);
    putFavorites();
  }

  public void deleteFavorite(String data)
  {
    // Mirrors addFavorite: the server is told first, then the entry is removed locally and the set
    // re-saved; removing a missing entry only rewrites the same string.
    MirabexHttpUtils.deleteFromFavorites(getStationId(),  data, getLanguage());
    favorites.remove(data);
    putFavorites();
  }


  
  private static String getPackageVersion(Context context) {
    // Returns null when the package lookup fails; the error is logged and not rethrown.
    String appVersion = null;
    PackageInfo pi = null;
    try {
      pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      appVersion = pi.versionName;
    } catch (Exception e) {
        LogFactory.get().e(Kernel.class, "can't retrieve package version", e);
    }
    return appVersion;
  }

  /**
   * Returns null before init or after finish, so callers must not use it outside that window.
   */
  public synchronized static Kernel get() {
    return instance;
  }

  public String getUid() {
    return this.uid;
  }

  public String getAppVersion() {
    return this.appVersion;
  }

  public int getScreenWidth() {
    return this.screenWidth;
  }
  
  public int getScreenHeight() {
    return this.screenHeight;
  }
  

  public MirabexConfig getConfig() {
    return this.config;
  }

  public  BitmapLazyLoader getBitmapLazyLoader() {
    return this.bitmapLoader;
  }

  public MasterProfile getProfile() {
    // Lazily restores from JSON; a parse failure is logged and leaves profile null, so the next
    // call tries again.
    if (profile == null) {
      LogFactory.get().i(Kernel.class, "profile is null. Restoring from preferences");
      String json = this.preferences.getString(PROFILE_JSON_KEY, null);
      if (json != null) {
        try {
          this.profile = (MasterProfile) MasterProfile.template.parseEntity(json);
        } catch (Exception e) {
          LogFactory.get().e(Kernel.class, e.getMessage(), e);
        }
      }
    }
    return profile;
  }
  
  public void setProfile(MasterProfile profile) {
    this.profile = profile;
    // The profile must not be null, since its JSON is read immediately to store it.
    this.preferences.edit().putString(PROFILE_JSON_KEY, this.profile.getJson()).commit();
  }
  
  public String formatDate(Date date) {
    return formatDate(date, DATE_TIME_FORMAT);
  }
    
  public String formatDate(Date date, String format) {
    // A new formatter is built on each call; Locale.US keeps month names in English for
    // DATE_WEEK_FORMAT.
    return new SimpleDateFormat(format, Locale.US).format(date);
  }
  
  public String formatCurrentTime() {
    return formatDate(new Date());
  }

  private void freeResources() {
    this.locationProvider.stop();
  }
  
  public static void finish() {
    // Stops location updates before clearing the singleton, so after this get() returns null until
    // init runs again.
    instance.freeResources();
    
    instance = null;
  }
  
  public MediaServiceFacade getMediaServiceAccessor() {
    return mediaServiceAccessor;
  }
  
  public void handleNavigationCommand(String commandName, String service) {
    this.navigationHandler.handle(commandName, service);
  }
  
  public ViewBackgroundLoader getViewBackgroundLoader() {
    return this.viewBackgroundLoader;
  }

  public boolean isPodcastFavoritesOpened() {
    SharedPreferences preferences = getPreferences();
    return preferences.getBoolean(PODCAST_FAVORITES, false);
  }

  public void setPodcastFavoritesOpened(boolean value) {
    SharedPreferences preferences = getPreferences();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(PODCAST_FAVORITES, value);
    editor.commit();
  }

  public void setShowFavoritesOpened(boolean value) {
    SharedPreferences preferences = getPreferences();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(SHOW_FAVORITES, value);
    editor.commit();
  }

  private SharedPreferences getPreferences() {
    return this.preferences;
  }

  public String getStationId() {
    String result;
    // A stored, non-empty station id wins; otherwise the channel from MirabexConfig is used, so an
    // empty stored value still falls back.
    if (getPreferences().contains(STATION_ID_KEY)) {
      result = getPreferences().getString(STATION_ID_KEY, "");
      if (StringUtils.isNotEmpty(result)) {
        return result;
      }
    }
    result = Kernel.get().getConfig().getChannel();
    return result;
  }
  
  public String getLanguage() {
    // Returns null for a missing or empty language; init uses that null to decide whether
    // now-playing is hidden.
    if (this.defaultPreferences.contains(LANGUAGE_KEY)) {
      String result = this.defaultPreferences.getString(LANGUAGE_KEY, "");
      if (StringUtils.isNotEmpty(result)) {
        return result;
      }
    }
    return null;
  }

  public void setLanguage(String language) {
    SharedPreferences preferences = this.defaultPreferences;
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(LANGUAGE_KEY, language);
    editor.commit();
  }

  public void changeStation(String stationId) {
  }

  public void setStationId(String value) {
    SharedPreferences preferences = getPreferences();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(STATION_ID_KEY, value);
    editor.commit();    
  }

  public boolean isShowFavoritesOpened() {
    SharedPreferences preferences = getPreferences();
    return preferences.getBoolean(SHOW_FAVORITES, false);
  }

  public Boolean getBooleanPreference(Context context, String key) {
    // Reads the default store of the given context with false when the key is absent; the int
    // overloads below resolve a string resource to use as the key.
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
  }
  
  public Boolean getBooleanPreference(Context context, int id) {
    return getBooleanPreference(context, context.getString(id));
  }

  public String getPreference(Context context, int id) {
    return getPreference(context, context.getString(id));
  }

  public String getPreference(Context context, String key) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
  }

  public void setBooleanPreference(Context context, int id, boolean value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(id), value).commit();
  }
  
  public String getChannelStreamUrl() {
    // Depends on getProfile, so it throws a NullPointerException when no profile is in memory or
    // in preferences.
    return getProfile().getAudioStream();
  }
  
  private Song currentSong;
  
  public void setCurrentSong(Song song) {
    this.currentSong = song;
  }
  
  public Song getCurrentSong() {
    return this.currentSong;
  }
  
  public Boolean getGPSEnabled() {
    // Tri-state: null means the user never chose, which AllowedStorage in init reports as null
    // too.
    synchronized (instance) {
      Boolean result = null;
      if (this.defaultPreferences.contains(GPS_ENABLED_KEY)) {
        result = this.defaultPreferences.getBoolean(GPS_ENABLED_KEY, false);
      }
      return result;
    }
  }
  
  public void setGPSEnabled(boolean value) {
    synchronized (instance) {
      SharedPreferences.Editor editor = this.defaultPreferences.edit();
      editor.putBoolean(GPS_ENABLED_KEY, value);
      editor.commit();
    }
  }
  
  public boolean getUserDoesNotWantEnableGPS() {
    return userDoesNotWantEnableGPS;
  }
  
  public void setUserDoesNotWantEnableGPS(boolean value) {
    userDoesNotWantEnableGPS = value;
  }
  
  public synchronized boolean isSongChangeNotificationEnabled() {
    return songChangeNotificationEnabled;
  }
  
  public synchronized void setSongChangeNotificationEnabled(boolean value) {
    // Only enabling triggers a notification, and only when a current song exists, so disabling is
    // silent.
    this.songChangeNotificationEnabled = value;
    // if we have a song, we need to notify that the song has changed
    if (value && getCurrentSong() != null) {
      this.getMediaServiceAccessor().notifySongChanged(getCurrentSong().getDisplaySong());
    }
  }

  public Cookie[] getCookies() {
    return this.cookies ;
  }
  
  public void setCookies(Cookie[] cookies) {
    this.cookies = cookies;
  }
  
  public Facebook getFacebook() {
    return this.facebook;
  }
  
  public String getOAuthToken() {
    return getPreferences().getString(OAUTH_TOKEN_KEY, "");
  }
  
  public String getOAuthTokenSecret() {
    return getPreferences().getString(OAUTH_TOKEN_SECRET_KEY, "");
  }
  
  public String getMyEspnLogin() {
    return getPreferences().getString(MY_TEAMS_LOGIN_KEY, "");
  }
  
  public String getMyEspnPassword() {
    return getPreferences().getString(MY_TEAMS_PASSWORD_KEY, "");
  }
  
  public void setMyTeamsLogin(String value) {
    SharedPreferences preferences = getPreferences();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(MY_TEAMS_LOGIN_KEY, value);
    editor.commit();
  }
  
  public void setMyTeamsPassword(String value) {
    SharedPreferences preferences = getPreferences();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(MY_TEAMS_PASSWORD_KEY, value);
    editor.commit();
  }

  public void setOAuthToken(String value) {
    SharedPreferences preferences = getPreferences();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(OAUTH_TOKEN_KEY, value);
    editor.commit();
  }

  public void setOAuthTokenSecret(String value) {
    SharedPreferences preferences = getPreferences();
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(OAUTH_TOKEN_SECRET_KEY, value);
    editor.commit();
  }

  /**
   * Fetches navigation for the current language, then waits until every button's three icons have
   * loaded before running successListener; any fetch error runs errorListener instead.
   */
  public void loadNavigationWillAllResources(final String url, final Runnable successListener, final Runnable errorListener) {
    MirabexHttpUtils.getNavigation(url, Kernel.get().getLanguage(),
        new ListAsyncCallback<EmptySingleEntity, NavigationController>(EmptySingleEntity.template,NavigationController.template){

      private int countImages;
      private Object countImagesLockObject = new Object();
      
      @Override
      public void onResult(EmptySingleEntity singleResult, List<NavigationController> list) {
        // Only the first NavigationController in the returned list is used; its button count sets
        // how many icon loads to wait for.
        int listSize = list.get(0).getNavigationButtonDatas().size();
        synchronized(countImagesLockObject) {
          // enabled, disabled and focused icon for every button
          countImages = listSize*3;
        }
        // With no buttons there is nothing to load, so the navigation is ready at once.
        if (listSize == 0) {
          successListener.run();
        }
        // One delegate is shared by all loads; each callback decrements the counter under the
        // lock, and the call that reaches zero runs successListener, e.g. 4 buttons start at 12
        // and success fires on the twelfth load.
        BitmapLazyLoader.ILoadDrawableDelegate delegate = new BitmapLazyLoader.ILoadDrawableDelegate() {
          
          @Override
          public void loaded(Drawable drawable) {
            synchronized(countImagesLockObject) {
              --countImages;
              if (countImages == 0) {
                successListener.run();
              }
            }
          }
        };
        
        for (int i = 0; i < listSize; i++) {
          NavigationButtonData data = list.get(0).getNavigationButtonDatas().get(i);
          
          // The cleared name serves as both the first and second argument, and the MD5 is passed
          // alongside the URL for each icon state.
          Kernel.get().getBitmapLazyLoader().loadDrawableAsync(data.getClearedEnabledName(), data.getClearedEnabledName(), data.getEnabledMD5(), data.getEnabledURL(), delegate, null);
          Kernel.get().getBitmapLazyLoader().loadDrawableAsync(data.getClearedDisabledName(), data.getClearedDisabledName(), data.getDisabledMD5(), data.getDisabledURL(), delegate, null);
          Kernel.get().getBitmapLazyLoader().loadDrawableAsync(data.getClearedFocusedName(), data.getClearedFocusedName(), data.getFocusedMD5(), data.getFocusedURL(), delegate, null);
        }
      }
      
      @Override
      public void onError(String text, Throwable error) {
        errorListener.run();
      }
    });
  }

  public  LocationProvider getLocationProvider() {
    return this.locationProvider;
  }


  /**
   * The given list is stored in the form Station.parseList reads back.
   */
  public void setStations(List<Station> list) {
    this.stations = list;
    try {
      JSONArray items = new JSONArray();
      for (Station station : list) {
        // Keys must match what Station.template.parseList expects when getStations restores the
        // list.
        items.put(new JSONObject().put("station_id", station.getId()).put("display_station_name", station.getDisplayName())
            .put("genre_name", station.getGenre()).put("genre_name_spa", station.getGenreSpa()).put("city", station.getCity())
            .put("icon", station.getIcon()).put("icon_md5", station.getIconMd5()).put("text1", station.getText1())
            .put("text2", station.getText2()).put("nxt_srn_url", station.getProfileUrl()));
      }
      // The stored object also carries the list MD5 from Station, next to the items array.
      this.preferences.edit().putString(STATIONS_JSON_KEY,
          new JSONObject().put("list_md5", Station.getListMd5()).put("items", items).toString()).commit();
    } catch (JSONException e) {
      LogFactory.get().e(Kernel.class, e.getMessage(), e);
    }
  }
  
  public List<Station> getStations() {
    // Restores lazily from the stored JSON; when nothing is stored, or parsing fails before the
    // list is created, this still returns null.
    if (this.stations == null) {
      LogFactory.get().i(Kernel.class, "stations is null. Restoring from preferences");
      String json = this.preferences.getString(STATIONS_JSON_KEY, "");
      if (StringUtils.isNotEmpty(json)) {
        try {
          List<ListEntity> list = Station.template.parseList(json);
          this.stations = new ArrayList<Station>();
          for(int i = 0; i < list.size(); ++i) {
            this.stations.add((Station)list.get(i));
          }
        } catch (Exception e) {
          LogFactory.get().e(Kernel.class, e.getMessage(), e);
        }
      }
    }
    return stations;
  }

  public boolean isDoesNotShowNowPlaying() {
    if (this.doesNotShowNowPlaying == null) {
      // Defaults to false when the preference has never been written, and then stays cached in the
      // field.
      this.doesNotShowNowPlaying = preferences.getBoolean(DOES_NOT_SHOW_NOW_PLAYING_KEY, false);
    }
    return this.doesNotShowNowPlaying;
  }

  public void setDoesNotShowNowPlaying(boolean doesNotShowNowPlaying) {
    // Keeps the cache and the stored value in step, so a reread after restart gives the same
    // answer.
    this.doesNotShowNowPlaying = doesNotShowNowPlaying;
    preferences.edit().putBoolean(DOES_NOT_SHOW_NOW_PLAYING_KEY, doesNotShowNowPlaying).commit();
  }

  public void setCurrentIsRadioActivity(boolean value)
  {
    // Held only in memory and reset to false on each new Kernel.
    currentIsRadioActivity = value;
  }
  
  public boolean getCurrentIsRadioActivity(){
    return currentIsRadioActivity;
  }

  
  public String getCarrierName() {
    return this.carrierName;
  }

  public String getMcc() {
    return this.mcc;
  }
  
  public String getMnc() {
    return this.mnc;
  }
  
  public String getMisocc() {
    return this.misocc;
  }
  
  public String getSessionId() {
    return this.sessionId;
  }
  
  public boolean isRadioPlaying()
  {
    // True only when the facade is ready and reports STATE_PLAYING.
    return mediaServiceAccessor.isReady() && mediaServiceAccessor.state() == MediaPlayerService.STATE_PLAYING;
  }
}
