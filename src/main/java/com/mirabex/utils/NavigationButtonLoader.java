/*
 * Builds a three-state background for a navigation button from three remote images and sets it on
 * the button. load() asks BitmapLazyLoader for the enabled, disabled and focused images; each
 * callback stores its drawable and counts pendingResourceCounter down, and the callback that finds
 * it at 0 combines them into a StateListDrawable. That result goes into a static map shared by
 * every instance, keyed by the three MD5 sums, so a later loader with the same sums skips the
 * downloads. Setting the background and running the ready delegate are posted to the given
 * Handler.
 */
package com.mirabex.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.View;

import com.mirabex.uv.api.NavigationButtonData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NavigationButtonLoader {
	/**
	 * Static, so entries outlive each loader and are seen by all of them; the synchronized wrapper
	 * serializes single put and get calls made from load callbacks.
	 */
	private static Map<String, Drawable> internalCache;
	static {
		internalCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
	}
	private final BitmapLazyLoader bitmapLazyLoader;
	protected Drawable enabledDrawable;
	protected Drawable disabledDrawable;
	protected Drawable focusedDrawable;
	private NavigationButtonData buttonData;
	private View navigationButton;
	private Runnable buttonReadyDelegate;
	/**
	 * Starts at one per drawable requested in load(). The combined drawable is built when it
	 * reaches 0, and goes on to -1 once it is built. It is never reset.
	 */
	private int pendingResourceCounter = 3;
	private final Handler handler;

	/**
	 * 
	 * @param bitmapLazyLoader
	 *            loader for pictures from backend
	 * @param navigationButton
	 *            could be of any terminal android class (Button, ImageView and
	 *            so on)
	 * @param buttonData
	 *            data with url, name and md5 sums
	 * @param buttonReadyDelegate
	 *            delegate should setup onClick check-status of button
	 *            appropriate
	 */
	public NavigationButtonLoader(final View navigationButton, final NavigationButtonData buttonData, final Runnable buttonReadyDelegate, final BitmapLazyLoader bitmapLazyLoader, final Handler handler) {
		// Every argument is required; a null one throws before any field is assigned.
		if(navigationButton == null) { throw new RuntimeException("navigationButton can't be null"); }
		if(buttonData == null) { throw new RuntimeException("buttonData can't be null"); }
		if(buttonReadyDelegate == null) { throw new RuntimeException("buttonReadyDelegate can't be null"); }
		if(bitmapLazyLoader == null) { throw new RuntimeException("bitmapLazyLoader can't be null"); }
		if(handler == null) { throw new RuntimeException("handler can't be null"); }
		
		this.bitmapLazyLoader = bitmapLazyLoader;
		this.handler = handler;
		this.navigationButton = navigationButton;
		this.buttonData = buttonData;
		this.buttonReadyDelegate = buttonReadyDelegate;
	}

	/**
	 * Concatenates the disabled, enabled and focused MD5 sums in that order with no separator, so
	 * sums "d1", "e1", "f1" give "d1e1f1". It reads the argument, not this loader's buttonData.
	 */
	public String getKey(final NavigationButtonData navigationData) {
		return navigationData.getDisabledMD5() + navigationData.getEnabledMD5() + navigationData.getFocusedMD5();

	}

	public boolean alreadyCached() {
		return internalCache.containsKey(getKey(buttonData));
	}

	/**
	 * On a cache hit the stored drawable is posted at once and the counter is untouched; otherwise
	 * three loads start and their callbacks may arrive in any order.
	 */
	public void load() {
		if(alreadyCached()) {
			setupButton(internalCache.get(getKey(buttonData)));
		} else {
			bitmapLazyLoader.loadDrawableAsync(buttonData.getClearedEnabledName(), buttonData.getEnabledMD5(), buttonData.getEnabledURL(), new BitmapLazyLoader.ILoadDrawableDelegate() {
				public void loaded(final Drawable drawable) {
					enabledDrawable = drawable;
					decreasePendingResourceCounter();
					checkIfAllResourcesLoader();
				}
			}, null);
			bitmapLazyLoader.loadDrawableAsync(buttonData.getClearedDisabledName(), buttonData.getDisabledMD5(), buttonData.getDisabledURL(), new BitmapLazyLoader.ILoadDrawableDelegate() {
				public void loaded(final Drawable drawable) {
					disabledDrawable = drawable;
					decreasePendingResourceCounter();
					checkIfAllResourcesLoader();
				}
			}, null);
			bitmapLazyLoader.loadDrawableAsync(buttonData.getClearedFocusedName(), buttonData.getFocusedMD5(), buttonData.getFocusedURL(), new BitmapLazyLoader.ILoadDrawableDelegate() {
				public void loaded(final Drawable drawable) {
					focusedDrawable = drawable;
					decreasePendingResourceCounter();
					checkIfAllResourcesLoader();
				}
			}, null);
		}
	}

	/**
	 * Synchronized on this like the counter accessors, so reading 0 and stepping to -1 happen as
	 * one step.
	 */
	private synchronized void checkIfAllResourcesLoader() {
		if(getPendingResourceCounter() == 0) {
			// Moved past 0, so a callback that also finds 0 after this one builds nothing.
			pendingResourceCounter--;
			final StateListDrawable stateListDrawable = new StateListDrawable();
			// StateListDrawable uses the first entry whose states all match, so order matters: an
			// enabled, checked view shows focusedDrawable, an enabled unchecked one
			// enabledDrawable, and a disabled one disabledDrawable.
			stateListDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }, focusedDrawable);
			stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, enabledDrawable);
			stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, disabledDrawable);
			internalCache.put(getKey(buttonData), stateListDrawable);
			setupButton(stateListDrawable);
		}
	}

	/**
	 * Both steps run on the handler's thread whichever thread delivered the load callback, and the
	 * delegate runs only after the background is in place.
	 */
	private void setupButton(final Drawable drawable) {
		handler.post(new Runnable() {
			public void run() {
				navigationButton.setBackgroundDrawable(drawable);
				buttonReadyDelegate.run();
			}
		});
	}

	private synchronized void decreasePendingResourceCounter() {
		pendingResourceCounter--;
	}

	private synchronized int getPendingResourceCounter() {
		return pendingResourceCounter;
	}
}
