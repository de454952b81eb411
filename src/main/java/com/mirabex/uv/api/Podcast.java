/*
 * Parses a JSON "root" holding rtn_qty entries named item_N into a list of Podcast. Entries whose
 * type is "spsr" are treated as sponsors and kept out of the main sequence. Up to two sponsors are
 * gathered into one synthetic Podcast, built with the template constructor, which holds them in
 * its sponsors list. That holder is inserted at index 0 with isSponsor set, and the other entries
 * follow in their original order.
 */
package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents Podcast entity
 */
public class Podcast implements ListEntity, Tagged {

  private static final String ROOT = "root";

  private static final String ITEM = "item_";
  
  /**
   * Optional key. Only the exact value "spsr" marks a sponsor.
   */
  private static final String TYPE = "type";
  
  /**
   * Read with optInt, so a missing count gives 0 and an empty list.
   */
  private static final String COUNT = "rtn_qty";

  private static final String MEDIA_TYPE = "media_type";

  private static final String SHOW_NAME = "show_name";

  private static final String STATION_ID = "station_id";

  private static final String PODCAST_ID = "podcast_id";

  private static final String UPDATED = "updated_at";

  private static final String TAG_ID = "tag_id";

  private static final String COVER_SMALL = "cover_art_sm";

  private static final String COVER_LARGE = "cover_art_lg";

  private static final String SHOW_DESCRIPTION = "show_description";

  private static final String NEXT_SCREEN_URL = "nxt_scrn_url";
  

  private String stationId;

  private String podcastId;

  private String name;

  private String description;

  private String updated;

  private String tag;

  private String coverSmall;

  private String coverLarge;

  private String nextScreen;

  private String mediaType;

  private ImageCache<String> imageCache;
  
  /**
   * A Boolean object defaulting to false. It is true for sponsor items and for the synthetic
   * holder.
   */
  private Boolean isSponsor = false;
  
  /**
   * Filled only on the synthetic holder. Ordinary items keep this list empty and the count at 0.
   */
  private List<ListEntity> sponsors = new ArrayList<ListEntity>();
  
  private int sponsorsCount;

  /**
   * Template instance
   */
  public static final Podcast template = new Podcast();

  /**
   * Constructor for template
   */
  public Podcast() {
  }

  /**
   * Create a Podcast entity from JSON object.
   * 
   * @param object
   * @throws JSONException
   */
  public Podcast(JSONObject object) throws JSONException {
    // Every field except type is required, and a missing key throws JSONException, which aborts
    // the whole list.
    stationId = object.getString(STATION_ID);
    podcastId = object.getString(PODCAST_ID);
    name = object.getString(SHOW_NAME);
    description = object.getString(SHOW_DESCRIPTION);
    updated = object.getString(UPDATED);
    tag = object.getString(TAG_ID);
    coverSmall = object.getString(COVER_SMALL);
    coverLarge = object.getString(COVER_LARGE);
    nextScreen = object.getString(NEXT_SCREEN_URL);
    mediaType = object.getString(MEDIA_TYPE);
    
    // Each parsed item gets its own image cache; the holder and the template have none.
    imageCache = new ImageCache<String>();
    
    // When type is absent, the item is not a sponsor. The comparison is case-sensitive.
    if(object.has(TYPE) && object.getString(TYPE).equals("spsr")){
      isSponsor = true;
    }    
  }
  
  public void add(Podcast p){
    sponsors.add(p);
    sponsorsCount++;
  }
  
  @Override
  public List<ListEntity> parseList(String data) throws Exception {
    JSONObject all = new JSONObject(data).getJSONObject(ROOT);
    
    // The holder has null item fields and no image cache; it only groups sponsors.
    Podcast sponsorPodcast = new Podcast();
    
    int count = all.optInt(COUNT);
    java.util.List<ListEntity> list = new ArrayList<ListEntity>();
    for (int index = 0; index < count; ++index) {
      Podcast podcast = new Podcast(all.getJSONObject(ITEM + index));
      if(!podcast.isSponsor()){
        list.add(podcast);
      }else{
        // Sponsors after the second are dropped. For example, for items sponsor A, normal B,
        // sponsor C, sponsor D, the result is [holder(A, C), B].
        if(sponsorPodcast.getSponsorsCount()<2){
          sponsorPodcast.add(podcast);
        }
      }
    }
    // The holder is added only when at least one sponsor was seen. The flag is set after
    // insertion, which still affects the entry because it is the same object.
    if(sponsorPodcast.getSponsorsCount()>0){
      list.add(0,sponsorPodcast);
      sponsorPodcast.setIsSponsor(true);
    }
    return list;
  }

  public String getStationId() {
    return stationId;
  }

  public String getPodcastId() {
    return podcastId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getUpdated() {
    return updated;
  }

  @Override
  public String getTag() {
    return tag;
  }

  public String getCoverSmall() {
    return coverSmall;
  }

  public String getCoverLarge() {
    return coverLarge;
  }

  public String getNextScreen() {
    return nextScreen;
  }

  public ImageCache<String> getImageCache() {
    return imageCache;
  }
  
  public Boolean isSponsor(){
    return isSponsor;
  }
  
  public void setIsSponsor(boolean v){
    this.isSponsor = v;
  }
  
  public int getSponsorsCount(){
    return sponsorsCount;
  }

  public List<ListEntity> getSponsors(){
    return sponsors;
  }

  public String getMediaType() {
      return mediaType;
  }
}
