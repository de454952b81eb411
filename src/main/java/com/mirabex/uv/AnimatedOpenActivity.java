/*
 * Builds one-step slide animation chains that show or hide a given view, for subclasses to start.
 * onCreate creates the handler that both chain listeners post visibility changes to, so the chain
 * builders need onCreate to have run first. The open chain makes the view visible as the slide
 * starts, and the close chain hides it after the slide ends. In both chains an optional adapter,
 * which may be null, is passed the start and end events.
 */
package com.mirabex.uv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.norvazo.utils.animation.AnimationEndAdapter;
import com.norvazo.utils.animation.AnimationItem;
import com.norvazo.utils.animation.AnimationsChain;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

public class AnimatedOpenActivity extends Activity {
  
    /**
     * Main-thread handler used to defer visibility changes out of the animation callbacks.
     */
    protected Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	mHandler = new Handler();
    }

    /**
     * Loads a new Animation from the resource on each call, so each chain gets its own instance.
     */
    protected Animation getOpenTranslateAnimation() {
	return AnimationUtils.loadAnimation(this, R.anim.slidingshow);
    }

    protected Animation getCloseTranslateAnimation() {
	return AnimationUtils.loadAnimation(this, R.anim.slidingclose);
    }

    protected AnimationsChain getSlidingOpenAnimationChain(
	    final View slider, final AnimationEndAdapter adapter) {
	List<AnimationItem> animationItems = new ArrayList<AnimationItem>(1);
	animationItems.add(new AnimationItem(slider,
		getOpenTranslateAnimation()));
	return new AnimationsChain(animationItems,
		new Animation.AnimationListener() {

		    @Override
		    public void onAnimationRepeat(Animation animation) {

		    }

		    @Override
		    public void onAnimationStart(Animation animation) {
			// Posted, so the view turns visible on a later pass of the message queue, after the
			// adapter below has already been told of the start.
			mHandler.post(new Runnable() {
			    public void run() {
				slider.setVisibility(View.VISIBLE);
			    }
			});
			if (adapter != null) {
			    adapter.onAnimationStart(animation);
			}
		    }

		    @Override
		    public void onAnimationEnd(Animation animation) {
			if (adapter != null) {
			    adapter.onAnimationEnd(animation);
			}
		    }
		});
    }

    protected AnimationsChain getSlidingCloseAnimationChain(
	    final View slider, final AnimationEndAdapter adapter) {
	List<AnimationItem> animationItems = new ArrayList<AnimationItem>(1);
	animationItems.add(new AnimationItem(slider,
		getCloseTranslateAnimation()));
	return new AnimationsChain(animationItems,
		new Animation.AnimationListener() {

		    @Override
		    public void onAnimationRepeat(Animation animation) {

		    }

		    @Override
		    public void onAnimationStart(Animation animation) {
			if (adapter != null) {
			    adapter.onAnimationStart(animation);
			}
		    }

		    @Override
		    public void onAnimationEnd(Animation animation) {
			// GONE is posted while the adapter is called right away, so the adapter's end handler
			// runs while the view still has its old visibility.
			mHandler.post(new Runnable() {
			    public void run() {
				slider.setVisibility(View.GONE);
			    }
			});
			if (adapter != null) {
			    adapter.onAnimationEnd(animation);
			}
		    }
		});
    }
}
