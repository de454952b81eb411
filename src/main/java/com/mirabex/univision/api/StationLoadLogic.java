/*
 * Decides how the splash screen loads, from the station profile's flags and from whether external
 * storage is mounted. The constructor runs countLoadingMode once. The checks run in order, and the
 * first match sets loadingMode and returns. When a splash or preroll video is wanted but its file
 * is missing from storage, the URL, MD5 and type of that video are recorded. The mode then falls
 * back to default or immediate, and SplashController reads the resulting mode through
 * getLoadingMode.
 */
package com.mirabex.univision.api;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

public class StationLoadLogic {
		
	public static final int LOADING_DEFAULT = 0;
	public static final int LOADING_OVERLAY = 1;
	public static final int LOADING_SPLASH_VIDEO = 2;
	public static final int LOADING_PREROLL_VIDEO = 3;
	public static final int LOADING_SPLASH_SCREEN = 4;
	public static final int LOADING_IMMEDIATLY = 5;
        
        /**
         * Must match SplashController's segment so both classes resolve the same video files.
         */
        private static String sdCardDataDir = "data";
	
	private StationProfileMaster stationProfileMaster;
	private Activity activity;
	private int loadingMode;
	
	private String loadingURL;
	/**
	 * Set only when the chosen video's file is missing; loadingURL, loadingMd5 and
	 * typeOfLoadingVideo then describe the video to fetch, otherwise they stay null.
	 */
	private boolean needLoadingVideo = false;
	private String loadingMd5;
	private String typeOfLoadingVideo;
	
	public String getLoadingURL() {
		return loadingURL;
	}

	public boolean isNeedLoadingVideo() {
		return needLoadingVideo;
	}

	public String getLoadingMd5() {
		return loadingMd5;
	}

	public String getTypeOfLoadingVideo() {
		return typeOfLoadingVideo;
	}

	public int getLoadingMode() {
		return loadingMode;
	}

	/**
	 * The mode is computed immediately, so the profile master must already carry its overlay,
	 * video and splash flags.
	 */
	public StationLoadLogic(StationProfileMaster stationProfileMaster, Activity activity){
		this.stationProfileMaster = stationProfileMaster;
		this.activity = activity;
		countLoadingMode();
	}
	
	/**
	 * Worked example: an unmounted card gives LOADING_DEFAULT without looking at the profile.
	 * Overlay plus preroll matches no branch, because every branch after the first requires no
	 * overlay or no preroll, so it falls through to LOADING_DEFAULT.
	 */
	public void countLoadingMode(){
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)){
			loadingMode = LOADING_DEFAULT;
			return;
		}
			
		if (stationProfileMaster.isHasOverlay() && !stationProfileMaster.isHasPrerollVideo()){
			loadingMode = LOADING_OVERLAY;
			return;
		}
		// A splash video is used only with no overlay and no preroll. The file is looked up by its
		// MD5 under …/data/<package>/Video/Splash/, and mkdirs creates that directory if it is
		// absent.
		if (!stationProfileMaster.isHasOverlay() && !stationProfileMaster.isHasPrerollVideo() && stationProfileMaster.isHasSplashVideo()){
			String splashVideoName = stationProfileMaster.getSplashVideo().getVideoMd5();
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ sdCardDataDir + File.separator + activity.getPackageName() + File.separator + "Video" + File.separator + "Splash" + File.separator;
			File dir = new File(path);
			dir.mkdirs();
			File file = new File(path, splashVideoName);
			if (file.exists()){
				loadingMode = LOADING_SPLASH_VIDEO;
				return;
			}else{
				needLoadingVideo = true;
				loadingMd5 = stationProfileMaster.getSplashVideo().getVideoMd5();
				loadingURL = stationProfileMaster.getSplashVideo().getVideoUrl();
				typeOfLoadingVideo = "Splash";
				// While the video is missing, a splash image keeps the default countdown;
				// otherwise the splash ends immediately.
				if (stationProfileMaster.isHasSplashImage()){
					loadingMode = LOADING_DEFAULT;
				}else{
					loadingMode = LOADING_IMMEDIATLY;
				}
				return;
				
			}
			
		}
		// Preroll without overlay and without a splash image. If the file is missing, this branch
		// ends in LOADING_IMMEDIATLY, because its inner splash-image check sees the same flag the
		// outer condition required to be false.
		if (!stationProfileMaster.isHasOverlay() && stationProfileMaster.isHasPrerollVideo() && !stationProfileMaster.isHasSplashImage()){
			String prerollVideoName = stationProfileMaster.getVideo().getVideoMd5();
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ sdCardDataDir + File.separator + activity.getPackageName() + File.separator + "Video" + File.separator + "Preroll" + File.separator;
			File dir = new File(path);
			dir.mkdirs();
			File file = new File(path, prerollVideoName);
			if (file.exists()){
				loadingMode =  LOADING_PREROLL_VIDEO;
				return;
			}else{
				needLoadingVideo = true;
				loadingMd5 = stationProfileMaster.getVideo().getVideoMd5();
				typeOfLoadingVideo = "Preroll";
				loadingURL = stationProfileMaster.getVideo().getVideoUrl();
				if (stationProfileMaster.isHasSplashImage()){
					loadingMode = LOADING_DEFAULT;
				}else{
					loadingMode = LOADING_IMMEDIATLY;
				}
				return;
				
			}					
		}
		// Preroll with a splash image. If the file is missing, the mode falls back to
		// LOADING_DEFAULT, so the splash image and countdown are shown instead.
		if (!stationProfileMaster.isHasOverlay() && stationProfileMaster.isHasPrerollVideo() && stationProfileMaster.isHasSplashImage()){
			String prerollVideoName = stationProfileMaster.getVideo().getVideoMd5();
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ sdCardDataDir + File.separator + activity.getPackageName() + File.separator + "Video" + File.separator + "Preroll" + File.separator;
			File dir = new File(path);
			dir.mkdirs();
			File file = new File(path, prerollVideoName);
			if (file.exists()){
				loadingMode =  LOADING_PREROLL_VIDEO;
				return;
			}else{
				needLoadingVideo = true;
				loadingMd5 = stationProfileMaster.getVideo().getVideoMd5();
				typeOfLoadingVideo = "Preroll";
				loadingURL = stationProfileMaster.getVideo().getVideoUrl();
				loadingMode = LOADING_DEFAULT;
				return;					
			}	
		}
		// Reached, for example, with overlay plus preroll, or with no overlay, preroll or splash
		// video.
		loadingMode = LOADING_DEFAULT;
	}
	
	
}
