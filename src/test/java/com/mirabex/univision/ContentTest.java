/*
 * Drives the app from its launch in English to the radio screen, then through each screen that its
 * bottom bar and lists open. It checks the rows shown, the requests sent to WebService, the URLs
 * loaded into web and video views and the intents sent outside the app. Every MediaPlayer the app
 * creates is recorded in players and given the same five-minute track, which the podcast and
 * sample checks read. Waits go through host.runUntil, often with conditions that also act, such as
 * clickRow, which scrolls the list each time it misses.
 */
package com.mirabex.univision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.android.R;
import com.mirabex.host.AppTest;
import com.mirabex.uv.ChannelMain;
import com.mirabex.uv.PlaylistActivity;
import com.mirabex.uv.ShareCodeActivity;
import com.mirabex.uv.SplashActivity;
import com.mirabex.uv.controller.Kernel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens the radio screen's bar and the lists open: recently played, podcasts, videos, ads, web pages, song info, settings. */
public class ContentTest extends AppTest {

    /** The device's player: every stream is a 5-minute track that reports its first half buffered once it plays. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Runs before each test, so the create listener fills the players list of this test's
     * instance.
     */
    @Before
    public void declareMedia() {
        // Players are appended in creation order, so index 0 is the first one a test makes play
        // and the last one is the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // 300000 ms is the 5:00 length the podcast screen shows; 200 is the preparation delay
            // in ms.
            MediaInfo info = new MediaInfo(300000, 200);
            // The event fires once playback passes offset 1 ms and reports 50 percent buffered,
            // that is 150000 ms or 2:30, the cap the seek checks expect.
            info.scheduleEventAtOffset(1, (player, shadow) -> {
                // Read from the MediaPlayer's own field; it is null while the app has set no
                // buffering listener, and then nothing is reported.
                MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
                if (listener != null) {
                    listener.onBufferingUpdate(player, 50);
                }
            });
            return info;
        });
    }

    /** The app's first run in English, then the current station's row under its genre: the radio screen with its bottom bar. */
    private RadioActivity startRadio() {
        launchApp();
        // The picker counts as shown only once the splash base has gone and the language root is
        // visible.
        assertTrue("language picker", host.runUntil(() -> host.current() instanceof SplashActivity
                && visible(R.id.language_root) && !visible(R.id.splash_base), 30000));
        // Choosing English is what makes later requests and page URLs carry lang=eng.
        host.current().findViewById(R.id.english).performClick();
        // runUntil retries clickRow, and each miss scrolls the list, so the genre row is reached
        // even when it starts off screen.
        assertTrue("genres", host.runUntil(() -> host.current() instanceof ChannelMain && clickRow("Regional Mexican"), 20000));
        assertTrue("stations", host.runUntil(() -> host.current() instanceof PlaylistActivity && clickRow("The best regional music"), 20000));
        // The bar's playlist button is the sign that the bottom bar has been built.
        assertTrue("radio screen", host.runUntil(() -> host.current() instanceof RadioActivity && barButton("playlist") != null, 20000));
        return (RadioActivity) host.current();
    }

    /**
     * Each bar button carries as its tag an Intent whose navigationCommandName extra names it; the
     * result is null while the bar is missing or no button matches.
     */
    private View barButton(String name) {
        ViewGroup bar = host.current().findViewById(R.id.bottomMenu);
        for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
            // Every child of the bar must have an Intent tag; any other tag fails the cast.
            Intent command = (Intent) bar.getChildAt(i).getTag();
            if (name.equals(command.getStringExtra("navigationCommandName"))) {
                return bar.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Null when the current screen has no view with this id.
     */
    private ListView list() {
        return host.current().findViewById(R.id.playlist_items);
    }

    /** The list's "more" button. */
    private View more() {
        // Looked up inside the list, where the footer row is attached only while it is on screen.
        return list().findViewById(R.id.listFooter_fetchNext);
    }

    /** The texts of the list's rows, as the list draws them. */
    private List<String> rows() {
        ListView list = list();
        List<String> texts = new ArrayList<>();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            // getView with no recycled view builds every row, those off screen included, and
            // getCount includes the footer, which is why the first page ends with Load more.
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    /** Taps the row that shows the text, scrolling the list to it; false while no such row shows. */
    private boolean clickRow(String text) {
        // The genre screen ChannelMain uses R.id.list; the other list screens use playlist_items.
        ListView list = host.current().findViewById(host.current() instanceof ChannelMain ? R.id.list : R.id.playlist_items);
        // Only attached children are searched, that is, the rows currently laid out.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) {
                // Children are numbered from the first visible row, so child 2 below a first
                // visible position of 10 is item 12.
                int position = list.getFirstVisiblePosition() + i;
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        if (list != null && list.getCount() > 0) {
            // On a miss the list jumps so that its last visible row comes to the top, or back to 0
            // once the end shows: with 30 items and rows 0 to 9 visible it selects 9, and with row
            // 29 last visible it returns to 0.
            list.setSelection(list.getLastVisiblePosition() < list.getCount() - 1 ? list.getLastVisiblePosition() : 0);
        }
        // False, so the caller tries again after the new rows are laid out.
        return false;
    }

    private static void collect(View view, List<String> texts) {
        // Invisible and gone views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Parents come before their children, so the texts follow the layout's depth-first order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static boolean hasText(View view, String text) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        // isShown also requires every ancestor to be visible, so a row outside the shown hierarchy
        // never matches.
        return view.isShown() && texts.contains(text);
    }

    /** The list header's interstitial ad shows over the list; its close button slides it away. */
    private void closeAd() {
        // The ad counts as shown only once its web content is visible; its close button must bring
        // back the list screen within 5000 ms.
        assertTrue("ad", host.runUntil(() -> host.current() instanceof AdActivity && visible(R.id.webcontent), 20000));
        host.current().findViewById(R.id.close).performClick();
        assertTrue("ad closed", host.runUntil(() -> host.current() instanceof PlaylistActivity, 5000));
    }

    private String page(String name) {
        // English pages only, matching the language that startRadio picks.
        return "https://ws.radio-service.example/page.php?p=" + name + "&lang=eng";
    }

    @Test
    public void recentlyPlayedPagesAndOpensSongsAndAd() {
        startRadio();
        barButton("playlist").performClick();
        closeAd();
        // Three songs of five texts each (title, artist, album, age and length), then the footer's
        // Load more.
        assertEquals(Arrays.asList("Camino del Sol", "Los Hermanos Vega", "Camino", "4 min ago", "3:41", "Luna de Agosto", "Los Hermanos Vega",
                "Camino", "8 min ago", "4:02", "Ritmo del Mar", "Orquesta Caribe Azul", "Marea", "12 min ago", "4:30", "Load more"), rows());

        // The footer is attached only once the list is scrolled to its end, so the more button can
        // then be found and clicked.
        list().setSelection(list().getCount() - 1);
        assertTrue("more", host.runUntil(() -> more() != null && more().isShown() && more().performClick(), 5000));
        assertTrue("next page", host.runUntil(() -> rows().contains("Ciudad de Noche"), 20000));
        // Still on PlaylistActivity: loading the second page opened no second ad.
        assertTrue("the ad shows on the first page only", host.current() instanceof PlaylistActivity);
        assertTrue(web.requests().contains("/ws/getRecentlyPlayed.php?sid=1021&page=1&lang=eng"));
        List<String> rows = rows();
        // Each song gives five texts, so indexes 0, 5 and so on up to 25 are the six titles; 6 × 5
        // = 30, and the hidden footer and the ad row add no text.
        assertEquals(Arrays.asList("Camino del Sol", "Luna de Agosto", "Ritmo del Mar", "Corazón Eléctrico", "Baila Conmigo Hoy", "Ciudad de Noche"),
                Arrays.asList(rows.get(0), rows.get(5), rows.get(10), rows.get(15), rows.get(20), rows.get(25)));
        assertEquals("only the ad's banner follows", 30, rows.size());
        // The footer stays in the list but hidden once no page follows.
        assertFalse("no more pages", more().isShown());

        assertTrue(host.runUntil(() -> clickRow("Corazón Eléctrico"), 5000));
        assertTrue("song info", host.runUntil(() -> host.top() instanceof SongInfoMasterActivity
                && host.visibleTexts().containsAll(Arrays.asList("Corazón Eléctrico", "Marina Lux", "Neón", "Year: 2014")), 20000));
        host.back();
        assertTrue(host.runUntil(() -> host.top() instanceof PlaylistActivity, 5000));
        ListView list = list();
        // The ad row is second to last, just above the footer, so scrolling there makes it the
        // second-to-last child.
        list.setSelection(list.getCount() - 2);
        assertTrue("ad row", host.runUntil(() -> {
            View row = list.getChildAt(list.getChildCount() - 2);
            // The click goes only to a row whose ad layout is shown; its id is passed as 0.
            return row != null && row.findViewById(R.id.ad_layout).isShown() && list.performItemClick(row, list.getCount() - 2, 0);
        }, 5000));
        assertTrue(host.runUntil(() -> host.top() instanceof WebContentActivity, 5000));
        // The ad row opens the sponsor page inside the app's web view.
        assertEquals(page("sponsor"), shadowOf((WebView) host.top().findViewById(R.id.content)).getLastLoadedUrl());
    }

    private String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    private int position() {
        // The newest player's position in ms, as ShadowMediaPlayer tracks it.
        return players.get(players.size() - 1).getCurrentPositionRaw();
    }

    /** Holds the rewind or forward button until the shown time moves once, then lets go. */
    private void hold(int id) {
        View button = host.current().findViewById(id);
        String before = text(R.id.current_time);
        // Down and up at (5, 5) in the button's coordinates; a change in the shown time is the
        // sign that the hold has taken effect.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue("counting", host.runUntil(() -> !text(R.id.current_time).equals(before), 3000));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void podcastEpisodePlaysPausesSeeksAndShares() {
        startRadio();
        barButton("podcasts").performClick();
        closeAd();
        assertTrue(rows().containsAll(Arrays.asList("Mornings with Uno", "Carla Ríos", "3 episodes", "Sports Today")));
        assertTrue(host.runUntil(() -> clickRow("Mornings with Uno"), 5000));
        assertTrue("episodes", host.runUntil(() -> host.current() instanceof PlaylistActivity
                && rows().containsAll(Arrays.asList("Interview with Marina Lux", "2024-05-03", "Listeners' requests")), 20000));
        // The episode list's header shows the podcast's name.
        assertEquals("Mornings with Uno", ((TextView) list().findViewById(R.id.text)).getText().toString());
        assertTrue(host.runUntil(() -> clickRow("Interview with Marina Lux"), 5000));
        assertTrue("player", host.runUntil(() -> host.current() instanceof PodcastActivity
                && host.current().findViewById(R.id.play_button_image).isEnabled(), 10000));
        assertEquals("Mornings with Uno", text(R.id.title));
        assertEquals("2024-05-03", text(R.id.line2));

        host.current().findViewById(R.id.play_button_image).performClick();
        // 5:00 is the 300000 ms declared for every stream.
        assertTrue("playing", host.runUntil(() -> visible(R.id.stop_button_image) && text(R.id.length_time).equals("5:00"), 10000));
        assertEquals(DataSource.toDataSource("http://ws.radio-service.example/stream/station.mp3?ep=e11"), players.get(0).getDataSource());
        // Stop pauses the same player instead of releasing it, and play resumes it, so it is still
        // players.get(0).
        host.current().findViewById(R.id.stop_button_image).performClick();
        assertTrue(visible(R.id.play_button_image));
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        host.current().findViewById(R.id.play_button_image).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        SeekBar seekBar = host.current().findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Dragging to 200000 ms, past the 150000 ms buffered, ends at 150000; the range up to
        // 151000 allows for the player moving on.
        seekBar.setProgress(200000);
        drag.onStopTrackingTouch(seekBar);
        assertTrue("seek up to the buffered 2:30", host.runUntil(() -> position() >= 150000 && position() < 151000, 2000));
        hold(R.id.rewind);
        // Rewind steps back 30 s: 150000 − 30000 = 120000, with up to 5 s of play on top.
        assertTrue("-30 s", host.runUntil(() -> position() >= 120000 && position() < 125000, 2000));
        hold(R.id.forward);
        // Forward adds 30 s but again stops at the buffered 150000.
        assertTrue("+30 s, up to the buffered 2:30", host.runUntil(() -> position() >= 150000 && position() < 151000, 2000));

        // Completion resets the screen: play is shown, the time reads 0:00 and no length is shown.
        players.get(0).invokeCompletionListener();
        assertTrue("episode ended", host.runUntil(() -> visible(R.id.play_button_image) && text(R.id.current_time).equals("0:00")
                && text(R.id.length_time).isEmpty(), 5000));

        host.current().findViewById(R.id.share_button).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ShareCodeActivity, 5000));
        // The shared name joins the podcast and episode titles with " : ", followed by the
        // episode's date.
        assertEquals("Mornings with Uno : Interview with Marina Lux 2024-05-03", host.current().getIntent().getStringExtra("track_name_parameter"));
    }

    private String videoUri() {
        return shadowOf((VideoView) host.top().findViewById(R.id.video_view)).getVideoURIString();
    }

    @Test
    public void videoPlaysPrerollThenVideoAfterTheAdsPage() {
        startRadio();
        barButton("videos").performClick();
        assertTrue("ad", host.runUntil(() -> host.current() instanceof AdActivity && visible(R.id.webcontent), 20000));
        // Tapping the ad's content opens the sponsor page over it; closing that page goes back to
        // the ad, which closeAd then closes.
        host.current().findViewById(R.id.content).performClick();
        assertTrue("ad's page", host.runUntil(() -> host.top() instanceof WebContentActivity, 5000));
        assertEquals(page("sponsor"), shadowOf((WebView) host.top().findViewById(R.id.content)).getLastLoadedUrl());
        host.top().findViewById(R.id.close).performClick();
        closeAd();

        assertTrue(rows().containsAll(Arrays.asList("Marina Lux live", "Studio session", "2024-05-03", "Behind the scenes")));
        assertTrue(host.runUntil(() -> clickRow("Marina Lux live"), 5000));
        assertTrue("preroll", host.runUntil(() -> host.top() instanceof VideoPodcastActivity, 5000));
        // The preroll plays first, with its label and share button shown.
        assertEquals("http://ws.radio-service.example/stream/clip.mp4?preroll=pr1", videoUri());
        assertTrue(visible(R.id.label) && visible(R.id.share));
        // Share on the preroll sends its click-through page outside the app; host.external
        // collects such intents, and the last one is checked.
        host.top().findViewById(R.id.share).performClick();
        host.run(100);
        Intent clickThrough = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, clickThrough.getAction());
        assertEquals(page("sponsor"), clickThrough.getDataString());

        // Finishing the preroll switches the same view to the chosen video and hides the preroll's
        // label and share button.
        shadowOf((VideoView) host.top().findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        assertEquals("http://ws.radio-service.example/stream/clip.mp4?v=v1", videoUri());
        assertFalse(visible(R.id.label) || visible(R.id.share));
    }

    @Test
    public void stationWithoutVideosSaysSoAndGoesBack() {
        RadioActivity radio = startRadio();
        // as the bar's videos button opens the list, for a station whose list has no videos
        radio.startActivity(new Intent(radio, PlaylistActivity.class).putExtra("contentId", 1025)
                .putExtra("contentUrl", "https://ws.radio-service.example/ws/getVideos.php?sid=1032"));
        // An empty video list shows a message dialog instead of rows.
        assertTrue("message", host.runUntil(() -> shows("No videos are available."), 20000));
        // The request gains the chosen language.
        assertTrue(web.requests().contains("/ws/getVideos.php?sid=1032&lang=eng"));
        assertFalse("no ad over an empty list", host.current() instanceof AdActivity);
        // The dialog's positive button closes it and leaves the list screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue("back to the radio", host.runUntil(() -> host.top() instanceof RadioActivity, 5000));
    }

    @Test
    public void songInfoShowsTheSongPlaysItsSampleAndLyrics() {
        RadioActivity radio = startRadio();
        // as a tap on the slider's song cell opens it
        radio.startActivity(new Intent(radio, SongInfoMasterActivity.class).putExtra("contentName", "Camino del Sol")
                .putExtra("contentUrl", "https://ws.radio-service.example/ws/getSongInfoMaster.php?song_id=s1&sid=1021"));
        // The progress bar hiding marks the song info as loaded.
        assertTrue("song info", host.runUntil(() -> host.top() instanceof SongInfoMasterActivity && !visible(R.id.progress_bar), 20000));
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Camino del Sol", "Los Hermanos Vega", "Camino", "Year: 2011",
                "Label: Sierra Records", "Length: 3:41", "1. Camino del Sol", "4. Adiós Valle")));

        host.current().findViewById(R.id.sample).performClick();
        assertTrue("sample plays", host.runUntil(() -> visible(R.id.stop_sample), 10000));
        // The sample plays through the first MediaPlayer created in this test.
        assertEquals(DataSource.toDataSource("http://ws.radio-service.example/stream/station.mp3?song_id=s1"), players.get(0).getDataSource());
        host.current().findViewById(R.id.stop_sample).performClick();
        assertTrue("sample stops", host.runUntil(() -> visible(R.id.sample), 5000));

        host.current().findViewById(R.id.buy).performClick();
        host.run(100);
        // Buy leaves the app with a page for the song.
        assertEquals("https://ws.radio-service.example/page.php?p=buy&song_id=s1", host.external.get(host.external.size() - 1).getDataString());

        host.current().findViewById(R.id.lyrics).performClick();
        assertTrue("lyrics", host.runUntil(() -> host.current() instanceof LyricsActivity
                && shadowOf((WebView) host.current().findViewById(R.id.content)).getLastLoadData() != null, 20000));
        // Lyrics arrive as HTML data loaded into the web view, not as a URL, with line breaks
        // written as <br/>.
        assertTrue(shadowOf((WebView) host.current().findViewById(R.id.content)).getLastLoadData().data
                .contains("Por el camino del sol<br/>vuelvo a casa otra vez"));
        host.current().findViewById(R.id.back).performClick();
        assertTrue("lyrics slide away", host.runUntil(() -> host.current() instanceof SongInfoMasterActivity, 5000));
    }

    @Test
    public void webPageLoadsAndSharesByMailOrBrowser() {
        RadioActivity radio = startRadio();
        barButton("help").performClick();
        assertTrue("help", host.runUntil(() -> host.top() instanceof WebContentActivity, 5000));
        // Help's URL carries the station id and the language.
        assertEquals("https://ws.radio-service.example/page.php?p=help&sid=1021&lang=eng",
                shadowOf((WebView) host.top().findViewById(R.id.content)).getLastLoadedUrl());
        assertFalse("no share for help", visible(R.id.share));
        host.top().findViewById(R.id.close).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof RadioActivity, 5000));

        // as a tap on the slider's web cell opens it
        radio.startActivity(new Intent(radio, WebContentActivity.class).putExtra("content_url", page("sponsor"))
                .putExtra("content_url_share", true).putExtra("show_email_link", true));
        assertTrue(host.runUntil(() -> host.top() instanceof WebContentActivity, 5000));
        // Share offers a dialog with mail and browser entries.
        host.top().findViewById(R.id.share).performClick();
        assertTrue(shows("Email") && shows("Open in browser"));
        ShadowDialog.getLatestDialog().findViewById(R.id.email).performClick();
        host.run(100);
        // Mail goes out as a chooser whose EXTRA_INTENT is an ACTION_SEND with the page's address
        // as its text.
        Intent chooser = host.external.get(host.external.size() - 1);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(page("sponsor"), mail.getStringExtra(Intent.EXTRA_TEXT));
        host.top().findViewById(R.id.share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.browser).performClick();
        host.run(100);
        Intent browser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page("sponsor"), browser.getDataString());

        // the page's links, as the device's web view hands them over: rtsp videos play in the video player
        WebView webView = host.top().findViewById(R.id.content);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // False leaves the link to the web view: ordinary pages and rtsp links to audio stay
        // there.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://ws.radio-service.example/page.php?p=help"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "rtsp://ws.radio-service.example/stream/station.mp3"));
        // An rtsp link to an MP4, here written in capitals, is taken over and opens the video
        // player without a preroll.
        assertTrue(client.shouldOverrideUrlLoading(webView, "rtsp://ws.radio-service.example/stream/CLIP.MP4"));
        assertTrue(host.runUntil(() -> host.top() instanceof VideoPodcastActivity, 5000));
        assertEquals("rtsp://ws.radio-service.example/stream/CLIP.MP4", videoUri());
        assertFalse("no preroll", visible(R.id.label));
    }

    /** Taps the preference whose title shows the text. */
    private boolean clickPreference(String title) {
        // Only the preference rows currently laid out are searched; the result is false when none
        // of them shows the title.
        ListView list = ((PreferenceActivity) host.top()).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), title)) {
                int position = list.getFirstVisiblePosition() + i;
                return list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /** Picks the entry of the shown list dialog. */
    private void pick(String entry) {
        // The first run lets the dialog appear, and the second at the end lets the pick take
        // effect.
        host.run(100);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are compared whole, through toString, and every matching entry is clicked.
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        host.run(100);
    }

    @Test
    public void settingsChangeLanguageAudioModeAndLocation() {
        startRadio();
        barButton("settings").performClick();
        // Clicking inside the wait retries until the settings rows are laid out.
        assertTrue("settings", host.runUntil(() -> host.top() instanceof SettingsActivity && clickPreference("Language"), 5000));
        pick("Español");
        assertTrue(clickPreference("Audio quality"));
        pick("High quality");
        assertTrue(clickPreference("Use my location"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.top());
        // Español is stored as spa and High quality as audio_mode 1.
        assertEquals("spa", preferences.getString("language", null));
        assertEquals("1", preferences.getString("audio_mode", null));
        assertEquals(Boolean.TRUE, Kernel.get().getGPSEnabled());

        host.back();
        // Back on the radio screen, the interface and its next request use Spanish, and no dialog
        // is left showing.
        assertTrue("radio in Spanish", host.runUntil(() -> host.top() instanceof RadioActivity && shows("Al aire")
                && web.requests().contains("/ws/getNavCntrl.php?sid=1021&lang=spa") && !ShadowDialog.getLatestDialog().isShowing(), 10000));
    }

    @Test
    public void pausedEpisodeStoppedElsewherePlaysAnew() {
        startRadio();
        barButton("podcasts").performClick();
        closeAd();
        assertTrue(host.runUntil(() -> clickRow("Mornings with Uno"), 5000));
        assertTrue("episodes", host.runUntil(() -> host.current() instanceof PlaylistActivity && clickRow("Interview with Marina Lux"), 20000));
        assertTrue("player", host.runUntil(() -> host.current() instanceof PodcastActivity
                && host.current().findViewById(R.id.play_button_image).isEnabled(), 10000));
        host.current().findViewById(R.id.play_button_image).performClick();
        assertTrue("playing", host.runUntil(() -> visible(R.id.stop_button_image) && text(R.id.length_time).equals("5:00"), 10000));
        host.current().findViewById(R.id.stop_button_image).performClick();
        // while paused, another player takes the media service over
        Kernel.get().getMediaServiceAccessor().stopNative();
        // Losing the service clears the length shown.
        assertTrue("stopped", host.runUntil(() -> text(R.id.length_time).isEmpty(), 5000));
        host.current().findViewById(R.id.play_button_image).performClick();
        // Play then creates a second player and starts it, instead of resuming the first.
        assertTrue("plays from the start", host.runUntil(() -> players.size() == 2
                && players.get(1).getState() == ShadowMediaPlayer.State.STARTED && visible(R.id.stop_button_image), 10000));
    }
}
