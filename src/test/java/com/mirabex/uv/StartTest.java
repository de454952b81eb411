/*
 * Covers the app's start-up and station browsing. This includes the first-run language picker,
 * later runs that open the radio screen, update prompts, failure text with no network, the genre,
 * city, near-me and favorites lists, and back handling. Every test starts the app through
 * launchApp from AppTest and then polls host.runUntil with a labelled condition, so a failed wait
 * names its step. Shared helpers find the list on whichever screen is current, tap rows and tabs,
 * answer the latest alert dialog and store a station id before launch. Tests that stop the web
 * stub restart it in finally.
 */
package com.mirabex.uv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.R;
import com.mirabex.host.AppTest;
import com.mirabex.location.LocationProvider;
import com.mirabex.univision.RadioActivity;
import com.mirabex.uv.controller.Kernel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.WebService;

public class StartTest extends AppTest {

    @Test
    public void firstRunAsksLanguageThenListsGenres() {
        // Only the requests made by this run are checked, and the log size before launch marks
        // where they begin.
        int before = web.requests().size();
        stationList();
        String asked = web.requests().subList(before, web.requests().size()).toString();
        // List.toString joins entries with ", ", so [^,]* keeps sid=1021 inside the same profile
        // request. The trailing & means sid=1021 is not that request's last parameter.
        assertTrue(asked, asked.matches(".*/ws/getStationPrflMaster.php\\?[^,]*&sid=1021&.*") && asked.contains("/ws/getNavCntrl.php?sid=1021")
                && asked.contains("/ws/getStationListMaster.php"));
        // Choosing English in the picker stores the language code eng in the Kernel.
        assertEquals("eng", Kernel.get().getLanguage());
        // All four English genre names must be among the texts the host reports as shown.
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Pop", "Tropical", "Regional Mexican", "News")));
    }

    @Test
    public void laterRunOpensRadioWithSplashThenStationList() {
        launchApp();
        assertTrue("language picker", host.runUntil(() -> visible(R.id.language_root) && !visible(R.id.splash_base), 30000));
        host.current().findViewById(R.id.spanish).performClick();
        assertTrue("station list", host.runUntil(() -> host.current() instanceof ChannelMain && shows("Noticias"), 20000));
        assertEquals("spa", Kernel.get().getLanguage());
        // Back on the station list asks to exit; the positive button confirms, and the app must
        // then close.
        host.back();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue("closed", host.runUntil(() -> host.closed(), 10000));

        // A second launch in the same test is a later run: the language is already stored, so the
        // picker must stay hidden.
        ChannelMain main = launchApp();
        // At first the splash sits over the radio screen: top is the radio screen while current is
        // still the splash.
        assertTrue("splash on radio", host.runUntil(() -> host.top() instanceof RadioActivity && host.current() instanceof SplashActivity, 10000));
        assertFalse(visible(R.id.language_root));
        assertTrue("radio", host.runUntil(() -> host.current() instanceof RadioActivity, 30000));
        // The genre rows are read from the station list that launchApp returned, and they carry
        // the Spanish names chosen above.
        List<String> genres = rows((ListView) main.findViewById(R.id.list));
        assertTrue(genres.toString(), genres.containsAll(Arrays.asList("Regional Mexicano", "Pop", "Tropical", "Noticias")));
    }

