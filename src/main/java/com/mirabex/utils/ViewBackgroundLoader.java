/*
 * Sets a view's background from one or more remote images. A single image with no states is used
 * as loaded; otherwise every image is loaded, and when the last callback arrives they are combined
 * into a StateListDrawable in list order. Results can be kept in a per-instance cache keyed by the
 * list's content, and are applied through the caller's Handler. Each multi-image load counts its
 * outstanding callbacks under its own random UUID in remainCount, so loads running at the same
 * time never share a counter. Cache and counter access go through methods synchronized on this
 * instance.
 */
package com.mirabex.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ViewBackgroundLoader {

	private final BitmapLazyLoader bitmapLazyLoader;
	/**
	 * Keyed by the caller's list object, whose hash comes from its entries, so a list must not be
	 * changed after it is stored.
	 */
	private Map<List<Pair<UrlMd5Pair, int[]>>, Drawable> internalCache;
	/**
	 * Outstanding callbacks per multi-image load; an entry is created before the loads start and
	 * removed by the last callback.
	 */
	private final Map<UUID, Integer> remainCount;

	public ViewBackgroundLoader(final BitmapLazyLoader bitmapLazyLoader) {
		this.internalCache = new HashMap<List<Pair<UrlMd5Pair, int[]>>, Drawable>();
		this.bitmapLazyLoader = bitmapLazyLoader;
		remainCount = new HashMap<UUID, Integer>();
	}

	/**
	 * These overloads wrap one pair in a list with an empty state array, which selects the
	 * single-drawable path; caching defaults to off and readyDelegate to null.
	 */
	public void load(final Handler handler, final View view, final UrlMd5Pair urlMd5Pair) {
		load(handler, view, new UrlMd5StatesList() {
			{
				add(urlMd5Pair, new int[] {});
			}
		}, false, null);
	}

	public void load(final Handler handler, final View view, final UrlMd5Pair urlMd5Pair, final boolean isInternallyCachable) {
		load(handler, view, new UrlMd5StatesList() {
			{
				add(urlMd5Pair, new int[] {});
			}
		}, isInternallyCachable, null);
	}

	public void load(final Handler handler, final View view, final UrlMd5Pair urlMd5Pair, final boolean isInternallyCachable, final Runnable readyDelegate) {
		load(handler, view, new UrlMd5StatesList() {
			{
				add(urlMd5Pair, new int[] {});
			}
		}, isInternallyCachable, readyDelegate);
	}

	public void load(final Handler handler, final View view, final UrlMd5StatesList drawableParams, final boolean isInternallyCachable) {
		load(handler, view, drawableParams, isInternallyCachable, null);
	}

	public void load(final Handler handler, final View view, final UrlMd5StatesList drawableParams) {
		load(handler, view, drawableParams, false, null);
	}

	public synchronized boolean alreadyCached(final UrlMd5StatesList urlMd5Pairs) {
		return internalCache.containsKey(urlMd5Pairs);
	}

	public void load(final Handler handler, final View view, final UrlMd5StatesList drawableParams, final boolean isInternallyCachable, final Runnable readyDelegate) {
		// The lookup ignores isInternallyCachable, so a call that does not cache can still reuse a
		// drawable stored by an earlier caching call.
		if(alreadyCached(drawableParams)) {
			setupView(handler, view, getFromInternalCache(drawableParams), readyDelegate);
		} else {
			boolean simpleDrawable = false;
			// Only exactly one entry with a zero-length state array counts as simple; one entry
			// with states such as pressed still gets a StateListDrawable, so it shows only in
			// those states. An empty list takes the other branch, starts no loads and never sets
			// the view.
			if(drawableParams.size() == 1) {
				if(drawableParams.get(0).getRightValue().length == 0) {
					simpleDrawable = true;
				}
			}

			if(simpleDrawable) {
				final UrlMd5Pair urlMd5Pair = drawableParams.get(0).getLeftValue();
				bitmapLazyLoader.loadDrawableAsync(urlMd5Pair.getName(), urlMd5Pair.getMd5(), urlMd5Pair.getUrl(), new BitmapLazyLoader.ILoadDrawableDelegate() {
					public void loaded(final Drawable drawable) {
						if(isInternallyCachable) {
							putIntoInternalCache(drawableParams, drawable);
						}
						setupView(handler, view, drawable, readyDelegate);
					}
				}, null);
			} else {
				// Per call, and locked on itself because callbacks can come from several threads;
				// keyed by URL and MD5, so duplicate entries share one drawable while the count
				// still waits for both callbacks.
				final Map<UrlMd5Pair, Drawable> loadedDrawables = new HashMap<UrlMd5Pair, Drawable>();
				final UUID loadId = UUID.randomUUID();
				initRemainCount(loadId, drawableParams.size());
				for (Pair<UrlMd5Pair, int[]> drawableParam : drawableParams) {
					final UrlMd5Pair urlMd5Pair = drawableParam.getLeftValue();
					bitmapLazyLoader.loadDrawableAsync(urlMd5Pair.getName(), urlMd5Pair.getMd5(), urlMd5Pair.getUrl(), new BitmapLazyLoader.ILoadDrawableDelegate() {
						public void loaded(final Drawable drawable) {
							synchronized (loadedDrawables) {
								loadedDrawables.put(urlMd5Pair, drawable);
							}
							// Counted down and read in one step, so only the last callback builds.
							if(decreaseRaminCount(loadId) == 0) {
								removeRemainCount(loadId);
								Drawable readyDrawable = makeDrawable(loadedDrawables, drawableParams);
								if(isInternallyCachable) {
									putIntoInternalCache(drawableParams, readyDrawable);
								}
								ViewBackgroundLoader.this.setupView(handler, view, readyDrawable, readyDelegate);
							}
						}
					}, null);
				}
			}
		}
	}

	private synchronized Drawable getFromInternalCache(final List<Pair<UrlMd5Pair, int[]>> drawableParams) {
		return internalCache.get(drawableParams);
	}

	/**
	 * StateListDrawable picks the first entry whose states all match, and an empty array matches
	 * every state, so it belongs last as the fallback: [(A, {pressed}), (B, {})] shows A while
	 * pressed and B otherwise.
	 */
	protected Drawable makeDrawable(final Map<UrlMd5Pair, Drawable> loadedDrawables, final List<Pair<UrlMd5Pair, int[]>> drawableParams) {
		final StateListDrawable stateListDrawable = new StateListDrawable();
		for (Pair<UrlMd5Pair, int[]> drawableParam : drawableParams) {
			stateListDrawable.addState(drawableParam.getRightValue(), loadedDrawables.get(drawableParam.getLeftValue()));
		}
		return stateListDrawable;
	}

	/**
	 * Reads, decrements and stores under one lock and returns the new value, so exactly one
	 * callback sees 0.
	 */
	protected synchronized int decreaseRaminCount(final UUID uuid) {
		int currentValue = remainCount.get(uuid);
		currentValue -= 1;
		remainCount.put(uuid, currentValue);
		return currentValue;
	}

	protected synchronized int getRemainCount(final UUID uuid) {
		return remainCount.get(uuid);
	}

	protected synchronized void initRemainCount(final UUID uuid, final int count) {
		remainCount.put(uuid, count);
	}

	protected synchronized void removeRemainCount(final UUID uuid) {
		remainCount.remove(uuid);
	}

	/**
	 * The background is set on the handler's thread, and readyDelegate, if given, runs right after
	 * it.
	 */
	private void setupView(final Handler handler, final View view, final Drawable drawable, final Runnable readyDelegate) {
		handler.post(new Runnable() {
			public void run() {
				view.setBackgroundDrawable(drawable);
				if(readyDelegate != null) {
					readyDelegate.run();
				}
			}
		});
	}

	private synchronized Drawable putIntoInternalCache(final List<Pair<UrlMd5Pair, int[]>> drawableParams, final Drawable drawable) {
		return internalCache.put(drawableParams, drawable);
	}
}
