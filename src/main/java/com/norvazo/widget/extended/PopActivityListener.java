/*
 * Callback told which child activity a BaseExtendedActivity has just popped.
 */
package com.norvazo.widget.extended;

import android.app.Activity;

public interface PopActivityListener {
    public void activityPopped(Activity activity);
}
