/*
 * Parses navigation-bar JSON into a list of NavigationButtonData plus the taskbar background URL
 * and MD5. As a ListEntity, parseList first hands the raw JSON text to Kernel. It then returns a
 * one-element list holding a controller built from the text. The empty protected constructor backs
 * the static template, whose own fields stay null.
 */
package com.mirabex.univision.api;

import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Container of navigation buttons information
 * 
 */
public class NavigationController implements ListEntity {
	private static final String HORIZONTAL_TASKBAR_BACKGROUND = "nav_cntrl_bg_url";
	private static final String HORIZONTAL_TASKBAR_BACKGROUND_MD5 = "nav_cntrl_bg_md5";
	private static final String HORIZONTAL_BAR_ITEMS = "items";

	private static final String NAV_CONTROL = "htaskbar";
	private static final String ROOT = "getNavCntrl";
	private static final String HORIZONTAL_TASKBAR_BUTTONS_COUNT = "count";
	/**
	 * The template's list and URLs are null; only a controller returned by parseList or the JSON
	 * constructor carries data.
	 */
	public static final NavigationController template = new NavigationController();


	private ArrayList<NavigationButtonData> navigationButtonDatas;

	private String horizontalTaskbarBackgroundURL;
	private String horizontalTaskbarBackgroundMD5;

	protected NavigationController() {

	}

	/**
	 * Constructor for {@link ListEntity}
	 * 
	 * @param json
	 *            content
	 * @throws JSONException 
	 */
	public NavigationController(JSONObject json) throws JSONException {
		navigationButtonDatas = new ArrayList<NavigationButtonData>();
		// isNull is true both for a missing "htaskbar" key and for a JSON null. In that case the
		// list stays empty and both background fields stay null.
		if (!json.isNull(NAV_CONTROL)) {
			JSONObject nav_cntrl = json.getJSONObject(NAV_CONTROL);
			// The loop is bounded by "count", not by the array length. With count 3 and five
			// items, only the first three are read; with count 6 and five items, getJSONObject(5)
			// throws.
			int count = nav_cntrl.getInt(HORIZONTAL_TASKBAR_BUTTONS_COUNT);

			horizontalTaskbarBackgroundURL = nav_cntrl
					.getString(HORIZONTAL_TASKBAR_BACKGROUND);
			horizontalTaskbarBackgroundMD5 = nav_cntrl
					.getString(HORIZONTAL_TASKBAR_BACKGROUND_MD5);

			JSONArray items = nav_cntrl.getJSONArray(HORIZONTAL_BAR_ITEMS);
			for (int i = 0; i < count; i++) {
				NavigationButtonData data = new NavigationButtonData(
						items.getJSONObject(i));
				navigationButtonDatas.add(data);
			}
		}
	}

	/**
	 * @see com.norvazo.api.ListEntity#parseList(java.lang.String)
	 */
	@Override
	public List<ListEntity> parseList(String data) throws Exception {
        // The raw text reaches Kernel before parsing, so it is stored even when the JSON below
        // fails to parse and the method throws.
        Kernel.get().setNavigationJSON(data);
		// On success the list always holds exactly one element, the parsed controller.
		List<ListEntity> result = new ArrayList<ListEntity>(1);

		JSONObject outmostJSON = new JSONObject(data);
		NavigationController controller = new NavigationController(outmostJSON);
		result.add(controller);
		return result;
	}

	public ArrayList<NavigationButtonData> getNavigationButtonDatas() {
		return navigationButtonDatas;
	}

	public String getHorizontalTaskbarBackgroundURL() {
		return horizontalTaskbarBackgroundURL;
	}

	public String getHorizontalTaskbarBackgroundMD5() {
		return horizontalTaskbarBackgroundMD5;
	}

}
