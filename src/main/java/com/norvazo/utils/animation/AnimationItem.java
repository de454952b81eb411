/*
 * Immutable pair of a view and an animation, read by AnimationsChain when it reaches this step.
 */
package com.norvazo.utils.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * One step of an {@link AnimationsChain}: the animation and the view it runs on.
 */
public class AnimationItem {

    private final View view;
    private final Animation animation;

    /**
     * Neither argument is checked, so a null shows up only when the chain runs this item.
     */
    public AnimationItem(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    public View getView() {
        return view;
    }

    public Animation getAnimation() {
        return animation;
    }
}
