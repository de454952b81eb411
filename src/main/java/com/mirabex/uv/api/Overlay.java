/*
 * Parses the "getOverlay" object of a JSON document into an Overlay that holds display settings
 * for an overlay. Every field is read with optString or optInt. A missing key therefore yields an
 * empty string or a default instead of an error, and only a missing or non-object "getOverlay"
 * makes parsing fail.
 */
package com.mirabex.uv.api;

import com.norvazo.api.SingleEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Station overlay descroption.
 * 
 * 
 */
public class Overlay implements SingleEntity {
    /**
     * Values that overlay_type may carry, as listed on overlayType. The constructor falls back to
     * WEB_TYPE.
     */
    public static final int WEB_TYPE = 0;
    
    public static final int VIDEO_TYPE = 1;
    
    public static final int DIAL_TYPE = 3;

	private static final String ROOT = "getOverlay";
	
	/**
	 * Template instance
	 */
	public static final Overlay template = new Overlay();
	
	 /**
	   * Constructor for template
	   */
	  protected Overlay() {
	  }

	/**
	 * Constructor from the JSON object
	 * @param object - JSON object 
	 * @throws JSONException
	 */
	public Overlay(JSONObject object) throws JSONException {
		// optString returns an empty string for a missing key, so these fields are never null
		// after JSON construction.
		overlayId = object.optString("overlay_id");
		overlayUrl = object.optString("overlay_url");
		overlayMd5 = object.optString("overlay_md5");
		overlayClickUrl = object.optString("overlay_click_url");
		// A missing or non-numeric overlay_type gives WEB_TYPE (0).
		overlayType = object.optInt("overlay_type", WEB_TYPE); 
		// Position offsets and resize values default to 0 when absent.
		overlayFromTop = object.optInt("overlay_from_top", 0);
		overlayFromRight = object.optInt("overlay_from_right", 0);
		overlayResizeSmall = object.optInt("overlay_resize_small", 0);
		overlayResizeMedium = object.optInt("overlay_resize_medium", 0);
		overlayName = object.optString("overlay_name");
		// Display time, poll and hidden time are kept as raw strings and are not converted to
		// numbers here.
		overlayDispTime = object.optString("overlay_disp_time");
		overlayPoll = object.optString("overlay_poll");
		overlayHiddenTime = object.optString("overlay_hidden_time");
	}

	  /**
	   * Parse Overlay object from JSON object
	   */
	  @Override
	  public SingleEntity parseEntity(String data) throws Exception {
	    // Throws JSONException if the data is not a JSON object or lacks a "getOverlay" object.
	    JSONObject jsonRoot = new JSONObject(data).getJSONObject(ROOT);
	    return new Overlay(jsonRoot);
	  }
	  
	// ****************************JsonObject Parameters*********************************	
	private String overlayId;
	
	private String overlayUrl;
	
	private String overlayMd5;
	
	private String overlayClickUrl;
	
	/**
	 * Possible values:
	 * Type:0 = Web Url
	 * Type:1 = Video
	 * Type:3 = Dial to phone
	 */
	private int overlayType;
	
	/**
	 * Offset from the top edge. It is 0 when absent.
	 */
	private int overlayFromTop;
	
	/**
	 * Offset from the right edge. It is 0 when absent.
	 */
	private int overlayFromRight;
	
	private int overlayResizeSmall;

	private int overlayResizeMedium;
	
	private String overlayName;
	
	private String overlayDispTime;
	
	private String overlayPoll;
	
	private String overlayHiddenTime;
	
	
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
