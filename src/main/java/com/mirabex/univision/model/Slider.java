/*
 * Parses a slider configuration with its timing and polling settings and its cells. The
 * constructor builds every SliderCell from the items array, reorders them so cells of type live
 * come first, then freezes the list. parseEntity on the template just wraps the response in a
 * JSONObject and calls that constructor.
 */
package com.mirabex.univision.model;

import com.norvazo.api.SingleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slider implements SingleEntity {

	public static final Slider template = new Slider();

	private static final String ITEMS = "items";

	private String id;
	private String itemsMd5;
	private int pauseDuration;
	private int pauseOnInteract;
	private int poll;
	private String pollUrl;
	private String overlayPollUrl;
	private boolean reload;

	private List<SliderCell> cells;

	private Slider() {

	}

	public Slider(JSONObject json) throws JSONException {
		id = json.getString("slider_id");
		pauseDuration = json.optInt("pause_duration", 0);
		pauseOnInteract = json.optInt("pause_on_interact", 0);
		poll = json.optInt("poll", 0);
		// optString without a default gives an empty string when the poll URLs are absent.
		pollUrl = json.optString("poll_url");
		overlayPollUrl = json.optString("overlay_poll_url");
		// Only the exact value 1 turns reload on; 2 or a missing key leaves it false.
		reload = json.optInt("reload", 0) == 1;
		itemsMd5 = json.optString("items_md5", "");

		cells = new ArrayList<SliderCell>();
		if (json.has(ITEMS)) {
			JSONArray array = json.getJSONArray(ITEMS);
			
//			Sorting slide show cells (live first)
			List<SliderCell> otherItems = new ArrayList<SliderCell>();
			for (int i = 0; i < array.length(); i++) {
				SliderCell sliderCell = new SliderCell(array.getJSONObject(i));
				// The type match ignores case, and the split keeps input order within each group.
				// For example, types song, live, ad, LIVE end up as live, LIVE, song, ad.
				if("live".equalsIgnoreCase(sliderCell.getType()))
					cells.add(sliderCell);
				else
					otherItems.add(sliderCell);
			}

			cells.addAll(otherItems);
		}
//		I discard further changes to slider list
		cells = Collections.unmodifiableList(cells);
	}

	@Override
	public SingleEntity parseEntity(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		return new Slider(json);
	}

	public String getId() {
		return id;
	}

	public int getPauseDuration() {
		return pauseDuration;
	}

	public int getPauseOnInteract() {
		return pauseOnInteract;
	}

	public int getPoll() {
		return poll;
	}

	public String getPollUrl() {
		return pollUrl;
	}

	public String getOverlayPollUrl() {
		return overlayPollUrl;
	}

	public boolean isReload() {
		return reload;
	}

	public List<SliderCell> getCells() {
		return cells;
	}

	public String getItemsMd5() {
		return itemsMd5;
	}

}
