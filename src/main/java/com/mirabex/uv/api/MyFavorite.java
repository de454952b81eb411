/*
 * Turns a JSON document with a "root" object into one container MyFavorite that holds three lists
 * of child MyFavorite items: podcasts, shows and stations. parseEntity, called on the template,
 * builds the container with the cache settings. For each group present under root, it reads the
 * declared count of item_N objects and builds a child from each one. The item constructor fills
 * the per-item fields, and for several fields it takes a station-specific key when the usual key
 * is absent. The add methods keep each list and its counter in step.
 */
package com.mirabex.uv.api;

import com.norvazo.api.Entity;
import com.norvazo.api.SingleEntity;
import com.norvazo.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Known types of My Favorite entity. Same entity is used for Stations,
 * Podcasts, and Shows.
 * 
 * 
 */
public class MyFavorite implements SingleEntity, Tagged, CachingSupport {

  /**
   * Type codes passed by parseEntity to the item constructor and stored in type. The container
   * constructor never sets type, so it stays 0, the same value as STATION.
   */
  public static final int STATION = 0;

  public static final int PODCAST = 1;

  public static final int SHOW = 2;

  public static final int HEADER = 2;

  // Root tags
  private static final String ROOT = "root";

  /**
   * Each group object holds its entries under keys item_0 to item_(n-1), where n comes from the
   * matching count key.
   */
  private static final String STATIONS_GROUP = "station_grp";

  private static final String PODCASTS_GROUP = "apod_grp";

  private static final String SHOWS_GROUP = "show_grp";

  /**
   * The counts are read with optInt, so a missing count gives 0 and no items are read, even when
   * the group object exists.
   */
  private static final String STATIONS_COUNT = "station_grp_qty";

  private static final String SHOWS_COUNT = "show_tag_grp_qty";

  private static final String PODCASTS_COUNT = "apod_grp_qty";

  // Items tags
  private static final String ITEM = "item_";

  /**
   * station_id is used when present, otherwise podcast_id.
   */
  private static final String STATION_ID = "station_id";

  private static final String PODCAST_ID = "podcast_id";

  private static final String TAG_ID = "tag_id";

  /**
   * show_name is preferred, and display_station_name is the fallback used by station entries.
   */
  private static final String NAME = "show_name";

  private static final String NAME_FOR_STATIONS = "display_station_name";

  /**
   * cover_art_sm is preferred, and hs_icon_url is the fallback.
   */
  private static final String COVER = "cover_art_sm";

  private static final String COVER_FOR_STATIONS = "hs_icon_url";

  private static final String DESCRIPTION = "show_description";

  /**
   * text_1 becomes additionalInfo only when updated_at is absent.
   */
  private static final String TEXT_1 = "text_1";

  private static final String NEXT_SCREEN_URL = "nxt_scrn_url";

  private static final String UPDATED_AT = "updated_at";

  /**
   * These lists are filled only on the container built by parseEntity, so item instances keep them
   * empty.
   */
  private List<Entity> shows = new ArrayList<Entity>();

  private List<Entity> podcasts = new ArrayList<Entity>();

  private List<Entity> stations = new ArrayList<Entity>();

  /**
   * Each counter changes only in its add method, so it matches its list's size only while the list
   * is grown through that method. The getters return the lists themselves.
   */
  private int podcastsCount = 0;

  private int showsCount = 0;

  private int stationsCount = 0;

  /**
   * Stays empty unless setSectionName is called, because parsing never sets it.
   */
  private String sectionName = "";

  /**
   * Set only on the container. It is 0 when root has no cache_period, and the poll URL is an empty
   * string when cache_poll_url is absent.
   */
  private long cachePeriod;

  private String cachePollUrl;

  @Override
  public String getCachePollUrl() {
    return cachePollUrl;
  }

  @Override
  public long getCachePeriod() {
    return cachePeriod;
  }

  /**
   * Template instance
   */
  public static final MyFavorite template = new MyFavorite();

  /**
   * Constructor for template
   */
  public MyFavorite() {
  }

  /**
   * Create an empty My Favorite entity.
   * 
   * @param type
   */
  public MyFavorite(int type) {
    this.type = type;
  }

