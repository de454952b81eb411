package com.mirabex.uv.api;

import com.norvazo.api.SingleEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation control description.
 *  Represents  a “getNavCntrl” command.
 * 
 * 
 */
public class NavigationControl implements SingleEntity {
	private static final String ROOT = "getNavCntrl";

	private static final String NAV_CONTROL = "htaskbar";

	private static final String VERTICAL_TASKBAR_BACKGROUND = "nav_cntrl_bg_url";

	private static final String VERTICAL_TASKBAR_BACKGROUND_MD5 = "nav_cntrl_bg_md5";

	private String verticalTaskbarBackgroundURL;

	private String verticalTaskbarBackgroundMD5;

	/**
	 * Template instance
	 */
	public static final NavigationControl template = new NavigationControl();

	/**
	 * Constructor for template
	 */
	protected NavigationControl() {
	}

	/**
	 * Get parameters from the JSON object
	 * @param root - ROOT JSON object
	 * @throws JSONException
	 */
	public NavigationControl(JSONObject root) throws JSONException {
		JSONObject navigationControlJSON;
		// An absent or JSON-null htaskbar leaves both fields null instead of throwing; when
		// present, both background keys are required.
		if(!root.isNull(NAV_CONTROL)){
			navigationControlJSON = root.getJSONObject(NAV_CONTROL);	
			this.verticalTaskbarBackgroundURL = navigationControlJSON.getString(VERTICAL_TASKBAR_BACKGROUND);
			this.verticalTaskbarBackgroundMD5 = navigationControlJSON.getString(VERTICAL_TASKBAR_BACKGROUND_MD5);
		}
		
	}
	
	/**
	 * Get Background Image URL of vertical Toolbar
	 * @return URL
	 */
	public String getVerticalTaskbarBackgroundURL() {
		return verticalTaskbarBackgroundURL;
	}
	
	/**
	 * Get Background Image MD5 of vertical Toolbar
	 * @return MD5
	 */
	public String getVerticalTaskbarBackgroundMD5() {
		return verticalTaskbarBackgroundMD5;
	}

	@Override
	public SingleEntity parseEntity(String data) throws Exception {
		// Passes the getNavCntrl object, not htaskbar; the constructor descends into htaskbar
		// itself.
		JSONObject navigationControlJSON = new JSONObject(data).
				getJSONObject(ROOT);
		
		return new NavigationControl(navigationControlJSON);
			
	}
}
