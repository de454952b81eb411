/*
 * Builds and sends the app's HTTP requests to a station web service and to external sports
 * services, and passes each answer to an asynchronous callback that is typed by template entities.
 * Requests are built in one of two ways: from parallel arrays of parameter names and values, or by
 * rewriting query parameters in a given URL with replaceParameter. In the second case
 * replaceServerName often swaps in the configured host first, and setCommonParameters adds device
 * and session values read from Kernel. When a ResponseCache has been set, the caching paths look
 * up a stored answer first, and a hit also fires the stored poll URL on a background thread. On a
 * miss they wrap the callback so that a parsed answer with a positive cache period is stored with
 * an expiry. updateTags batches tag changes, counting answers in a shared static counter and
 * reporting once.
 */
package com.mirabex.uv.api;

import com.mirabex.cache.ResponseCache;
import com.mirabex.cache.ResponsePollUrlPair;
import com.mirabex.location.LocationPair;
import com.mirabex.univision.api.NavigationController;
import com.mirabex.univision.model.Lyrics;
import com.mirabex.univision.model.MasterProfile;
import com.mirabex.univision.model.PodcastEpisode;
import com.mirabex.univision.model.PodcastEpisodeHeader;
import com.mirabex.univision.model.PodcastHeader;
import com.mirabex.univision.model.RecentlyPlayed;
import com.mirabex.univision.model.RecentlyPlayedHeader;
import com.mirabex.univision.model.Slider;
import com.mirabex.univision.model.SongInfoMaster;
import com.mirabex.univision.model.Station;
import com.mirabex.univision.model.Video;
import com.mirabex.univision.model.VideoHeader;
import com.mirabex.utils.Pair;
import com.mirabex.utils.UrlParser;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.IAsyncCallback;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.api.SingleEntity;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.HttpUtils;
import com.norvazo.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every field is static, so all callers share one cache and one tag
 * counter.
 */
public class MirabexHttpUtils {

	/**
	 * Host prefix used as the server name of every array-built cache key and every eviction. It
	 * ends with "/", and replaceServerName relies on that to drop the slash of the URL it
	 * rewrites.
	 */
	private static final String SERVICE_URL_SERVERNAME = "https://ws.radio-service.example/";				// station web service URL server name
	/**
	 * Used only by the four-argument jsonCall, so services named there resolve under the data
	 * services folder rather than the ws folder.
	 */
	private static final String SERVICE_URL_BASE = "https://ws.radio-service.example/data_services/";		// station web service URL	
	private static final String SERVICE_DATA_SERVICE_FOLDER = "data_services/";						// station web service data services folder
	private static final String SERVICE_WS_FOLDER = "ws/";									// station web service ws folder
	
	private static final String FAVORITES_VALUE = "favorites";
	public static final String SHOW_VALUE = "show";
	private static final String ASC_VALUE = "asc";
	
	/**
	 * Answers still pending in the current updateTags batch. It is decremented under the class
	 * lock, and starting a new batch overwrites it.
	 */
	private static int leftTagsCount;
	
	/**
	 * Same pattern as TIME_FORMAT; formatDate builds a fresh formatter from it on each call.
	 */
	private static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Null until setResponseCache is called. While it is null, every caching path sends a plain
	 * request and every evict method does nothing.
	 */
	private static ResponseCache responseCache = null;
	
	/**
	 * isSetTagSuccesful counts an answer as success only when root.rtn_msg equals this text
	 * exactly.
	 */
	private static final String SET_TAG_RESULT_OK_MESSAGE = "ok";
	private static final String SET_TAG_RESULT_ROOT = "root";
	private static final String RETURN_MESSAGE = "rtn_msg";
	
	public static final String STATION_ID_PARAMETER = "station_id"; 
	
	private static final String EMAIL_ADDRESS_PARAMETER = "emailAddress";
	
	private static String SET_TAG_SERVICE_NAME = "setTag.php";	
	private static String DELETE_TAG_SERVICE_NAME = "deleteTag.php";
	private static final String ESPN_ADD_FAVORITES_SERVICE_NAME = "favorites/add";
	private static final String ESPN_DELETE_FAVORITES_SERVICE_NAME = "favorites/delete";
	private static final String ESPN_LOGIN_SERVICE_NAME = "login";
	private static final String ESPN_REGISTER_SERVICE_NAME = "register";
	private static final String ESPN_MYESPN_SERVICE_NAME = "myespn";
	
	private static final String PODCAST_LIST_SERVICE_NAME = "getPodcastList.php";
	
	private static final String SHOW_LIST_SERVICE_NAME = "getShowList.php";
	
	private static final String STATION_LIST_SERVICE_NAME = "getStations.php";	

	private static final String MESSAGE_TEXT_PARAMETER = "msg";
	
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";	
		
	private static final String CATEGORY_ID_PARAMETER = "cat_id";
	
	private static final String QUANTITY_PARAMETER = "qty";
	
	private static final String TAG_STATION_ID_PARAMETER = "tag_station_id";
	
	private static final String LOGIN_PARAMETER = "login";
	private static final String PASSWORD_PARAMETER = "password";
	private static final String PASSWORD_CONFIRM_PARAMETER = "passwordConfirm";
	
	private static final String USERNAME_PARAMETER = "username";
	
	private static final String FIRST_NAME_PARAMETER = "firstName";
	
	private static final String LAST_NAME_PARAMETER = "lastName";
	
	private static final String UID_PARAMETER = "uid";
	private static final String DEVICE_ID_PARAMETER = "did";
	
	private static final String TEAMS_PARAMETER = "teams";
	
	private static final String STATION_PARAMETER = "station_id";
	
	private static final String BIRTH_DAY_DAY_PARAMETER = "birthDay-day";
	
	private static final String BIRTH_DAY_MONTH_PARAMETER = "birthDay-month";
	
	private static final String BIRTH_DAY_YEAR_PARAMETER = "birthDay-year";
	
	private static final String AFFILIATE_NAME_PARAMETER = "affiliateName";
	
	private static final String FILTER_PARAMETER = "filter";
	
	private static final String PODCAST_ID_PARAMETER = "podcast_id";
	
	private static final String ESPN_COMPOSER_URL_BASE = "http://espn.go.com/composer/";
	private static final String ESPN_WIRELESS_URL_BASE = "https://m.espn.go.com/wireless/apps/guestservices/"; 
	private static final String ESPN_AVAILABLE_SPORTS_URL = "http://espn.go.com/personalization/feeds/sports.xml";
	
	private static String TAG_ID_PARAMETER = "tag_id";
	
	private static final String APP_VER_PARAMETER = "app_ver";
	
	private static final String FORMAT_PARAMETER = "msg_fmt";
	private static final String MEDIA_TYPE_PARAMETER = "media_type";		
	
	private static final String SCREEN_SIZE_PARAMETER = "scrn";
	
	private static final String LAT_PARAMETER = "lat";
	private static final String LON_PARAMETER = "lon";		
	
	private static final String SEARCH_STRING_PARAMETER = "srch_string";
	
	private static final String SEARCH_NEWS_SERVICE_NAME = "getEspnNewsSrch.php";
	
	private static final String SEARCH_TEAMS_SERVICE_NAME = "getEspnTeamSrch.php";	
	
	private static final String GET_GAMES_SERVICE_NAME = "getGames.php";
	
	private static final String DATETIME_PARAMETER = "c_datetime";
	
	private static final String GET_STATION_PROFILE_SERVICE_NAME = "get_station_prfl_srv.php";
	
	private static final String SET_TEXT_SERVICE_NAME = "set_station_text_msg_srv.php";
	
	public static final String ORDER_BY_DIST_VALUE = "dist";
	public static final String ORDER_BY_NAME_VALUE = "name";	
	private static final String ORDER_BY_PARAMETER = "order_by";
	private static final String ORDER_METHOD_PARAMETER = "order_mthd";
	
	private static final String MY_FAVORITES_SERVICE_NAME = "getMyTags.php";
	
	private static final String DEVICE_ID_VALUE = "andr";
	private static final String FORMAT_VALUE = "json";
	
	private static final String AFFILIATE_NAME_VALUE = "espn_insider";	
	
