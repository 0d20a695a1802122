package com.renrelio.twipster;

import android.os.Bundle;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Marca como favorito el tweet del extra "idStatus".
 */
public class EnviaFV extends EnviaTwitter {

    @Override
    void envia(Twitter twitter, Bundle extras) throws TwitterException {
        // idStatus comes as text. A missing or non-numeric value throws NumberFormatException, not
        // TwitterException.
        twitter.createFavorite(Long.parseLong(extras.getString("idStatus")));
    }
}
