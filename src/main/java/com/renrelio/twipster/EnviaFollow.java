package com.renrelio.twipster;

import android.os.Bundle;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Sigue o deja de seguir al usuario del extra "idUser". El "camino" es lo que el reloj sabia:
 * "NO" (no le sigue) le sigue, "SI" (ya le sigue) deja de seguirle.
 */
public class EnviaFollow extends EnviaTwitter {

    @Override
    void envia(Twitter twitter, Bundle extras) throws TwitterException {
        long idUser = Long.parseLong(extras.getString("idUser"));
        // Any camino other than "SI" follows. A missing camino throws NullPointerException.
        if (extras.getString("camino").equals("SI")) {
            twitter.destroyFriendship(idUser);
        } else {
            twitter.createFriendship(idUser);
        }
    }
}