    @Test
    public void forcedUpdateClosesAppAndOpensUpdatePage() {
        // With station id 1041 stored, the prompt has no Later button, as the negative-button
        // check shows.
        storeStationId("1041");
        launchApp();
        assertTrue("update prompt", host.runUntil(() -> shows("A new version of the app is available."), 30000));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(prompt.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue("closed", host.runUntil(() -> host.closed(), 10000));
        // Exactly one outside intent, the update page, is opened as the app closes.
        assertEquals(1, host.external.size());
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
        assertEquals("https://ws.radio-service.example/page.php?p=update&sid=1041", host.external.get(0).getDataString());
    }

    @Test
    public void optionalUpdateLaterKeepsLoading() {
        // With 1042 stored, the prompt offers Later, and choosing it goes on to the language
        // picker without opening anything outside the app.
        storeStationId("1042");
        launchApp();
        assertTrue("update prompt", host.runUntil(() -> shows("A new version of the app is available."), 30000));
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue("language picker", host.runUntil(() -> visible(R.id.language_root) && !visible(R.id.splash_base), 30000));
        assertTrue(host.external.isEmpty());
    }

    @Test
    public void splashShowsFailureWithoutNetwork() throws IOException {
        // With the stub stopped, every start-up request fails, so the splash must show both
        // failure strings.
        web.stop();
        try {
            launchApp();
            assertTrue("failure text", host.runUntil(() -> shows(text(R.string.start_app_failed)), 30000));
            assertTrue(shows(text(R.string.start_app_failed2)));
        } finally {
            // Restarted in finally so that later tests find the stub even when a wait above fails.
            web = WebService.start(new File("target/stub.p12"));
        }
    }

    @Test
    public void genreRowListsItsStations() {
        stationList();
        clickRow("Pop");
        // Waits for the list screen carrying contentId 1022 and for one of its rows to be shown.
        assertTrue("genre stations", host.runUntil(() -> contentId() == 1022 && shows("Today's hits"), 20000));
        // The row reading "Needs app version 2.0" must be listed, while the regional-music row
        // must not.
        assertTrue(shows("Needs app version 2.0"));
        assertFalse(shows("The best regional music"));
    }

    @Test
    public void cityTabListsCitiesAndTheirStations() {
        stationList();
        // Half the tab bar's width lands on the city tab, and the genre rows disappear once it
        // switches.
        touch(R.id.tabs, 0.5f);
        assertTrue("cities", host.runUntil(() -> shows("Miami") && !shows("Pop"), 10000));
        clickRow("Miami");
        assertTrue("city stations", host.runUntil(() -> contentId() == 1023 && shows("Salsa, merengue and bachata"), 20000));
        assertTrue(shows("News around the clock"));
        assertFalse(shows("Today's hits"));
    }

    @Test
    public void nearMeAsksConsentThenListsNearestFirst() {
        // A fix is set before the near-me tab is touched, so the lookup after consent has a
        // position to use.
        host.setLocation(25.77, -80.19);
        stationList();
        // 5/6 of the tab bar's width reaches the near-me tab; a 600 px bar is touched at x = 500.
        touch(R.id.tabs, 5 / 6f);
        assertTrue("consent", host.runUntil(() -> shows(text(R.string.use_your_current_location_message)), 10000));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue("near stations", host.runUntil(() -> rows().contains("News around the clock"), 40000));
        // The two stations that the city test lists under Miami come first for a position in
        // Miami.
        assertEquals(Arrays.asList("Salsa, merengue and bachata", "News around the clock"), rows().subList(0, 2));
        // Agreeing stores GPS as enabled in the Kernel.
        assertEquals(Boolean.TRUE, Kernel.get().getGPSEnabled());
    }

    @Test
    public void nearMeRefusedEndsWithEmptyList() {
        host.setLocation(25.77, -80.19);
        stationList();
        // Counting requests before the tap proves that refusing sends nothing.
        int before = web.requests().size();
        touch(R.id.tabs, 5 / 6f);
        assertTrue("consent", host.runUntil(() -> shows(text(R.string.use_your_current_location_message)), 10000));
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        // Also waits for the finding-location text to go, so the empty list is the end state and
        // not a lookup still running.
        assertTrue("empty list", host.runUntil(() -> list().getCount() == 0 && !shows(text(R.string.finding_your_location)), 10000));
        assertEquals(Boolean.FALSE, Kernel.get().getGPSEnabled());
        assertEquals(before, web.requests().size());
    }

    @Test
    public void starredStationShowsInFavorites() {
        stationList();
        clickRow("Pop");
        assertTrue("genre stations", host.runUntil(() -> contentId() == 1022 && shows("Today's hits"), 20000));
        // The star is inside the row view, so it is clicked there and not through the list's item
        // click.
        rowView("Today's hits").findViewById(R.id.star).performClick();
        host.back();
        assertTrue(host.runUntil(() -> host.current() instanceof ChannelMain, 5000));
        // Three quarters of the favorites tab's width opens the favorites list, which carries
        // contentId 1017.
        touch(R.id.favorites, 0.75f);
        assertTrue("favorites", host.runUntil(() -> contentId() == 1017 && shows("Today's hits"), 20000));
        // Only the starred station is listed.
        assertEquals(Arrays.asList("Today's hits"), rows());
    }

    @Test
    public void backOnStationListAsksThenCloses() {
        stationList();
        host.back();
        // The exit prompt is read without a wait, so it must be showing as soon as back returns.
        assertTrue(shows(text(R.string.exit_message)));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue("closed", host.runUntil(() -> host.closed(), 10000));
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
        // x is the fraction times the measured width and y is the vertical middle; 0.5 on a 600 x
        // 80 view touches (300, 40). Only a down event is sent, so the test relies on the view
        // reacting to it.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getMeasuredWidth() * x, view.getMeasuredHeight() / 2f, 0);
        view.dispatchTouchEvent(down);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        down.recycle();
        // 100 ms lets the touch's work begin before the caller's wait.
        host.run(100);
    }

    /** Taps the list row that shows the text. */
    private void clickRow(String text) {
        ListView list = list();
        View row = rowView(text);
        // performItemClick needs the row's adapter position and item id, taken here from the shown
        // row view.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.run(100);
    }

    /**
     * Searches only the rows laid out as list children, so a row scrolled out of view is not
     * found. fail throws, so the null return is never reached.
     */
    private View rowView(String text) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        fail("no row shows " + text);
        return null;
    }

