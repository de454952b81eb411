/*
 * Pads a non-square bitmap into a square ARGB bitmap whose side is the longer dimension, drawing
 * it centred on a transparent background; a square input is returned unchanged.
 */
package com.mirabex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapUtils {
	
	public static Bitmap returnSquareBitmap(Bitmap bitmap) {
		Bitmap result;
		if (bitmap.getWidth() == bitmap.getHeight()) {
			result = bitmap;
		} else {
			if (bitmap.getWidth() > bitmap.getHeight()) {
				result = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getWidth(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				// For example, a 200×100 bitmap becomes 200×200 with the image drawn at y = 50.
				canvas.drawBitmap(bitmap, 0, (bitmap.getWidth() - bitmap
						.getHeight()) / 2, null);
			} else {
				result = Bitmap.createBitmap(bitmap.getHeight(),
						bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				canvas.drawBitmap(bitmap,
						(bitmap.getHeight() - bitmap.getWidth()) / 2, 0, null);
			}
		}
		return result;
	}
}
