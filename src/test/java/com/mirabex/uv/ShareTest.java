/*
 * Drives the running app through its sharing and account screens with Robolectric, using the host
 * and web stub that AppTest supplies. Each test waits on host.runUntil for a screen or a state
 * before it acts, so the taps follow the order a user would see. The tests share three steps:
 * openShare reopens the share screen before every action, openLogin reaches the sign-in form from
 * a first run, and signUp fills and submits the form. A test that stops the web stub restarts it
 * in a finally block, so later steps and tests find it running.
 */
package com.mirabex.uv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.facebook.android.R;
import com.mirabex.host.AppTest;
import com.mirabex.twitter.TwitterActivity;
import com.mirabex.uv.controller.Kernel;
import com.twitter.TwitterService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import standin.WebService;

public class ShareTest extends AppTest {

    /**
     * Passed to the details screen as contentName, and every expected share text is built from it,
     * so changing it changes all the expected strings.
     */
    private static final String TRACK = "Interview with Marina Lux";

    @Test
    public void shareScreenMailsPostsAndTweetsTheTrack() {
        // the app has started: its media service is bound
        Kernel.init(RuntimeEnvironment.getApplication());
        // The details screen is launched only after the media service reports ready, which is the
        // started state the comment above describes.
        assertTrue(host.runUntil(() -> Kernel.get().getMediaServiceAccessor().isReady(), 10000));
        // a podcast episode's details, opened as the podcast list opens them
        Intent details = new Intent().putExtra("contentUrl", "https://ws.radio-service.example/ws/getPodcastDetails.php?episode_id=e11")
                .putExtra("contentName", TRACK).putExtra("contentImageUrl", "https://ws.radio-service.example/img/podcast_p1.png?v=1");
        // host.launch starts the screen with these extras and returns the instance, so later waits
        // can compare host.current() and host.top() against it.
        PodcastDetailsActivity podcast = host.launch(PodcastDetailsActivity.class, details);

        // The share screen is reopened for each channel because each action ends back on the
        // details screen, as the waits that follow check.
        openShare(podcast).findViewById(R.id.Mail).performClick();
        // Passes only once the share screen has gone and an outside intent has been recorded in
        // host.external.
        assertTrue(host.runUntil(() -> host.current() == podcast && !host.external.isEmpty(), 5000));
        Intent chooser = host.external.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as its EXTRA_INTENT, and the mail text is on that
        // inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("I am listening to " + TRACK + " on the radio.", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // Cleared first so the assertions below can only see the dialog this click opens, not one
        // left by an earlier step.
        Facebook.lastDialogAction = null;
        openShare(podcast).findViewById(R.id.Facebook).performClick();
        assertEquals("feed", Facebook.lastDialogAction);
        assertEquals("I am listening to " + TRACK + " on the radio.", Facebook.lastDialogParameters.getString("description"));
        // The details screen must be current again before the next openShare, because openShare
        // clicks its share button.
        assertTrue(host.runUntil(() -> host.current() == podcast, 5000));

        openShare(podcast).findViewById(R.id.Twitter).performClick();
        // Waits for the text container to show, not just for the activity, because the tweet field
        // is read straight after.
        assertTrue(host.runUntil(() -> host.top() instanceof TwitterActivity
                && host.top().findViewById(R.id.text_container).isShown(), 10000));
        EditText tweet = (EditText) host.top().findViewById(R.id.text);
        assertEquals("I'm listening to " + TRACK, tweet.getText().toString());
        // longer than a tweet may be: not sent, the screen stays
        tweet.append(new String(new char[140]).replace('\0', '!'));
        tweet.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(host.runUntil(() -> "Your tweet could not be sent.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(host.top() instanceof TwitterActivity);
        // Restoring the prefilled text gives a tweet within the limit, which closes the screen and
        // returns to the podcast.
        tweet.setText("I'm listening to " + TRACK);
        tweet.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(host.runUntil(() -> host.top() == podcast, 10000));
        assertEquals("Your tweet was sent.", ShadowToast.getTextOfLatestToast());
        // Checking the posted list confirms that the text reached the service, not just that the
        // success toast appeared.
        assertTrue(TwitterService.getPosted().contains("I'm listening to " + TRACK));
    }

    /** Taps the details screen's share button and waits for the share screen to slide in. */
    private Activity openShare(PodcastDetailsActivity details) {
        details.findViewById(R.id.share).performClick();
        // Waiting for R.id.content to be visible waits out the slide-in, so the returned screen's
        // buttons are laid out before a click.
        assertTrue(host.runUntil(() -> host.current() instanceof ShareCodeActivity && visible(R.id.content), 5000));
        return host.current();
    }

    @Test
    public void forgotPasswordOpensFromLoginAndClosesWithBack() {
        PlaylistActivity playlist = openLogin();
        host.current().findViewById(R.id.forgot_password).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ForgotPasswordActivity, 5000));
        assertTrue(shows("Forgot your password?"));
        host.back();
        // Back closes only the forgot-password screen: top is the playlist again, while current is
        // still the sign-in form it hosts.
        assertTrue(host.runUntil(() -> host.top() == playlist && host.current() instanceof LoginActivity, 5000));
    }

