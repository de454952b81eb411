/*
 * Turns a navigation command name into an Intent for one of the app's screens, then sends that
 * Intent out as a broadcast from the application context instead of starting the screen. handle
 * upper-cases the command and compares it against each known name in turn. Each match builds an
 * Intent for the target class, and most add a numeric contentId and a contentUrl rewritten by
 * prepareServiceUrl. TEXT STATION goes through launchActivity, which also tags the broadcast with
 * an activity id. The other commands use startActivity, and an unmatched command is only logged.
 */
package com.mirabex.uv.controller;

import android.content.Context;
import android.content.Intent;

import com.mirabex.uv.ContentActivity;
import com.mirabex.uv.PlaylistActivity;
import com.mirabex.uv.SCActivity;
import com.mirabex.uv.TextStationActivity;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.norvazo.logging.Log;
import com.norvazo.logging.LogFactory;

import java.util.Locale;

public class NavigationHandler {
    /**
     * Command names are compared against the upper-cased input, so they must stay upper-case to
     * match. MYFAVORITES has no space, while LIVE STATIONS, SOCIAL HUB and MORE APPS each contain
     * one.
     */
    private static final String SPORTSCENTER_COMMAND = "SPORTSCENTER";
	private static final String MORE_APPS_COMMAND = "MORE APPS";
	private static final String PODCENTER_COMMAND = "PODCENTER";
	private static final String SHOWS_COMMAND = "SHOWS";
	private static final String HELP_COMMAND = "HELP";
	private static final String SOCAIAL_HUB_COMMAND = "SOCIAL HUB";
	private static final String SEARCH_COMMAND = "SEARCH";
	private static final String STATIONS_COMMAND = "LIVE STATIONS";
	private static final String MYFAVORITES_COMMAND = "MYFAVORITES";
	private static final String TEXT_STATION_COMMAND = "TEXT STATION";
	private static final String EXIT_COMMAND = "EXIT";
	
	/**
	 * Broadcast action names and extra keys. Both senders put the wrapped Intent under
	 * ACTIVITY_INTENT, and only launchActivity adds ACTIVITY_ID.
	 */
	private static final String START_ACTIVITY = "startActivity";
	private static final String LAUNCH_ACTIVITY = "launchActivity";
	private static final String ACTIVITY_ID = "activityId";
	private static final String ACTIVITY_CLASS = "activityClass";
	private static final String ACTIVITY_INTENT = "activityIntent";
	
	/**
	 * Used both as the class context of every target Intent and as the sender of every broadcast.
	 */
	private final Context applicationContext;
	private final Log log = LogFactory.get();
	
