/*
 * Keeps the old method names callable by forwarding each call, with the duration unchanged, to its
 * counterpart in Animations. Nothing is built or cached here.
 */
package com.norvazo.utils.animation;

import android.view.animation.Animation;

import com.mirabex.utils.Animations;

/**
 * The fades under their older names; the work is done by {@link Animations}.
 */
public class AnimationUtils {

    public static Animation getApearAnimation(int duration) {
        return Animations.getAppearAnimation(duration);
    }

    public static Animation getDisapearAnimation(int duration) {
        return Animations.getDisappearAnimation(duration);
    }
}
