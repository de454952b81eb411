/*
 * Unlike the SDK, dialog() shows nothing, ignores context and never calls onError or onCancel;
 * onComplete runs before dialog() returns.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's Facebook class (sign-in and dialogs), which can't be reached
 * here. dialog() records the request and answers at once through the listener, as if the user
 * had posted it.
 */
public class Facebook {

    /** The action and parameters of the last dialog opened, for tests to see. */
    public static String lastDialogAction;

    public static Bundle lastDialogParameters;

    private final String appId;

    /** Callbacks of a dialog. */
    public static interface DialogListener {

        /** The dialog finished; values holds what it returned, e.g. "post_id" for a feed post. */
        void onComplete(Bundle values);

        void onError(Throwable error);

        void onCancel();
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        lastDialogAction = action;
        lastDialogParameters = parameters;
        Bundle values = new Bundle();
        values.putString("post_id", appId + "_" + System.currentTimeMillis());
        listener.onComplete(values);
    }
}