	/**
	 * Each name array is sent paired by position with a values array from a matching helper, so
	 * the order here and in the helper must agree. For example, this array names podcast_id fifth
	 * and setTagParametersValues puts podcastId fifth.
	 */
	private static String[] SET_TAG_PARAMETER_NAMES = new String[]
    {
		FORMAT_PARAMETER, DEVICE_ID_PARAMETER, STATION_ID_PARAMETER, UID_PARAMETER, PODCAST_ID_PARAMETER, 
		TAG_STATION_ID_PARAMETER, MEDIA_TYPE_PARAMETER, DATETIME_PARAMETER, APP_VER_PARAMETER, SCREEN_SIZE_PARAMETER
    };
	
	private static String[] SET_TEXT_PARAMETER_NAMES = new String[]
    {
		FORMAT_PARAMETER, DEVICE_ID_PARAMETER, STATION_ID_PARAMETER, UID_PARAMETER,
		DATETIME_PARAMETER, MESSAGE_TEXT_PARAMETER, APP_VER_PARAMETER, SCREEN_SIZE_PARAMETER
    };
	
	private static String[] ESPN_TEAM_SEARCH_PARAMETER_NAMES = new String[]
    {
		STATION_ID_PARAMETER, DEVICE_ID_PARAMETER, FORMAT_PARAMETER, UID_PARAMETER, 
		APP_VER_PARAMETER, SEARCH_STRING_PARAMETER, SCREEN_SIZE_PARAMETER
    };
	
	private static String[] ESPN_ADD_FAVORITE_PARAMETER_NAMES = new String[]
    {
		TEAMS_PARAMETER
    };
	
	private static String[] ESPN_DELETE_FAVORITE_PARAMETER_NAMES = new String[]
    {
		TEAMS_PARAMETER
    };
	
	private static String[] ESPN_LOGIN_PARAMETER_NAMES = new String[]
    {
		AFFILIATE_NAME_PARAMETER, LOGIN_PARAMETER, PASSWORD_PARAMETER, UID_PARAMETER, 
		DEVICE_ID_PARAMETER
    };
	
	private static String[] ESPN_REGISTER_PARAMETER_NAMES = new String[]
    {
		AFFILIATE_NAME_PARAMETER, USERNAME_PARAMETER, EMAIL_ADDRESS_PARAMETER, FIRST_NAME_PARAMETER, 
		LAST_NAME_PARAMETER, PASSWORD_PARAMETER, PASSWORD_CONFIRM_PARAMETER, BIRTH_DAY_DAY_PARAMETER,
		BIRTH_DAY_MONTH_PARAMETER, BIRTH_DAY_YEAR_PARAMETER
    };
	
	private static String[] SEARCH_NEWS_PARAMETER_NAMES = new String[]
    {
		STATION_ID_PARAMETER, DEVICE_ID_PARAMETER, SCREEN_SIZE_PARAMETER, UID_PARAMETER, 
		FORMAT_PARAMETER, APP_VER_PARAMETER, SEARCH_STRING_PARAMETER
    };
  
	private static String[] DELETE_TAG_PARAMETER_NAMES = new String[]
	{	
		FORMAT_PARAMETER, DEVICE_ID_PARAMETER, STATION_ID_PARAMETER, UID_PARAMETER,
		TAG_ID_PARAMETER, TAG_STATION_ID_PARAMETER, MEDIA_TYPE_PARAMETER, APP_VER_PARAMETER, SCREEN_SIZE_PARAMETER
	};
	
	/**
	 * A single formatter instance reused by setTag and addToFavorites for every call.
	 */
	public static final SimpleDateFormat fullTimeFormatter = new SimpleDateFormat(TIME_FORMAT);
	
	/**
	 * Paired with getDefaultStationParametersValues, which puts the channel last to match
	 * STATION_PARAMETER.
	 */
	private static final String[] DEFAULT_STATION_PARAMETER_NAMES = new String[]
	{	
		FORMAT_PARAMETER, DEVICE_ID_PARAMETER, UID_PARAMETER, APP_VER_PARAMETER, SCREEN_SIZE_PARAMETER, 	
		STATION_PARAMETER
	};
	
	private static final String[] GAMES_PARAMETER_NAMES = new String[]
	{	
		STATION_ID_PARAMETER, DEVICE_ID_PARAMETER, FORMAT_PARAMETER, UID_PARAMETER, 
		APP_VER_PARAMETER, CATEGORY_ID_PARAMETER, SCREEN_SIZE_PARAMETER
	};
	
	/**
	 * Tag kinds used as the tagType of setTag and deleteTag and as the left value of the pairs
	 * given to updateTags. Any other number makes those two methods send nothing.
	 */
	public static final int TAG_SHOW = 1;
	public static final int TAG_STATION = 2;
	public static final int TAG_PODCAST = 3;
	
	/**
	 * The field is static, so the cache set here applies to every later call from any caller.
	 */
	public static void setResponseCache(ResponseCache responseCacheParameter) {
		responseCache = responseCacheParameter;
	}
	
	/**
	 * Goes through the four-argument jsonCall, so the request is sent under the data services
	 * folder and is not cached.
	 */
	public static void getChannelProfile(String channel, SingleAsyncCallback<ChannelProfile> asyncCallback) {
		jsonCall(GET_STATION_PROFILE_SERVICE_NAME,
				DEFAULT_STATION_PARAMETER_NAMES,
				getDefaultStationParametersValues(channel), 
				asyncCallback);		
	}
	
    /**
     * Returns values in DELETE_TAG_PARAMETER_NAMES order. Null optional ids become empty strings,
     * so the array holds no nulls and keeps its length; a null mediaType, for example, yields
     * media_type with an empty value.
     */
    private static String[] deleteTagParametersValues(String stationId, String tagId, String tagStationId, String mediaType) {
    	return new String[] { 
    			FORMAT_VALUE, DEVICE_ID_VALUE, stationId, getUID(), 
    			(tagId == null) ? "" : tagId, 
    			(tagStationId == null) ? "" : tagStationId, 
    			(mediaType == null) ? "" : mediaType, 
    			getAppVer(),
    			getScreenSize()
    	};
    }
    
    /**
     * Parses the answer as JSON, reads root.rtn_msg and returns true only for "ok". A missing root
     * or rtn_msg, or text that is not JSON, raises JSONException, which is logged and yields
     * false.
     */
    public static boolean isSetTagSuccesful(String json) {
    	boolean result = false;
    	
        try {
	    	JSONObject jsonObj = new JSONObject(json);
	    	
	    	String returnMessage = jsonObj.getJSONObject(SET_TAG_RESULT_ROOT).getString(RETURN_MESSAGE);
	    	
	    	if (SET_TAG_RESULT_OK_MESSAGE.equals(returnMessage)) {
	    		result = true;
	    	}
        } catch (JSONException e) {
        	LogFactory.get().e(MirabexHttpUtils.class, "Can't add to favorites", e);
        }
   		
    	return result;
    }
	
	public static void getTwitter(String url, ListAsyncCallback<TwitterCachingListHeader,Twitter> callback) {
		executeRequestWithCaching(url, callback, TwitterCachingListHeader.template, Twitter.template);		
	}
	
	public static void getMyFavorite(String url, SingleAsyncCallback<MyFavorite> callback) {
		executeRequestWithCaching(url, callback, MyFavorite.template);		
	}
	
	/**
	 * Sends the given cookies with the request; the answer is not cached.
	 */
	public static void getMyTeams(Cookie[] cookies, ListAsyncCallback<EmptySingleEntity, MyTeams> callback) {				
		HttpUtils.executeRequestAsync(ESPN_COMPOSER_URL_BASE + ESPN_MYESPN_SERVICE_NAME, callback, cookies);
	}
	
	/**
	 * Builds the team search values from the list and sends them through the cached path. The
	 * answer is stored under the ws folder and the team search service name, so evictMyTeamsCache
	 * can drop it.
	 */
	public static void getMyTeamsFull(List<MyTeams> teamList, SingleAsyncCallback<MyTeamsFull> callback) {
		jsonCallWithCaching(SERVICE_WS_FOLDER, SEARCH_TEAMS_SERVICE_NAME, ESPN_TEAM_SEARCH_PARAMETER_NAMES, getEspnTeamSearch(teamList), callback, MyTeamsFull.template);
	}
	
