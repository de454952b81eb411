/*
 * Integer ARGB arithmetic: replaces a colour's alpha, or mixes two colours channel by channel.
 */
package com.mirabex.utils;

public class ColorUtils {
	/**
	 * Replaces the alpha channel of the color with the given percentage (0-100) of full opacity.
	 */
	public static int mixColorWithAlpha(int color, int percentOfAlpha) {
		// For example, 50 gives 127; values outside 0-100 wrap through & 0xFF rather than clamp,
		// so 150 gives 126.
		int alpha = percentOfAlpha * 255 / 100 & 0xFF;
		color = color & 0xFFFFFF | alpha << 24;
		return color;
	}
	
	
	/**
	 * ratio weights color1, so 0.25 takes a quarter of color1 and three quarters of color2.
	 * Channels are truncated, the alphas of the inputs are ignored, and the result is always
	 * opaque.
	 */
	public static int blend(int color1, int color2, double ratio) {
		float r = (float)ratio;
		float ir = (float) 1.0 - r;

		int red = (int) ((color1 >> 16 & 0xff) * r + (color2 >> 16 & 0xff) * ir);
		int green = (int) ((color1 >> 8 & 0xff) * r + (color2 >> 8 & 0xff) * ir);
		int blue = (int) ((color1 & 0xff) * r + (color2 & 0xff) * ir);
		return 0xff000000 | red << 16 | green << 8 | blue;
	}  

	public static int blend(int color1, int color2) {
		return blend(color1, color2, 0.5); 
	}
}
