/*
 * Replaces the context a receiver gets in onReceive with the activity that its inner-class
 * instance belongs to, when there is one, and otherwise passes Robolectric's context on unchanged.
 */
package com.mirabex.host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host part: on a device a receiver that an activity registered gets that activity in onReceive,
 * so it can start activities with it; Robolectric hands it the sender's context (the
 * application's ContextImpl). The app's receivers are inner classes of the activity that
 * registers them, so that activity is the one handed on.
 */
@Implements(BroadcastReceiver.class)
public class ShadowActivityReceiver extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        Object enclosing;
        try {
            // A non-static inner class keeps its outer instance in the synthetic field this$0; a
            // static or top-level receiver has no such field, and the lookup throws.
            enclosing = ReflectionHelpers.getField(realReceiver, "this$0");
        } catch (RuntimeException notInner) {
            enclosing = null;
        }
        // An outer object that is not an Activity, such as a test class, leaves the sender's
        // context in place.
        super.onReceive(enclosing instanceof Activity ? (Activity) enclosing : context, intent, abort);
    }
}
