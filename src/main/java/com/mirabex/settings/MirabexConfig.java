/*
 * Loads a properties resource once, in the constructor, and answers lookups from it. A read
 * failure is only logged, leaving the properties empty so getChannel returns null instead of
 * throwing.
 */
package com.mirabex.settings;

import android.content.Context;

import com.norvazo.logging.LogFactory;
import com.facebook.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings that ship with the app, read from res/raw/mirabex_config.properties.
 */
public class MirabexConfig {

    private static final String CHANNEL_KEY = "channel";

    private final Properties properties = new Properties();

    public MirabexConfig(Context context) {
        InputStream in = context.getResources().openRawResource(R.raw.mirabex_config);
        try {
            properties.load(in);
        } catch (IOException e) {
            LogFactory.get().e(MirabexConfig.class, "Can't read the app settings", e);
        } finally {
            // The stream is closed whether or not loading worked; a failing close is logged and
            // ignored.
            try {
                in.close();
            } catch (IOException e) {
                LogFactory.get().e(MirabexConfig.class, "", e);
            }
        }
    }

    /**
     * The station id used when the preferences hold none.
     */
    public String getChannel() {
        // Null when the key is missing or the resource couldn't be read.
        return properties.getProperty(CHANNEL_KEY);
    }
}
