/*
 * Lets getParent fall back to the parent that Activity.attach stored in the framework's own field.
 */
package com.mirabex.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: Robolectric's ShadowActivity answers getParent() from its own field, which only its
 * controller sets; a child started by an ActivityGroup's LocalActivityManager gets its parent
 * through Activity.attach, as on a device.
 */
@Implements(Activity.class)
public class ShadowHostedActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        // A parent set by the controller wins; otherwise mParent is read, which stays null for a
        // top-level activity, so that case still returns null.
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
    }
}
