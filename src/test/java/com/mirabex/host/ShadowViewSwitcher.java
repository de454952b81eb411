/*
 * Makes ViewSwitcher.getNextView choose from the child that Robolectric's animator shadow reports
 * as shown, so a TextSwitcher writes into the hidden child.
 */
package com.mirabex.host;

import android.view.View;
import android.widget.ViewSwitcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Host part: Robolectric's ShadowViewAnimator keeps the shown child in its own field, while
 * ViewSwitcher.getNextView reads the framework's field, which then stays 0; a TextSwitcher wrote
 * every new text into the child it was about to hide. As on a device, the next view is the one
 * not shown.
 */
@Implements(ViewSwitcher.class)
public class ShadowViewSwitcher extends ShadowViewAnimator {
    @RealObject
    private ViewSwitcher realSwitcher;

    @Implementation
    protected View getNextView() {
        // Shown child 0 gives child 1, and shown child 1 gives child 0; with only one child added,
        // asking while child 0 shows gives null.
        return realSwitcher.getChildAt(getDisplayedChild() == 0 ? 1 : 0);
    }
}