    /**
     * Eviction passes only server, folder and service name, with no parameters. The host and
     * folder match those that jsonCallWithCaching uses in its key.
     */
    public static void evictPodcastListCache() {
    	if (responseCache != null) {
    		responseCache.evict(SERVICE_URL_SERVERNAME, SERVICE_WS_FOLDER, PODCAST_LIST_SERVICE_NAME);
    	}
    }
    
    public static void evictShowListCache() {
    	if (responseCache != null) {
    		responseCache.evict(SERVICE_URL_SERVERNAME, SERVICE_WS_FOLDER, SHOW_LIST_SERVICE_NAME);
    	}
    }  
    
    public static void evictStationListCache() {
    	if (responseCache != null) {
    		responseCache.evict(SERVICE_URL_SERVERNAME, SERVICE_WS_FOLDER, STATION_LIST_SERVICE_NAME);
    	}
    }
    
    public static void evictMyFavoritesCache() {
    	if (responseCache != null) {
    		responseCache.evict(SERVICE_URL_SERVERNAME, SERVICE_WS_FOLDER, MY_FAVORITES_SERVICE_NAME);
    	}
    }
    
    public static void evictMyTeamsCache() {
    	if (responseCache != null) {
    		responseCache.evict(SERVICE_URL_SERVERNAME, SERVICE_WS_FOLDER, SEARCH_TEAMS_SERVICE_NAME);
    	}
    }
   	
	public static void getEspnSports(ListAsyncCallback<EmptySingleEntity,EspnMySports> callback) {		
		HttpUtils.executeRequestAsync(ESPN_AVAILABLE_SPORTS_URL, callback);
	}
	
	public static void getEspnTeams(String url, ListAsyncCallback<EmptySingleEntity,EspnMyTeams> callback) {		
		HttpUtils.executeRequestAsync(url, callback);
	}
	
    /**
     * Joins the URL-encoded team names, each followed by ";". For example, "Blue Hawks" and "Owls"
     * give "Blue+Hawks;Owls;", and an empty list gives an empty string. Single-argument
     * URLEncoder.encode uses the platform default charset. Values follow the team search name
     * array order, with the station id from Kernel first.
     */
    private static String[] getEspnTeamSearch(List<MyTeams> teamList) {
    	
    	String searchString = "";
    	
    	for (int i = 0; i < teamList.size(); i++) {
    		String encodedName = URLEncoder.encode(teamList.get(i).getName());
    		searchString = searchString + encodedName + ";";
    	}
    	
    	return new String[] { 
    			Kernel.get().getStationId(), DEVICE_ID_VALUE, FORMAT_VALUE, getUID(), 
    			getAppVer(), searchString, getScreenSize()
    	};
    }
    
	public static void getApps(String url, ListAsyncCallback<CachingListHeader,App> callback) {
		executeRequestWithCaching(url, callback, CachingListHeader.template, App.template);		
	}
	
	/**
	 * With favorites true, the filter parameter is set to "favorites", replacing any existing
	 * filter value; otherwise the URL is used unchanged.
	 */
	public static void getPodcasts(String url, boolean favorites, ListAsyncCallback<CachingListHeader,com.mirabex.univision.model.Podcast> callback) {
		String newUrl = (favorites)? replaceParameter(url, FILTER_PARAMETER, FAVORITES_VALUE) : url;
		
		executeRequestWithCaching(newUrl, callback, CachingListHeader.template, com.mirabex.univision.model.Podcast.template);		
	}

	/**
	 * Single-entity path keyed by the parsed URL. With no cache set, the request goes straight to
	 * the caller's callback. With a cache, a hit answers from it and sends nothing. A miss, or a
	 * URL that cannot be parsed, sends the request through a wrapper that may store the answer.
	 */
	private static <ST extends SingleEntity> void executeRequestWithCaching(String url,
			 SingleAsyncCallback<ST> callback, ST singleTemplate) {
		LogFactory.get().i(MirabexHttpUtils.class, url);
		
		boolean gotFromCache = false;
		UrlParser urlParser = null;
		
		if (responseCache != null) {
			// Null when the URL cannot be parsed; tryToGetResponseFromCache then reports a miss
			// and the wrapper skips storing.
			urlParser = getUrlParser(url); 

			gotFromCache = tryToGetResponseFromCache(callback, urlParser);
		}
		
		if (!gotFromCache) {
			if (responseCache != null) {
				HttpUtils.executeRequestAsync(url, getCallbackForCacheResponse(callback, urlParser, singleTemplate));
			} else {
				HttpUtils.executeRequestAsync(url, callback);
			}
		}
	}
	
	/**
	 * Same flow as the URL variant, but the cache key is built from server, folder, service and
	 * the name/value pairs. The request URL is their concatenation with no query string, and the
	 * arrays are passed separately.
	 */
	private static <ST extends SingleEntity> void executeRequestWithCaching(String serverName, String folderName, String serviceName, String[] parameters, String[] values,
			 SingleAsyncCallback<ST> callback, ST singleTemplate) {
		
		boolean gotFromCache = false;
		
		if (responseCache != null) {
			// getParams throws here if the two arrays differ in length, before any request is
			// sent.
			gotFromCache = tryToGetResponseFromCache(callback, serverName, folderName, serviceName, parameters, values);
		}
		
		if (!gotFromCache) {
			String baseUrl = serverName + folderName + serviceName;
			
			if (responseCache != null) {
				HttpUtils.executeRequestAsync(baseUrl, parameters, values, getCallbackForCacheResponse(callback, serverName, folderName, serviceName, parameters, values, singleTemplate));
			} else {
				HttpUtils.executeRequestAsync(baseUrl, parameters, values, callback);
			}
		}
	}	
	
	/**
	 * List-entity counterpart of the single URL variant; both templates are passed on so the
	 * wrapper can parse the header and each item.
	 */
	private static <ST extends SingleEntity,LT extends ListEntity> void executeRequestWithCaching(String url,
			ListAsyncCallback<ST,LT> callback, ST singleTemplate, LT listTemplate) {
		LogFactory.get().i(MirabexHttpUtils.class, url);
		
		boolean gotFromCache = false;
		UrlParser urlParser = null;
		
		if (responseCache != null) {
			urlParser = getUrlParser(url);
			
			gotFromCache = tryToGetResponseFromCache(callback, urlParser);
		}
		
		if (!gotFromCache) {
			if (responseCache != null) {
				HttpUtils.executeRequestAsync(url, getCallbackForCacheResponse(callback, urlParser, singleTemplate, listTemplate));
			} else {
				HttpUtils.executeRequestAsync(url, callback);
			}
		}
	}

	/**
	 * Looks up the answer stored for the parsed URL's server, folder, service and parameters. On a
	 * hit it starts the stored poll URL, passes the stored response to callback.onResult and
	 * returns true, so the caller sends no request. A null parser or a miss returns false.
	 */
	private static <ST extends SingleEntity,LT extends ListEntity> boolean tryToGetResponseFromCache(
			ListAsyncCallback<ST, LT> callback, UrlParser urlParser) {
		boolean result = false;
		
		if (urlParser != null) {
			ResponsePollUrlPair response = responseCache.getResponse(urlParser.getServerName(),
					urlParser.getFolderName(),
					urlParser.getServiceName(),
					urlParser.getParams());
			
			if (response != null) {
				// The poll runs on its own thread, so starting it here, before the callback, does
				// not delay the answer.
				callPollUrl(response.getPollUrl());
				result = true; 	
				callback.onResult(response.getResponse());
			} 
		}
		
		return result;
	}
	
	/**
	 * Same lookup for a single-entity callback.
	 */
	private static <ST extends SingleEntity> boolean tryToGetResponseFromCache(
			SingleAsyncCallback<ST> callback, UrlParser urlParser) {
		boolean result = false;
		
		if (urlParser != null) {
			ResponsePollUrlPair response = responseCache.getResponse(urlParser.getServerName(),
					urlParser.getFolderName(),
					urlParser.getServiceName(),
					urlParser.getParams());
			
			if (response != null) {
				callPollUrl(response.getPollUrl());
				result = true; 	
				callback.onResult(response.getResponse());
			} 
		}
		
		return result;
	}
	