  /**
   * Create a My Favorite entity from JSON object. May represent Station,
   * Podcast, or Show
   * 
   * @param type
   * @param object
   * @throws JSONException
   */
  public MyFavorite(int type, JSONObject object) throws JSONException {
    this.type = type;
    // Each fallback read uses getString, so an entry missing both keys throws JSONException and
    // aborts the whole parseEntity call.
    if (object.has(STATION_ID)) {
      id = object.getString(STATION_ID);
    } else {
      id = object.getString(PODCAST_ID);
    }

    tag = object.getString(TAG_ID);

    if (object.has(NAME)) {
      name = object.getString(NAME);
    } else {
      name = object.getString(NAME_FOR_STATIONS);
    }

    if (object.has(UPDATED_AT)) {
      additionalInfo = object.getString(UPDATED_AT);
    } else {
      additionalInfo = object.getString(TEXT_1);
    }

    // description is the only item field that is optional, and it defaults to an empty string.
    if (object.has(DESCRIPTION)) {
      description = object.getString(DESCRIPTION);
    } else {
      description = "";
    }
    if (object.has(COVER)) {
      cover = object.getString(COVER);
    } else {
      cover = object.getString(COVER_FOR_STATIONS);
    }

    nextScreen = object.getString(NEXT_SCREEN_URL);

    // Only item instances get an image cache, so the container and the template return null from
    // getImageCache.
    imageCache = new ImageCache<String>();
  }

  /**
   * Container constructor. It leaves every item field null.
   */
  public MyFavorite(long cachePeriod, String cachePollUrl) {
    this.cachePeriod = cachePeriod;
    this.cachePollUrl = cachePollUrl;
  }

  /**
   * Name of a My Favorite entity
   */
  private String name;

  /**
   * Additional line of info
   */
  private String additionalInfo;

  /**
   * Description of a My Favorite entity
   */
  private String description;

  /**
   * Cover URL
   */
  private String cover;

  /**
   * Next screen URL
   */
  private String nextScreen;

  private String tag;

  private int type;

  private ImageCache<String> imageCache;

  private String id;

  public void addPodcast(MyFavorite entity) {
    podcasts.add(entity);
    podcastsCount++;
  }

  public void addShow(MyFavorite entity) {
    shows.add(entity);
    showsCount++;
  }

  public void addStation(MyFavorite entity) {
    stations.add(entity);
    stationsCount++;
  }

  public int getPodcastsCount() {
    return podcastsCount;
  }

  public int getShowsCount() {
    return showsCount;
  }

  public int getStationsCount() {
    return stationsCount;
  }

  public List<Entity> getShows() {
    return shows;
  }

  public List<Entity> getPodcasts() {
    return podcasts;
  }

  public List<Entity> getStations() {
    return stations;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getCover() {
    return cover;
  }

  public String getNextScreen() {
    return nextScreen;
  }

  public ImageCache<String> getImageCache() {
    return imageCache;
  }

  public String getSectionName() {
    return sectionName;
  }

  @Override
  public String getTag() {
    return tag;
  }

  public String getId() {
    return id;
  }

  @Override
  public SingleEntity parseEntity(String data) throws Exception {
    // Fails with JSONException if the text is not a JSON object or has no "root" object.
    JSONObject jsonRoot = new JSONObject(data).getJSONObject(ROOT);

    long cachePeriod = jsonRoot.optLong("cache_period", 0);
    String cachePollUrl = jsonRoot.optString("cache_poll_url");

    MyFavorite root = new MyFavorite(cachePeriod, cachePollUrl);

    int showsCount = jsonRoot.optInt(SHOWS_COUNT);
    int stationsCount = jsonRoot.optInt(STATIONS_COUNT);
    int podcastsCount = jsonRoot.optInt(PODCASTS_COUNT);

    if (jsonRoot.has(PODCASTS_GROUP)) {
      JSONObject jsonGroup = jsonRoot.getJSONObject(PODCASTS_GROUP);
      // With apod_grp_qty 2, this reads item_0 and item_1. A missing item_k throws rather than
      // being skipped.
      for (int index = 0; index < podcastsCount; index++) {
        JSONObject jsonItem = jsonGroup.getJSONObject(ITEM + index);
        MyFavorite entity = new MyFavorite(PODCAST, jsonItem);
        root.addPodcast(entity);
      }
    }

    if (jsonRoot.has(SHOWS_GROUP)) {
      JSONObject jsonGroup = jsonRoot.getJSONObject(SHOWS_GROUP);
      for (int index = 0; index < showsCount; index++) {
        JSONObject jsonItem = jsonGroup.getJSONObject(ITEM + index);
        MyFavorite entity = new MyFavorite(SHOW, jsonItem);
        root.addShow(entity);
      }
    }

    // Groups are read in the order podcasts, shows, stations. The order matters only for which
    // missing entry throws first.
    if (jsonRoot.has(STATIONS_GROUP)) {
      JSONObject jsonGroup = jsonRoot.getJSONObject(STATIONS_GROUP);
      for (int index = 0; index < stationsCount; index++) {
        JSONObject jsonItem = jsonGroup.getJSONObject(ITEM + index);
        MyFavorite entity = new MyFavorite(STATION, jsonItem);
        root.addStation(entity);
      }
    }

    return root;
  }

  public int getType() {
    return type;
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  public void setSectionName(String sectionName) {
    this.sectionName = sectionName;
  }
}
