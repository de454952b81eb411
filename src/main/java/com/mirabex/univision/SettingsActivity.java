/*
 * Shows the app's preference screen with a set of tuning and logging entries removed, and applies
 * settings when the screen is destroyed. onCreate remembers the language in effect at start.
 * onDestroy sets the log level from the send-log preference, makes the current language the
 * default locale, and broadcasts a language-changed intent only when the language differs from the
 * one remembered.
 */
package com.mirabex.univision;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.mirabex.univision.utils.ActivityTuner;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;

import java.util.Locale;

public class SettingsActivity extends PreferenceActivity
{

	private Handler handler;
	private String langaugeOnStart;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Captured before anything else so that onDestroy can compare the current language against
		// it.
		langaugeOnStart = Kernel.get().getLanguage();
		
		// Runs before super.onCreate.
		ActivityTuner.Tune(this);

		handler = new Handler();

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);


		// These entries stay in the preference XML but are taken off the screen, so they cannot be
		// edited here.
		Preference startBuf = findPreference(getString(R.string.pref_start_buff));
		getPreferenceScreen().removePreference(startBuf);
		
		Preference pauseThreshold = findPreference(getString(R.string.pref_pause_threshold));
		getPreferenceScreen().removePreference(pauseThreshold);
		
		Preference restartThreshold = findPreference(getString(R.string.pref_restart_threshold));
		getPreferenceScreen().removePreference(restartThreshold);
		
		Preference chunkSize = findPreference(getString(R.string.pref_chunk_size));
		getPreferenceScreen().removePreference(chunkSize);

		Preference sendLog = findPreference(getString(R.string.pref_send_log));
		getPreferenceScreen().removePreference(sendLog);
		
		Preference buffering = findPreference(getString(R.string.pref_extra_buff));
		getPreferenceScreen().removePreference(buffering);
		
        findPreference(getString(R.string.pref_language));

	}

	private void setLocale(String lang)
	{
		// Only "spa" maps to Spanish. For example, "spa" gives "es", while any other code, such as
		// "eng", gives "en".
		String localeName = lang.equals("spa") ? "es" : "en";
		
		Locale locale = new Locale(localeName);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Sets both the JVM default locale and the base context's resource configuration, so later
		// string lookups use the new language.
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	@Override
	protected void onDestroy()
	{

		// Read at destroy time, so a change made on this screen takes effect when the user leaves
		// it.
		boolean emailLogs = Kernel.get().getBooleanPreference(
				getApplicationContext(), R.string.pref_send_log);
		if (emailLogs)
		{
			LogFactory.setLogLevel(3);
		}
		else
		{
			LogFactory.setLogLevel(2);
		}
		
		String language = Kernel.get().getLanguage();
		setLocale(language);
		
		// Broadcast only on a real change, so receivers of com.mirabex.univision.langauge_changed
		// are not notified when the user leaves the language as it was.
		if(!StringUtils.equals(language, langaugeOnStart))
		{
			final Intent localeChanged = new Intent("com.mirabex.univision.langauge_changed");
			sendBroadcast(localeChanged);
		}

		super.onDestroy();

	}

}
