/*
 * Drives the app end to end under Robolectric, from the language picker through the genre and
 * station lists to the radio screen. It then checks playback, volume, favourites, the now-playing
 * slider, overlays, the bottom bar, a language change, the exit prompt and a slider with no cells.
 * Each test starts with openStation or firstRun, which walk the same screens a user does, and
 * finds rows by their visible text rather than by position. The helpers read views from host.top()
 * or host.current() and poll with host.runUntil, so each check waits for asynchronous loading
 * instead of looking once. web.requests() lists the paths the app asked for, which proves a view
 * came from the expected call.
 */
package com.mirabex.univision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.facebook.android.R;
import com.mirabex.host.AppHost;
import com.mirabex.host.AppTest;
import com.mirabex.host.ShadowSpeaker;
import com.mirabex.uv.ChannelMain;
import com.mirabex.uv.PlaylistActivity;
import com.mirabex.uv.ShareCodeActivity;
import com.mirabex.uv.SplashActivity;
import com.mirabex.uv.VideoPlay;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.widget.FramedProgressBar;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The radio screen's jobs, from the radio screen as the app opens it. */
public class RadioTest extends AppTest {
    /**
     * Base of the web-service URLs the app is expected to build; tests append a path and query and
     * compare whole strings, so the trailing slash matters.
     */
    private static final String WS = "https://ws.radio-service.example/";

    /** First run in English, then the genre's station list, then a tap on the station's row. */
    private void openStation(String genre, String station) {
        // firstRun must come first: it picks English, and the genre and station names and the
        // lang=eng queries checked later depend on that.
        firstRun();
        pickStation(genre, station);
    }

    private void firstRun() {
        launchApp();
        // Waits until the splash's base is gone and the language picker shows; clicking before
        // that would hit a view that is not yet visible.
        assertTrue("language picker", host.runUntil(() -> host.current() instanceof SplashActivity
                && visible(R.id.language_root) && !visible(R.id.splash_base), 30000));
        // A single click with no poll is enough here, because the wait above already proved the
        // picker is visible.
        host.current().findViewById(R.id.english).performClick();
    }

    /** From the genre list: the genre's row, then the station's row. */
    private void pickStation(String genre, String station) {
        // Each step polls both the activity type and clickRow, because the list fills
        // asynchronously and clickRow returns false until a row with the text is drawn, so the
        // click is retried on each pass until it lands.
        assertTrue("genres", host.runUntil(() -> host.current() instanceof ChannelMain && clickRow(R.id.list, genre), 20000));
        assertTrue("stations", host.runUntil(() -> host.current() instanceof PlaylistActivity && clickRow(R.id.playlist_items, station), 20000));
        // host.top() is checked rather than host.current(), since the radio screen can sit under
        // another activity, as the splash case in backDuringTheSplashAsksToExit shows.
        assertTrue("radio screen", host.runUntil(() -> host.top() instanceof RadioActivity, 20000));
    }

    /** Taps the list's row that shows the text; false while no such row shows. */
    private boolean clickRow(int listId, String text) {
        // The list is looked up on host.current() on every call, so a poll keeps working after the
        // activity changes; a missing list gives null, which the overload treats as no row.
        return clickRow((ListView) host.current().findViewById(listId), text);
    }

