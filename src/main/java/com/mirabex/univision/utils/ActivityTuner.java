/*
 * Makes the activity's hardware volume keys adjust the music stream.
 */
package com.mirabex.univision.utils;

import android.app.Activity;
import android.media.AudioManager;

public class ActivityTuner {
	public static void Tune(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
}
