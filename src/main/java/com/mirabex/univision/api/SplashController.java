/*
 * Drives the splash screen as a state machine: start() runs a one-second timer that posts
 * applyAnimation to the handler, and each tick performs the step for the current state. Text fades
 * take the state from the fetching message through a "Station … data loaded" message. Then the
 * loading mode from StationLoadLogic picks one of several paths: default image, overlay, splash
 * video, preroll video or immediate exit. Each path ends in COUNTING, or calls stop() directly.
 * Counting runs down to SHOW_MAIN_SCREEN, and stop() cancels the timer and runs the stop listener.
 * The station profile, profile master and load logic setters must be called before the
 * DISAPPEAR_LOADED tick, because that step reads all three.
 */
package com.mirabex.univision.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.univision.R;
import com.mirabex.univision.model.MasterProfile;
import com.mirabex.utils.Animations;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.uv.ChannelMain;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.norvazo.utils.animation.AnimationUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SplashController 
{
	/**
	 * Gates only the info logs; error logs for an unknown state or loading mode are written
	 * regardless.
	 */
	private static final Boolean Log = true;
	
	/**
	 * State codes that applyAnimation switches on. Values need not follow step order, since
	 * WAITING_LOADED is 7.
	 */
	public static final int FETCHING = 0;//stan normalny
	public static final int DISAPPEAR_FETCHING = 1;//station loaded
	public static final int APPEAR_LOADED = 2;
	public static final int DISAPPEAR_LOADED = 3;
	public static final int WAITING_LOADED = 7;//waiting for the overlay and splash image
	public static final int COUNTING = 4;//counting
	public static final int SHOW_MAIN_SCREEN = 5;//show main screen
	public static final int NETWORK_ERROR = 6;//network not available
	
	 /**
	  * Directory segment under the external storage root; StationLoadLogic uses the same segment,
	  * so video paths built here match the files it checked.
	  */
	 private static String sdCardDataDir = "data";
	
	private static final String FETCHING_MESSAGE = "Cargando Univision Radio…  Por favor espere.\nLoading Univision Radio … Please wait.";
	private static final String LOADED_MESSAGE_PREFIX = "Station ";
	private static final String LOADED_MESSAGE_SUFFIX = " data loaded";
	
	private String stationName = "";
	private int state;
	private Animation appearAnimation;
	private Animation disappearAnimation;
	private Runnable onStationLoadedListener;
	private MasterProfile stationProfile = null;
	private StationProfileMaster stationProfileMaster = null;
	private StationLoadLogic stationLoadLogic = null;
	/**
	 * Remaining time in milliseconds during COUNTING. Each tick shows count/1000 and then
	 * subtracts 1000.
	 */
	private int count;
	/**
	 * A single Timer, created once. A cancelled java.util.Timer cannot schedule again, so start()
	 * cannot be reused after cancel() or stop().
	 */
	private Timer timer;
	
	private final ImageView stationSplash;
	private final Context context;
	private final Activity activity;
	private Handler handler;
	private final TextView splashTextPrimary, splashTextSecondary, textViewCounting, textViewVersion;
	/**
	 * Lets the first COUNTING tick swap the visible text views exactly once.
	 */
	private Boolean firstCount = true;
	private Runnable stopListener;
	private BitmapLazyLoader bitmapLazyLoader;
	/**
	 * Completion flags for the overlay and splash image in LoadingOverlay; whichever completes
	 * second starts the countdown.
	 */
	private boolean overlayLoaded = false;
	private boolean splashLoaded = false;
	
	/**
	 * Starts in FETCHING with one-second fade animations. Nothing is scheduled until start() is
	 * called.
	 */
	public SplashController (ImageView splash, Activity context, Activity activity, Handler handler, TextView splashTextPrimary, 
			TextView splashTextSecondary, TextView textViewCounting, TextView textViewVersion, BitmapLazyLoader bitmapLazyLoader, Runnable stopListener){
		this.stationSplash = splash;
		this.activity =activity;
		this.context = context;
		this.handler = handler;
		
		this.splashTextPrimary = splashTextPrimary;
		this.splashTextSecondary = splashTextSecondary;
		this.textViewCounting = textViewCounting;
		this.textViewVersion =textViewVersion;
		this.stopListener = stopListener;
		this.bitmapLazyLoader = bitmapLazyLoader;
		timer = new Timer();
		state = FETCHING;
		appearAnimation = Animations.getAppearAnimation(1000);
		disappearAnimation = Animations.getDisappearAnimation(1000);
		
	}
	
	/**
	 * Runs once per timer tick on the handler's thread. Several steps advance the state
	 * themselves, so consecutive ticks chain. For example, DISAPPEAR_FETCHING fades the text out
	 * and sets APPEAR_LOADED. The next tick shows the loaded message and sets DISAPPEAR_LOADED.
	 * The tick after that fades it out and picks the loading mode.
	 */
	public void applyAnimation(){
		switch (state) {
		case FETCHING: //normalne łądowanie
			FetchingAnimation();
			if (Log)LogFactory.get().i(SplashController.class, "FETCHING");
			break;
		case DISAPPEAR_FETCHING: //disappear fetching
			DisappearFetchingAnimation();
			if (Log)LogFactory.get().i(SplashController.class, "DISAPPEAR FETCHING");
			break;
		case APPEAR_LOADED: //appear loaded
			AppearLoadedAnimation();
			if (Log)LogFactory.get().i(SplashController.class, "APPEAR LOADED");
			break;
		case DISAPPEAR_LOADED: //disappear loaded
			DisappearLoadedAnimation();
			if (Log)LogFactory.get().i(SplashController.class, "DISAPPEAR LOADED");
			break;
		case COUNTING: //counting
			CountigAnimation();
			if (Log)LogFactory.get().i(SplashController.class, "COUNTING "+Integer.toString(count));
			break;
		// Does nothing here; the overlay and splash-image callbacks in LoadingOverlay move the
		// state on.
		case WAITING_LOADED: //the loads set COUNTING
			break;
		case SHOW_MAIN_SCREEN: //show main screen
			stop();
			if (Log)LogFactory.get().i(SplashController.class, "SHOW MAIN SCREEN");
			break;
		// Any code without a case, such as NETWORK_ERROR set through setState, only logs an error
		// on each tick.
		default:
			LogFactory.get().e(SplashController.class, "Wrong state");
			break;
		}
	
	}
	
	/**
	 * Resets the same text on every tick. Nothing in this class leaves FETCHING; the move to
	 * DISAPPEAR_FETCHING comes through setState.
	 */
	private void FetchingAnimation() {
		splashTextPrimary.setText(FETCHING_MESSAGE);
	}
	
	private void DisappearFetchingAnimation() {		
		splashTextPrimary.startAnimation(disappearAnimation);
		state = APPEAR_LOADED;
	}
	
	/**
	 * The state is switched before the fade starts, so the next tick fades the message out again.
	 */
	private void AppearLoadedAnimation() {
		state = DISAPPEAR_LOADED;
		splashTextPrimary.setText(LOADED_MESSAGE_PREFIX + stationName + LOADED_MESSAGE_SUFFIX);
		splashTextPrimary.startAnimation(appearAnimation);
		
	}
	
	/**
	 * From here on, tapping the station splash image ends the splash through stop().
	 * LOADING_SPLASH_SCREEN starts nothing and leaves the state at DISAPPEAR_LOADED.
	 */
	private void DisappearLoadedAnimation() {
		
		splashTextPrimary.startAnimation(disappearAnimation);
		stationSplash.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stop();
			}
		});
		
		switch (stationLoadLogic.getLoadingMode()) {
		case StationLoadLogic.LOADING_DEFAULT:
			LoadingDefault();
			break;
		case StationLoadLogic.LOADING_OVERLAY:
			LoadingOverlay();
			break;
		case StationLoadLogic.LOADING_PREROLL_VIDEO:
			LoadingPrerollVideo();
			break;
		case StationLoadLogic.LOADING_SPLASH_VIDEO:
			LoadingSplashVideo();
			break;
		case StationLoadLogic.LOADING_IMMEDIATLY:
			LoadingImmediatly();
			break;
		case StationLoadLogic.LOADING_SPLASH_SCREEN:
			break;
		default:
			LogFactory.get().e(SplashController.class, "Wrong loading mode");
			break;
		}		
	}
	

	/**
	 * Skips counting entirely and goes straight to stop().
	 */
	private void LoadingImmediatly() {
		if (Log)LogFactory.get().i(SplashController.class, "Loading Default");
		
		stop();
		
	}

	/**
	 * The work is posted to the handler so the state change and view updates happen together on
	 * its thread. The countdown length comes from the profile's splash duration. When the profile
	 * has no splash screen URL, the current image and the loaded-splash view are left unchanged.
	 */
	private void LoadingDefault() {
		if (Log)LogFactory.get().i(SplashController.class, "Loading Default");
		
		handler.post(new Runnable() {

			@Override
			public void run() {
				
				state = COUNTING;
				count = stationProfile.getSplashDuration();
				
				View textloaded = activity.findViewById(R.id.loaded_splash_image);
							
				if (StringUtils.isNotEmpty(stationProfile.getSplashScreenUrl())){
					textloaded.setVisibility(View.INVISIBLE);
					// The bitmap loader is keyed by STATION_SPLASH and given the profile's MD5 and
					// URL for the splash screen.
					Bitmap bitmap = bitmapLazyLoader.loadBitmap(ChannelMain.STATION_SPLASH,
							ChannelMain.STATION_SPLASH, stationProfile.getSplashScreenMd5(),stationProfile.getSplashScreenUrl());
					stationSplash.setImageBitmap(bitmap);
				}
			}
		});
	}
	
	private void LoadingOverlay() {
		if (Log)LogFactory.get().i(SplashController.class, "Loading Overlay");		
		
		// Counting starts only after both the overlay and the splash image are in, and whichever
		// finishes second sets COUNTING; until then the ticks wait. With no splash URL only the
		// overlay is awaited.
		state = WAITING_LOADED;
		// The last Runnable passed in is the overlay-loaded callback: it marks the overlay done
		// and starts counting only if the splash image is already in.
		OverlayController overlayController = new OverlayController(context, handler, activity.findViewById(R.id.content), 
				AnimationUtils.getApearAnimation(1000), AnimationUtils.getDisapearAnimation(1000), bitmapLazyLoader, stationProfileMaster.getOverlay(), new Runnable() {
			
			@Override
			public void run() {
				overlayLoaded = true;
				if (splashLoaded){
					state = COUNTING;
					count = stationProfile.getSplashDuration();
				}		
			}
		});	
		overlayController.start();
		
		boolean hasSplash = StringUtils.isNotEmpty(stationProfile.getSplashScreenUrl());
		// With no splash URL this presets the splash as loaded, so the overlay callback alone can
		// start the countdown.
		splashLoaded = !hasSplash;
		if (hasSplash){
			// The bitmap is fetched here, and only setting it on the view is posted, together with
			// the completion check.
			final Bitmap stationSplashBitmap = bitmapLazyLoader.loadBitmap(ChannelMain.STATION_SPLASH,
					ChannelMain.STATION_SPLASH, stationProfile.getSplashScreenMd5(),stationProfile.getSplashScreenUrl());
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					stationSplash.setImageBitmap(stationSplashBitmap);
					View textloaded = activity.findViewById(R.id.loaded_splash_image);						
					textloaded.setVisibility(View.INVISIBLE);
					splashLoaded = true;
					if (overlayLoaded){
						state = COUNTING;
						count = stationProfile.getSplashDuration();
					}	
					
				}
			});
			
		}

	}

	/**
	 * The video file is named by its MD5 under …/data/<package>/Video/Splash/, the same location
	 * StationLoadLogic checked for it. All view work is posted to the handler.
	 */
	private void LoadingSplashVideo() {
		if (Log)LogFactory.get().i(SplashController.class, "Loading Splash video");		
		
		final String md5 = stationProfileMaster.getSplashVideo().getVideoMd5();
				
		final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ sdCardDataDir + File.separator + activity.getPackageName() + File.separator + "Video" + File.separator + "Splash" + File.separator;
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
							
				ImageView imageView = (ImageView) activity.findViewById(R.id.splash_image);
				imageView.setVisibility(View.INVISIBLE);
				
				// In this mode the virtual_image view becomes the tap target that ends the splash.
				ImageView imageViewVideo = (ImageView) activity.findViewById(R.id.virtual_image);
				imageViewVideo.setVisibility(View.VISIBLE);
				imageViewVideo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						stop();
					}
				});
				
				final ImageView logoTunekast = (ImageView) activity.findViewById(R.id.loaded_splash_image);				
				final VideoView splashVideo = (VideoView) activity.findViewById(R.id.splash_video);
				splashVideo.setVisibility(View.VISIBLE);
				splashVideo.setVideoPath(path+md5);
				splashVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The completion callback posts back to the handler to hide the video and
						// stop.
						handler.post(new Runnable() {
							@Override
							public void run() {
								splashVideo.setVisibility(View.GONE);
								stop();
							}
						});
					}
				});				
				// On preparation, the countdown switches to the video length. For example, a 15000
				// ms video sets count to 15000 and stores 15 seconds back into the profile, so the
				// counter shows 15, 14 … 1. The second Timer here only logs once that duration has
				// passed.
				splashVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						int time = mp.getDuration();
						state = COUNTING;
						count = time;
						stationProfile.setSplashDuration(time/1000);		
						new Timer().schedule(new TimerTask() {
							
							@Override
							public void run() {
								LogFactory.get().i(SplashController.class, "Duration of video timer");							
							}
						}, time);
					}
				});				
				splashVideo.start();
				// TimerTask runs on the Timer's own thread, so hiding the logo after one second is
				// posted back to the handler.
				new Timer().schedule(new TimerTask() {
					
					@Override
					public void run() {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								logoTunekast.setVisibility(View.INVISIBLE);					
							}
						});
					}
				}, 1000);			
			}
		});
		
	}

	/**
	 * Same flow as the splash video, but it reads the profile master's preroll video from the
	 * Video/Preroll/ directory and sets up no virtual_image tap target.
	 */
	private void LoadingPrerollVideo() {
		if (Log)LogFactory.get().i(SplashController.class, "Loading Preroll video");		
		
		final String md5 = stationProfileMaster.getVideo().getVideoMd5();
				
		final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ sdCardDataDir + File.separator + activity.getPackageName() + File.separator + "Video" + File.separator + "Preroll" + File.separator;
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
							
				ImageView imageView = (ImageView) activity.findViewById(R.id.splash_image);
				imageView.setVisibility(View.INVISIBLE);
				
				final ImageView logoTunekast = (ImageView) activity.findViewById(R.id.loaded_splash_image);				
				final VideoView splashVideo = (VideoView) activity.findViewById(R.id.splash_video);
				splashVideo.setVisibility(View.VISIBLE);
				splashVideo.setVideoPath(path+md5);
				splashVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								splashVideo.setVisibility(View.GONE);
								stop();
							}
						});
					}
				});				
				splashVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						int time = mp.getDuration();
						state = COUNTING;
						count = time;
						stationProfile.setSplashDuration(time/1000);					
					}
				});				
				splashVideo.start();
				new Timer().schedule(new TimerTask() {
					
					@Override
					public void run() {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								logoTunekast.setVisibility(View.INVISIBLE);					
							}
						});
					}
				}, 1000);			
			}
		});
		
	}
	
	
	
	/**
	 * Worked example with count 3000: the first tick shows 3 and leaves 2000, the second shows 2
	 * and leaves 1000, the third shows 1 and reaches 0, which sets SHOW_MAIN_SCREEN. The fourth
	 * tick then calls stop().
	 */
	private void CountigAnimation() {
		if (firstCount){
			textViewVersion.setVisibility(View.GONE);
			textViewCounting.setVisibility(View.VISIBLE);	
			splashTextPrimary.setVisibility(View.GONE);
			splashTextSecondary.setVisibility(View.GONE);
			firstCount = false;
		}
		
		textViewCounting.setText(Integer.toString(count/1000));
		count -= 1000;
		if (count <= 0){
			LogFactory.get().i(SplashController.class, "Stop Countig");
			state = SHOW_MAIN_SCREEN;

			
		}
	}

	/**
	 * This is how DISAPPEAR_FETCHING enters the sequence from outside; it takes effect on the next
	 * tick.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public void setStationProfile(MasterProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	public void setOnStationLoadedListener(Runnable stationLoadedListener) {
		this.onStationLoadedListener = stationLoadedListener;
	}
	
	/**
	 * The first tick fires immediately, then one fires every 1000 ms. TimerTask runs on the Timer
	 * thread, so applyAnimation is posted to the handler, and every state step and view change
	 * runs on the handler's thread.
	 */
	public void start(){
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						applyAnimation();
					}
				});
				
			}
		}, 0, 1000);
	}
	
	/**
	 * Stops the ticks without running the stop listener.
	 */
	public void cancel(){
		timer.cancel();
	}
	

	/**
	 * Posted so the cancel and the listener run on the handler's thread, even when called from a
	 * click, a completion callback or a tick.
	 */
	public void stop(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				timer.cancel();
				stopListener.run();				
			}
		});
		
		
	}

	public void setStationProfileMaster(
			StationProfileMaster stationProfileMaster) {
		this.stationProfileMaster = stationProfileMaster;
	}

	public void setStationLoadLogic(StationLoadLogic stationLoadLogic) {
		this.stationLoadLogic = stationLoadLogic;
	}

	

}