	/**
	 * Pairs names and values by index: {"a","b"} with {"1","2"} gives [(a,1),(b,2)], and unequal
	 * lengths throw RuntimeException. The list is the parameter part of a cache key, and both
	 * lookup and storage build it this way from the same arrays.
	 */
	private static List<Pair<String,String>> getParams(String[] paramNames, String[] paramValues) {
		List<Pair<String,String>> result = new ArrayList<Pair<String,String>>();
		
		if (paramNames.length != paramValues.length) {
			throw new RuntimeException("Length of paramNames not equal to length of paramValues");
		}
		
		for (int index = 0; index < paramNames.length; index++) {
			result.add(new Pair<String,String>(paramNames[index], paramValues[index]));
		}
		
		return result;
	}
	
	/**
	 * The key is built from the arrays rather than from a URL, so the lookup always runs; a hit
	 * starts the poll URL and answers the callback.
	 */
	private static <ST extends SingleEntity> boolean tryToGetResponseFromCache(
			SingleAsyncCallback<ST> callback, String serverName, String folderName, String serviceName, String[] params, String[] values) {
		boolean result = false;
		
		ResponsePollUrlPair response = responseCache.getResponse(serverName,
				folderName,
				serviceName,
				getParams(params, values));
		
		if (response != null) {
			callPollUrl(response.getPollUrl());
			result = true; 	
			callback.onResult(response.getResponse());
		} 
		
		return result;
	}
	
	/**
	 * Does nothing for a null or empty URL. Otherwise a new thread sends the poll request,
	 * replacing lat and lon with the latest location when one is known. Any Throwable is only
	 * logged, so the caller never sees the result or a failure.
	 */
	private static void callPollUrl(String pollUrl) {
		if (StringUtils.isNotEmpty(pollUrl)) {
			new Thread(new Runnable() {
				@Override
				public void run() {						

					LocationPair locationPair = Kernel.get().getLocationProvider().getLastestLocationPair();
					
					// pollUrl is effectively final, which is what lets the anonymous Runnable read
					// it.
					String requestUrl = pollUrl;
					
					if (locationPair != null) {
						requestUrl = replaceParameter(requestUrl, LAT_PARAMETER, locationPair.getLat());
						requestUrl = replaceParameter(requestUrl, LON_PARAMETER, locationPair.getLon());
					}
				
					try {
						LogFactory.get().i(MirabexHttpUtils.class, requestUrl);
						HttpUtils.executeRequest(requestUrl);
					} catch (Throwable e) {
						LogFactory.get().e(MirabexHttpUtils.class, "", e);
					}		
				}
			}).start();			
		}
	}
	
	/**
	 * Logs and returns null instead of throwing when the URL is malformed or cannot be decoded.
	 */
	private static UrlParser getUrlParser(String url) {
		UrlParser urlParser = null;

		try {
			urlParser = new UrlParser(url);
		} catch (MalformedURLException e) {
			LogFactory.get().e(MirabexHttpUtils.class, "Can't parse URL " + url, e);
		} catch (UnsupportedEncodingException e) {
			LogFactory.get().e(MirabexHttpUtils.class, "Can't parse URL " + url, e);
		}
		
		return urlParser;
	}
	
	/**
	 * Wraps the caller's list callback so that a fresh answer can be cached before it is
	 * delivered. Errors are forwarded unchanged and nothing is stored for them.
	 */
	private static <ST extends SingleEntity,LT extends ListEntity> ListAsyncCallback<ST,LT> getCallbackForCacheResponse(
			final ListAsyncCallback<ST,LT> callback, final UrlParser urlParser, ST singleTemplate, LT listTemplate) {
		return new ListAsyncCallback<ST,LT>(singleTemplate, listTemplate) {
			
			private String response;
			
			@Override
			public void onResult(String xml) {
				// Keeps the raw text before the base class handles it, so the typed onResult can
				// store exactly what arrived.
				this.response = xml;
				
				super.onResult(xml);
			}
			
			@Override
			public void onError(String message, Throwable throwable) {
				callback.onError(message, throwable);
			}

			@Override
			public void onResult(ST single, List<LT> list) {
				// Only entities implementing CachingSupport carry a cache period and poll URL.
				// Other entities, and answers to a URL that could not be parsed, are delivered
				// without caching.
				if (single instanceof CachingSupport && urlParser != null) {
					CachingSupport cachingSupport = (CachingSupport)single;
					
					// A period of zero or less means the answer is not cached. The expiry is now
					// plus the period in seconds: a period of 300 gives a date 300000 ms ahead.
					if (cachingSupport.getCachePeriod() > 0) {
						responseCache.cacheResponse(urlParser.getServerName(),
								urlParser.getFolderName(),
								urlParser.getServiceName(),
								urlParser.getParams(),
								response,
								cachingSupport.getCachePollUrl(),							
								new Date(new Date().getTime() + cachingSupport.getCachePeriod() * 1000));
					}
				}

				// Reached whether or not the answer was cached, so the caller gets the parsed
				// result either way.
				callback.onResult(single, list);
			}						
		};
	}
	
	/**
	 * Single-entity version of the list wrapper above, with the same rules for storing and
	 * forwarding.
	 */
	private static <ST extends SingleEntity> SingleAsyncCallback<ST> getCallbackForCacheResponse(
			final SingleAsyncCallback<ST> callback, final UrlParser urlParser, ST singleTemplate) {
		return new SingleAsyncCallback<ST>(singleTemplate) {
			
			private String response;
			
			@Override
			public void onResult(String xml) {
				this.response = xml;
				
				super.onResult(xml);
			}
			
			@Override
			public void onError(String message, Throwable throwable) {
				callback.onError(message, throwable);
			}

			@Override
			public void onResult(ST single) {
				if (single instanceof CachingSupport && urlParser != null) {
					CachingSupport cachingSupport = (CachingSupport)single;
					
					if (cachingSupport.getCachePeriod() > 0) {
						responseCache.cacheResponse(urlParser.getServerName(),
								urlParser.getFolderName(),
								urlParser.getServiceName(),
								urlParser.getParams(),
								response,
								cachingSupport.getCachePollUrl(),							
								new Date(new Date().getTime() + cachingSupport.getCachePeriod() * 1000));
					}
				}				

				callback.onResult(single);
			}						
		};
	}
	
	/**
	 * Variant for array-built requests. When storing, the key is rebuilt from the name and value
	 * arrays the same way tryToGetResponseFromCache built it for the lookup, so a later call with
	 * the same arguments finds the stored answer.
	 */
	private static <ST extends SingleEntity> SingleAsyncCallback<ST> getCallbackForCacheResponse(
			final SingleAsyncCallback<ST> callback, final String serverName, final String folderName,
			final String serviceName, final String[] paramNames, final String[] paramValues, ST singleTemplate) {
		return new SingleAsyncCallback<ST>(singleTemplate) {
			
			private String response;
			
			@Override
			public void onResult(String xml) {
				this.response = xml;
				
				super.onResult(xml);
			}
			
			@Override
			public void onError(String message, Throwable throwable) {
				callback.onError(message, throwable);
			}

			@Override
			public void onResult(ST single) {	
				// There is no URL parser to check here, since the key comes from the arrays.
				if (single instanceof CachingSupport) {
					CachingSupport cachingSupport = (CachingSupport)single;
					
					if (cachingSupport.getCachePeriod() > 0) {
						responseCache.cacheResponse(serverName,
								folderName,
								serviceName,
								getParams(paramNames, paramValues),
								response,
								cachingSupport.getCachePollUrl(),							
								new Date(new Date().getTime() + cachingSupport.getCachePeriod() * 1000));
					}
				}						
				
				callback.onResult(single);
			}
		};
	}	
	
	/**
	 * Plain request with no caching.
	 */
	public static void getPodcastDetails(String url, SingleAsyncCallback<PodcastDetails> callback) {
		HttpUtils.executeRequestAsync(url, callback);				
	}
	
	/**
	 * Passing -1 means no quantity is added to the URL.
	 */
	public static void getSubPodcasts(String url,			
			ListAsyncCallback<PodcastSubitemCachingListHeader,PodcastSubitem> callback) {
		getSubPodcasts(url, -1, callback);
	}
	
