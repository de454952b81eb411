/*
 * Turns each way the feed dialog can end into one log line: info for a post or a cancel, error for
 * a failure.
 */
package com.mirabex.facebook;

import android.os.Bundle;

import com.norvazo.logging.LogFactory;
import com.facebook.android.Facebook;

/**
 * Logs how the Facebook feed dialog ended. Nothing waits for it: the share sheet closes as soon
 * as the dialog is opened.
 */
public class SampleDialogListener implements Facebook.DialogListener {

    public void onComplete(Bundle values) {
        // A missing post_id means the dialog finished without posting, so it is logged as no post
        // rather than as an error.
        String postId = values.getString("post_id");
        if (postId != null) {
            LogFactory.get().i(SampleDialogListener.class, "Wall post made: " + postId);
        } else {
            LogFactory.get().i(SampleDialogListener.class, "No wall post made");
        }
    }

    public void onError(Throwable error) {
        LogFactory.get().e(SampleDialogListener.class, "Facebook dialog failed", error);
    }

    public void onCancel() {
        LogFactory.get().i(SampleDialogListener.class, "Facebook dialog cancelled");
    }
}