    /** The name of each row shown (a station row's first line). */
    private List<String> rows() {
        return rows(list());
    }

    /**
     * Children without a name view are skipped, so the result can be shorter than the child count.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                rows.add(name.getText().toString());
            }
        }
        return rows;
    }

    private ListView list() {
        // Station list screens keep their list under playlist_items, and every other screen keeps
        // it under list.
        return (ListView) host.current().findViewById(host.current() instanceof PlaylistActivity ? R.id.playlist_items : R.id.list);
    }

    private void clickDialog(int button) {
        // Acts on the most recent alert dialog Robolectric has recorded, so call it only after the
        // dialog has appeared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.run(100);
    }

    private String text(int id) {
        // Resolved through the top screen's resources.
        return host.top().getString(id);
    }

    /** The station the app asks for, stored where the app stores it. */
    private void storeStationId(String id) {
        Context app = RuntimeEnvironment.getApplication();
        // The preferences name is the package name with the suffix appended directly. commit
        // writes synchronously, so the id is stored before launchApp runs.
        app.getSharedPreferences(app.getPackageName() + "mirabex.univision.preferences", Context.MODE_PRIVATE).edit().putString("stationId", id).commit();
    }

    private int contentId() {
        Activity current = host.current();
        // Returns 0 when the current screen is not a station list or has no contentId, so waits on
        // a particular id keep polling.
        return current instanceof PlaylistActivity ? current.getIntent().getIntExtra("contentId", 0) : 0;
    }