	/**
	 * Overwrites msg_fmt, did, app_ver and scrn in the URL with this app's values, and sets qty
	 * only when quantity is 0 or more; quantity 20 appends "&qty=20". Each replaced parameter
	 * moves to the end of the URL.
	 */
	public static void getSubPodcasts(String url,
			int quantity,
			ListAsyncCallback<PodcastSubitemCachingListHeader,PodcastSubitem> callback) {
		String newUrl = replaceParameter(url, FORMAT_PARAMETER, FORMAT_VALUE);
		
		newUrl = replaceParameter(newUrl, DEVICE_ID_PARAMETER, DEVICE_ID_VALUE);
		newUrl = replaceParameter(newUrl, APP_VER_PARAMETER, getAppVer());		
		newUrl = replaceParameter(newUrl, SCREEN_SIZE_PARAMETER, getScreenSize());
		
		if (quantity > -1) {
			newUrl = replaceParameter(newUrl, QUANTITY_PARAMETER, Integer.toString(quantity));
		}
								
		executeRequestWithCaching(newUrl, callback, PodcastSubitemCachingListHeader.template, PodcastSubitem.template);
	}
	
	/**
	 * Removes the first "name=value" pair found, with its trailing "&", then appends
	 * "&name=value". For "a?x=1&y=2" with x and 9 the result is "a?y=2&x=9"; for "a?x=1" it is
	 * "a?&x=9"; a URL without "x=" just gets "&x=9". An empty name or a null value returns the URL
	 * unchanged. An empty value is appended as "name=", and values are used as given, not encoded.
	 */
	public static String replaceParameter(String url, String parameterName, String parameterValue) {
		String result = url;
		
		if (StringUtils.isNotEmpty(parameterName) && parameterValue != null) {
			String searchString = parameterName + "=";
			
			int index = url.indexOf(searchString);
			
			if (index > -1) {
				int endIndex = url.indexOf("&", index);
				
				// The pair was last, so everything from its start is cut, and the "&" or "?"
				// before it stays.
				if (endIndex == -1) {
					result = result.substring(0, index);
				} else {
					result = result.substring(0, index).concat(
							result.substring(endIndex + 1)); 
				}		
			}
			
			result = result.concat("&" + parameterName + "=" + parameterValue);
		}
		
		return result;
	}		
	
	/**
	 * The search text goes into the values array as given. Values follow
	 * SEARCH_NEWS_PARAMETER_NAMES order, with the profile id from Kernel in the station id slot.
	 */
	public static void getSearch(String searchText, ListAsyncCallback<EmptySingleEntity,Search> callback) {			
		jsonCall(
				SERVICE_WS_FOLDER,
				SEARCH_NEWS_SERVICE_NAME,			
				SEARCH_NEWS_PARAMETER_NAMES, 
				getSearchParameterValues(searchText), 
				callback);
	}		
	
    private static String[] getSearchParameterValues(String searchText) {
    	return new String[] { 
    			Kernel.get().getProfile().getId(), DEVICE_ID_VALUE, getScreenSize(), getUID(), 
    			FORMAT_VALUE, getAppVer(), searchText
    	};
    }		
		
	/**
	 * Sets order_by and always sets order_mthd to ascending; order_by is skipped when orderBy is
	 * null, because replaceParameter ignores null values. lat and lon are formatted with %f in the
	 * default locale, so 40.5 becomes 40.500000, and quantity 25 becomes qty=25. Null numbers
	 * leave the URL untouched.
	 */
	public static void getStations(String url, String orderBy, Integer quantity, Double lat, Double lon,
			ListAsyncCallback<CachingListHeader,Stations> callback) {
		String newUrl = replaceParameter(url, ORDER_BY_PARAMETER, orderBy);
		
		newUrl = replaceParameter(newUrl, ORDER_METHOD_PARAMETER, ASC_VALUE);
		
		if (lat != null) {
			newUrl = replaceParameter(newUrl, LAT_PARAMETER, String.format("%f", lat));
		}
		
		if (lon != null) {
			newUrl = replaceParameter(newUrl, LON_PARAMETER, String.format("%f", lon));
		}
		
		if (quantity != null) {
			newUrl = replaceParameter(newUrl, QUANTITY_PARAMETER, String.format("%d", quantity));
		}
								
		LogFactory.get().i(MirabexHttpUtils.class, newUrl);						
		executeRequestWithCaching(newUrl, callback, CachingListHeader.template, Stations.template);
	}

	/**
	 * No caching. Values follow the login name array order, with a fixed affiliate name first and
	 * this device's uid and did last.
	 */
	public static void myTeamsLogin(String login, String password, SingleAsyncCallback<Login> callback) {
		HttpUtils.executeRequestAsync(
				ESPN_WIRELESS_URL_BASE + ESPN_LOGIN_SERVICE_NAME,
				ESPN_LOGIN_PARAMETER_NAMES, 
				getEspnLoginParameterValues(login, password),				
				callback);
	}
	
	private static String[] getEspnLoginParameterValues(String login, String password) {
		return new String[] { AFFILIATE_NAME_VALUE, login, password, getUID(), DEVICE_ID_VALUE };
	}
	
	/**
	 * finished runs on both success and error, so callers are not left waiting; errors are only
	 * logged.
	 */
	public static void myTeamsAddTeam(String composerParameter, Cookie[] cookies, final Runnable finished) {
		HttpUtils.executeHttpPostRequestAsync(
				ESPN_COMPOSER_URL_BASE + ESPN_ADD_FAVORITES_SERVICE_NAME,
				ESPN_ADD_FAVORITE_PARAMETER_NAMES, 
				new String[] { composerParameter },
				Kernel.get().getCookies(),
				new IAsyncCallback() {
					
					@Override
					public void onError(String message, Throwable throwable) {
						LogFactory.get().e(MirabexHttpUtils.class, "can't add Team = " + composerParameter, throwable);
						finished.run();
					}
					
					@Override
					public void onResult(String result) {
						finished.run();
					}
				});
	}
	
	/**
	 * Joins ids with commas and no trailing comma, so ["12","34"] gives "12,34"; an empty list
	 * sends an empty value.
	 */
	public static void myTeamsDeleteTeam(List<String> composerParameters, Cookie[] cookies, final Runnable finished) {
		StringBuilder ids = new StringBuilder();
		
		for (int index = 0; index < composerParameters.size(); index++) {
			ids.append(composerParameters.get(index));
			
			if (index < composerParameters.size() - 1) {
				ids.append(",");
			}
		}
		
		// A final copy, so the error handler can log which ids failed.
		final String joinedIds = ids.toString();
		
		HttpUtils.executeHttpPostRequestAsync(
				ESPN_COMPOSER_URL_BASE + ESPN_DELETE_FAVORITES_SERVICE_NAME,
				ESPN_DELETE_FAVORITE_PARAMETER_NAMES, 
				new String[] { ids.toString() },
				Kernel.get().getCookies(),
				new IAsyncCallback() {
					
					@Override
					public void onError(String message, Throwable throwable) {
						LogFactory.get().e(MirabexHttpUtils.class, "can't delete Teams = " + joinedIds, throwable);
						finished.run();
					}
					
					@Override
					public void onResult(String result) {
						finished.run();
					}
				});
	}
	
	/**
	 * Values follow the register name array order; the birth day, month and year are sent as the
	 * given strings.
	 */
	public static void myTeamsRegister(String userName, String email, String firstName, String lastName, String password,
			String passwordConfirmation, String birthDayDay, String birthDayMonth, String birthDayYear, SingleAsyncCallback<Login> callback) {
		HttpUtils.executeRequestAsync(
				ESPN_WIRELESS_URL_BASE + ESPN_REGISTER_SERVICE_NAME,
				ESPN_REGISTER_PARAMETER_NAMES, 
				getEspnRegisterParameterValues(userName, email, firstName, lastName, password,
						passwordConfirmation, birthDayDay, birthDayMonth, birthDayYear),	
				callback);
	}
	
