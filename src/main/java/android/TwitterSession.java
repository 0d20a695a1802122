/*
 * Persists a twitter4j access token as two strings in a private preferences file and rebuilds it
 * on demand; TwitterApp reads it when constructed, writes it after sign-in and clears it on reset.
 */
package android;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Keeps the Twitter access token in the app's preferences, so the next start is still signed in.
 */
public class TwitterSession {
    private static final String SHARED = "Twitter_Preferences";
    private static final String TWEET_AUTH_KEY = "auth_key";
    private static final String TWEET_AUTH_SECRET_KEY = "auth_secret_key";

    private final SharedPreferences sharedPref;

    public TwitterSession(Context context) {
        sharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
    }

    /**
     * Token and secret are written in a single commit, which is synchronous, so both are stored
     * before this returns.
     */
    public void storeAccessToken(AccessToken accessToken) {
        sharedPref.edit()
                .putString(TWEET_AUTH_KEY, accessToken.getToken())
                .putString(TWEET_AUTH_SECRET_KEY, accessToken.getTokenSecret())
                .commit();
    }

    public void resetAccessToken() {
        sharedPref.edit().remove(TWEET_AUTH_KEY).remove(TWEET_AUTH_SECRET_KEY).commit();
    }

    /**
     * Null when no token is stored.
     */
    public AccessToken getAccessToken() {
        // A token is returned only when both strings are present; one without the other counts as
        // signed out.
        String token = sharedPref.getString(TWEET_AUTH_KEY, null);
        String tokenSecret = sharedPref.getString(TWEET_AUTH_SECRET_KEY, null);
        if (token != null && tokenSecret != null) {
            return new AccessToken(token, tokenSecret);
        }
        return null;
    }
}
