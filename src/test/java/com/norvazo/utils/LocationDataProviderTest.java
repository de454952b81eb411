/*
 * Checks that with location services off, LocationDataProvider.getLocation returns false and shows
 * a prompt whose positive button sends an implicit intent for the system location settings.
 * Robolectric's LocationManager shadow turns location off before the call, then the test clicks
 * the latest AlertDialog and reads the first intent that reaches host.external.
 */
package com.norvazo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.mirabex.host.AppTest;
import com.mirabex.uv.controller.Kernel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocationDataProviderTest extends AppTest {

    @Test
    public void yesOnTheDisabledLocationPromptOpensLocationSettings() {
        Activity activity = host.launch(Activity.class, new Intent());
        Kernel.init(activity.getApplication());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertFalse(new LocationDataProvider(activity).getLocation(location -> { }));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's result may arrive after performClick returns, so the test polls for up to
        // 2000 ms instead of reading host.external at once.
        assertTrue(host.runUntil(() -> !host.external.isEmpty(), 2000));
        Intent settings = host.external.get(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // resolved by its action, as every device's settings app answers it
        assertNull(settings.getComponent());
        assertNull(settings.getCategories());
    }
}
