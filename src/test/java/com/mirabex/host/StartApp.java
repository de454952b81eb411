/*
 * Runs the launch as a single JUnit method: an optional position from start.location goes to the
 * host, then the app runs for start.seconds, and the current screen's class and texts are printed.
 */
package com.mirabex.host;

import android.app.Activity;

import org.junit.Test;

/**
 * Starts the app as Android would and prints what the screen shows after the given time:
 * {@code mvn -B test -Dtest=StartApp -Dstart.seconds=20 [-Dstart.location=34.05,-118.24]}.
 * Not a test (its name keeps it out of the normal test run).
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        String location = System.getProperty("start.location", "");
        if (!location.isEmpty()) {
            // The value must be a latitude and a longitude separated by a comma; spaces around
            // either are trimmed.
            String[] latLon = location.split(",");
            host.setLocation(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()));
        }
        launchApp();
        // Seconds become milliseconds: the default of 20 runs the host for 20000.
        host.run(Long.parseLong(System.getProperty("start.seconds", "20")) * 1000);
        Activity screen = host.current();
        System.out.println("Screen: " + (screen == null ? "(app closed)" : screen.getClass().getName()));
        System.out.println("Texts: " + host.visibleTexts());
    }
}
