/*
 * Declares a single no-argument fetch operation that returns nothing.
 */
package com.mirabex.uv.list;

public interface DataFetcher {
	void fetch();
}
