/*
 * Base class for the app's Robolectric tests: before each test it starts the shared WebService if
 * needed, zeroes ShadowSpeaker's counts and makes a fresh AppHost; after each test it closes that
 * host and ends the Kernel when one was started. Its helpers launch the app, store the language
 * preference and query the host's current screen.
 */
package com.mirabex.host;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.mirabex.uv.ChannelMain;
import com.mirabex.uv.controller.Kernel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import standin.WebService;

/** Base of the app's tests: the stand-in web service, and a host for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so the first test starts it and later tests reuse it; this class never stops it.
     */
    protected static WebService web;
    protected AppHost host;

    @Before
    public void startHost() throws IOException {
        if (web == null) {
            web = WebService.start(new File("target/stub.p12"));
        }
        // The counts are static and would otherwise carry over from the previous test.
        ShadowSpeaker.reset();
        host = new AppHost();
    }

    @After
    public void closeHost() {
        host.close();
        if (Kernel.get() != null) {
            Kernel.finish();
        }
    }

    /** Starts the app from the launcher. */
    protected ChannelMain launchApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return host.launch(ChannelMain.class, intent);
    }

    /** Stores a language as an earlier run would have. */
    protected void storeLanguage(String language) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("language", language).commit();
    }

    protected boolean shows(String text) {
        return host.visibleTexts().contains(text);
    }

    protected boolean visible(int id) {
        View view = host.current().findViewById(id);
        return view != null && view.isShown();
    }
}
