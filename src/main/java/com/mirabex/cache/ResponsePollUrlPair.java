/*
 * Pairs cached response text, the left value, with its poll URL, the right value.
 */
package com.mirabex.cache;

import com.mirabex.utils.Pair;

public class ResponsePollUrlPair extends Pair<String, String> {

	public ResponsePollUrlPair(String response, String pollUrl) {
		super(response, pollUrl);
	}

	public String getResponse(){
		return getLeftValue();
	}
	
	public String getPollUrl(){
		return getRightValue();
	}
}
