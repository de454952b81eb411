package com.mirabex.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host part: an ActivityGroup keeps the real getCurrentActivity (its LocalActivityManager's
 * current child) and, being an Activity, the hosted parent lookup of ShadowHostedActivity.
 */
@Implements(ActivityGroup.class)
public class ShadowHostingActivityGroup extends ShadowHostedActivity {
}
