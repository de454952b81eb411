/*
 * Answers the SDK-sandbox check with false for every intent, so starting a child activity through
 * LocalActivityManager goes on as it does on a device.
 */
package com.mirabex.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric's ActivityThread has no system context, so the SDK-sandbox check that
 * ActivityThread.startActivityNow (LocalActivityManager, i.e. ActivityGroup children) runs would
 * fail. No intent of this app targets the SDK sandbox.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Neither argument is read, so a context without what the real check needs does no harm
        // here.
        return false;
    }
}
