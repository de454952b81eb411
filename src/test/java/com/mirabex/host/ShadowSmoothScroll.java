/*
 * Turns a smooth horizontal scroll into an immediate scrollTo, so code and tests can read the
 * final position as soon as the call returns.
 */
package com.mirabex.host;

import android.widget.HorizontalScrollView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: a device ends a smooth scroll of a HorizontalScrollView where it was sent, as frames
 * are drawn; Robolectric draws no frames, so the view never moved. Here it gets there at once, as
 * Robolectric's own ScrollView shadow does.
 */
@Implements(HorizontalScrollView.class)
public class ShadowSmoothScroll extends ShadowViewGroup {
    @RealObject
    private HorizontalScrollView realScrollView;

    @Implementation
    protected void smoothScrollTo(int x, int y) {
        // The target is clamped the same way a direct scrollTo call clamps it.
        realScrollView.scrollTo(x, y);
    }
}
