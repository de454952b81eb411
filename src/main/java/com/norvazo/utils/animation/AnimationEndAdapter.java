/*
 * Leaves onAnimationEnd abstract so a subclass writes only that; the start and repeat callbacks do
 * nothing.
 */
package com.norvazo.utils.animation;

import android.view.animation.Animation;

/**
 * Animation listener where only the end has to be written.
 */
public abstract class AnimationEndAdapter implements Animation.AnimationListener {

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
