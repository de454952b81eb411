/*
 * Draws a row of count copies of one drawable as a step indicator, with the slot at index current
 * drawn using a second drawable that may differ in size. onDraw lays out the row from the drawable
 * sizes, the gap and the gravity on every pass. Only setCurrent asks for a redraw; the other
 * setters show at the next draw.
 */
package com.norvazo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class FramedProgressBar extends View {

	private Drawable progressDrawable;
	private Drawable currDrawable;
	private int count;
	/**
	 * A value outside 0 to count-1 draws every slot with progressDrawable at the regular pitch.
	 */
	private int current;
	/**
	 * Gap in pixels before each slot, plus one more after the row.
	 */
	private int drawXPadding;
	private int drawGravity;

	public FramedProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FramedProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FramedProgressBar(Context context) {
		super(context);
	}

	
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (progressDrawable == null || count ==0)
			return;
		// Without its own drawable, the current slot reuses progressDrawable for this draw only.
		Drawable currDrawable = this.currDrawable;
		if (currDrawable == null){
			currDrawable = progressDrawable;
		}
		int drawableW = progressDrawable.getIntrinsicWidth();
		int drawableH = progressDrawable.getIntrinsicHeight();
		int currDrawableW = currDrawable.getIntrinsicWidth();
		int  currDrawableH = currDrawable.getIntrinsicHeight();
		int startX =0;
		int startY ;
		//horizontal
		if ((drawGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT){
			// Row width is (count-1)*(pad+w) + 2*pad + currW: with pad 4, drawableW 14,
			// currDrawableW 20 and count 5 that is 72+8+20 = 100, so right gravity starts at
			// getWidth()-100 and center at half of it. Left or no horizontal gravity keeps startX
			// at 0.
			startX = (count - 1)*(drawXPadding+drawableW)+ drawXPadding*2+currDrawableW;
			startX = getWidth()-startX;
		} else if ((drawGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL){
			startX = (count - 1)*(drawXPadding+drawableW)+ drawXPadding*2 + currDrawableW;
			startX = (getWidth()-startX)/2;
		} 
				
		//vertical
		if ((drawGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM){
			// The row's height is that of the taller drawable, and every slot is top-aligned at
			// startY.
			int h = Math.max(currDrawableH, drawableH);
			startY = getHeight()-h;
		}else if ((drawGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL){
			int h = Math.max(currDrawableH, drawableH);
			startY = (getHeight()-h)/2;
		} else{
			startY = 0;
		}
		
		canvas.save();
		for (int i=0; i<count;i++){
			if (i == current){
				// The current slot sits at the regular pitch, so with the numbers above and
				// current 2 it spans startX+40 to startX+60.
				int x = drawXPadding + startX+ (drawXPadding+drawableW)*i;
				currDrawable.setBounds(x, startY, x+currDrawableW, startY+currDrawableH);
				currDrawable.draw(canvas);
				
			}else{
				int x ;
				// Items before current, or all items when current is negative, sit at the regular
				// pitch. Items after it are shifted by the current item's width instead.
				if (i<current || current<0){
					x = drawXPadding + startX+(drawXPadding+drawableW)*i;
				}else{
					// With the numbers above and current 2, slot 3 starts at startX+4+2*14+20 =
					// startX+52, four pixels after the current item ends.
					x =  drawXPadding + startX+
					(i-1) * (drawXPadding+drawableW) +(drawXPadding+currDrawableW) ;
				}
				progressDrawable.setBounds(x, startY, x+drawableW, startY+drawableH);
				progressDrawable.draw(canvas);
			}
		}
		canvas.restore();
	}
	
	public Drawable getProgressDrawable() {
		return progressDrawable;
	}

	public void setProgressDrawable(Drawable progressDrawable) {
		this.progressDrawable = progressDrawable;
	}

	public Drawable getCurrDrawable() {
		return currDrawable;
	}

	public void setCurrDrawable(Drawable currDrawable) {
		this.currDrawable = currDrawable;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
		invalidate();
	}

	public int getDrawGravity() {
		return drawGravity;
	}

	public void setDrawGravity(int drawGravity) {
		this.drawGravity = drawGravity;
	}

	public int getDrawXPadding() {
		return drawXPadding;
	}

	public void setDrawXPadding(int drawXPadding) {
		this.drawXPadding = drawXPadding;
	}

}
