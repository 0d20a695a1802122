package com.renrelio.twipster;

import android.TwitterApp;
import android.TwitterSession;
import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Base de las actividades sin pantalla que hacen una llamada a Twitter pedida por el reloj: con la
 * sesion guardada hace la llamada y termina; sin sesion termina sin hacer nada.
 */
public abstract class EnviaTwitter extends Activity {

    //Claves de Twitter
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY", CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //La llamada a Twitter se hace en este hilo, como en MyActivity
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // This lets the Twitter call run on the main thread. Without it, Android throws
        // NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(policy);
        // This instance is made only to read the stored session. Its constructor asks nothing of
        // Twitter.
        TwitterApp mTwitter = new TwitterApp(this, CONSUMER_KEY, CONSUMER_SECRET);

        //Comprueba si existe Token de autorizacion para twitter
        if (mTwitter.hasAccessToken()) {
            TwitterSession mSession = mTwitter.getSession();
            // This is not null here, because hasAccessToken was just true from the same stored
            // values.
            AccessToken mAccessToken = mSession.getAccessToken();

            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setDebugEnabled(true)
                    .setOAuthConsumerKey(CONSUMER_KEY)
                    .setOAuthConsumerSecret(CONSUMER_SECRET)
                    .setOAuthAccessToken(mAccessToken.getToken())
                    .setOAuthAccessTokenSecret(mAccessToken.getTokenSecret());
            Twitter twitter1 = new TwitterFactory(cb.build()).getInstance();

            try {
                envia(twitter1, getIntent().getExtras());
            } catch (TwitterException te) {
                // Twitter errors are only printed, and the activity still finishes.
                te.printStackTrace();
            }
        }
        // The activity finishes with or without a session.
        finish();
    }

    /**
     * La llamada a Twitter, con los extras que puso DataLayerListenerService.
     */
    abstract void envia(Twitter twitter, Bundle extras) throws TwitterException;
}
