package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data of one button in the vertical toolbar
 * 
 * 
 */
public class NavigationButtonData implements ListEntity {
	/**
	 * Button name
	 */
	private String name;

	/**
	 * Same root and htaskbar keys as NavigationControl, which reads the background fields from the
	 * same htaskbar object.
	 */
	private static final String ROOT = "getNavCntrl";

	private static final String NAV_CONTROL = "htaskbar";
	
	private static final String ENABLED_URL_PARAMETER_FORMAT = "enabled_url";

	private static final String ENABLED_MD5_PRAMETER = "enabled_md5";

	private static final String FOCUSED_URL_PARAMETER_FORMAT = "focus_url";

	private static final String FOCUSED_MD5_PRAMETER = "focus_md5";

	private static final String DISABLED_URL_PARAMETER_FORMAT = "disabled_url";

	private static final String DISABLED_MD5_PRAMETER = "disabled_md5";

	private static final String NAME_PARAMETER = "name";

	private static final String SERVICE_PRAMETER = "nxt_scrn_url";

	private static final String VERTICAL_BAR_ITEM = "item_";

	private static final String VERTICAL_TASKBAR_BUTTONS_COUNT = "count";

	/**
	 * Template instance
	 */
	public static final NavigationButtonData template = new NavigationButtonData();

	/**
	 * Vertical taskbar  button’s enable button URL
	 */
	private String enabledURL;

	/**
	 * Vertical taskbar button’s enable button MD5
	 */
	private String enabledMD5;

	/**
	 * Vertical taskbar button’s focused button URL
	 */
	private String focusedURL;

	/**
	 * Vertical taskbar button’s focused button MD5
	 */
	private String focusedMD5;

	/**
	 * Vertical taskbar button’s disabled button URL
	 */
	private String disabledURL;

	/**
	 * Vertical taskbar button’s disabled button MD5
	 */
	private String disabledMD5;

	/**
	 * Vertical taskbar button’s service
	 */
	private String service;

	/**
	 * 	Constructor to create object from the JSON
	 * @param buttonURLs - JSON object with all URL and MD5
	 * @throws JSONException
	 */
	public NavigationButtonData(JSONObject buttonURLs) throws JSONException {
		// All eight keys are required; one missing key on any button makes the whole parseList
		// throw.
		name = buttonURLs.getString(NAME_PARAMETER);
		enabledURL = buttonURLs.getString(ENABLED_URL_PARAMETER_FORMAT);
		enabledMD5 = buttonURLs.getString(ENABLED_MD5_PRAMETER);
		focusedURL = buttonURLs.getString(FOCUSED_URL_PARAMETER_FORMAT);
		focusedMD5 = buttonURLs.getString(FOCUSED_MD5_PRAMETER);
		disabledURL = buttonURLs.getString(DISABLED_URL_PARAMETER_FORMAT);
		disabledMD5 = buttonURLs.getString(DISABLED_MD5_PRAMETER);
		service = buttonURLs.getString(SERVICE_PRAMETER);
	}

	/**
	 * Empty constructor to create template
	 */
	public NavigationButtonData() {
	}

	/**
	 * Button name
	 * @return Name
	 */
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

	/**
	 * Format “name” parameter to the acceptable for
	 * ApplicationResource value Replace all spaces to underscore Replace all
	 * colons to underscore Add “_focused” in the end
	 * 
	 * @return
	 */
	public String getClearedFocusedName() {
		// trim runs before the replacements, so outer spaces are dropped rather than turned into
		// underscores. Example: " Top: News " gives "Top__News_focused". A null name throws
		// NullPointerException.
		return name.trim().replace(' ', '_').replace(':', '_')
				.concat("_focused");
	}

	/**
	 * Format “name” parameter to the acceptable for
	 * ApplicationResource value Replace all spaces to underscore Replace all
	 * colons to underscore Add “_not_focused” in the end
	 * 
	 * @return
	 */
	public String getClearedEnabledName() {
		// Same rule as getClearedFocusedName with suffix "_not_focused"; " Top: News " gives
		// "Top__News_not_focused".
		return name.trim().replace(' ', '_').replace(':', '_')
				.concat("_not_focused");
	}

	/**
	 * Format “name” parameter to the acceptable for
	 * ApplicationResource value Replace all spaces to underscore Replace all
	 * colons to underscore Add “_disabled” in the end
	 * 
	 * @return
	 */
	public String getClearedDisabledName() {
		// Same rule with suffix "_disabled"; " Top: News " gives "Top__News_disabled".
		return name.trim().replace(' ', '_').replace(':', '_')
				.concat("_disabled");
	}

	@Override
	public List<ListEntity> parseList(String data) throws Exception {
		// The getNavCntrl object itself must exist, or JSONException is thrown.
		JSONObject root = new JSONObject(data).getJSONObject(ROOT);
		List<ListEntity> mainDataList = new ArrayList<>();

		JSONObject verticalTaskbarJSONObject;
		// An absent or JSON-null htaskbar yields an empty list instead of an exception.
		if (!root.isNull(NAV_CONTROL)) {
		// Parse information for ToolBar
		verticalTaskbarJSONObject = root.getJSONObject(NAV_CONTROL);
		// count is required once htaskbar is present; buttons are read as item_0 up to
		// item_(count-1) and keep that order.
		int buttonsCount = verticalTaskbarJSONObject
				.getInt(VERTICAL_TASKBAR_BUTTONS_COUNT);

		for (int i = 0; i < buttonsCount; ++i) {
			mainDataList.add(new NavigationButtonData( verticalTaskbarJSONObject
							.getJSONObject(VERTICAL_BAR_ITEM + String.valueOf(i))));
		}

		return mainDataList;
	}
		return mainDataList;
	}
}