	private static String[] getEspnRegisterParameterValues(String userName, String email, String firstName,
			String lastName, String password, String passwordConfirmation, String birthDayDay, String birthDayMonth,
			String birthDayYear) {
		return new String[] { AFFILIATE_NAME_VALUE, userName, email, firstName, lastName, 
				password, passwordConfirmation, birthDayDay, birthDayMonth, birthDayYear };
	}
	
	/**
	 * Null or "eng" selects English, and any other value, such as "fra", selects "spa". The answer
	 * is not cached.
	 */
	public static void getNavigation(String url, String language, ListAsyncCallback<EmptySingleEntity,NavigationController> callback) {
		if (language == null || "eng".equals(language)) {
			url = replaceParameter(url, "lang", "eng");
		} else {
			url = replaceParameter(url, "lang", "spa");			
		}
		
		HttpUtils.executeRequestAsync(url, callback);		
	}
	
	public static void getSportsCenter(String url, SingleAsyncCallback<SportCenter> callback) {
		HttpUtils.executeRequestAsync(url, callback);		
	}	
		
	/**
	 * Starts every delete, then every add, all sharing one counting callback. When the last answer
	 * arrives, success or error, callback.onResult receives an empty string. The count is set
	 * before any request, so an early answer cannot reach zero too soon. If both lists are empty,
	 * no request is made and callback is not called.
	 */
	public static void updateTags(String stationId, List<Pair<Integer,String>> tagTypeItemsIdToAdd, 
			List<Pair<Integer,String>> tagTypeItemsIdToDelete, Date time, final IAsyncCallback callback) {
		leftTagsCount = tagTypeItemsIdToAdd.size() + tagTypeItemsIdToDelete.size();
		
		IAsyncCallback countingCallback = new IAsyncCallback() {
			
			@Override
			public void onResult(String result) {
				// Errors count the same as results, so the caller learns only that the batch
				// finished, not which tags failed.
				if (decreaseLeftTagsCount() == 0) {
					callback.onResult("");
				}				
			}
			
			@Override
			public void onError(String message, Throwable throwable) {
				if (decreaseLeftTagsCount() == 0) {
					callback.onResult("");
				}
			}
		};
		
		// Deletes are sent first, but answers may arrive in any order; only the count decides when
		// the batch is done.
		for (Pair<Integer,String> tagTypeItemId : tagTypeItemsIdToDelete) {
			deleteTag(stationId, tagTypeItemId.getRightValue(), tagTypeItemId.getLeftValue(), countingCallback);
		}
		
		for (Pair<Integer,String> tagTypeItemId : tagTypeItemsIdToAdd) {
			setTag(stationId, tagTypeItemId.getRightValue(), tagTypeItemId.getLeftValue(), time, countingCallback);
		}
	}	
	
	/**
	 * Synchronized, so it reads the value that the decrements wrote.
	 */
	synchronized protected static int getLeftTagsCount() {
		return leftTagsCount;
	}

	/**
	 * Returns the count left, read under the same lock as the decrement, so only the last answer
	 * sees zero.
	 */
	synchronized protected static int decreaseLeftTagsCount() {
		return --leftTagsCount;
	}

	/**
	 * Formats time with the shared formatter, then fills the set-tag values by kind. A show puts
	 * itemId in podcast_id with media_type "show"; a station puts it in tag_station_id; a podcast
	 * puts it in podcast_id with no media type. Any other tagType sends nothing and never calls
	 * callback.
	 */
	public static void setTag(String stationId, String itemId, int tagType, Date time, IAsyncCallback callback) {
		String timeAsSting = fullTimeFormatter.format(time);
		
		switch (tagType) {
			case TAG_SHOW:
				jsonCall(
						SERVICE_WS_FOLDER,
						SET_TAG_SERVICE_NAME,			
						SET_TAG_PARAMETER_NAMES, 
						setTagParametersValues(stationId, itemId, null, SHOW_VALUE, timeAsSting), 
						callback);
				
				break;
			case TAG_STATION:
				jsonCall(
						SERVICE_WS_FOLDER,
						SET_TAG_SERVICE_NAME,			
						SET_TAG_PARAMETER_NAMES, 
						setTagParametersValues(stationId, null, itemId, null, timeAsSting), 
						callback);
				
				break;
			case TAG_PODCAST:
				jsonCall(
						SERVICE_WS_FOLDER,
						SET_TAG_SERVICE_NAME,			
						SET_TAG_PARAMETER_NAMES, 
						setTagParametersValues(stationId, itemId, null, null, timeAsSting), 
						callback);
				
				break;
		}
	}

	/**
	 * Chooses delete values by kind, with itemId in tag_id; for a station it also goes in
	 * tag_station_id. Any other tagType sends nothing.
	 */
	public static void deleteTag(String stationId, String itemId, int tagType, IAsyncCallback callback) {
		switch (tagType) {
			case TAG_SHOW:
				jsonCall(
						SERVICE_WS_FOLDER,
						DELETE_TAG_SERVICE_NAME,			
						DELETE_TAG_PARAMETER_NAMES, 
						deleteTagParametersValues(stationId, itemId, null, SHOW_VALUE), 
						callback);
				
				break;
			case TAG_STATION:
				jsonCall(
						SERVICE_WS_FOLDER,
						DELETE_TAG_SERVICE_NAME,			
						DELETE_TAG_PARAMETER_NAMES, 
						deleteTagParametersValues(stationId, itemId, itemId, null), 
						callback);
				
				break;
			case TAG_PODCAST:
				jsonCall(
						SERVICE_WS_FOLDER,
						DELETE_TAG_SERVICE_NAME,			
						DELETE_TAG_PARAMETER_NAMES, 
						deleteTagParametersValues(stationId, itemId, null, null), 
						callback);
				
				break;
		}
	}
		
    /**
     * Null ids and a null media type become empty strings. The array follows
     * SET_TAG_PARAMETER_NAMES order, so time lands under c_datetime.
     */
    private static String[] setTagParametersValues(String stationId, String podcastId, String tagStationId, String mediaType, String time) {
    	return new String[] { 
    			FORMAT_VALUE, DEVICE_ID_VALUE, stationId, getUID(), 
    			(podcastId == null) ? "" : podcastId, 
    			(tagStationId == null) ? "" : tagStationId, 
    			(mediaType == null) ? "" : mediaType, 
    			time, getAppVer(), 
    			getScreenSize()
    	};
    }
    
    /**
     * Uses the four-argument jsonCall, so the service resolves under the data services folder;
     * time is sent exactly as the caller formatted it.
     */
    public static void setText(String stationId, String time, String message,
    		SingleAsyncCallback<TextStation> asyncCallback) {
		jsonCall(
				SET_TEXT_SERVICE_NAME,			
				SET_TEXT_PARAMETER_NAMES, 
				setTextParametersValues(stationId, time, message),
				asyncCallback);		
    }
    
    private static String[] setTextParametersValues(String stationId, String time, String text) {
    	return new String[] { FORMAT_VALUE, DEVICE_ID_VALUE, stationId, getUID(), time, text, getAppVer(), getScreenSize() };
    }
    
    /**
     * The channel goes last, under station_id.
     */
    private static String[] getDefaultStationParametersValues(String channel) {
    	return new String[] { FORMAT_VALUE, DEVICE_ID_VALUE, getUID(), getAppVer(), getScreenSize(), channel };
    }
	
	/**
	 * Cached through jsonCallWithCaching. The key includes every value, stationId and categoryId
	 * among them, so each combination is cached separately.
	 */
	public static void getGames(String stationId, String categoryId, SingleAsyncCallback<Scores> callback) {
		jsonCallWithCaching(SERVICE_WS_FOLDER, GET_GAMES_SERVICE_NAME, GAMES_PARAMETER_NAMES, getGamesParameterValues(stationId, categoryId), callback, Scores.template);
	}
	
	public static void getOverlay(String url, IAsyncCallback callback) {
		HttpUtils.executeRequestAsync(url, callback);
	}
	
    private static String[] getGamesParameterValues(String stationId, String categoryId) {
    	return new String[] { stationId, DEVICE_ID_VALUE, FORMAT_VALUE, getUID(), getAppVer(), categoryId, getScreenSize() };
    }

