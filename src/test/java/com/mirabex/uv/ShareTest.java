package com.mirabex.uv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTest {

    private static final String TRACK = "Interview with Marina Lux";

    @Test
    public void shareScreenMailsPostsAndTweetsTheTrack() {
        // the app has started: its media service is bound
        Kernel.init(RuntimeEnvironment.getApplication());
        assertTrue(host.runUntil(() -> Kernel.get().getMediaServiceAccessor().isReady(), 10000));
        // a podcast episode's details, opened as the podcast list opens them
        Intent details = new Intent().putExtra("contentUrl", "https://ws.radio-service.example/ws/getPodcastDetails.php?episode_id=e11")
                .putExtra("contentName", TRACK).putExtra("contentImageUrl", "https://ws.radio-service.example/img/podcast_p1.png?v=1");
        PodcastDetailsActivity podcast = host.launch(PodcastDetailsActivity.class, details);

        openShare(podcast).findViewById(R.id.Mail).performClick();
        assertTrue(host.runUntil(() -> host.current() == podcast && !host.external.isEmpty(), 5000));
        Intent chooser = host.external.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("I am listening to " + TRACK + " on the radio.", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        Facebook.lastDialogAction = null;
        openShare(podcast).findViewById(R.id.Facebook).performClick();
        assertEquals("feed", Facebook.lastDialogAction);
        assertEquals("I am listening to " + TRACK + " on the radio.", Facebook.lastDialogParameters.getString("description"));
        assertTrue(host.runUntil(() -> host.current() == podcast, 5000));

        openShare(podcast).findViewById(R.id.Twitter).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof TwitterActivity
                && host.top().findViewById(R.id.text_container).isShown(), 10000));
        EditText tweet = (EditText) host.top().findViewById(R.id.text);
        assertEquals("I'm listening to " + TRACK, tweet.getText().toString());
        // longer than a tweet may be: not sent, the screen stays
        tweet.append(new String(new char[140]).replace('\0', '!'));
        tweet.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(host.runUntil(() -> "Your tweet could not be sent.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(host.top() instanceof TwitterActivity);
        tweet.setText("I'm listening to " + TRACK);
        tweet.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(host.runUntil(() -> host.top() == podcast, 10000));
        assertEquals("Your tweet was sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(TwitterService.getPosted().contains("I'm listening to " + TRACK));
    }

    /** Taps the details screen's share button and waits for the share screen to slide in. */
    private Activity openShare(PodcastDetailsActivity details) {
        details.findViewById(R.id.share).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ShareCodeActivity && visible(R.id.content), 5000));
        return host.current();
    }

    @Test
    public void forgotPasswordOpensFromLoginAndClosesWithBack() {
        // first run: the language picker, then the station list
        launchApp();
        assertTrue(host.runUntil(() -> host.current() instanceof SplashActivity && visible(R.id.language_root)
                && !visible(R.id.splash_base), 30000));
        host.current().findViewById(R.id.english).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ChannelMain
                && ((ListView) host.current().findViewById(R.id.list)).getCount() > 0, 30000));
        // the right half of the favorites tab
        View favorites = host.current().findViewById(R.id.favorites);
        favorites.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, favorites.getMeasuredWidth() * 3 / 4f, 1, 0));
        assertTrue(host.runUntil(() -> host.top() instanceof PlaylistActivity, 5000));
        PlaylistActivity playlist = (PlaylistActivity) host.top();
        // as the my-teams tab does when no one is signed in
        playlist.launchActivity(PlaylistActivity.LOGIN_ACTIVITY_ID, new Intent(playlist, LoginActivity.class));
        assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 5000));

        host.current().findViewById(R.id.forgot_password).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ForgotPasswordActivity, 5000));
        assertTrue(shows("Forgot your password?"));
        host.back();
        assertTrue(host.runUntil(() -> host.top() == playlist && host.current() instanceof LoginActivity, 5000));
    }
}
