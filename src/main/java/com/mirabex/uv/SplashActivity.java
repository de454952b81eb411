/*
 * Runs the startup splash screen: it fetches the master profile, checks the app version, then
 * loads navigation, station and branding images before the splash can count down and close. Each
 * load step starts the next from its callback, and counters (countImagesForNavigation,
 * countImagesForStations, imagesToLoad) fire the next step only when the last image in a batch
 * arrives. Every callback locks the activity and checks activityClosed, so once onDestroy,
 * closeApp or the close broadcast sets that flag, late results change nothing. View work goes
 * through handler, which onCreate builds on the UI thread. Broadcasts keep other screens in step:
 * a base-loaded broadcast starts the countdown, and this screen reports init, finish, language
 * change and exit.
 */
package com.mirabex.uv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirabex.univision.api.NavigationButtonData;
import com.mirabex.univision.api.NavigationController;
import com.mirabex.univision.api.SplashController;
import com.mirabex.univision.api.StationLoadLogic;
import com.mirabex.univision.api.StationProfileMaster;
import com.mirabex.univision.model.MasterProfile;
import com.mirabex.univision.model.Station;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.BitmapLazyLoader.ILoadDrawableDelegate;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.NavigationControl;
import com.mirabex.uv.controller.Kernel;
import com.mirabex.uv.controller.OverlayController;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.animation.AnimationUtils;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.norvazo.widget.extended.ResponsibleForClose;
import com.facebook.android.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Closes itself by popping from a parent BaseExtendedActivity, so it must run hosted inside one.
 * The language picker and the splash share one layout, splash_screen, and fading one part reveals
 * the other.
 */
public class SplashActivity extends BaseExtendedActivity implements ResponsibleForClose {
  static {
    LogFactory.setLogLevel(0);
  }
  
  public static String STATION_SPLASH = "station_splash";
  /**
   * Folder name under external storage that holds downloaded loading videos; the full path is
   * built in getChannelInfo.
   */
  private static final String sdCardDataDir = "data";

  private OverlayController overlayController;

  private SplashController splashController;
  private Timer countownTimer;
  private int countdownTime;
  private Handler handler;

  private ProgressBar progressBar;
  private TextView splashCountdown;
  private TextView splashText;
  private ImageView loadedSplash;
  private BitmapLazyLoader bitmapLazyLoader;
  private ViewContainer viewContainer;
  private TextView splashTextPrimary;
  private TextView splashTextSecondary;
  private TextView textViewCounting;
  private TextView textViewVersion;
  private ImageView stationSplashImage;
  private boolean languageSelected;
  private IntentFilter intentFilter;
  private boolean closePressed;
  /**
   * Counts icon loads still pending for the station list; set to the list size and decremented by
   * the icon delegate under the activity lock.
   */
  private int countImagesForStations;
  /**
   * Counts navigation images still pending, three per button; reaching zero moves on to
   * onStationProfileRetrived.
   */
  private int countImagesForNavigation;
  private Activity activity;
  /**
   * Counts the three branding images (logo, live background, navigation background) still pending
   * in stationImagesAreLoaded.
   */
  private int imagesToLoad;
  /**
   * Guarded by the activity's monitor; every async callback reads it inside synchronized
   * (SplashActivity.this), and setActivityClosed writes it under the same lock.
   */
  private boolean activityClosed = false;
  // The base load is the one load the countdown waits for.
  private int loaderCount = 1;
  /**
   * Built lazily and cached so registerReceiver and unregisterReceiver get the same instance;
   * unregistering a different one would fail.
   */
  private BroadcastReceiver broadcastReceiver;
  private View splashView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reset here so closeActivity can start the close animation once for this instance.
    closePressed = false;
    viewContainer = new ViewContainer(getWindow().getDecorView());
    activity = this;
    handler = new Handler();
    // No stored language yet means the picker is shown under the splash; once the splash finishes,
    // showLangaugeSelection fades the splash off to reveal it.
    if (Kernel.get().getLanguage() == null) {
      findViewById(R.id.language_root).setVisibility(View.VISIBLE);
      setupLanguageLayout();
    } else {
      setLocale(Kernel.get().getLanguage());
      findViewById(R.id.language_root).setVisibility(View.GONE);
    }
    // Registered before any loading starts, so a base-loaded or error broadcast sent while loads
    // run is not missed.
    registerReceiver(getBroadcastReceiver(), getIntentFilter());

