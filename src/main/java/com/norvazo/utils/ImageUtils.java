/*
 * Loads remote images into ImageCache slots on a small shared pool of worker threads, then reports
 * back through the caller's handler. updateImage decides under the cache's lock whether a download
 * is needed, the pool runs getImageBitmap, and the result is stored only if the cache still
 * expects that url.
 */
package com.norvazo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.norvazo.logging.LogFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageUtils {

    /**
     * At most three downloads run at once; later ones wait in the pool's queue.
     */
    private static final int THREAD_POOL_SIZE = 3;

    private static Executor executor;

    /**
     * Downloads and decodes the image; blocks, so it must not run on the UI thread. Returns null
     * on any failure.
     */
    public static Bitmap getImageBitmap(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Every failure, a malformed url included, is logged and becomes null, which the cache
            // records as a finished load with no image.
            LogFactory.get().e(ImageUtils.class, "Can't load image " + url, e);
            return null;
        }
    }

    /**
     * Loads url into the cache on a worker thread, then posts onDone to the handler. If the cache
     * already holds or is loading url, onDone is posted at once: the callers then find the bitmap,
     * isNull(), or "still loading" (and retry). An empty url ends the load with no image.
     */
    public static void updateImage(final Handler handler, final ImageCache<String> cache, final String url,
            final Runnable onDone) {
        synchronized (cache) {
            // The url is already loaded or still loading, so no second download starts.
            if (cache.getKey() != null && cache.getKey().equals(url)) {
                handler.post(onDone);
                return;
            }
            cache.startLoading(url);
            // isEmpty covers null as well as "". The cache then holds loaded true and no bitmap,
            // so isNull() answers true.
            if (StringUtils.isEmpty(url)) {
                cache.setLoaded(null);
                handler.post(onDone);
                return;
            }
        }
        // The download runs outside the lock, so other calls can switch the cache to another url
        // while it is in flight.
        getExecutor().execute(new Runnable() {
            public void run() {
                Bitmap bitmap = getImageBitmap(url);
                synchronized (cache) {
                    // A newer call may have switched the cache to another URL meanwhile.
                    if (url.equals(cache.getKey())) {
                        cache.setLoaded(bitmap);
                    }
                }
                // onDone is posted even when the result was dropped, and it then finds the cache
                // in the newer url's state.
                handler.post(onDone);
            }
        });
    }

    /**
     * Synchronized, so concurrent first calls share one pool.
     */
    private static synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return executor;
    }
}
