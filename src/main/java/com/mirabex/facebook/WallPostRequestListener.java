/*
 * Handles a completed wall-post request by ignoring both the response and the state.
 */
package com.mirabex.facebook;

public class WallPostRequestListener extends BaseRequestListener {

	@Override
	public void onComplete(final String response, final Object state) {
	}
}
