/*
 * Loads images in order of preference: first an asset listed by MD5 in embedded property files,
 * then a PNG in app-private storage if the MD5 recorded in SharedPreferences matches, and then a
 * network download that is written back to that cache. Each constructor call reads the embedded
 * listings into a static map that all instances share. loadDrawableAsync runs the lookup inline
 * when alreadyCached reports the image as local; otherwise it runs the lookup on a shared pool of
 * five threads. Either way, the result can be delivered through an optional Handler.
 */
package com.mirabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapLazyLoader {
	private final Context context;
	private static final String PREF = "mirabex.loader.pref";
	private static final String COMMON_CACHED_RESOURCES = "cached-resources.properties";
	private static final String SPECIFIC_CACHED_RESOURCES = "specific-cached-resources.properties";
	private static final int THREAD_POOL_SIZE = 5;
	private static Executor executor;
	/**
	 * Maps a lowercased MD5 to an asset path; because the map is static, entries from every loader
	 * accumulate, and a later entry for the same MD5 overwrites an earlier one.
	 */
	private static final HashMap<String, String> cachedProfile = new HashMap<String, String>();

	public BitmapLazyLoader(Context context) {
		this.context = context;
		// The common file loads first, so an entry in the specific file with the same MD5 replaces
		// the common one.
		loadInfoAboutEmbeddedResources(COMMON_CACHED_RESOURCES);
		loadInfoAboutEmbeddedResources(SPECIFIC_CACHED_RESOURCES);
	}
	
	private void loadInfoAboutEmbeddedResources(String file) {
		String folder = context.getString(R.string.cached_resources_folder);
		String cachedResourcesPropoertisFile = folder + File.separator + file;
		try {
			InputStream in = context.getAssets().open(cachedResourcesPropoertisFile);
			try {
				Properties embeddedResources = new Properties();
				embeddedResources.load(in);
				for (Map.Entry<Object, Object> embededResource : embeddedResources.entrySet()) {
					// Each property maps an asset name to its MD5, and the map is inverted here;
					// keys are lowercased to match lookups, which also lowercase newMD5.
					cachedProfile.put(((String)embededResource.getValue()).toLowerCase(), folder + File.separator + embededResource.getKey());
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or unreadable listing is only logged, and loading continues from disk and
			// network.
			LogFactory.get().e(getClass(), "Can't access to " + cachedResourcesPropoertisFile + ". Cached resources from this file are ingored", e);
		}
	}
	
	private String getProperty(String propertyName) {
		SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		return sp.getString(propertyName, null);
	}
	
	public List<Bitmap> loadImageSet(List<String> urls, String propertyKey) {
		int count = urls.size();
		List<Bitmap> result = new ArrayList<Bitmap>(count);
		for (int i = 0; i < count; i++) {
			// The key is also passed as the MD5 value, so after the first successful save every
			// index is read from its file propertyKey+i; failed loads are dropped, so result
			// positions can differ from url positions.
			Bitmap b = loadBitmap(propertyKey, propertyKey + i, propertyKey, urls.get(i));
			if (b != null) {
				result.add(b);
			}
		}
		return result;
	}
	
	
	public Drawable loadDrawable(String md5PropertyName, String oldFileName, String newMD5, String url) {
		LogFactory.get().i(getClass(), newMD5 + " : " + url);
		if (cachedProfile.containsKey(newMD5.toLowerCase())) {
			LogFactory.get().i(getClass(), "loaded from embedded resources");
			// If the asset cannot be opened, loadBitmap is called, which tries the asset again
			// before going to disk and network.
			Drawable d = loadDrawableFromAssets(cachedProfile.get(newMD5.toLowerCase()));
			if (d != null) {
				return d;
			}
		}
		Drawable result = null;
		Bitmap b = loadBitmap(md5PropertyName, oldFileName, newMD5, url);
		if (b != null) {
			result = new BitmapDrawable(context.getResources(), b);
		} 
		return result;
	}
	
	private Drawable loadDrawableFromAssets(String assetFileName) {
		Drawable result = null;
		try {
			InputStream in = context.getAssets().open(assetFileName);
			try { 
				Bitmap b = BitmapFactory.decodeStream(in);
				result = new BitmapDrawable(context.getResources(), b);
			}
			finally {
				in.close();
			}
		} catch (IOException e) {
			LogFactory.get().e(getClass(), "Can't access to " + assetFileName + ". Cached resource is ingored", e);
		}
		return result;
	}

	
	private void saveBitmap(Bitmap bitmap, String fileName, String md5PropertyName, String md5) {
		try {
			// Files are stored as name plus ".png" in app-private storage, the same naming that
			// loadBitmapFromFS reads.
			FileOutputStream fos = context.openFileOutput(fileName + ".png", Context.MODE_PRIVATE);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}

			SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// The MD5 is recorded only after the file is written and closed, because an exception
			// from either skips this step.
			editor.putString(md5PropertyName, md5);
			editor.commit();
		} catch (FileNotFoundException e) {
			LogFactory.get().e(BitmapLazyLoader.class, "can't open output file", e);
		} catch (Exception e) {
			LogFactory.get().e(BitmapLazyLoader.class, "can't close output file", e);
		}
	}
	
	private Bitmap loadBitmapFromFS(String fileName) {
		Bitmap b = null;
		FileInputStream inputStream = null;
		try {
			inputStream = context.openFileInput(fileName + ".png");
			b = BitmapFactory.decodeStream(inputStream);
		} catch (Exception e) {
			LogFactory.get().e(BitmapLazyLoader.class, e.getMessage(), e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
		return b;
	}
	
	/**
	 * True when no download is expected: either an embedded asset matches, or the stored MD5
	 * equals newMD5; it does not check that the cached file still exists.
	 */
	public boolean alreadyCached(String md5PropertyName, String newMD5) {
		if (cachedProfile.containsKey(newMD5.toLowerCase())) {
			return true;
		}
		else if (StringUtils.isNotEmpty(md5PropertyName)) {
			String oldMD5 = getProperty(md5PropertyName);
			return newMD5.equals(oldMD5);
		}
		return false;
	}
	
	public Bitmap loadBitmap(String md5PropertyName, String oldFileName, String newMD5, String url) {
		Bitmap result = null;
		
		//try to get bitmap from embedded folder
		if (cachedProfile.containsKey(newMD5.toLowerCase())) {
			LogFactory.get().i(getClass(), "loaded from embedded resources");
			Drawable drawable = loadDrawableFromAssets(cachedProfile.get(newMD5.toLowerCase()));
			if (drawable != null && drawable instanceof BitmapDrawable) {
				result = ((BitmapDrawable)drawable).getBitmap();
				return result;
			}
		}
		if (StringUtils.isNotEmpty(md5PropertyName)) {
			String oldMD5 = getProperty(md5PropertyName);
			// A missing or different stored MD5 skips the disk and goes straight to the network.
			if (newMD5.equals(oldMD5)) {
				LogFactory.get().i(getClass(), "loaded from cached resources");
				result = loadBitmapFromFS(oldFileName);
				// If the file cannot be read despite a matching MD5, the image is downloaded
				// again.
				if (result != null) {
					return result;
				}
			}
		}
		LogFactory.get().i(BitmapLazyLoader.class, "Load from " + url);
		Bitmap imageBitmap = ImageUtils.getImageBitmap(url);
		if (imageBitmap != null) {
			result = imageBitmap;
			// Without a property name, the downloaded bitmap is returned but not cached.
			if (StringUtils.isNotEmpty(md5PropertyName)) {
				saveBitmap(result, oldFileName, md5PropertyName, newMD5);
			}
		}
		return result;
	}
	
	public static interface ILoadDrawableDelegate {
		void loaded(Drawable d);
	}
	
	/**
	 * With a null handler the delegate runs on the thread that did the load, which is the caller
	 * for cached images and a pool thread otherwise.
	 */
	public void loadDrawableAsync(final String md5PropertyName, final String oldFileName, final String newMD5, final String url, final ILoadDrawableDelegate delegate, final Handler handler) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = loadDrawable(md5PropertyName, oldFileName, newMD5, url);
				if (handler == null) {
					if (delegate != null) {
						delegate.loaded(drawable);
					}
				}
				else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (delegate != null) {
								delegate.loaded(drawable);
							}
						}
					});
				}				
			}
		};
		// Cached images load synchronously on the calling thread; with a handler, the delegate
		// still runs later through post.
		if (alreadyCached(md5PropertyName, newMD5)) {
			runnable.run();
		}
		else {
			getExecutor().execute(runnable);
		}
	}
	
	public void loadDrawableAsync(final String propertyName, final String newMD5, final String url, final ILoadDrawableDelegate delegate, final Handler handler) {
		// Uses one name both as the MD5 property key and as the cache file name.
		loadDrawableAsync(propertyName, propertyName, newMD5, url, delegate, handler);
	}
	
	/**
	 * Created on first use and shared by all loaders, which limits concurrent loads to five.
	 */
	private static Executor getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		}
		
		return executor;
	}
}