    /** Starts the app on a first run and opens the sign-in form over the favorites. */
    private PlaylistActivity openLogin() {
        // first run: the language picker, then the station list
        launchApp();
        // The picker counts as shown only once the splash base has gone, so the English button can
        // be tapped.
        assertTrue(host.runUntil(() -> host.current() instanceof SplashActivity && visible(R.id.language_root)
                && !visible(R.id.splash_base), 30000));
        host.current().findViewById(R.id.english).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ChannelMain
                && ((ListView) host.current().findViewById(R.id.list)).getCount() > 0, 30000));
        // the right half of the favorites tab
        View favorites = host.current().findViewById(R.id.favorites);
        // A single down event at three quarters of the tab's width and one pixel from its top; a
        // 400 px wide tab is hit at x = 300, y = 1. No up event follows.
        favorites.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, favorites.getMeasuredWidth() * 3 / 4f, 1, 0));
        assertTrue(host.runUntil(() -> host.top() instanceof PlaylistActivity, 5000));
        PlaylistActivity playlist = (PlaylistActivity) host.top();
        // as the my-teams tab does when no one is signed in
        playlist.launchActivity(PlaylistActivity.LOGIN_ACTIVITY_ID, new Intent(playlist, LoginActivity.class));
        assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 5000));
        return playlist;
    }

    @Test
    public void podcastDetailsLeftBeforeAFailedAnswerShowNoDialog() throws IOException {
        Kernel.init(RuntimeEnvironment.getApplication());
        assertTrue(host.runUntil(() -> Kernel.get().getMediaServiceAccessor().isReady(), 10000));
        // a details server that stays silent until the user has left, then drops the connection
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 lets the system choose a free port. With a backlog of 1 and no accept call,
            // the request can connect but never gets an answer.
            Intent details = new Intent().putExtra("contentUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/ws/getPodcastDetails.php?episode_id=e11")
                    .putExtra("contentName", TRACK);
            // Back is pressed while the request is still pending, and host.closed() confirms the
            // details screen has gone before the socket closes.
            host.launch(PodcastDetailsActivity.class, details).findViewById(R.id.playlist_backButton).performClick();
            assertTrue(host.runUntil(() -> host.closed(), 5000));
        }
        // Leaving the try block closed the socket, so the pending request now fails. One second
        // gives that failure time to reach the left screen, which must show no dialog.
        host.run(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signUpNeedsABirthYearStopsWhenLeftAndOpensTeamEditing() throws IOException {
        PlaylistActivity playlist = openLogin();
        // no birth year: the age rule refuses it and nothing is sent
        signUp("");
        assertTrue(shows(host.top().getString(R.string.myteams_under_18_message)));
        // web.requests() is the stub's request log; no /register entry shows that the refused form
        // sent nothing.
        assertFalse(web.requests().toString().contains("/register"));
        // Dismissed so that the next signUp finds the form still on top and reuses it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // the network fails and the user leaves the form: once the network is back, nothing is sent
        web.stop();
        try {
            // Submitted while the stub is down, then the form is left before any answer comes
            // back.
            signUp("1990");
            host.top().findViewById(R.id.new_user_backButton).performClick();
            assertTrue(host.runUntil(() -> host.top() == playlist, 5000));
        } finally {
            // Restarted in finally from the same keystore file, so a failing step above still
            // leaves a running stub.
            web = WebService.start(new File("target/stub.p12"));
        }
        // Three seconds give a late send time to reach the new stub, whose log must stay empty.
        host.run(3000);
        assertTrue(web.requests().isEmpty());
        // signed up: the sign-in form gives way to the team editing screen and its Delete button
        Activity form = signUp("1990");
        assertTrue(host.runUntil(() -> host.top() == playlist, 10000));
        // a device hands the form's result to the hosted sign-in screen that asked for it
        ((LoginActivity) host.current()).onActivityResult(111111, shadowOf(form).getResultCode(), null);
        // The extra defaults to 0 when missing, so the wait keeps polling until a screen carrying
        // contentId 1019 is current and its root is visible.
        assertTrue(host.runUntil(() -> host.current() != null
                && host.current().getIntent().getIntExtra("contentId", 0) == 1019 && visible(R.id.root), 10000));
        assertTrue(visible(R.id.options_button));
        assertEquals(host.current().getString(R.string.myteams_delete_button), ((Button) host.current().findViewById(R.id.options_button)).getText().toString());
    }

    /** Fills the sign-up form with the given birth year and submits it. */
    private Activity signUp(String year) {
        // Opens the form only when it is not already on top, so a second call after a dismissed
        // dialog refills the same form.
        if (!(host.top() instanceof NewUserActivity)) {
            host.current().findViewById(R.id.new_user).performClick();
            assertTrue(host.runUntil(() -> host.top() instanceof NewUserActivity, 5000));
        }
        Activity form = host.top();
        ((EditText) form.findViewById(R.id.new_user_first_name_edit)).setText("Ana");
        ((EditText) form.findViewById(R.id.new_user_last_name_edit)).setText("Ruiz");
        ((EditText) form.findViewById(R.id.new_user_email_edit)).setText("ana@example.com");
        ((EditText) form.findViewById(R.id.new_user_password_edit)).setText("secret1");
        ((EditText) form.findViewById(R.id.new_user_birthday_month)).setText("5");
        ((EditText) form.findViewById(R.id.new_user_birthday_day)).setText("17");
        ((EditText) form.findViewById(R.id.new_user_birthday_year)).setText(year);
        form.findViewById(R.id.submit_button).performClick();
        // 100 ms lets the click's work begin; callers wait for the outcome themselves.
        host.run(100);
        return form;
    }
}