    @Test
    public void nearMeAgainWhileLookingUpAnswersAtOnce() {
        stationList();
        // GPS is marked enabled in the Kernel before the near-me tab is touched.
        Kernel.get().setGPSEnabled(true);
        LocationProvider provider = Kernel.get().getLocationProvider();
        // the device has no fix yet, so this lookup waits up to 30 s for one
        touch(R.id.tabs, 5 / 6f);
        // Timing starts after the first tap. The second tap and the pause and resume must all
        // return within 5 s, far below the 30 s wait for a fix.
        long start = System.currentTimeMillis();
        // a second tap, and the screen pausing and resuming, while it waits
        touch(R.id.tabs, 5 / 6f);
        provider.pause();
        provider.resume();
        assertTrue("not blocked", System.currentTimeMillis() - start < 5000);
        // Once the fix arrives, both pending lookups must send an order_by=dist request, so the
        // wait counts exactly two after this point.
        int before = web.requests().size();
        host.setLocation(25.77, -80.19);
        assertTrue("near stations", host.runUntil(() -> web.requests().subList(before, web.requests().size()).stream()
                .filter(r -> r.contains("order_by=dist")).count() == 2 && rows().contains("News around the clock"), 20000));
        assertEquals(Arrays.asList("Salsa, merengue and bachata", "News around the clock"), rows().subList(0, 2));
    }

    @Test
    public void stationsScreenGoesOnWhenGpsSettingsCannotOpen() {
        // the device's settings app has no such screen
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        yesToEnableGpsOnTheStationsScreen();
        host.setLocation(25.77, -80.19);
        // After the failed attempt to open the settings, the screen must still fill its list once
        // a fix is set.
        assertTrue("stations", host.runUntil(() -> list().getCount() > 0, 40000));
    }

    @Test
    public void yesToEnableGpsOpensTheLocationSettings() {
        yesToEnableGpsOnTheStationsScreen();
        assertTrue("settings", host.runUntil(() -> !host.external.isEmpty(), 5000));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(0).getAction());
        // resolved by its action, as every device's settings app answers it
        assertNull(host.external.get(0).getComponent());
    }

    private void yesToEnableGpsOnTheStationsScreen() {
        stationList();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, agreeing to use the location leads to the enable-GPS prompt
        // checked below.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // the stations screen, as the navigation's stations command opens it
        host.launch(PlaylistActivity.class, new Intent(host.top(), PlaylistActivity.class).putExtra("contentId", 1016)
                .putExtra("contentUrl", "https://ws.radio-service.example/ws/getStations.php?sid=1021"));
        assertTrue("consent", host.runUntil(() -> shows(text(R.string.use_your_current_location_message)), 10000));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The prompt text is matched exactly as the app shows it.
        assertTrue("enable GPS", host.runUntil(() -> shows("Yout GPS seems to be disabled, do you want to enable it?"), 10000));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void splashCountsDownOnBaseLoadedAndShowsBaseError() {
        launchApp();
        assertTrue("profile", host.runUntil(() -> Kernel.get().getProfile() != null, 30000));
        Activity splash = host.current();
        // The expected countdown is the starting template filled with 3.
        String starting = splash.getString(R.string.start_app_starting_template, 3);
        // The test sends the broadcasts itself, so the splash's reaction is checked without a real
        // load.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.mirabex.broadcastBaseLoaded"));
        assertTrue("countdown", host.runUntil(() -> starting.equals(textOf(splash, R.id.splash_countdown)), 5000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.mirabex.broadcastBaseErr"));
        // A base error broadcast after the countdown must still replace the second text line.
        assertTrue("failure text", host.runUntil(() -> text(R.string.start_app_failed2).equals(textOf(splash, R.id.splash_text2)), 5000));
    }

    @Test
    public void splashShowsFailureWhenNavigationFails() throws IOException {
        storeStationId("1042");
        launchApp();
        assertTrue("update prompt", host.runUntil(() -> shows("A new version of the app is available."), 30000));
        // Stopped after the update prompt but before Later, so only the loading that follows Later
        // fails.
        web.stop();
        try {
            clickDialog(AlertDialog.BUTTON_NEGATIVE);
            assertTrue("failure text", host.runUntil(() -> shows(text(R.string.start_app_failed2)), 30000));
        } finally {
            web = WebService.start(new File("target/stub.p12"));
        }
    }

    private static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
