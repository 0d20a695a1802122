/*
 * Retweets the status named by the decimal id string in extra idStatus, using the client that
 * EnviaTwitter builds.
 */
package com.renrelio.twipster;

import android.os.Bundle;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Retuitea el tweet del extra "idStatus".
 */
public class EnviaRT extends EnviaTwitter {

    @Override
    void envia(Twitter twitter, Bundle extras) throws TwitterException {
        twitter.retweetStatus(Long.parseLong(extras.getString("idStatus")));
    }
}
