package com.mirabex.uv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.facebook.android.R;
import com.mirabex.host.AppTest;
import com.mirabex.uv.controller.Kernel;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstRunAsksLanguageThenListsGenres() {
        launchApp();
        assertTrue("language picker", host.runUntil(() -> host.current() instanceof SplashActivity
                && visible(R.id.language_root) && !visible(R.id.splash_base), 30000));
        host.current().findViewById(R.id.english).performClick();
        assertTrue("station list", host.runUntil(() -> host.current() instanceof ChannelMain
                && ((ListView) host.current().findViewById(R.id.list)).getCount() > 0, 20000));
        assertEquals("eng", Kernel.get().getLanguage());
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("Pop", "Tropical", "Regional Mexican", "News")));
    }
}
