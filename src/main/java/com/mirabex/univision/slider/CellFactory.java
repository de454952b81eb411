/*
 * Builds the views of an image slider: a ViewAnimator as wide as the screen, and cells inflated
 * from a layout whose image is loaded asynchronously through BitmapLazyLoader. When the drawable
 * arrives on the main-thread handler, the image is sized to 200 dp high, keeping its aspect ratio.
 * Half a second later the laid-out container is snapshotted through its drawing cache, and a faded
 * 80 dp reflection of its bottom rows is placed below it. Every view change in createCell depends
 * on the handler made in the constructor, so these changes run on the main looper.
 */
package com.mirabex.univision.slider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.mirabex.univision.R;
import com.mirabex.univision.model.SliderCell;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.utils.StringUtils;

import java.net.URLEncoder;

public class CellFactory {
	private Context context;
	private LayoutInflater inflater;
	private BitmapLazyLoader bitmapLazyLoader;
	private Handler handler;
	
	public CellFactory(Context context, BitmapLazyLoader bitmapLazyLoader) {
		this.context = context;
		this.bitmapLazyLoader = bitmapLazyLoader;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Bound to the main looper, so both the load callback and the delayed reflection step
		// touch views on the UI thread.
		handler = new Handler(context.getMainLooper());
	}
	
