/*
 * Per-slot image state shared between the UI thread and the loader threads of ImageUtils. Every
 * accessor synchronizes on the instance, which is the same monitor that updateImage locks, so a
 * caller holding it sees key, bitmap and loaded change together. The mutators are package-private.
 */
package com.norvazo.utils;

import android.graphics.Bitmap;

/**
 * Holds one image and the key (URL) it was loaded from; filled by {@link ImageUtils#updateImage}.
 * A null bitmap means "still loading" unless {@link #isNull()} says the load ended without an image.
 */
public class ImageCache<T> {

    private T key;
    private Bitmap bitmap;
    /**
     * Set only by setLoaded and cleared by startLoading. Together with a null bitmap it tells a
     * finished empty load from one still running.
     */
    private boolean loaded;

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * True when the load for the current key has finished and gave no image.
     */
    public synchronized boolean isNull() {
        return loaded && bitmap == null;
    }

    synchronized T getKey() {
        return key;
    }

    synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Forgets the previous image and marks the cache as loading the given key.
     */
    synchronized void startLoading(T key) {
        this.key = key;
        this.bitmap = null;
        this.loaded = false;
    }

    synchronized void setLoaded(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.loaded = true;
    }
}
