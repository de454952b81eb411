/*
 * Parses a JSON "root" into a container MyTeamsFull that groups team news items by section. For
 * each section_N, the section's display name is appended to teamNames and its items are appended
 * as one list to teamNews, so both lists share the same index. A section with no items gets a
 * single placeholder marked empty. Item instances hold only the three text lines and two URLs.
 */
package com.mirabex.uv.api;

import com.norvazo.api.SingleEntity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Team news grouped by team sections
 * 
 */
public class MyTeamsFull implements SingleEntity, CachingSupport {

	private static final String ROOT = "root";

	private static final String TEXT1 = "line1";

	private static final String TEXT2 = "line2";

	private static final String TEXT3 = "line3";

	private static final String NEXT_SCREEN_URL = "nxt_scrn_url";

	private static final String PODCAST_URL = "podcast_url";

	private static final String SECTION = "section_";

	private static final String SECTION_NAME = "display_section_name";

	/**
	 * This key holds the number of sections, not the number of items; item counts are found by
	 * probing keys.
	 */
	private static final String ITEMS_COUNT = "item_count";

	private static final String ITEM = "item_";

	private long cachePeriod;

	private String cachePollUrl;

	@Override
	public long getCachePeriod() {
		return cachePeriod;
	}

	@Override
	public String getCachePollUrl() {
		return cachePollUrl;
	}

	/**
	 * Outer index N holds the items of section_N and lines up with teamNames index N.
	 */
	private ArrayList<ArrayList<MyTeamsFull>> teamNews = new ArrayList<ArrayList<MyTeamsFull>>();

	private ArrayList<String> teamNames = new ArrayList<String>();

	private String section_name;
	/**
	 * Template instance
	 */
	public static final MyTeamsFull template = new MyTeamsFull();
	/**
	 * Constructor for template
	 */
	public MyTeamsFull() {
	}
	
	public MyTeamsFull(long cachePeriod, String cachePollUrl) {
		this.cachePeriod = cachePeriod;
		this.cachePollUrl = cachePollUrl;
	}
	
	/**
	 * Item constructor. All five keys are required, and any missing key throws JSONException.
	 */
	public MyTeamsFull(JSONObject object) throws JSONException {
		text1 = object.getString(TEXT1);		
		text2 = object.getString(TEXT2);
		text3 = object.getString(TEXT3);	
		podcast_url = object.getString(PODCAST_URL);
		next_screen_url = object.getString(NEXT_SCREEN_URL);

	}	
	
	public ArrayList<ArrayList<MyTeamsFull>> getTeamNews(){
		return teamNews;
	}
	
	public ArrayList<String> getTeamNames(){
		return teamNames;
	}

	public String getSection_name() {
		return section_name;
	}

	public void setSection_name(String section_name) {
		this.section_name = section_name;
	}

	public String getText1() {
		return text1;
	}

	public String getText2() {
		return text2;
	}

	public String getText3() {
		return text3;
	}

	public String getPodcast_url() {
		return podcast_url;
	}

	public String getNext_screen_url() {
		return next_screen_url;
	}
	
	public Boolean getIsEmpty() {
		return isEmpty;
	}

	public void setIsEmpty(Boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	/**
	 * True only on the placeholder added for a section without items. The placeholder's text and
	 * URL fields are null.
	 */
	private Boolean isEmpty = false;
	private String text1;
	private String text2;
	private String text3;
	private String podcast_url;
	private String next_screen_url;

	
	

	  /**
	   * Parse team news sections from JSON object
	   */
	  @Override
	  public SingleEntity parseEntity(String data) throws Exception {
	    JSONObject jsonRoot = new JSONObject(data).getJSONObject(ROOT);

	    long cachePeriod = jsonRoot.optLong("cache_period", 0);
	    String cachePollUrl = jsonRoot.optString("cache_poll_url");
	    MyTeamsFull root = new MyTeamsFull(cachePeriod, cachePollUrl);

		// Required. A missing item_count, or a missing section_N below it, throws JSONException.
		int sectionsCount = jsonRoot.getInt(ITEMS_COUNT);		
		for (int section_count = 0;section_count < sectionsCount; section_count ++)
		{
		    JSONObject jsonSection = jsonRoot.getJSONObject(SECTION+section_count);
		    String section_name = jsonSection.getString(SECTION_NAME);
		    root.getTeamNames().add(section_name);
			ArrayList<MyTeamsFull> sectionNews = new ArrayList<MyTeamsFull>();
			
			// Counting stops at the first missing key. With item_0, item_1 and item_3 present,
			// only two items are read.
			for (int item_count = 0;jsonSection.has(ITEM+item_count); item_count++)
			{
		
				JSONObject jsonItem = jsonSection.getJSONObject(ITEM+item_count);
				sectionNews.add(new MyTeamsFull(jsonItem));
				
			}
			//If section has no items - add an entry marked as empty
			if(sectionNews.isEmpty())
			{
				MyTeamsFull placeholder = new MyTeamsFull();		
				placeholder.setIsEmpty(true);
				sectionNews.add(placeholder);
			}
			// The section's list is added right after its name, so teamNames and teamNews keep
			// equal sizes.
			root.getTeamNews().add(sectionNews);
		}

		return root;
	
	  }

}
