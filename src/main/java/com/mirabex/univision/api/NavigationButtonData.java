/*
 * Holds one navigation button's settings, read from a JSON object. These are its name, image URLs
 * and MD5s for the enabled, focused and disabled states, a service target, and two optional view
 * fields. Each instance also owns one ImageCache per visual state, which callers get through the
 * getters. The getCleared*Name methods build a view-name string from the button name plus a suffix
 * for each state.
 */
package com.mirabex.univision.api;

import com.norvazo.utils.ImageCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Container for Navigation buttons, according to the information in
 * JSON format.
 * 
 * 
 */
public class NavigationButtonData {

	private static final String NAME_PARAMETER = "name";

	// not focused state
	private static final String ENABLED_URL_PARAMETER_FORMAT = "enabled_url";
	private static final String ENABLED_MD5_PRAMETER = "enabled_md5";
	private static final String NEXT_SCREEN_URL_PARAMETER = "nxt_scrn_url";
	private static final String SERVICE_URL_PARAMETER = "srv_url";
	private static final String VIEW_TYPE_PARAMETER = "view_type";
	private static final String VIEW_SCREEN_PARAMETER = "view_scrn";


	// focused state
	private static final String FOCUSED_URL_PARAMETER_FORMAT = "focus_url";
	private static final String FOCUSED_MD5_PRAMETER = "focus_md5";

	// disabled state
	private static final String DISABLED_URL_PARAMETER_FORMAT = "disabled_url";
	private static final String DISABLED_MD5_PRAMETER = "disabled_md5";

	/**
	 * Each state has its own cache, created per instance; this class only hands them out and never
	 * fills them.
	 */
	private ImageCache focusedImageCache = new ImageCache<>();

	private ImageCache notFocusedImageCache = new ImageCache<>();

	private ImageCache disabledImageCache = new ImageCache<>();

	private String name;

	private String enabledURL;


	private String enabledMD5;

	private String focusedURL;

	private String focusedMD5;

	private String disabledURL;

	private String disabledMD5;

	private String service;

	private String view_type;

	private String view_scrn;

	/**
	 * The name, all six URL/MD5 keys and one of the two service keys are required, because
	 * getString throws JSONException when a key is absent.
	 */
	public NavigationButtonData(JSONObject json) throws JSONException {
		name = json.getString(NAME_PARAMETER);

		enabledURL = json.getString(ENABLED_URL_PARAMETER_FORMAT);
		enabledMD5 = json.getString(ENABLED_MD5_PRAMETER);

		focusedURL = json.getString(FOCUSED_URL_PARAMETER_FORMAT);
		focusedMD5 = json.getString(FOCUSED_MD5_PRAMETER);

		disabledURL = json.getString(DISABLED_URL_PARAMETER_FORMAT);
		disabledMD5 = json.getString(DISABLED_MD5_PRAMETER);

		// nxt_scrn_url wins over srv_url. For {"nxt_scrn_url":"a","srv_url":"b"}, service is "a";
		// if neither key exists, the second getString throws.
		if (json.has(NEXT_SCREEN_URL_PARAMETER)) {
			service = json.getString(NEXT_SCREEN_URL_PARAMETER);
		} else {
			service = json.getString(SERVICE_URL_PARAMETER);
		}

		// optString returns an empty string when the key is absent, so view_type and view_scrn are
		// never null.
		view_type = json.optString(VIEW_TYPE_PARAMETER);

		view_scrn = json.optString(VIEW_SCREEN_PARAMETER);
	}

	/**
	 * Get image cache, connected to this Navigation button focused state.
	 * 
	 * @return image cache
	 */
	public ImageCache getFocusedImageCache() {
		return focusedImageCache;
	}

	/**
	 * Get image cache, connected to this Navigation button UNfocused state.
	 * 
	 * @return image cache
	 */
	public ImageCache getNotFocusedImageCache() {
		return notFocusedImageCache;
	}

	public ImageCache getDisabledImageCache() {
		return disabledImageCache;
	}

	public String getName() {
		return name;
	}

	public String getEnabledURL() {
		return enabledURL;
	}

	public String getEnabledMD5() {
		return enabledMD5;
	}

	public String getFocusedURL() {
		return focusedURL;
	}

	public String getFocusedMD5() {
		return focusedMD5;
	}

	public String getDisabledMD5() {
		return disabledMD5;
	}

	public String getDisabledURL() {
		return disabledURL;
	}

	public String getService() {
		return service;
	}

	public String getView_type() {
		return view_type;
	}

	public String getView_scrn() {
		return view_scrn;
	}

	/**
	 * Get view name, suitable for using in Android code
	 * 
	 * @return view name
	 */
	public String getClearedFocusedName() {
		// Trims the name, then turns spaces and colons into underscores; other characters are
		// kept. For example, " Live TV:1 " becomes "Live_TV_1_focused".
		String clearedName = name.trim().replace(' ', '_').replace(':', '_');
		clearedName += "_focused";

		return clearedName;
	}

	/**
	 * Get view name, suitable for using in Android code
	 * 
	 * @return view name
	 */
	public String getClearedEnabledName() {
		String clearedName = name.trim().replace(' ', '_').replace(':', '_');
		// The enabled state takes the "_not_focused" suffix, which pairs it with
		// notFocusedImageCache rather than with a name containing "enabled".
		clearedName += "_not_focused";

		return clearedName;
	}

	public String getClearedDisabledName() {
		String clearedName = name.trim().replace(' ', '_').replace(':', '_');
		clearedName += "_disabled";

		return clearedName;
	}

}