	public ViewAnimator addViewAnimator(ViewGroup rootLayout) {
		ViewAnimator result = new ViewAnimator(context);
		// The animator takes the full screen width reported by Kernel and wraps its content
		// height.
		rootLayout.addView(result, Kernel.get().getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		return result;
	}
	
	private String getSliderCellFileName(SliderCell cell) {
		// The encoded URL is passed through the three-argument loadDrawableAsync, so it serves
		// both as the SharedPreferences key holding the cached MD5 and as the cached file name
		// (with ".png" appended).
		return URLEncoder.encode(cell.getImageUrl());
	}
	
	public View createCell(SliderCell sliderCell) {
		// Inflated without a parent, so the caller must attach the returned cell itself.
		final View result = inflater.inflate(R.layout.slider_cell, null);
		final ImageView image = (ImageView) result.findViewById(R.id.image);
		// With an empty URL no load starts, and the image view stays as inflated.
		if (StringUtils.isNotEmpty(sliderCell.getImageUrl())) {
			bitmapLazyLoader.loadDrawableAsync(getSliderCellFileName(sliderCell), sliderCell.getImageMd5(), sliderCell.getImageUrl(), new BitmapLazyLoader.ILoadDrawableDelegate() {
				@Override 
				public void loaded(Drawable loadedDrawable) {
					// A failed load falls back to the placeholder, so the sizing below always has
					// a drawable to measure.
					if (loadedDrawable == null) {
						loadedDrawable = context.getResources().getDrawable(R.drawable.univision_placeholder);
					}
					int drawableIntrinsicWidth = loadedDrawable.getIntrinsicWidth();
					int drawableIntrinsicHeight = loadedDrawable.getIntrinsicHeight();
					float imageHeightInDp = 200;
					// Height is fixed at 200 dp and width follows the aspect ratio; for example, a
					// 400×300 drawable gives 400/300*200 ≈ 266.7 dp.
					final float imageWidthInDp = drawableIntrinsicWidth / (float) drawableIntrinsicHeight * imageHeightInDp;
					
					final float scale = context.getResources().getDisplayMetrics().density;
					// Converts dp to px, rounding to the nearest pixel; at density 1.5, 266.7 dp
					// gives (int)(400.0+0.5) = 400 px and 200 dp gives 300 px.
					int widthInPx = (int) (imageWidthInDp * scale + 0.5);
					int heightInPx = (int) (imageHeightInDp * scale + 0.5);
					
					LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(widthInPx, heightInPx);
					
					
					image.setLayoutParams(imageLayoutParams);
					image.setImageDrawable(loadedDrawable);
					final View imageContainer = result.findViewById(R.id.image_container);
					// wait for the layout pass so the drawing cache holds the laid-out image
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Renders the container and its content into a bitmap that is used as
							// the source for the reflection.
							imageContainer.setDrawingCacheEnabled(true);
							imageContainer.buildDrawingCache();
							Bitmap bitmapToReflection = imageContainer.getDrawingCache();
							// A cell that has no size, as when the screen was left meanwhile, has
							// no cache to reflect.
							if (bitmapToReflection == null) {
								return;
							}
							
							float reflectionHeightInDp = 80;
							// The reflection is 6 dp wider than the image and is kept centred
							// below the container by the RelativeLayout rules that follow.
							float reflectionImageWidthInDp = imageWidthInDp + 6;
							int reflectionHeightInPx = (int) (reflectionHeightInDp * scale + 0.5);
							int reflectionImageWidthInPx = (int) (reflectionImageWidthInDp * scale + 0.5);
							RelativeLayout.LayoutParams reflectedImageLayoutParams = new RelativeLayout.LayoutParams(reflectionImageWidthInPx, reflectionHeightInPx);
							reflectedImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
							reflectedImageLayoutParams.addRule(RelativeLayout.BELOW, imageContainer.getId());
							ImageView reflectedImage = (ImageView) result.findViewById(R.id.image_reflected);
							reflectedImage.setLayoutParams(reflectedImageLayoutParams);
							reflectedImage.setImageBitmap(createReflectionBitmap(bitmapToReflection, reflectionHeightInPx));
						}
					}, 500);
				}
			}, handler);
		}
		return result;
	}
	
	/**
	 * Returns a bitmap with the source's width and newImageHeight rows, where new row i copies
	 * source row (height-1-i). It mirrors the bottom of the image downward, fading it toward
	 * transparent.
	 */
	protected Bitmap createReflectionBitmap(Bitmap bitmap, int newImageHeight) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		Bitmap result = null;
		
		int resultingBitmapWidth = bitmapWidth, resultingBitmapHeigth = newImageHeight; 
		// Buffer for the original pixels
		int[] oldBuffer = new int[bitmapWidth * bitmapHeight];
		// Create a new buff to store the new pixels
		int[] newBuffer = new int[resultingBitmapWidth * resultingBitmapHeigth];
		// Get the original pixels from the original image and plot them into the original buffer
		bitmap.getPixels(oldBuffer, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
		
		float startAlpha = 80;
		
		// For each row (of the reflection)
		for (int y = bitmapHeight-1; y > bitmapHeight - newImageHeight; y--) { //based on original bitmap
			int oldRowOffset = y * bitmapWidth;						//based on original bitmap
			int newRowOffset = (bitmapHeight - y - 1) * resultingBitmapWidth;	//based on new bitmap
			
			// Alpha falls linearly from 80 at the first reflected row toward 0; with
			// newImageHeight 120, row 60 gets (1-0.5)*80+0.5 = 40.5, which becomes 40.
			int currentAlpha = (int) ((1.0f - (float) (bitmapHeight - y - 1) / newImageHeight) * startAlpha + 0.5);; //based on original bitmap
			
			for (int x = 0; x < bitmapWidth; x++) {
				// The AND keeps a pixel's RGB and caps its alpha bits by currentAlpha, so an
				// opaque pixel ends up at alpha currentAlpha (80 of 255, about 31% opacity, at the
				// top).
				int alpha = (currentAlpha << 24) + 0x00FFFFFF;
				newBuffer[newRowOffset] = oldBuffer[oldRowOffset] & alpha;
				oldRowOffset++;
				newRowOffset++;
			}
		}
		
		// ARGB_8888 is needed so the per-row alpha gradient survives.
		result = Bitmap.createBitmap(newBuffer, 0, resultingBitmapWidth, resultingBitmapWidth, resultingBitmapHeigth, Bitmap.Config.ARGB_8888);
		
		return result;
	}

}
