package com.mirabex.uv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.facebook.android.R;
import com.mirabex.host.AppTest;
import com.mirabex.uv.controller.Kernel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void firstRunAsksLanguageThenListsGenres() {
        stationList();
        assertEquals("eng", Kernel.get().getLanguage());
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Pop", "Tropical", "Regional Mexican", "News")));
    }

    @Test
    public void genreRowListsItsStations() {
        stationList();
        clickRow("Pop");
        assertTrue("genre stations", host.runUntil(() -> contentId() == 1022 && shows("Today's hits"), 20000));
        assertTrue(shows("Needs app version 2.0"));
        assertFalse(shows("The best regional music"));
    }

    @Test
    public void cityTabListsCitiesAndTheirStations() {
        stationList();
        touch(R.id.tabs, 0.5f);
        assertTrue("cities", host.runUntil(() -> shows("Miami") && !shows("Pop"), 10000));
        clickRow("Miami");
        assertTrue("city stations", host.runUntil(() -> contentId() == 1023 && shows("Salsa, merengue and bachata"), 20000));
        assertTrue(shows("News around the clock"));
        assertFalse(shows("Today's hits"));
    }

    /** Starts the app on a first run, picks English and waits for the station list. */
    private void stationList() {
        launchApp();
        assertTrue("language picker", host.runUntil(() -> host.current() instanceof SplashActivity
                && visible(R.id.language_root) && !visible(R.id.splash_base), 30000));
        host.current().findViewById(R.id.english).performClick();
        assertTrue("station list", host.runUntil(() -> host.current() instanceof ChannelMain
                && ((ListView) host.current().findViewById(R.id.list)).getCount() > 0, 20000));
    }

    /** A touch at the given fraction of the view's width, as the finger lands. */
    private void touch(int id, float x) {
        View view = host.current().findViewById(id);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getMeasuredWidth() * x, view.getMeasuredHeight() / 2f, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
        host.run(100);
    }

    /** Taps the list row that shows the text. */
    private void clickRow(String text) {
        ListView list = (ListView) host.current().findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                host.run(100);
                return;
            }
        }
        fail("no row shows " + text);
    }

    private int contentId() {
        Activity current = host.current();
        return current instanceof PlaylistActivity ? current.getIntent().getIntExtra("contentId", 0) : 0;
    }
}
