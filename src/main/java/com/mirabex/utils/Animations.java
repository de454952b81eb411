/*
 * Static factories for view animations: alpha fades in or out over a given duration, a combined
 * fade and scale about the view's centre, and an endless spin. The fades set fillAfter, so the
 * view keeps its final alpha once the animation ends instead of snapping back.
 */
package com.mirabex.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class Animations {
	
	public static Animation getDisappearAnimation(int duration, float startAlpha) {
		Animation alphaAnimation = new AlphaAnimation(startAlpha, 0.0f);
    	alphaAnimation.setDuration(duration);
    	alphaAnimation.setFillAfter(true);
    	return alphaAnimation;
	}
	
	public static Animation getDisappearAnimation(int duration) {
		return getDisappearAnimation(duration, 1.0f);
	}

	public static Animation getAppearAnimation(int duration) {
		return getAppearAnimation(duration, 1.0f);
	}
	
	public static Animation getAppearAnimation(int duration, float endAlpha) {
		Animation alphaAnimation = new AlphaAnimation(0.0f, endAlpha);
    	alphaAnimation.setDuration(duration);
    	alphaAnimation.setFillAfter(true);
    	return alphaAnimation;
	}
	
	/**
	 * Create an alpha animation with fading in/out effect and a zoom out/in effect
	 */
	public static Animation getAlphaZoomAnimation(int duration, boolean appearEffect, float startZoomSize, float endZoomSize) {
		Animation alphaAnimation = null;
		if (appearEffect) {
			alphaAnimation = getAppearAnimation(duration, 1.0f);
		} else {
	    	alphaAnimation = getDisappearAnimation(duration, 1.0f);
		}
    	// Scales both axes by the same factors about the view's centre (0.5, 0.5 relative to
    	// itself); for example, 1.5 to 1.0 shrinks the view from enlarged back to normal size.
    	Animation zoomAnimation = new ScaleAnimation(startZoomSize, endZoomSize, startZoomSize, endZoomSize, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    	zoomAnimation.setDuration(duration);
    	// false lets each child keep its own interpolator rather than sharing the set's.
    	AnimationSet alphaZoomAnimation = new AnimationSet(false);
    	alphaZoomAnimation.setDuration(duration);
    	alphaZoomAnimation.addAnimation(alphaAnimation);
    	alphaZoomAnimation.addAnimation(zoomAnimation);
    	return alphaZoomAnimation;
	}
	
	public static Animation getRotateAnimation(int duration) {
    	// Turns from 0 to 350 degrees about the centre and repeats until the animation is cleared
    	// or cancelled.
    	Animation rotateAnimation = new RotateAnimation(0, 350, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,0.5f);
    	rotateAnimation.setDuration(duration);
    	rotateAnimation.setRepeatCount(Animation.INFINITE);
    	return rotateAnimation;
	}
}
