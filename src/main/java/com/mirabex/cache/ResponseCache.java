/*
 * Contract for a response cache keyed by server, account, city and a parameter list, whose entries
 * carry a poll URL and an expiry and can be evicted per city.
 */
package com.mirabex.cache;

import com.mirabex.utils.Pair;

import java.util.Date;
import java.util.List;

public interface ResponseCache {
	public ResponsePollUrlPair getResponse(String server, String account, String city, List<Pair<String, String>> parameters);
	public void clear();
	public void cacheResponse(String server, String account, String city, List<Pair<String, String>> parameters, String response, String pollUrl, Date expiration);
	public void evict(String server, String account, String city);
}
