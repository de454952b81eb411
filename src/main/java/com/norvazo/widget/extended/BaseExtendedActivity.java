/*
 * Hosts child activities inside one FrameLayout of an ActivityGroup, adding each started
 * activity's decor view as a new child so that the last child is the top of a stack.
 * launchActivity starts a child through the LocalActivityManager and appends its view. popActivity
 * destroys the manager's current activity, removes the last view and notifies the registered
 * PopActivityListener set. The back key drives popping: a ResponsibleForClose child closes itself,
 * any other child is popped, and with no children onExiting decides. onCreate must run before any
 * other method here, since it creates the listener set, the manager reference and the container,
 * whose ids subclasses supply.
 */
package com.norvazo.widget.extended;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.mirabex.uv.controller.Kernel;
import com.norvazo.utils.StringUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class BaseExtendedActivity extends ActivityGroup {
    private LocalActivityManager activityManager;
    private FrameLayout contentViewLayout;
    private FrameLayout.LayoutParams contentViewLayoutParams;

    private Set<PopActivityListener> popActivityListeners;

    /**
     * Returns the stored "language" preference, or null when the key is absent or
     * StringUtils.isNotEmpty rejects the stored value.
     */
    public String getLanguage() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (settings.contains("language")) {
            String langauge = settings.getString("language", "");
            if (StringUtils.isNotEmpty(langauge)) {
                return langauge;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Kernel.init(getApplicationContext());
        // Runs before setContentView below, so the layout is inflated after the resource
        // configuration has been updated.
        setLocale(getLanguage());

        popActivityListeners = new HashSet<PopActivityListener>();
        activityManager = getLocalActivityManager();

        setContentView(getExtendedActivityLayoutId());

        // The subclass layout must hold a FrameLayout under this id, or the cast throws
        // ClassCastException.
        contentViewLayout = (FrameLayout) findViewById(getContentViewId());
        contentViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Kernel.get().setRunnedInstance(true);
    }

    /**
     * Only "spa", in any case, maps to Spanish; any other value, including the null getLanguage
     * can return, gives English. For example "SPA" gives "es" and "fr" gives "en".
     */
    private void setLocale(String lang) {
        String languageToLoad;
        if ("spa".equalsIgnoreCase(lang)) {
            languageToLoad = "es";
        } else {
            languageToLoad = "en";
        }
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    protected abstract int getExtendedActivityLayoutId();
    protected abstract int getContentViewId();

    protected boolean hasOpenedActivities() {
        // Counts views in the container rather than activities in the manager, so it relies on
        // launchActivity and popActivity keeping the two in step.
        return contentViewLayout.getChildCount() > 0;
    }

    protected boolean onExiting() {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of the back key is intercepted; the matching ACTION_UP falls through to
        // the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (hasOpenedActivities()) {
                       if(activityManager.getCurrentActivity() instanceof ResponsibleForClose)
                           ((ResponsibleForClose) activityManager.getCurrentActivity()).closeActivity();
                       else
                           popActivity();
                        // Consuming the event stops the default back handling from finishing this
                        // group while a child is shown.
                        return true;
                    } else {
                        // With no child open, an onExiting override that returns false swallows
                        // back; the default true lets the group close as usual.
                        if (!onExiting())
                            return true;
                    }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void launchActivity(String id, Intent intent) {
        // setFlags replaces any flags the caller had already put on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Window w =  activityManager.startActivity(id,intent);
        View view = w.getDecorView();

        // The new view goes last, which is the child popActivity later treats as the top.
        contentViewLayout.addView(view, contentViewLayoutParams);
    }

    /**
     * Выталкиваение текущий activity
     */
    public void popActivity() {
        if (hasOpenedActivities()) {
            // The top view is the last child, matching the order launchActivity appends in.
            View v = contentViewLayout.getChildAt(contentViewLayout.getChildCount() - 1);

            String id = getCurrentActivityId();
            // Captured before destroyActivity so that listeners still receive the popped instance.
            Activity currentActivity = activityManager.getCurrentActivity();
            activityManager.destroyActivity(id, true);

            contentViewLayout.removeView(v);

            firePopActivityListeners(currentActivity);
        }
    }

    protected String getCurrentActivityId() {
        return activityManager.getCurrentId();
    }

    private void firePopActivityListeners(Activity currentActivity) {
        // A HashSet holds each listener once and calls them in no fixed order; the null check
        // covers a null added through addPopActivityListener.
        for (PopActivityListener listener : popActivityListeners) {
            if (listener != null) {
                listener.activityPopped(currentActivity);
            }
        }
    }

    public void addPopActivityListener(PopActivityListener listener) {
        popActivityListeners.add(listener);
    }

    public void removePopActivityListener(PopActivityListener listener) {
        popActivityListeners.remove(listener);
    }
}
