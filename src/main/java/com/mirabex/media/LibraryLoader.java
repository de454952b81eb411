/*
 * Loads the mm_jni native library, skipping the call once a load has succeeded.
 */
package com.mirabex.media;

public class LibraryLoader {

	private static boolean libraryLoaded = false;

	public static void loadLibrary() {
		if (!libraryLoaded) {
			System.loadLibrary("mm_jni");
			libraryLoaded = true;
		}
	}
}