    private static boolean clickRow(ListView list, String text) {
        // Only rows attached as children are searched, so a row scrolled off screen is not found;
        // a null list ends the loop at once and returns false.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) {
                // Child indexes count from the first visible row: with rows 5 to 9 on screen,
                // child 2 is adapter position 7, which is what performItemClick and
                // getItemIdAtPosition need.
                int position = list.getFirstVisiblePosition() + i;
                // Returns what performItemClick reports, so a row whose list has no item-click
                // listener counts as not clicked and the caller's poll tries again.
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    private static boolean hasText(View view, String text) {
        // The whole text must match exactly, so "Pop" does not match a row showing "Pop 98.3".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Depth-first search of every descendant; for a view that is not a ViewGroup the loop ends
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper in small steps, so a state that lasts a few milliseconds is seen. */
    private static boolean seen(BooleanSupplier condition, long maxMs) {
        // The deadline uses wall-clock time, so maxMs counts real time spent idling the looper.
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            // Each pass runs the tasks that are due, checks the condition, then sleeps 1 ms, so a
            // state that is replaced a few milliseconds later is still caught between steps.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            SystemClock.sleep(1);
        }
        return false;
    }

    private String line(int id) {
        // Reads the text view the TextSwitcher shows now; a switcher holds two text views and the
        // hidden one can still carry the previous text.
        return ((TextView) ((TextSwitcher) host.top().findViewById(id)).getCurrentView()).getText().toString();
    }

    private FramedProgressBar dots() {
        // The slider's page indicator; its count and current index are compared with the number of
        // cells and the cell on screen.
        return (FramedProgressBar) host.top().findViewById(R.id.progress);
    }

    private void click(int id) {
        // Asserts that a click listener handled the click, then gives the app 100 ms to react.
        assertTrue(host.current().findViewById(id).performClick());
        host.run(100);
    }

    /** A finger down on the view at x and up at x2, dt ms later, halfway down the view. */
    private void touch(View view, float x, float x2, long dt) {
        long t = SystemClock.uptimeMillis();
        // A y halfway down keeps every event inside the view's bounds.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move at the midpoint is sent only for a drag; with x2 equal to x no move is sent, so
        // the gesture is a plain tap. For example touch(cells, 300, 20, 20) sends down at 300, a
        // move at 160 after 10 ms and up at 20 after 20 ms.
        if (x2 != x) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + dt / 2, MotionEvent.ACTION_MOVE, (x + x2) / 2, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, MotionEvent.ACTION_UP, x2, y, 0));
        host.run(100);
    }

    /** Closes the screen on top with Back until the radio screen shows again. */
    private void backToRadio() {
        assertTrue("radio screen again", host.runUntil(() -> {
            // Back is pressed once on each poll that does not find the radio screen, so several
            // stacked screens are closed one at a time.
            if (host.current() instanceof RadioActivity) {
                return true;
            }
            host.back();
            return false;
        }, 10000));
    }

    private Intent startedIntent(Class<? extends Activity> type) {
        // Waits for an activity of the type on top and returns the intent that started it, so
        // callers can check its extras.
        assertTrue(type.getSimpleName(), host.runUntil(() -> type.isInstance(host.top()), 10000));
        return host.top().getIntent();
    }

    @Test
    public void stationRowPlaysItsStreamAndTheButtonsStopAndPlayIt() {
        openStation("Pop", "Today's hits");
        // Opening the station must have fetched its navigation control for sid 1022 in English.
        assertTrue(web.requests().contains("/ws/getNavCntrl.php?sid=1022&lang=eng"));
        assertEquals("Pop 98.3", ((TextView) host.top().findViewById(R.id.title)).getText().toString());
        // Playback counts only when the stop button shows and the speaker shadow has recorded
        // audible samples.
        assertTrue("playing", host.runUntil(() -> visible(R.id.stop_button_image) && ShadowSpeaker.loudSamples() > 0, 20000));
        assertTrue(web.requests().contains("/stream/station.aac?sid=1022"));
        NotificationManager manager = (NotificationManager) host.top().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken as the player's; it must carry the ongoing flag
        // while the stream plays.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertTrue("ongoing", (shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        click(R.id.stop_button_image);
        assertTrue("stopped", host.runUntil(() -> visible(R.id.play_button_image) && !visible(R.id.stop_button_image), 10000));
        // Clears the recorded samples, so the playing-again check below needs new audio and not
        // the samples from before the stop.
        ShadowSpeaker.reset();
        // Clicked directly rather than through click, so no 100 ms run passes before seen starts
        // looking for the short buffering state.
        host.top().findViewById(R.id.play_button_image).performClick();
        assertTrue("buffering", seen(() -> visible(R.id.buffering_button_image) && !visible(R.id.play_button_image), 10000));
        assertTrue("playing again", host.runUntil(() -> visible(R.id.stop_button_image) && ShadowSpeaker.loudSamples() > 0, 20000));
    }

    @Test
    public void volumeSliderFollowsAndSetsTheMusicVolume() {
        openStation("Regional Mexican", "The best regional music");
        AudioManager audio = (AudioManager) host.top().getSystemService(Context.AUDIO_SERVICE);
        SeekBar slider = (SeekBar) host.top().findViewById(R.id.seekbar);
        // The slider's range must equal the music stream's maximum, so one slider step is one
        // volume step.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
        // Changing the volume outside the slider, as the volume keys do, must move the slider.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertTrue("follows the keys", host.runUntil(() -> slider.getProgress() == 3, 5000));
        // A tap at the slider's last pixel sets it to its maximum, and that value must also reach
        // the music stream.
        touch(slider, slider.getWidth() - 1, slider.getWidth() - 1, 50);
        assertEquals(slider.getMax(), slider.getProgress());
        assertEquals(slider.getMax(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheStation() {
        openStation("Regional Mexican", "The best regional music");
        // The favourite button's state is read from the drawable resource its image was created
        // from.
        assertEquals(R.drawable.favorite_btn, favouriteImage());
        click(R.id.favorite);
        assertEquals(R.drawable.favorite_btn_sel, favouriteImage());
        // Adding the favourite must send setTag for station 1021.
        assertTrue(host.runUntil(() -> web.requests().stream().anyMatch(r -> r.startsWith("/ws/setTag.php") && r.contains("tag_station_id=1021")), 5000));

        // The screen's back button and then Back lead from the radio screen through the station
        // list to the genre list.
        click(R.id.back);
        host.back();
        assertTrue(host.runUntil(() -> host.current() instanceof ChannelMain && clickRow(R.id.list, "Regional Mexican"), 10000));
        // The station's row must now carry the blue star.
        assertTrue("blue star", host.runUntil(() -> host.current() instanceof PlaylistActivity
                && starOf("The best regional music") == R.drawable.and_blue_star, 10000));
        host.back();
        // The station must show in the favourites list, and opening it from there must show the
        // selected favourite image.
        openFavourites();
        assertTrue("in the favourites", host.runUntil(() -> clickRow(R.id.playlist_items, "The best regional music"), 10000));
        assertTrue(host.runUntil(() -> host.top() instanceof RadioActivity, 10000));
        assertEquals(R.drawable.favorite_btn_sel, favouriteImage());
        click(R.id.favorite);
        assertEquals(R.drawable.favorite_btn, favouriteImage());
        assertTrue(host.runUntil(() -> web.requests().stream().anyMatch(r -> r.startsWith("/ws/deleteTag.php")), 5000));

        click(R.id.back);
        host.back();
        openFavourites();
        // A fixed wait instead of a poll, because the expected state is an absence: starOf returns
        // -1 when no row shows the station.
        host.run(1000);
        assertEquals(-1, starOf("The best regional music"));
    }

    /** The right half of the favourites tab on the genre list. */
    private void openFavourites() {
        // The tab is tapped at its right edge, and the opened list is recognised by its contentId
        // extra of 1017.
        assertTrue(host.runUntil(() -> host.current() instanceof ChannelMain, 10000));
        View tab = host.current().findViewById(R.id.favorites);
        touch(tab, tab.getWidth() - 1, tab.getWidth() - 1, 50);
        assertTrue("favourites list", host.runUntil(() -> host.current() instanceof PlaylistActivity
                && host.current().getIntent().getIntExtra("contentId", 0) == 1017, 10000));
    }

    private int favouriteImage() {
        // Uses the Robolectric drawable shadow to get the resource id the button's current
        // drawable was created from.
        return shadowOf(((ImageView) host.top().findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId();
    }

    private int starOf(String stationText) {
        ListView list = (ListView) host.current().findViewById(R.id.playlist_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), stationText)) {
                ImageView star = (ImageView) list.getChildAt(i).findViewById(R.id.star);
                // Gives the star's resource id, 0 for a row with no star drawable, and -1 when no
                // row shows the text; the tests rely on these three being distinct.
                return star.getDrawable() == null ? 0 : shadowOf(star.getDrawable()).getCreatedFromResId();
            }
        }
        return -1;
    }

    @Test
    public void sliderShowsNowPlayingAndOpensSongInfoLyricsShareAndWebCells() {
        openStation("Regional Mexican", "The best regional music");
        // The first cell must show its title and artist, with four page dots and the first one
        // current.
        assertTrue("first cell", host.runUntil(() -> "Camino del Sol".equals(line(R.id.line1)) && "Los Hermanos Vega".equals(line(R.id.line2))
                && dots().getCount() == 4 && dots().getCurrent() == 0, 15000));
        View line1 = host.top().findViewById(R.id.line1), cells = host.top().findViewById(R.id.scrollView);
        // A layout check: line1 must be laid out and wider than three quarters of the cells area,
        // so with cells 400 px wide line1 needs more than 300.
        assertTrue("lines have room", line1.getHeight() > 0 && line1.getWidth() > cells.getWidth() * 3 / 4 && cells.getHeight() > 0);
        // The slider must move on by itself to the second cell.
        assertTrue("moves on", host.runUntil(() -> "Luna de Agosto".equals(line(R.id.line1)) && dots().getCurrent() == 1, 10000));
        assertTrue("lyrics button", host.runUntil(() -> visible(R.id.lyrics_button) && visible(R.id.share_button) && visible(R.id.buy_button), 5000));

        click(R.id.lyrics_button);
        assertTrue("lyrics", host.runUntil(() -> host.current() instanceof LyricsActivity, 5000));
        assertTrue(host.runUntil(() -> web.requests().stream().anyMatch(r -> r.startsWith("/ws/getLyrics.php?song_id=")), 5000));
        backToRadio();

        // The share text is expected to contain "artist - title", built here from the second and
        // first lines.
        String track = line(R.id.line2) + " - " + line(R.id.line1);
        click(R.id.share_button);
        assertTrue("share sheet", host.runUntil(() -> host.current() instanceof ShareCodeActivity, 5000));
        click(R.id.Mail);
        // The last external intent carries the mail intent in its EXTRA_INTENT extra, and that
        // inner intent holds the text.
        Intent mail = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(track));
        backToRadio();

        // Title and artist are read before the tap, because the slider moves on by itself while
        // the next screen opens.
        String title = line(R.id.line1), artist = line(R.id.line2);
        // A still tap on the cells opens the song info of the cell shown, named by the contentName
        // extra.
        touch(cells, 100, 100, 50);
        assertEquals(title, startedIntent(SongInfoMasterActivity.class).getStringExtra("contentName"));
        assertTrue("song info", host.runUntil(() -> host.visibleTexts().containsAll(Arrays.asList(title, artist)), 10000));
        assertTrue("cover", host.runUntil(() -> ((ImageView) host.top().findViewById(R.id.image)).getDrawable() != null, 10000));
        backToRadio();

        assertTrue("third song", host.runUntil(() -> {
            // Swipes left from 300 to 20 until the third cell is current; each poll swipes at most
            // once and skips when already there, so it does not overshoot.
            if (dots().getCurrent() != 2) {
                touch(cells, 300, 20, 20);
            }
            return dots().getCurrent() == 2 && "Ritmo del Mar".equals(line(R.id.line1)) && visible(R.id.lyrics_button);
        }, 10000));
        // One more swipe reaches the fourth cell, a web cell without lyrics or buy buttons.
        touch(cells, 300, 20, 20);
        assertTrue("web cell", host.runUntil(() -> dots().getCurrent() == 3 && "Our sponsor.".equals(line(R.id.line1)), 5000));
        assertFalse("no lyrics for a web cell", visible(R.id.lyrics_button) || visible(R.id.buy_button));
        // A tap on the web cell opens its page URL in the web content screen.
        touch(cells, 100, 100, 50);
        assertEquals(WS + "page.php?p=sponsor&lang=eng", startedIntent(WebContentActivity.class).getStringExtra("content_url"));
    }

    /** A web overlay opens its page and comes back after its hidden time; a video one plays the clip, a dial one calls. */
    @Test
    public void overlayShowsHidesAndOpensItsPageVideoOrCall() {
        openStation("Regional Mexican", "The best regional music");
        // The overlay counts as shown only when its content and close button are visible and its
        // image has loaded.
        assertTrue("overlay shows", host.runUntil(this::overlayShows, 15000));
        assertTrue(web.requests().contains("/ws/getOverlay.php?sid=1021"));
        click(R.id.content);
        assertEquals(WS + "page.php?p=sponsor", startedIntent(WebContentActivity.class).getStringExtra("content_url"));
        backToRadio();
        click(R.id.close);
        assertTrue("hidden", host.runUntil(() -> !visible(R.id.content), 5000));
        // Up to 80 s is allowed for the overlay to come back once its hidden time has passed.
        assertTrue("shows again after its hidden time", host.runUntil(() -> visible(R.id.content), 80000));

        click(R.id.back);
        host.back();
        // Back to the genre list to pick a station whose overlay plays a video.
        pickStation("Tropical", "Salsa, merengue and bachata");
        assertTrue("video overlay on the playing radio", host.runUntil(() -> web.requests().contains("/ws/getOverlay.php?sid=1031")
                && overlayShows() && visible(R.id.stop_button_image), 20000));
        click(R.id.content);
        // The video screen must get the clip's URL in its uri extra.
        assertEquals("http://ws.radio-service.example/stream/clip.mp4?sid=1031", startedIntent(VideoPlay.class).getStringExtra("uri"));
        backToRadio();
        // Playing the clip must have stopped the radio, so after returning the play button shows
        // and the stop button does not.
        assertTrue("radio stopped", host.runUntil(() -> visible(R.id.play_button_image) && !visible(R.id.stop_button_image), 10000));

        click(R.id.back);
        host.back();
        pickStation("Pop", "Today's hits");
        assertTrue("dial overlay", host.runUntil(() -> web.requests().contains("/ws/getOverlay.php?sid=1022") && overlayShows(), 15000));
        click(R.id.content);
        // A dial overlay leaves the app, so it is checked through the last external intent.
        Intent call = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+13105550983", call.getDataString());
    }

    private boolean overlayShows() {
        return visible(R.id.content) && visible(R.id.close) && ((ImageView) host.top().findViewById(R.id.image)).getDrawable() != null;
    }

    private LinearLayout bar() {
        return (LinearLayout) host.top().findViewById(R.id.bottomMenu);
    }

    /** Taps the bar's button for the navigation command. */
    private void tapBar(String command) {
        for (int i = 0; i < bar().getChildCount(); i++) {
            // Each button's tag is an Intent whose navigationCommandName extra names its command;
            // the first match is clicked, and no match fails the test.
            if (command.equals(((Intent) bar().getChildAt(i).getTag()).getStringExtra("navigationCommandName"))) {
                bar().getChildAt(i).performClick();
                host.run(100);
                return;
            }
        }
        throw new AssertionError("no button " + command);
    }

    @Test
    public void bottomBarOpensEachScreen() {
        openStation("Regional Mexican", "The best regional music");
        // This station's bar has seven buttons.
        assertTrue("bar", host.runUntil(() -> bar().getChildCount() == 7, 5000));
        tapBar("playlist");
        Intent list = startedIntent(PlaylistActivity.class);
        assertEquals(1024, list.getIntExtra("contentId", 0));
        // The playlist button opens the recently played list of station 1021 from page 0.
        assertEquals(WS + "ws/getRecentlyPlayed.php?sid=1021&page=0", list.getStringExtra("contentUrl"));
        backToRadio();
        tapBar("podcasts");
        assertEquals(1012, startedIntent(PlaylistActivity.class).getIntExtra("contentId", 0));
        backToRadio();
        tapBar("videos");
        assertEquals(1025, startedIntent(PlaylistActivity.class).getIntExtra("contentId", 0));
        backToRadio();
        tapBar("help");
        assertEquals(WS + "page.php?p=help&sid=1021&lang=eng", startedIntent(WebContentActivity.class).getStringExtra("content_url"));
        backToRadio();
        tapBar("settings");
        startedIntent(SettingsActivity.class);
        backToRadio();
        // Call and text leave the app, so they are checked through host.external; exactly two
        // external intents must have been sent in this test, in tap order.
        tapBar("call_station");
        tapBar("text_station");
        assertEquals(2, host.external.size());
        assertEquals(Intent.ACTION_CALL, host.external.get(0).getAction());
        assertEquals("tel:+13105550121", host.external.get(0).getDataString());
        assertEquals(Intent.ACTION_VIEW, host.external.get(1).getAction());
        assertEquals("sms:97979", host.external.get(1).getDataString());

        click(R.id.back);
        host.back();
        pickStation("News", "News around the clock");
        // A station without call and text buttons must get a five-button bar.
        assertTrue("no call or text", host.runUntil(() -> web.requests().contains("/ws/getNavCntrl.php?sid=1032&lang=eng") && bar().getChildCount() == 5, 10000));
    }

    @Test
    public void languageChangeInSettingsReloadsTheBarAndTexts() {
        openStation("Regional Mexican", "The best regional music");
        assertTrue(host.runUntil(() -> bar().getChildCount() == 7, 5000));
        tapBar("settings");
        // Settings lists its items in android.R.id.list; the Language row opens a dialog whose
        // list is then searched for the Spanish entry.
        assertTrue("settings", host.runUntil(() -> host.top() instanceof SettingsActivity && clickRow(android.R.id.list, "Language"), 10000));
        assertTrue("Spanish picked", host.runUntil(() -> clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Español"), 5000));
        host.back();
        assertTrue("Spanish texts", host.runUntil(() -> host.current() instanceof RadioActivity && shows("Al aire"), 10000));
        // The bar must be fetched again with lang=spa, and the waiting text must be gone.
        assertTrue("bar reloaded", host.runUntil(() -> web.requests().contains("/ws/getNavCntrl.php?sid=1021&lang=spa") && bar().getChildCount() == 7
                && !shows("Espera, por favor…"), 10000));
        tapBar("help");
        // The help page now carries lang=spa.
        assertEquals(WS + "page.php?p=help&sid=1021&lang=spa", startedIntent(WebContentActivity.class).getStringExtra("content_url"));
    }

    @Test
    public void backDuringTheSplashAsksToExit() {
        firstRun();
        assertTrue("station list", host.runUntil(() -> host.current() instanceof ChannelMain && shows("Pop"), 20000));
        // The first run ends here: the host is closed and the Kernel finished if present, so the
        // relaunch below starts on a fresh host.
        host.close();
        if (Kernel.get() != null) {
            Kernel.finish();
        }
        host = new AppHost();
        launchApp();
        // On this second launch the radio screen must open with the splash on top of it.
        assertTrue("radio screen with its splash", host.runUntil(() -> host.top() instanceof RadioActivity
                && host.current() instanceof SplashActivity, 10000));
        // Back on the splash must show the exit prompt.
        host.back();
        assertTrue("asks", shows("Do you want to exit?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        // Cancel must close the prompt and keep the app open on the splash.
        assertFalse("cancel keeps it", shows("Do you want to exit?") || host.closed());
        assertTrue(host.current() instanceof SplashActivity);
        host.back();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the prompt must close the app.
        assertTrue("closed", host.runUntil(host::closed, 10000));
    }

    /** A slider the server sends for reload with no cells: the radio screen stays and the slider keeps its slide. */
    @Test
    public void sliderWithoutCellsKeepsTheRadioScreen() throws IOException {
        // Serves the slider from a local server on a free port; asked records that the app
        // requested it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicBoolean asked = new AtomicBoolean();
        server.createContext("/slider", exchange -> {
            asked.set(true);
            // A slider that asks for reload but has an empty items array.
            byte[] body = "{\"slider_id\": \"empty\", \"reload\": 1, \"poll\": 60, \"items\": []}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            firstRun();
            assertTrue("station list", host.runUntil(() -> host.current() instanceof ChannelMain && shows("Pop"), 20000));
            // as the now playing button opens the radio screen with the profile's slider URL
            host.current().startActivity(new Intent(host.current(), RadioActivity.class)
                    .putExtra("contentUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/slider?sid=1021"));
            assertTrue("slider asked", host.runUntil(() -> host.top() instanceof RadioActivity && asked.get(), 10000));
            // Three more seconds let the empty reply be handled before the checks.
            host.run(3000);
            assertTrue(host.top() instanceof RadioActivity && visible(R.id.scrollView));
            // The items container must still hold one child, so the empty reply did not remove the
            // slide already shown.
            assertEquals(1, ((ViewGroup) host.top().findViewById(R.id.items_container)).getChildCount());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }
}
