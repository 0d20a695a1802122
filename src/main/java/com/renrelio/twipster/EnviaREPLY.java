package com.renrelio.twipster;

import android.os.Bundle;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Responde a un tweet. El extra "Tweet" llega como "@alias¨idStatus¨texto" y se publica
 * "@alias texto" en respuesta a idStatus.
 */
public class EnviaREPLY extends EnviaTwitter {

    @Override
    void envia(Twitter twitter, Bundle extras) throws TwitterException {
        // The limit of 3 keeps any ¨ inside the text in partes[2]. For example, "@ana¨11¨hola"
        // posts "@ana hola" as a reply to 11.
        String[] partes = extras.getString("Tweet").split("\u00A8", 3);
        StatusUpdate respuesta = new StatusUpdate(partes[0] + " " + partes[2]);
        respuesta.setInReplyToStatusId(Long.parseLong(partes[1]));
        twitter.updateStatus(respuesta);
    }
}
