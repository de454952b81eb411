/*
 * Starts each item from the previous item's end callback, so items play one at a time in list
 * order. Each step installs its own listener on the item's animation and replaces any listener set
 * before.
 */
package com.norvazo.utils.animation;

import android.view.animation.Animation;

import java.util.List;

/**
 * Runs the items one after another. The listener (may be null) hears onAnimationStart when the
 * first item starts and onAnimationEnd when the last one ends. The chain can be started again.
 */
public class AnimationsChain {

    private final List<AnimationItem> items;
    private final Animation.AnimationListener listener;

    public AnimationsChain(List<AnimationItem> items, Animation.AnimationListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void startAnimation() {
        start(0);
    }

    private void start(final int index) {
        // An empty list makes startAnimation throw IndexOutOfBoundsException.
        AnimationItem item = items.get(index);
        item.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Only step 0 forwards its start, so the outer listener hears it once per run.
                if (index == 0 && listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // With three items, the end of item 0 starts item 1, the end of item 1 starts item
                // 2, and the end of item 2 goes to the listener with item 2's animation.
                if (index + 1 < items.size()) {
                    start(index + 1);
                } else if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        item.getView().startAnimation(item.getAnimation());
    }
}
