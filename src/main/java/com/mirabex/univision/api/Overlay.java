/*
 * Describes one overlay: image URL and MD5, click target, type, on-screen position and timing
 * settings. It is built either from explicit values or from JSON through parseEntity, which reads
 * the object under "getOverlay". Every JSON field is optional: strings default to "", the two
 * position and two resize ints to 0, and the type to WEB_TYPE. The timing fields stay as text;
 * OverlayController parses them as whole seconds and multiplies by 1000.
 */
package com.mirabex.univision.api;

import com.norvazo.api.SingleEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Overlay implements SingleEntity {

    /**
     * Type codes read by OverlayController's click handler: WEB_TYPE opens web content, VIDEO_TYPE
     * plays video and DIAL_TYPE starts a call. No constant has the value 2.
     */
    public static final int WEB_TYPE = 0;
    public static final int VIDEO_TYPE = 1;
    public static final int DIAL_TYPE = 3;

    private static final String		ROOT = "getOverlay";
    public static final Overlay			template = new Overlay();
    private static       int            counterForDebug = 0;

    private String				overlayId;
    private String				overlayUrl;
    private String				overlayMd5;
    private String				overlayClickUrl;
    private int					overlayType;
    /**
     * OverlayController reads these two as percentages of screen height and width. For example, 10
     * in overlayFromTop places the overlay 10% down the screen.
     */
    private int					overlayFromTop;
    private int					overlayFromRight;
    private int					overlayResizeSmall;
    private int					overlayResizeMedium;
    private String				overlayName;
    private String				overlayDispTime;
    private String				overlayPoll;
    private String				overlayHiddenTime;

    public Overlay(String overlayId, String overlayUrl, String overlayMd5, String overlayClickUrl, int overlayType,
                   int overlayFromTop, int overlayFromRight, int overlayResizeSmall, int overlayResizeMedium,
                   String overlayName, String overlayDispTime, String overlayPoll, String overlayHiddenTime)
    {
        this.overlayId = overlayId;
        this.overlayUrl = overlayUrl;
        this.overlayMd5 = overlayMd5;
        this.overlayClickUrl = overlayClickUrl;
        this.overlayType = overlayType;
        this.overlayFromTop = overlayFromTop;
        this.overlayFromRight = overlayFromRight;
        this.overlayResizeSmall = overlayResizeSmall;
        this.overlayResizeMedium = overlayResizeMedium;
        this.overlayName = overlayName;
        this.overlayDispTime = overlayDispTime;
        this.overlayPoll = overlayPoll;
        this.overlayHiddenTime = overlayHiddenTime;
    }

	/**
	 * Backs the static template, whose fields all stay null or 0.
	 */
	protected  Overlay() {
	}

	public Overlay(JSONObject json) throws JSONException {
		overlayId					= json.optString("overlay_id");
		overlayUrl					= json.optString("overlay_url");
		overlayMd5					= json.optString("overlay_md5");
		overlayClickUrl				= json.optString("overlay_click_url");
		// A missing or non-numeric overlay_type falls back to WEB_TYPE, so a click on such an
		// overlay opens web content.
		overlayType					= json.optInt("overlay_type", WEB_TYPE);
		overlayFromTop				= json.optInt("overlay_from_top", 0);
		overlayFromRight			= json.optInt("overlay_from_right", 0);
		overlayResizeSmall			= json.optInt("overlay_resize_small", 0);
		overlayResizeMedium			= json.optInt("overlay_resize_medium", 0);
		overlayName					= json.optString("overlay_name");
		// Display, poll and hidden times arrive as text such as "15". An absent key gives "",
		// which the controller either treats as unset or, for the poll time, replaces with its
		// default.
		overlayDispTime				= json.optString("overlay_disp_time");
		overlayPoll					= json.optString("overlay_poll");
		overlayHiddenTime			= json.optString("overlay_hidden_time");
	}

	@Override
	public SingleEntity parseEntity(String data) throws Exception {
		JSONObject outmostJSON = new JSONObject(data);
		// getJSONObject throws JSONException when "getOverlay" is missing or is not an object, and
		// parseEntity passes that exception on.
		JSONObject overlayRoot = outmostJSON.getJSONObject(ROOT);
		return new Overlay(overlayRoot);
	}

	public String getOverlayId() {
		return overlayId;
	}

	public String getOverlayUrl() {
		return overlayUrl;
	}

	public String getOverlayMd5() {
		return overlayMd5;
	}

	public String getOverlayClickUrl() {
		return overlayClickUrl;
	}

	public int getOverlayFromTop() {
		return overlayFromTop;
	}

	public int getOverlayFromRight() {
		return overlayFromRight;
	}

	public int getOverlayResizeSmall() {
		return overlayResizeSmall;
	}

	public int getOverlayResizeMedium() {
		return overlayResizeMedium;
	}

	public String getOverlayName() {
		return overlayName;
	}

	public String getOverlayDispTime() {
		return overlayDispTime;
	}

	public String getOverlayPoll() {
		return overlayPoll;
	}

	public String getOverlayHiddenTime() {
		return overlayHiddenTime;
	}

	public int getOverlayType() {
		return overlayType;
	}

}