	/**
	 * Kernel is read on each call, so the value reflects Kernel at the moment the request is
	 * built.
	 */
	private static String getUID() {
		return Kernel.get().getUid();
	}
	
	public static String getAppVer() {
		return Kernel.get().getAppVersion();
	}	
	
	/**
	 * Width, then height: 1080 and 1920 give "1080x1920".
	 */
	private static String getScreenSize() {
		return String.format("%sx%s",
				Kernel.get().getScreenWidth(),
				Kernel.get().getScreenHeight());
	}
		
	/**
	 * The string loggedUrl is only written to the log; HttpUtils builds the request itself from the two
	 * arrays. The log line leaves values unencoded and ends with "&". parameters must be at least
	 * as long as values.
	 */
	private static final void jsonCall(String serviceFolder, String serviceName, String [] parameters, String [] values, IAsyncCallback callback) {
		String loggedUrl = SERVICE_URL_SERVERNAME + serviceFolder + serviceName  + "?";
		
		for (int i=0; i<values.length; i++ ) {
				loggedUrl = loggedUrl + parameters[i] + "=" + values[i] + "&";
		} 
		
		LogFactory.get().i(MirabexHttpUtils.class, loggedUrl);  
		HttpUtils.executeRequestAsync(SERVICE_URL_SERVERNAME + serviceFolder + serviceName, parameters, values, callback);
	}

	/**
	 * Logs the URL as jsonCall does, but sends through the array-keyed caching path with the fixed
	 * host as server name.
	 */
	private static final <ST extends  SingleEntity>  void jsonCallWithCaching(String serviceFolder, String serviceName, String [] parameters, String [] values, SingleAsyncCallback<ST> callback, ST singleTemplate) {
		String loggedUrl = SERVICE_URL_SERVERNAME + serviceFolder + serviceName  + "?";

		for (int i=0; i<values.length; i++ ) {
			loggedUrl = loggedUrl + parameters[i] + "=" + values[i] + "&";
		} 

		LogFactory.get().i(MirabexHttpUtils.class, loggedUrl);  
		executeRequestWithCaching(SERVICE_URL_SERVERNAME, serviceFolder, serviceName, parameters, values, callback, singleTemplate);
	}	
	
	/**
	 * Like the five-argument jsonCall, but under SERVICE_URL_BASE, the data services folder.
	 */
	private static final void jsonCall(String serviceName, String [] parameters, String [] values, IAsyncCallback callback) {
		String loggedUrl = SERVICE_URL_BASE + serviceName  + "?";
		
		for (int i=0; i<values.length; i++ ) {
				loggedUrl = loggedUrl + parameters[i] + "=" + values[i] + "&";
		} 
		
		LogFactory.get().i(MirabexHttpUtils.class, loggedUrl);
		HttpUtils.executeRequestAsync(SERVICE_URL_BASE + serviceName, parameters, values, callback);
	}		
	
	public static void getCurrentPlayingSong(String url, SingleAsyncCallback<Song> callback) {
		HttpUtils.executeRequestAsync(url, callback);		
	}

	public static void getSlider(String url, SingleAsyncCallback<Slider> callback) {
		executeRequestWithCaching(url, callback, Slider.template);
	}
	
	/**
	 * With all arguments null, the template URL gets only the common parameters.
	 */
	public static void getStations( ListAsyncCallback<EmptySingleEntity,Station> listAsyncCallback) {
		getStations(null, null, null, null, listAsyncCallback); 
	}
	
	/**
	 * Starts from a fixed template URL moved onto the configured host. lat and lon are added only
	 * when both are given, and orderBy also sets ascending order. setCommonParameters then appends
	 * device and session values. With orderBy "dist", for example, "&order_by=dist&order_mthd=asc"
	 * comes before the common parameters.
	 */
	public static void getStations(Double lat, Double lon, String orderBy, Integer quantity,
			ListAsyncCallback<EmptySingleEntity,Station> listAsyncCallback) {
		// replaceServerName keeps the template's path and query and replaces only its host.
		String url = replaceServerName("https://ws.radio-service.example/ws/getStationListMaster.php?device_id=andr&scrn=32x48&station_id=1021&station_grp_id=23&msg_fmt=json&app_ver=1.0&uid=88888",
				SERVICE_URL_SERVERNAME);
		
		if (lat != null && lon != null) {
			url = replaceParameter(url, LAT_PARAMETER, String.format("%f", lat));
			url = replaceParameter(url, LON_PARAMETER, String.format("%f", lon));
		}
		
		if (orderBy != null) {
			url = replaceParameter(url, ORDER_BY_PARAMETER, orderBy);
			url = replaceParameter(url, ORDER_METHOD_PARAMETER, ASC_VALUE);
		}
		
		if (quantity != null) {
			url = replaceParameter(url, QUANTITY_PARAMETER, String.format("%d", quantity));
		}
		
		url = setCommonParameters(url);
		
		LogFactory.get().i(MirabexHttpUtils.class, url);
		executeRequestWithCaching(url, listAsyncCallback, EmptySingleEntity.template, Station.template);
	}
	
	/**
	 * Rewrites a fixed template onto the configured host, picks eng or spa, sets sid to stationId,
	 * then adds the common parameters. The result is cached by the parsed URL.
	 */
	public static void getMasterProfile(String stationId, String language,
			SingleAsyncCallback<MasterProfile> singleAsyncCallback) {
		String url = replaceServerName("http://dev.radio-service.example/ws/getStationPrflMaster.php?sid=1051&station_grp_id=23&scrn=32x48&did=andr&uid=88888&app_ver=1.0&lat=&lon=&msg_fmt=json&lang=eng&car=&mcc=&mnc=&misocc=&sess=",
				SERVICE_URL_SERVERNAME);
		
		// Null or "eng" gives English and any other value gives "spa"; the same rule repeats in
		// the language-aware methods below.
		if (language == null || "eng".equals(language)) {
			url = replaceParameter(url, "lang", "eng");
		} else {
			url = replaceParameter(url, "lang", "spa");			
		}
		
		// sid is removed from its place and re-appended at the end with the new value.
		url = replaceParameter(url, "sid", stationId);							
		url = setCommonParameters(url);		
		
		LogFactory.get().i(MirabexHttpUtils.class, url);		
		executeRequestWithCaching(url, singleAsyncCallback, MasterProfile.template);		
	}
	
	/**
	 * Cached by the URL after lang is set, so each language is cached separately.
	 */
	public static void getSongInfoMaster(String url, String language, SingleAsyncCallback<SongInfoMaster> callback) {
		if (language == null || "eng".equals(language)) {
			url = replaceParameter(url, "lang", "eng");
		} else {
			url = replaceParameter(url, "lang", "spa");			
		}		
		
		executeRequestWithCaching(url, callback, SongInfoMaster.template);		
	}
	
	public static void getLyrics(String url, SingleAsyncCallback<Lyrics> callback) {
		executeRequestWithCaching(url, callback, Lyrics.template);		
	}

	public static void getVideo(String url, String language, ListAsyncCallback<VideoHeader,Video> callback) {
		if (language == null || "eng".equals(language)) {
			url = replaceParameter(url, "lang", "eng");
		} else {
			url = replaceParameter(url, "lang", "spa");			
		}
		
		executeRequestWithCaching(url, callback, VideoHeader.template, Video.template);
	}
	
	public static void getRecentlyPlayed(String url, String language, ListAsyncCallback<RecentlyPlayedHeader,RecentlyPlayed> callback) {
		if (language == null || "eng".equals(language)) {
			url = replaceParameter(url, "lang", "eng");
		} else {
			url = replaceParameter(url, "lang", "spa");			
		}	
		
		executeRequestWithCaching(url, callback, RecentlyPlayedHeader.template, RecentlyPlayed.template);	
	}
	
	/**
	 * Sets sid to a fixed value whatever the URL held, after choosing the language.
	 */
	public static void getUnivisionPodcasts(String url, String language, ListAsyncCallback<PodcastHeader,com.mirabex.univision.model.Podcast> callback) {
		if (language == null || "eng".equals(language)) {
			url = replaceParameter(url, "lang", "eng");
		} else {
			url = replaceParameter(url, "lang", "spa");			
		}
		
		url = replaceParameter(url, "sid", "1021");
		
		executeRequestWithCaching(url, callback, PodcastHeader.template, com.mirabex.univision.model.Podcast.template);	
	}
	
