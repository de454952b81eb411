/*
 * Checks how UrlParser splits URLs that lack a path, a query or a parameter value, and that
 * ViewBackgroundLoader calls its ready callback only once when both images of a two-state
 * background finish together. The second test forces that race by overriding getRemainCount so
 * both callbacks meet at a barrier before and after reading the count.
 */
package com.mirabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mirabex.host.AppTest;
import com.mirabex.uv.controller.Kernel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class UtilsTest extends AppTest {

    private static final String IMG = "https://ws.radio-service.example/img/";

    @Test
    public void urlsWithoutQueryPathOrValueSplitAsWritten() throws Exception {
        // With no path, the whole URL is the server name and the folder and service names are
        // empty.
        UrlParser bare = new UrlParser("https://ws.radio-service.example");
        assertEquals("https://ws.radio-service.example", bare.getServerName());
        assertEquals("", bare.getFolderName());
        assertEquals("", bare.getServiceName());
        assertTrue(bare.getParams().isEmpty());

        UrlParser noQuery = new UrlParser("https://ws.radio-service.example/ws/getMyTags.php");
        assertEquals("/ws", noQuery.getFolderName());
        assertEquals("getMyTags.php", noQuery.getServiceName());
        assertTrue(noQuery.getParams().isEmpty());

        // A key with no = gets an empty value, and only the first = splits, so "sig=ab==" keeps
        // "ab==" as its value.
        UrlParser query = new UrlParser("https://ws.radio-service.example/ws/getMyTags.php?sid=1021&refresh&sig=ab==");
        assertEquals(3, query.getParams().size());
        assertEquals("sid", query.getParams().get(0).getLeftValue());
        assertEquals("refresh", query.getParams().get(1).getLeftValue());
        assertEquals("", query.getParams().get(1).getRightValue());
        assertEquals("ab==", query.getParams().get(2).getRightValue());
    }

    @Test
    public void twoSourceBackgroundIsBuiltOnceWhenBothArriveTogether() {
        // The loader takes the Kernel's bitmap lazy loader, so the Kernel is set up first.
        Kernel.init(RuntimeEnvironment.getApplication());
        AtomicInteger ready = new AtomicInteger();
        // both callbacks count down, then both read the count, as when two downloads end at one moment
        CyclicBarrier together = new CyclicBarrier(2);
        ViewBackgroundLoader loader = new ViewBackgroundLoader(Kernel.get().getBitmapLazyLoader()) {
            @Override
            protected int getRemainCount(UUID uuid) {
                int count = -1;
                try {
                    // Both callers read the count between two barrier waits, so neither can act on
                    // it before the other has read it too, which is the race under test.
                    together.await(2, TimeUnit.SECONDS);
                    count = super.getRemainCount(uuid);
                    together.await(2, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // the other callback did not come: -1 builds nothing
                }
                return count;
            }
        };
        UrlMd5StatesList sources = new UrlMd5StatesList();
        // Two sources: one for the checked state and one with an empty state set as the default.
        sources.add(new UrlMd5Pair(IMG + "nav_help_on.png?v=1", "md5-on"), new int[] { android.R.attr.state_checked });
        sources.add(new UrlMd5Pair(IMG + "nav_help_off.png?v=1", "md5-off"), new int[] {});
        loader.load(new Handler(Looper.getMainLooper()), new View(RuntimeEnvironment.getApplication()), sources, false, ready::incrementAndGet);
        assertTrue(host.runUntil(() -> ready.get() > 0, 10000));
        // Half a second more, so a second ready call, if any, would have come before the count is
        // checked.
        host.run(500);
        assertEquals(1, ready.get());
    }
}