    bitmapLazyLoader = new BitmapLazyLoader(this);
    
    splashView = findViewById(R.id.splash_base);
    viewContainer.setText(R.id.version,MirabexHttpUtils.getAppVer());
    // The Runnable runs when the splash controller decides the splash is done; it checks
    // activityClosed under the lock, so a screen already closing neither broadcasts the finish nor
    // starts a second close.
    splashController = new SplashController(getStationSplashImage(), this, this, handler, getSplashTextPrimary(), getSplashTextSecondary(), getTextViewCounting(),
        getTextViewVersion(), bitmapLazyLoader, new Runnable() {
          @Override
          public void run() {
            synchronized (SplashActivity.this) {
              if (!activityClosed){
                hideOverlay();
                Intent finishIntent = new Intent();
                finishIntent.setAction("com.mirabex.univision.broadcastSplashFinish");
                sendBroadcast(finishIntent);
                // Language is read again here because the user may have picked one while the
                // splash was running; if one is set the screen closes, otherwise the picker is
                // revealed.
                if (Kernel.get().getLanguage() == null) {
                  showLangaugeSelection();
                } else {
                  closeActivity();
                }
              }
            }
          }
        });
    splashController.start();
    // Starts the load chain: master profile, version check, navigation images, stations, then
    // branding images.
    getChannelInfo();
  }

  /**
   * Fades splash_base out over 1000 ms and then hides it, which exposes language_root, made
   * visible in onCreate when no language was stored.
   */
  protected void showLangaugeSelection() {
    Animation disapearAnimation = AnimationUtils.getDisapearAnimation(1000);
    disapearAnimation.setAnimationListener(new AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Visibility is changed in a posted Runnable, after the animation callback returns, and
        // clearAnimation comes first so the finished fade does not keep drawing the view.
        handler.post(new Runnable() {
          @Override
          public void run() {
            View view = findViewById(R.id.splash_base);
            view.clearAnimation();
            view.setVisibility(View.GONE);
          }
        });
      }
    });

    findViewById(R.id.splash_base).startAnimation(disapearAnimation);
  }

  /**
   * These getters find each view once and cache it; the text getters also set the Helvetica
   * typeface only on that first lookup.
   */
  private ImageView getStationSplashImage() {
    if (stationSplashImage == null) {
      stationSplashImage = (ImageView) findViewById(R.id.splash_image);
    }
    return stationSplashImage;

  }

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

  /**
   * Views are looked up on the calling thread but hidden through handler, because this runs from
   * the splash controller's finish callback.
   */
  private void hideOverlay() {
    final ImageView overlayImage = (ImageView) findViewById(R.id.image);
    final ImageView closeImage = (ImageView) findViewById(R.id.close_image);
    handler.post(new Runnable() {
      @Override
      public void run() {
        overlayImage.setVisibility(View.INVISIBLE);
        closeImage.setVisibility(View.INVISIBLE);
      }
    });
  }

  private void setupLanguageLayout() {
    ViewGroup langaugeLayout = (ViewGroup) findViewById(R.id.language_root);

    // The picker passes three-letter codes, "eng" and "spa", which setLocale maps to the "en" and
    // "es" locales.
    langaugeLayout.findViewById(R.id.english).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        selectLanguage("eng");
      }
    });

    langaugeLayout.findViewById(R.id.spanish).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        selectLanguage("spa");
      }
    });

  }

  @SuppressWarnings("deprecation")
  protected void selectLanguage(String language) {
    // languageSelected makes repeat taps no-ops, so the locale, the stored language and the
    // broadcast happen only once even while the close animation plays.
    if (!languageSelected) {
      languageSelected = true;
      setLocale(language);
      Kernel.get().setLanguage(language);
      Intent intent = new Intent("com.mirabex.univision.langauge_changed");
      sendBroadcast(intent);
      // The exit uses the R.anim.langauge_close resource on splash_screen, then pops this activity
      // from its parent after the animation ends.
      Animation disapearAnimation = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.langauge_close);
      View langaugeRoot = findViewById(R.id.splash_screen);
      disapearAnimation.setAnimationListener(new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              ((BaseExtendedActivity) getParent()).popActivity();
            }
          });
        }
      });

      langaugeRoot.startAnimation(disapearAnimation);
    }
  }

  /**
   * Maps "spa" in any case to Spanish; every other value, including "eng" and null, gives English,
   * since "spa".equalsIgnoreCase(null) is false. It sets the JVM default locale and updates the
   * base context resources so string lookups follow the choice.
   */
  private void setLocale(String language) {
    String languageToLoad = "en";
    if ("spa".equalsIgnoreCase(language)) {
      languageToLoad = "es";
    }
    Locale locale = new Locale(languageToLoad);
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    getBaseContext().getResources().updateConfiguration(config, null);
  }

  /**
   * Returns a negative, zero or positive int like a Comparator. Both strings are normalised, split
   * on dots and parsed part by part, and any part that is not a number counts as 0. The first
   * differing part decides the result as the difference of the two numbers, so "1.2.10" vs "1.2.9"
   * gives 10 - 9 = 1. If the shared parts match, the longer version wins by part count: "1.2" vs
   * "1.2.0" gives 2 - 3 = -1.
   */
  public int compareVersions(String version1, String version2) {
    version1 = prepareVersionString(version1);
    version2 = prepareVersionString(version2);

    LogFactory.get().i(ChannelMain.class, version1);
    LogFactory.get().i(ChannelMain.class, version2);

    String[] versionParts1 = version1.split("\\.");
    String[] versionParts2 = version2.split("\\.");

    int[] versionArray1 = new int[versionParts1.length];
    int[] versionArray2 = new int[versionParts2.length];

    // check parts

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

    // Only the parts both versions have are compared here; extra trailing parts count just through
    // the length difference below.
    for (int i = 0; i < Math.min(versionParts1.length, versionParts2.length); i++) {
      if (versionArray1[i] != versionArray2[i]) {
        return versionArray1[i] - versionArray2[i];
      }
    }
    return versionParts1.length - versionParts2.length;
  }

  /**
   * Turns spaces and hyphens into dots and collapses runs of dots, so "2 - 1" becomes "2.1" before
   * splitting. "beta" and "build" are replaced after that, so their parts keep the minus sign.
   */
  private String prepareVersionString(String version) {
    String preparedVersion = version.replace(" ", ".").replace("-", ".").replace("beta", ".-2.").replace("build", ".-1.");
    // Each pass halves runs of dots, so repeating replace("..", ".") collapses any run of
    // realistic length to one dot; for example "1.0 beta 2" becomes "1.0..-2..2" and then
    // "1.0.-2.2".
    for (int i = 1; i < 1000; i++) {
      preparedVersion = preparedVersion.replace("..", ".");
    }
    return preparedVersion;
  }

  /**
   * Runs continuation straight away, on the caller's thread, when the server gives no version or
   * is not newer than the local one. Otherwise it shows a dialog that cannot be cancelled, so the
   * user must press a button. With getCancelUpdate() of 0 the user may decline, and declining runs
   * continuation on a new thread. Any other value offers only the update button. Updating calls
   * closeApp and then opens getAppUpdateUrl with ACTION_VIEW.
   */
  private void checkAppVersion(final MasterProfile profile, final Runnable continuation) {
    String serverVersion = profile.getAppVersion();
    String localVersion = Kernel.get().getAppVersion();
    LogFactory.get().e(SplashActivity.class, "check AppVersion");
    if (serverVersion != null && compareVersions(serverVersion, localVersion) > 0) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(profile.getAppUpdateText()).setCancelable(false);
      if (profile.getCancelUpdate() == 0) {
        builder.setPositiveButton(R.string.new_version_yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            closeApp();

            String updateUrl = profile.getAppUpdateUrl();
            Uri marketUri = Uri.parse(updateUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(intent);
          }
        });
        builder.setNegativeButton(R.string.new_version_no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            new Thread(continuation).start();
          }
        });
      } else {
        builder.setPositiveButton(R.string.force_new_version_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            closeApp();

            String updateUrl = profile.getAppUpdateUrl();
            Uri marketUri = Uri.parse(updateUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(intent);
          }
        });
      }
      // The dialog is built and shown through handler because this is reached from a network
      // callback, and dialogs need the UI thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          AlertDialog alert = builder.create();
          alert.show();
        }
      });
    } else
      continuation.run();
  }

  /**
   * Requests the master profile for the stored station id and language; results and errors are
   * ignored once activityClosed is set, and errors go to onNetworkError.
   */
  private void getChannelInfo() {
    String stationId = Kernel.get().getStationId();
    String currentLanguage = Kernel.get().getLanguage();

    MirabexHttpUtils.getMasterProfile(stationId, currentLanguage, new SingleAsyncCallback<MasterProfile>(MasterProfile.template) {

      @Override
      public void onError(String message, Throwable t) {
        synchronized (SplashActivity.this) {
          if (!activityClosed) {
            onNetworkError(message, t);
          }
        }
      }

      @Override
      public void onResult(final MasterProfile result) {
        synchronized (SplashActivity.this) {
          if (!activityClosed) {

            // Wrapped in a Runnable so checkAppVersion can run it right away or delay it until the
            // user declines an optional update.
            final Runnable continuation = new Runnable() {
              @Override
              public void run() {
                final StationLoadLogic logic = new StationLoadLogic(result.getStationProfileMaster(),activity);
                
                LogFactory.get().e(SplashActivity.class, logic.getLoadingMode()+" ");
                LogFactory.get().e(SplashActivity.class, logic.isNeedLoadingVideo()+" ");
                
                // The splash controller receives the load logic before any image arrives, whether
                // or not a video download follows.
                splashController.setStationLoadLogic(logic);
                if (logic.isNeedLoadingVideo()){  
                  
                  LogFactory.get().e(SplashActivity.class, "Video Loading");
                  
                  final String md5 =logic.getLoadingMd5();
                  
                  
                  // Videos are stored as <external storage>/data/<package name>/Video/<video
                  // type>/<md5>; mkdirs creates any missing folders, and the file is named by its
                  // checksum.
                  String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + sdCardDataDir + File.separator + activity.getPackageName() + File.separator + "Video" + File.separator
                    + logic.getTypeOfLoadingVideo()+File.separator;
                  
                  File dir = new File(path);
                  dir.mkdirs();
                  
                  final File file = new File(path,md5);
                  try {
                    file.createNewFile();
                  } catch (IOException e1) {
                    e1.printStackTrace();
                  }
                  

                  
                  // The download runs on its own thread and nothing waits for it; navigation
                  // loading below starts at once. Data is copied in 1024-byte chunks until read
                  // returns -1, and the nested finally blocks close output and input even when a
                  // read or write fails.
                  Thread thread = new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                      
                      try {

                        InputStream input = new BufferedInputStream(new URL(logic.getLoadingURL()).openStream());
                        try {
                          OutputStream output = new FileOutputStream(file);

                          byte data[] = new byte[1024];
                          int count;
                          try{
                          while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                          }
                          } finally {
                            output.close();
                          }
                        } finally {
                          input.close();
                        }

                      } catch (MalformedURLException e) {
                        e.printStackTrace();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                    }
                  });
                  
                  thread.start();
                }
                
                // load navigations
                MirabexHttpUtils.getNavigation(result.getNavigationUrl(), Kernel.get().getLanguage(), new ListAsyncCallback<EmptySingleEntity, NavigationController>(EmptySingleEntity.template,
                    NavigationController.template) {

                  @Override
                  public void onResult(EmptySingleEntity single, List<NavigationController> list) {
                    synchronized (SplashActivity.this) {
                      if (!activityClosed) {
                        // Only the first navigation controller in the list is used; each of its
                        // buttons has three images (enabled, disabled, focused), so 4 buttons give
                        // a count of 12.
                        int size = list.get(0).getNavigationButtonDatas().size();
                        countImagesForNavigation = size * 3;
                        // One delegate is shared by every image load; the load that brings the
                        // count to zero starts the station step, and the lock keeps concurrent
                        // decrements from being lost.
                        ILoadDrawableDelegate delegate = new ILoadDrawableDelegate() {

                          @Override
                          public void loaded(Drawable d) {
                            synchronized (SplashActivity.this) {
                              if (!activityClosed) {
                                countImagesForNavigation--;
                                if (countImagesForNavigation == 0) {
                                  onStationProfileRetrived(result);
                                }
                              }
                            }
                          }
                        };

                        for (int i = 0; i < size; i++) {
                          NavigationButtonData item = list.get(0).getNavigationButtonDatas().get(i);
                          Kernel.get().getBitmapLazyLoader()
                              .loadDrawableAsync(item.getClearedEnabledName(), item.getClearedEnabledName(), item.getEnabledMD5(), item.getEnabledURL(), delegate, handler);
                          Kernel.get().getBitmapLazyLoader()
                              .loadDrawableAsync(item.getClearedDisabledName(), item.getClearedDisabledName(), item.getDisabledMD5(), item.getDisabledURL(), delegate, handler);
                          Kernel.get().getBitmapLazyLoader()
                              .loadDrawableAsync(item.getClearedFocusedName(), item.getClearedFocusedName(), item.getFocusedMD5(), item.getFocusedURL(), delegate, handler);
                        }
                      }
                    }
                  }

                  @Override
                  public void onError(String message, Throwable t) {
                    synchronized (SplashActivity.this) {
                      if (!activityClosed) {
                        onNetworkError(message, t);
                      }
                    }
                  }
                });
              }
            };
            checkAppVersion(result, continuation);
          }
        }
      }
    });
  }

  /**
   * Stores the profile, asks for the station list, and sends the init broadcast right away instead
   * of after the stations arrive.
   */
  protected void onStationProfileRetrived(final MasterProfile profile) {
    Kernel.get().setProfile(profile);
    // Seconds shown by the countdown once base data has loaded; the profile keeps milliseconds.
    countdownTime = profile.getSplashDuration() / 1000;
    MirabexHttpUtils.getStations(new ListAsyncCallback<EmptySingleEntity, Station>(EmptySingleEntity.template, Station.template) {

      @Override
      public void onError(String message, Throwable t) {
        synchronized (SplashActivity.this) {
          if (!activityClosed) {
            onNetworkError(message, t);
          }
        }
      }

      @Override
      public void onResult(EmptySingleEntity single, List<Station> list) {
        synchronized (SplashActivity.this) {
          if (!activityClosed) {
            // The counter is set before any icon load starts, so no delegate can bring it to zero
            // early.
            countImagesForStations = list.size();

            final int size = countImagesForStations;
            final List<Station> stations = list;
            ILoadDrawableDelegate delegate = new ILoadDrawableDelegate() {

              @Override
              public void loaded(Drawable d) {
                synchronized (SplashActivity.this) {
                  if (!activityClosed) {
                    countImagesForStations--;
                    if (countImagesForStations == 0) {
                      stationImagesAreLoaded(profile, stations);
                    }
                  }
                }
              }
            };
            for (int i = 0; i < size; i++) {
              Kernel.get().getBitmapLazyLoader()
                  .loadDrawableAsync(list.get(i).getClearedIcon(), list.get(i).getClearedIcon(), list.get(i).getIconMd5(), list.get(i).getIcon(), delegate, handler);
            }
          }
        }
      }
    });
    Intent intent = new Intent("com.mirabex.broadcastInit");
    sendBroadcast(intent);
  }

  /**
   * Loads the logo and both backgrounds into this activity's loader with no handler. When all
   * three have arrived it applies them, stores the stations and hands the profile to the splash
   * controller, moving it to the DISAPPEAR_LOADED state.
   */
  private void stationImagesAreLoaded(final MasterProfile profile, final List<Station> stations) {

    imagesToLoad = 3;
    ILoadDrawableDelegate delegate = new ILoadDrawableDelegate() {

      @Override
      public void loaded(Drawable d) {
        synchronized (SplashActivity.this) {
          if (!activityClosed) {
            imagesToLoad--;
            if (imagesToLoad == 0) {
              setLogoAndBackground();
              onStationsLoaded(stations);
              splashController.setState(SplashController.DISAPPEAR_LOADED);
              splashController.setStationProfile(profile);
              StationProfileMaster stationProfileMaster = profile.getStationProfileMaster();
              new StationLoadLogic(stationProfileMaster,activity);
              splashController.setStationProfileMaster(stationProfileMaster);
            }
          }
        }
      }
    };

    bitmapLazyLoader.loadDrawableAsync("logo", profile.getLogoMd5(), profile.getLogoUrl(), delegate, null);
    bitmapLazyLoader.loadDrawableAsync("live_background", profile.getMainBackgroundMd5(), profile.getMainBackgroundUrl(), delegate, null);
    bitmapLazyLoader.loadDrawableAsync("navigation_background", profile.getListBackgroundMd5(), profile.getListBackgroundUrl(), delegate, null);
  }

  /**
   * Asks for the logo and live background a second time using the profile stored on Kernel, under
   * the same keys as stationImagesAreLoaded, and binds them to the language screen's title and
   * background views through handler.
   */
  protected void setLogoAndBackground() {
    bitmapLazyLoader.loadDrawableAsync("logo", Kernel.get().getProfile().getLogoMd5(), Kernel.get().getProfile().getLogoUrl(), new ILoadDrawableDelegate() {
      @Override
      public void loaded(Drawable d) {
        synchronized (SplashActivity.this) {
          if (!activityClosed) {
            viewContainer.setImageDrawable(R.id.lang_logo_title, d);
          }
        }
      }
    }, handler);
    bitmapLazyLoader.loadDrawableAsync("live_background", Kernel.get().getProfile().getMainBackgroundMd5(), Kernel.get().getProfile().getMainBackgroundUrl(), new ILoadDrawableDelegate() {
      @Override
      public void loaded(Drawable d) {
        synchronized (SplashActivity.this) {
          if (!activityClosed) {
            viewContainer.setBackgroundDrawable(R.id.lang_background, d);
          }
        }

      }
    }, handler);
  }

  protected void onStationsLoaded(List<Station> stations) {
    // The stations are handed to Kernel.get().setStations here, after their icons are loaded.
    Kernel.get().setStations(stations);
    handler.post(new Runnable() {
      @Override
      public void run() {

      }
    });
  }

  /**
   * Logs the error, then on the UI thread hides the progress bar, switches the controller to
   * NETWORK_ERROR and shows both failure texts. The bottom padding is 40 dp turned into pixels, so
   * a density of 2.0 gives 80 px.
   */
  protected void onNetworkError(String message, Throwable t) {
    LogFactory.get().e(ChannelMain.class, message, t);
    handler.post(new Runnable() {
      @Override
      public void run() {
        getProgressBar().setVisibility(View.GONE);
        splashController.setState(SplashController.NETWORK_ERROR);
        getSplashText().setText(R.string.start_app_failed);
        getSplashText().setPadding(0, 0, 0, (int) (40 * getResources().getDisplayMetrics().density));
        getSplashText().setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        viewContainer.setText(R.id.splash_text2, R.string.start_app_failed2);
        viewContainer.setVisibility(R.id.splash_text2, View.VISIBLE);

      }
    });
  }

  protected void onNavigationRetrived(NavigationControl result, List<NavigationButtonData> buttonDatas) {
    handler.post(new Runnable() {
      @Override
      public void run() {

      }
    });
  }

  /**
   * Stops the ticking timer first so no later tick posts another stop; after a 1000 ms fade, the
   * splash view is removed from its parent if it still has one.
   */
  private void stopSplash() {
    countownTimer.cancel();
    Animation animation = AnimationUtils.getDisapearAnimation(1000);
    animation.setAnimationListener(new AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        splashView.setVisibility(View.GONE);
        splashView.clearAnimation();
        ViewGroup parent = (ViewGroup)splashView.getParent();
        if (parent != null){
          parent.removeView(splashView);
        }
      }
    });
    splashView.startAnimation(animation);
  }

  /**
   * Called from the Timer thread, so the work is posted to the UI thread. Each tick shows the
   * current value and then decrements it; with 3 the ticks show 3, 2 and 1, and the fourth tick,
   * at zero, calls stopSplash.
   */
  private void updateCountdown() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (countdownTime <= 0) {
          stopSplash();
        } else {
          String message = getString(R.string.start_app_starting_template, countdownTime);
          getSplashCountdown().setText(message);
          countdownTime--;
        }
      }

    });
  }

  /**
   * Reached through the base-loaded broadcast. loaderCount starts at 1, so only the first
   * broadcast reaches zero and starts the countdown; later broadcasts drive the count below zero
   * and are ignored.
   */
  private void onDataLoaded() {
    loaderCount--;
    if (loaderCount == 0) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          viewContainer.setVisibility(R.id.version, View.GONE);
          getSplashText().setVisibility(View.INVISIBLE);
          getSplashCountdown().startAnimation(AnimationUtils.getApearAnimation(500));
        }
      });

      countownTimer = new Timer();
      // The first tick comes one second after scheduling and then one each second, driving
      // updateCountdown.
      countownTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          updateCountdown();
        }
      }, 1000, 1000);
    }
  }

  /**
   * Shows a confirmation instead of leaving at once; only OK leads on to closeApp, and Cancel just
   * dismisses the dialog.
   */
  @Override
  protected boolean onExiting() {
    exitDialog();
    return false;
  }

  public void exitDialog() {
    new AlertDialog.Builder(this).setMessage(R.string.exit_message).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        closeApp();
      }
    }).setNegativeButton(R.string.cancel_button, null).show();
  }

  @Override
  protected int getExtendedActivityLayoutId() {
    return R.layout.splash_screen;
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

  @Override
  protected void onResume() {
    super.onResume();
    if (overlayController != null) {
      overlayController.resume();
    }
  }

  @Override
  protected void onPause() {
    if (overlayController != null) {
      overlayController.pause();
    }

    super.onPause();
  }

  /**
   * activityClosed is set first, so callbacks still in flight see the flag under the lock and do
   * nothing. The controllers and timer are then stopped, and the receiver is unregistered with the
   * same cached instance. The thread then sleeps for one second before super.onDestroy.
   */
  @Override
  protected void onDestroy() {
  
    setActivityClosed(true);
    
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
    unregisterReceiver(getBroadcastReceiver());
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      LogFactory.get().w(ChannelMain.class, "", e);
    }
    super.onDestroy();
  }

  /**
   * Writes under the same monitor the callbacks use, so a callback inside its synchronized block
   * finishes before the flag changes.
   */
  private void setActivityClosed(boolean closed) {
    synchronized (this) {
      activityClosed = closed;
    }
  }

  /**
   * The three actions here are the ones the receiver handles: base loaded, base error and close
   * splash.
   */
  public IntentFilter getIntentFilter() {
    if (intentFilter == null) {
      intentFilter = new IntentFilter();
      intentFilter.addAction("com.mirabex.broadcastBaseErr");
      intentFilter.addAction("com.mirabex.broadcastBaseLoaded");
      intentFilter.addAction("com.mirabex.univision.broadcastCloseSplash");

    }
    return intentFilter;
  }

  @Override
  protected int getContentViewId() {
    return R.id.contentViewLayout;
  }

  public void resetOverlayContainer() {
    if (overlayController != null) {
      overlayController.stop();
      overlayController = null;
    }
  }

  private BroadcastReceiver getBroadcastReceiver() {
    if (broadcastReceiver == null) {
      broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          // Base loaded may start the countdown, a base error shows the failure screen, and close
          // splash marks the activity closed so pending callbacks stop.
          if ("com.mirabex.broadcastBaseLoaded".equals(action)) {
            onDataLoaded();
          } else if ("com.mirabex.broadcastBaseErr".equals(action)) {
            onNetworkError("", new RuntimeException("Could not load base"));
          } else if ("com.mirabex.univision.broadcastCloseSplash".equals(action)) {
            setActivityClosed(true);
          }
        }
      };

    }
    return broadcastReceiver;
  }

  /**
   * Fades the whole splash_screen over 1000 ms and then pops this activity from its parent, which
   * must be a BaseExtendedActivity.
   */
  private void startSplashCloseAnimationChain() {
    Animation disappearAnimation = AnimationUtils.getDisapearAnimation(1000);
    disappearAnimation.setAnimationListener(new AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        ((BaseExtendedActivity) getParent()).popActivity();
      }
    });

    View rootView = findViewById(R.id.splash_screen);
    rootView.startAnimation(disappearAnimation);
  }

  /**
   * closePressed lets only the first call start the close animation; later calls do nothing.
   */
  @Override
  public void closeActivity() {
    if (!closePressed) {
      closePressed = true;
      startSplashCloseAnimationChain();
    }
  }

  /**
   * Marks the activity closed before finish so pending callbacks stop, then broadcasts the exit so
   * other screens can react.
   */
  private void closeApp() {
    setActivityClosed(true);
    this.finish();
    Intent intent = new Intent();
    intent.setAction("com.mirabex.univision.broadcastExitBySplash");
    sendBroadcast(intent);
  }
}
