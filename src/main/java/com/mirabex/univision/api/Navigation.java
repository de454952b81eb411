/*
 * Turns a navigation button's parsed data into an Android Intent. Only a button whose name
 * contains "settings" gets an Intent for SettingsActivity, with clear-top and content extras.
 * Every other button gets an Intent with no component or action. Of the name constants, only
 * SETTINGS is consulted here.
 */
package com.mirabex.univision.api;

import android.content.Context;
import android.content.Intent;

import com.mirabex.univision.SettingsActivity;

public class Navigation {

	public static final String CALL = "call_station";
	
	public static final String FAVORITES = "favorites";

	public static final String STATIONS = "stations";

	public static final String PLAYLIST = "playlist";
	
	public static final String VIDEOS = "videos";
	
	public static final String PODCASTS = "podcasts";
	
	public static final String SETTINGS = "settings";

	public static final String SMS = "text_station";
	
	public static final String HELP = "help";
	
	public static final String EXIT = "Exit";

	public static Intent getNavigationIntent(Context context,
			NavigationButtonData data) 
	{
		String name = data.getName();
		String service = data.getService();

		// contains() is a case-sensitive substring test, so a name such as "settings_main" also
		// matches, but "Settings" does not.
		if (name.contains(SETTINGS))
		{
			return getIntent(context, SettingsActivity.class, 0, "");
		} else 
		{
			return new Intent();
		}
	}

	private static Intent getIntent(Context context, Class claz, int newScreen, String url) {
		Intent intent = new Intent(context, claz);
		// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing SettingsActivity in the
		// task instead of stacking a second copy of it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("contentId", newScreen);
		intent.putExtra("contentUrl", url);
		return intent;
	}

}
