/*
 * Unlike the real service, post accepts any non-empty token and secret, not only pairs that signIn
 * returned; accepted statuses go to one static list that every caller shares and nothing clears.
 */
package com.twitter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Twitter's sign-in (OAuth) and status update service, which can't be reached here.
 * Signing in always succeeds and hands back a fresh token and secret; a post is accepted and
 * recorded when it carries a token and a non-empty status of at most 140 characters.
 */
public class TwitterService {

    /** The longest status Twitter accepts. */
    public static final int MAX_STATUS_LENGTH = 140;

    /** What the sign-in page shows while the stand-in answers. */
    public static final String SIGN_IN_PAGE = "<html><body><p>Signing in to Twitter\u2026</p></body></html>";

    private static final List<String> posted = new ArrayList<String>();

    /** The token and secret a sign-in hands back. */
    public static class AccessToken {

        private final String token;

        private final String tokenSecret;

        public AccessToken(String token, String tokenSecret) {
            this.token = token;
            this.tokenSecret = tokenSecret;
        }

        public String getToken() {
            return token;
        }

        public String getTokenSecret() {
            return tokenSecret;
        }
    }

    public static AccessToken signIn() {
        return new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    /**
     * Posts status for the user the token belongs to. Returns whether it was posted.
     */
    public static synchronized boolean post(String token, String tokenSecret, String status) {
        if (token == null || token.length() == 0 || tokenSecret == null || tokenSecret.length() == 0
                || status == null || status.length() == 0 || status.length() > MAX_STATUS_LENGTH) {
            return false;
        }
        posted.add(status);
        return true;
    }

    /** The statuses posted so far, oldest first. */
    public static synchronized List<String> getPosted() {
        return new ArrayList<String>(posted);
    }
}
