/*
 * Fills an editable field from a string template and the track name in the intent, and keeps a
 * counter of characters left out of 140. If Kernel holds no token when the screen opens, the field
 * is hidden behind a WebView showing the sign-in page while a background thread waits on
 * TwitterService.signIn. The result is stored in Kernel on the main thread. The keyboard's send
 * action posts the text with Kernel's token and secret on another thread and reports the outcome
 * through the handler, which makes all the view changes.
 */
package com.mirabex.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.uv.controller.Kernel;
import com.norvazo.utils.StringUtils;
import com.twitter.TwitterService;
import com.facebook.android.R;

/**
 * Tweets about the track passed under TRACK_NAME_PARAMETER. The tweet can be edited, with the
 * characters left shown; the user signs in first when no token is kept, and the tweet is sent
 * with the editor's send action.
 */
public class TwitterActivity extends Activity {

    public static final String TRACK_NAME_PARAMETER = "track_name_parameter";

    /**
     * Used only for the counter; longer text is neither cut nor blocked here.
     */
    public static final int MAX_TWEET_LENGTH = 140;

    /**
     * Created in onCreate on the main thread, so runnables posted from worker threads run there.
     */
    private Handler handler;

    /**
     * Kept in a field so the worker's result can dismiss it.
     */
    private ProgressDialog progressDialog;

    private EditText message;

    private TextView counter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter);
        handler = new Handler();

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        counter = (TextView) findViewById(R.id.counter);
        message = (EditText) findViewById(R.id.text);
        message.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the counter follows what is in the field.
                updateCounter();
            }
        });
        String trackName = getIntent().getStringExtra(TRACK_NAME_PARAMETER);
        message.setText(getString(R.string.twitter_message_template, trackName));
        updateCounter();
        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is handled; returning false leaves other actions to their
                // default behaviour.
                if (actionId != EditorInfo.IME_ACTION_SEND) {
                    return false;
                }
                send();
                return true;
            }
        });

        // Only a missing or empty token starts sign-in; a stored token is used as it is.
        if (StringUtils.isEmpty(Kernel.get().getOAuthToken())) {
            signIn();
        }
    }

    private void updateCounter() {
        // Can go negative; e.g. 150 characters shows -10.
        counter.setText(String.valueOf(MAX_TWEET_LENGTH - message.getText().length()));
    }

    /**
     * Shows the sign-in page in place of the tweet until the service hands back a token, which is
     * kept for the next tweets.
     */
    private void signIn() {
        final View textContainer = findViewById(R.id.text_container);
        final ViewGroup webViewContainer = (ViewGroup) findViewById(R.id.webview_container);
        // The tweet field stays hidden until the token arrives, so it can't be edited or sent
        // before then.
        textContainer.setVisibility(View.GONE);
        WebView webView = new WebView(this);
        webView.loadData(TwitterService.SIGN_IN_PAGE, "text/html", "utf-8");
        webViewContainer.addView(webView);
        webViewContainer.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                // Blocks this worker thread until signIn returns, keeping the main thread free.
                final TwitterService.AccessToken accessToken = TwitterService.signIn();
                handler.post(new Runnable() {
                    public void run() {
                        // Kernel is written on the main thread, the same thread that reads the
                        // token in send.
                        Kernel.get().setOAuthToken(accessToken.getToken());
                        Kernel.get().setOAuthTokenSecret(accessToken.getTokenSecret());
                        // Removing the WebView and showing the field again puts the screen back
                        // into tweet editing.
                        webViewContainer.removeAllViews();
                        webViewContainer.setVisibility(View.GONE);
                        textContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * Posts the tweet and says whether it was sent; the screen closes once it was.
     */
    private void send() {
        // Text and tokens are read on the main thread before the worker starts, so the worker
        // touches neither views nor Kernel.
        final String status = message.getText().toString();
        final String token = Kernel.get().getOAuthToken();
        final String tokenSecret = Kernel.get().getOAuthTokenSecret();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.twitter_please_wait), true);
        new Thread(new Runnable() {
            public void run() {
                // The network call runs off the main thread; only its boolean result crosses back.
                final boolean sent = TwitterService.post(token, tokenSecret, status);
                handler.post(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(TwitterActivity.this, sent ? R.string.tweet_sent : R.string.tweet_not_sent,
                                Toast.LENGTH_SHORT).show();
                        // On failure the screen stays open with the text, so the user can try
                        // again.
                        if (sent) {
                            finish();
                        }
                    }
                });
            }
        }).start();
    }
}
