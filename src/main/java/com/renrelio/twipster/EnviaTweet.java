package com.renrelio.twipster;

import android.os.Bundle;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Publica el tweet dictado en el reloj (extra "Tweet").
 */
public class EnviaTweet extends EnviaTwitter {

    @Override
    void envia(Twitter twitter, Bundle extras) throws TwitterException {
        // The text is published as it came, with no length check here.
        twitter.updateStatus(extras.getString("Tweet"));
    }
}
