/*
 * Simulates the device around an app under Robolectric. Activities live on a stack of
 * ActivityControllers, and launch() pushes one. Every step() gives worker threads real time, feeds
 * the set location, advances the main looper, and lets follow() pop finished activities, deliver
 * their results and launch what the app started. Tests drive the app through run, runUntil and
 * back, read it through top, current and visibleTexts, and end with close().
 */
package com.mirabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part for the app under Robolectric, and no more: grants the manifest's
 * permissions as an install would, hands the bound MediaPlayerService's binder to bindService,
 * starts the activities the app asks for (a task stack with results) and runs the main looper in
 * step with real time, since the app's requests and timers run on real threads.
 */
public final class AppHost {
    /**
     * Each step sleeps 10 ms of real time for the app's worker threads and advances the main
     * looper by 20 ms.
     */
    private static final long STEP_MS = 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * push and peek both work at the head, so the head is the top activity.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents the app sent to other apps (browser, dialer, mail chooser...). */
    public final List<Intent> external = new ArrayList<>();
    /**
     * Created once per host, so every bindService call for it receives the binder of this one
     * instance.
     */
    public final ServiceController<MediaPlayerService> mediaService;
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Null until setLocation is called; only then does step() feed location updates.
     */
    private Location location;

    public AppHost() {
        // Granted before any activity exists, so permission checks pass from the first onCreate.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mediaService = Robolectric.buildService(MediaPlayerService.class).create();
        Intent bind = new Intent(app, MediaPlayerService.class);
        IBinder binder = mediaService.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), binder);
    }

    /** Where the device is: handed to the app as its last known location and to every location request. */
    public void setLocation(double latitude, double longitude) {
        location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current wall-clock time.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Starts an activity as the launcher would. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The old top is paused and stopped first, as a device does when a new activity covers it.
        pauseTop();
        stack.push(controller);
        // setup() takes the new activity through create, start, resume and visible, so it is
        // usable when launch returns.
        controller.setup();
        return controller.get();
    }

    /** The activity on top of the task, or null when the app has closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The activity the user sees: the top activity's newest hosted child, if it hosts one. */
    public Activity current() {
        Activity activity = top();
        // Descends through nested groups, so A hosting B hosting C yields C. A group with no
        // current child is itself the result.
        while (activity instanceof ActivityGroup && ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity() != null) {
            activity = ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
        }
        return activity;
    }

    public boolean closed() {
        return stack.isEmpty();
    }

    /** Runs the app for the given time. */
    public void run(long ms) {
        // Rounds up to whole steps: run(50) steps at 0, 20 and 40, which makes three steps.
        for (long t = 0; t < ms; t += STEP_MS) {
            step();
        }
    }

    /** Runs the app until the condition holds, at most maxMs; returns whether it held. */
    public boolean runUntil(BooleanSupplier condition, long maxMs) {
        // The condition is checked after each step and never before the first, so maxMs 0 returns
        // false without running anything.
        for (long t = 0; t < maxMs; t += STEP_MS) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private void step() {
        try {
            // The real sleep lets the app's own threads progress before the looper handles what
            // they posted. An interrupt is flagged again rather than lost.
            Thread.sleep(STEP_MS / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Fed once per step, and only while the app listens for updates.
        if (location != null && !shadowOf(locationManager).getLocationUpdateListeners().isEmpty()) {
            shadowOf(locationManager).simulateLocation(location);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        // follow() runs after the looper, so finishes and starts made during this step take effect
        // now.
        follow();
    }

    /** Starts what the app asked to start and closes what it finished. */
    private void follow() {
        // This is a loop because a caller may finish on receiving its result; it is then popped in
        // the next round.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            ShadowActivity shadow = shadowOf(finished.get());
            // The finished activity is paused before its caller gets the result, and it is stopped
            // and destroyed only after the caller is back.
            finished.pause();
            if (!stack.isEmpty()) {
                Activity caller = stack.peek().get();
                // The intent that launched the finished activity identifies the request the caller
                // made.
                deliverResult(caller, finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                // pauseTop stopped the caller, so it restarts before it resumes.
                stack.peek().restart();
                if (!caller.isFinishing()) {
                    // a device resumes no activity that finished on the result
                    stack.peek().resume();
                }
            }
            finished.stop().destroy();
        }
        Intent intent;
        // getNextStartedActivity drains a queue, so activities started by one launched here are
        // picked up in the same loop.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            // An implicit intent has no component. Such an intent, and any class that is not an
            // Activity in this process, goes to external.
            Class<? extends Activity> type = component == null ? null : appActivity(component.getClassName());
            if (type == null) {
                external.add(intent);
            } else {
                launch(type, intent);
            }
        }
    }

    private void deliverResult(Activity caller, Intent requestIntent, int resultCode, Intent data) {
        try {
            shadowOf(caller).receiveResult(requestIntent, resultCode, data);
        } catch (RuntimeException notForResult) {
            // started without startActivityForResult: no result is owed
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> appActivity(String className) {
        try {
            Class<?> type = Class.forName(className);
            return Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void pauseTop() {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
    }

    /** The Back key, as the device sends it to the top activity. */
    public void back() {
        Activity activity = top();
        // Both halves of the key press are sent, so activities that act on key up also see Back.
        // One step then lets follow() close a finished activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run(STEP_MS);
    }

    /** The texts on screen: the top activity's window and any dialog that shows. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), texts);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, because the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Text is trimmed and whitespace-only text is skipped; buttons are TextViews, so their
            // labels count too.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Ends every activity and the service, as the system does when the test's process ends. */
    public void close() {
        // Activities are closed from the top down.
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop();
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyDestroyed) {
                // the app finished it itself
            }
            // the main thread runs on between one activity's end and the next
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The service goes last, after every activity that might use it is gone.
        mediaService.destroy();
    }
}