	public NavigationHandler(Context applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	/**
	 * A null command throws NullPointerException at the first toUpperCase. Mixed-case input such
	 * as "Shows" becomes "SHOWS" and opens PlaylistActivity with contentId 1013.
	 */
	public void handle(String command, String contentUrl) {
		// Upper-cased without the device's locale first, so a Turkish "i" still matches.
		command = command.toUpperCase(Locale.US);
		if (TEXT_STATION_COMMAND.equals(command.toUpperCase())) {
			Intent intent = new Intent();
			intent.setClass(applicationContext, TextStationActivity.class);
    		// The text station Intent carries no extras; its broadcast is tagged with the TEXT
    		// STATION name as the activity id.
    		launchActivity(TEXT_STATION_COMMAND, intent);
		} else if (SPORTSCENTER_COMMAND.equals(command.toUpperCase())) {
			Intent intent = new Intent();
			intent.putExtra("contentUrl", prepareServiceUrl(contentUrl));
			// Sports center passes only the rewritten url and sets no contentId.
			intent.setClass(applicationContext, SCActivity.class);
    		startActivity(intent);
		} else if (MORE_APPS_COMMAND.equals(command.toUpperCase())) {
			Intent intent = new Intent();
    		intent.setClass(applicationContext, PlaylistActivity.class);
    		intent.putExtra("contentId", 1011);
    		intent.putExtra("contentUrl", prepareServiceUrl(contentUrl));
    		startActivity(intent);
		} else if (PODCENTER_COMMAND.equals(command.toUpperCase())) {
			Intent intent = new Intent();
    		intent.setClass(applicationContext, PlaylistActivity.class);
    		intent.putExtra("contentId", 1012);
    		intent.putExtra("contentUrl", prepareServiceUrl(contentUrl));
    		startActivity(intent);
		} else if (SHOWS_COMMAND.equals(command.toUpperCase())) {
			Intent intent = new Intent();
    		intent.setClass(applicationContext, PlaylistActivity.class);
    		intent.putExtra("contentId", 1013);
    		intent.putExtra("contentUrl", prepareServiceUrl(contentUrl));
    		startActivity(intent);
		} else if (HELP_COMMAND.equals(command.toUpperCase())) {
			Intent intent = new Intent();
    		// Help is the one command aimed at ContentActivity rather than PlaylistActivity.
    		intent.setClass(applicationContext, ContentActivity.class);
    		intent.putExtra("contentId", 1006);
    		intent.putExtra("contentUrl", prepareServiceUrl(contentUrl));
    		startActivity(intent);
		} else if (SOCAIAL_HUB_COMMAND.equals(command.toUpperCase())) {
			Intent intent = new Intent();
    		intent.setClass(applicationContext, PlaylistActivity.class);
    		intent.putExtra("contentId", 1002);
    		intent.putExtra("contentUrl", prepareServiceUrl(contentUrl));
    		startActivity(intent);
		} else if (SEARCH_COMMAND.equals(command.toUpperCase())) {
            Intent intent = new Intent();
            intent.setClass(applicationContext, PlaylistActivity.class);
            intent.putExtra("contentId", 1015);
            // Search sends an empty contentUrl and ignores the contentUrl argument, so
            // prepareServiceUrl is never called for it.
            intent.putExtra("contentUrl", "");
            startActivity(intent);
		} else if (STATIONS_COMMAND.equals(command.toUpperCase())) {
			Intent intent = new Intent();
    		intent.setClass(applicationContext, PlaylistActivity.class);
    		intent.putExtra("contentId", 1016);
    		intent.putExtra("contentUrl", prepareServiceUrl(contentUrl));
    		startActivity(intent);
		} else if (MYFAVORITES_COMMAND.equals(command.toUpperCase())) {
			Intent intent = new Intent();
    		intent.setClass(applicationContext, PlaylistActivity.class);
    		intent.putExtra("contentId", 1017);
    		intent.putExtra("contentUrl", prepareServiceUrl(contentUrl));
    		startActivity(intent);
		} else {
			// The logged text is the upper-cased form, not the caller's original spelling.
			log.e(NavigationHandler.class, "Unknown command " + command);
		}
	}
	
	/**
	 * Wraps the target Intent as an extra of a broadcast with action startActivity; nothing here
	 * starts the activity itself.
	 */
	private void startActivity(Intent intent) {
		Intent broadcast = new Intent(START_ACTIVITY);
		broadcast.putExtra(ACTIVITY_INTENT, intent);
		applicationContext.sendBroadcast(broadcast);
	}
	
	/**
	 * Same wrapping as startActivity, under action launchActivity, with the given id added under
	 * ACTIVITY_ID.
	 */
	private void launchActivity(String activityId, Intent intent) {
		Intent broadcast = new Intent(LAUNCH_ACTIVITY);
		broadcast.putExtra(ACTIVITY_INTENT, intent);
		broadcast.putExtra(ACTIVITY_ID, activityId);
		applicationContext.sendBroadcast(broadcast);
	}
	
	/**
	 * Passes the url to MirabexHttpUtils.replaceParameter with the key station_id and the station
	 * id from Kernel. The station id is therefore read fresh on each navigation call.
	 */
	private String prepareServiceUrl(String url) { 
		 return MirabexHttpUtils.replaceParameter(url, "station_id", Kernel.get().getStationId());
	}
}
