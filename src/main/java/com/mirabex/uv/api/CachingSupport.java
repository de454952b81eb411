package com.mirabex.uv.api;

/**
 * Interface holding cache properties
 */
public interface CachingSupport {
	
	/**
	 * @return the timeout after which the list is going to be invalidated
	 */
	public long getCachePeriod();

	/**
	 * @return the URL used to polls data for invalidated list data
	 */
	public String getCachePollUrl();

}