	public static void getUnivisionPodcastEpisodes(String url, String language, ListAsyncCallback<PodcastEpisodeHeader,PodcastEpisode> callback) {
		if (language == null || "eng".equals(language)) {
			url = replaceParameter(url, "lang", "eng");
		} else {
			url = replaceParameter(url, "lang", "spa");			
		}		
		
		executeRequestWithCaching(url, callback, PodcastEpisodeHeader.template, PodcastEpisode.template);			
	}
	
	/**
	 * Each value from Kernel is URL-encoded as UTF-8 before it replaces its parameter. lts is the
	 * current time in DATE_FORMAT, so its space becomes "+" and each colon "%3A". radio is "1"
	 * while Kernel reports playback and "0" otherwise. scrn, uid and app_ver are overwritten with
	 * current values, and the parameters end up at the end of the URL in this order.
	 */
	private static String setCommonParameters(String url) {
		String result = replaceParameter(url, "car", encodeParameter(Kernel.get().getCarrierName()));
		
		result = replaceParameter(result, "mcc", encodeParameter(Kernel.get().getMcc()));
		result = replaceParameter(result, "mnc", encodeParameter(Kernel.get().getMnc()));
		result = replaceParameter(result, "misocc", encodeParameter(Kernel.get().getMisocc()));
		result = replaceParameter(result, "sess", encodeParameter(Kernel.get().getSessionId()));
		result = replaceParameter(result, "lts", encodeParameter(formatDate(new Date())));
		result = replaceParameter(result, "radio", (Kernel.get().isRadioPlaying()) ? "1" : "0");				
		result = replaceParameter(result, SCREEN_SIZE_PARAMETER, getScreenSize());
		result = replaceParameter(result, UID_PARAMETER, getUID());
		result = replaceParameter(result, APP_VER_PARAMETER, getAppVer());
		
		return result;
	}
	
	/**
	 * Builds a new formatter on each call instead of reusing fullTimeFormatter.
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		
		return format.format(date);
	}
	
	private static String replaceServerName(String url, String serverName) {
    	StringBuilder stringBuilder = new StringBuilder(url);
    	
		if (url.startsWith("http://")) {
			stringBuilder.delete(0, 7);
		} else if (url.startsWith("https://")) {
			stringBuilder.delete(0, 8);				
		}
		
		int indexOfSlash = stringBuilder.indexOf("/");
		
		if (indexOfSlash > -1) {
			if (!serverName.endsWith("/")) {
				stringBuilder.delete(0, indexOfSlash); 
			} else {
				stringBuilder.delete(0, indexOfSlash + 1);
			}
		} else {
			int indexOfQuestionSign = stringBuilder.indexOf("?");
			
			if (indexOfQuestionSign > -1) {
				stringBuilder.delete(0, indexOfQuestionSign);					
			}
		}			
		
		stringBuilder.insert(0, serverName);		
		
		return stringBuilder.toString();
	}
	
	/**
	 * UTF-8 form encoding, so "a b&c" becomes "a+b%26c". If the charset were unsupported, the raw
	 * value is returned after logging.
	 */
	private static String encodeParameter(String parameterValue) {
		String result;
		
		try {
			result = URLEncoder.encode(parameterValue, "utf-8");
		} catch (UnsupportedEncodingException e) {
			LogFactory.get().e(MirabexHttpUtils.class, "", e);
			result = parameterValue;
		}
		
		return result;
	}
	
	/**
	 * Builds a set-tag URL from a template: lang, sid, an empty podcast_id and media_type,
	 * tag_station_id set to the station to add, c_datetime as the current time, then the common
	 * parameters. It goes through the URL caching path, so a cached answer for the same key is
	 * used without a new request.
	 */
	public static void addToFavorites(String stationId, String stationIdToFavorites, String language) {
		String url = replaceServerName("https://ws.radio-service.example/ws/setTag.php?sid=1051&station_grp_id=23&scrn=32x48&did=andr&uid=88888&app_ver=1.0&lat=&lon=&msg_fmt=json&lang=eng&car=&mcc=&mnc=&misocc=&sess=",
				SERVICE_URL_SERVERNAME);			

		if (language == null || "eng".equals(language)) {
			url = replaceParameter(url, "lang", "eng");
		} else {
			url = replaceParameter(url, "lang", "spa");			
		}		
		
		url = replaceParameter(url, "sid", stationId);
		url = replaceParameter(url, PODCAST_ID_PARAMETER, "");
		url = replaceParameter(url, TAG_STATION_ID_PARAMETER, stationIdToFavorites);
		url = replaceParameter(url, MEDIA_TYPE_PARAMETER, "");				
		
		// Encoded because the formatted time contains a space and colons.
		url = replaceParameter(url, DATETIME_PARAMETER, encodeParameter(fullTimeFormatter.format(new Date())));
		url = setCommonParameters(url);
		
		LogFactory.get().i(MirabexHttpUtils.class, url);		
		executeRequestWithCaching(url, new SingleAsyncCallback<EmptySingleEntity>(EmptySingleEntity.template) {
		
			@Override
			public void onError(String message, Throwable throwable) {

			}
		
			@Override
			public void onResult(EmptySingleEntity singleEntity) {

			}
		}, EmptySingleEntity.template);		
	}
	
	/**
	 * Delete counterpart: the station to remove is sent as both tag_id and tag_station_id with an
	 * empty media_type, and no c_datetime is added.
	 */
	public static void deleteFromFavorites(String stationId, String stationIdToDelete, String language) {
		String url = replaceServerName("https://ws.radio-service.example/ws/deleteTag.php?sid=1051&station_grp_id=23&scrn=32x48&did=andr&uid=88888&app_ver=1.0&lat=&lon=&msg_fmt=json&lang=eng&car=&mcc=&mnc=&misocc=&sess=",
				SERVICE_URL_SERVERNAME);
		
		if (language == null || "eng".equals(language)) {
			url = replaceParameter(url, "lang", "eng");
		} else {
			url = replaceParameter(url, "lang", "spa");			
		}		
		
		url = replaceParameter(url, "sid", stationId);
		url = replaceParameter(url, TAG_ID_PARAMETER, stationIdToDelete);
		url = replaceParameter(url, TAG_STATION_ID_PARAMETER, stationIdToDelete);
		url = replaceParameter(url, MEDIA_TYPE_PARAMETER, "");
		
		url = setCommonParameters(url);		
		
		LogFactory.get().i(MirabexHttpUtils.class, url);		
		executeRequestWithCaching(url, new SingleAsyncCallback<EmptySingleEntity>(EmptySingleEntity.template) {
			
			@Override
			public void onError(String message, Throwable throwable) {

			}
		
			@Override
			public void onResult(EmptySingleEntity singleEntity) {

			}
		}, EmptySingleEntity.template);
	}
	
	/**
	 * Adds poll=1 alongside the usual language, sid and common parameters; the answer is cached by
	 * the parsed URL.
	 */
	public static void getFavorites(String stationId, String language) {
		String url = replaceServerName("https://ws.radio-service.example/ws/getMyTags.php?sid=1051&station_grp_id=23&scrn=32x48&did=andr&uid=88888&app_ver=1.0&lat=&lon=&msg_fmt=json&lang=eng&car=&mcc=&mnc=&misocc=&sess=",
				SERVICE_URL_SERVERNAME);
		
		if (language == null || "eng".equals(language)) {
			url = replaceParameter(url, "lang", "eng");
		} else {
			url = replaceParameter(url, "lang", "spa");			
		}		
		
		url = replaceParameter(url, "sid", stationId);
		url = replaceParameter(url, "poll", "1");
		
		url = setCommonParameters(url);		
		
		LogFactory.get().i(MirabexHttpUtils.class, url);		
		executeRequestWithCaching(url, new SingleAsyncCallback<EmptySingleEntity>(EmptySingleEntity.template) {
			
			@Override
			public void onError(String message, Throwable throwable) {

			}
		
			@Override
			public void onResult(EmptySingleEntity singleEntity) {

			}
		}, EmptySingleEntity.template);		
	}
}
