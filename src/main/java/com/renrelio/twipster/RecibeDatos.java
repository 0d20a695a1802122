package com.renrelio.twipster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Runs on the watch and handles what the phone sends: the timeline ("SEND") opens Listado, a
 * search or the mentions ("SEARCH") open Busqueda, both with the XML bytes as extra "Status"; a
 * picture ("FOTO") is kept in Base64 in "mypre"/"imagen", where Detalle looks for it; "LOGIN"
 * (no Twitter session on the phone) opens the Error screen.
 */
public class RecibeDatos extends WearableListenerService {
    private static final String TAG = "TweetWear_Recibe";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(TAG, "onMessageReceived: " + messageEvent.getPath());

        // Paths are matched whole. Any other path is ignored.
        if (messageEvent.getPath().equals("SEND")) {
            Intent startIntent = new Intent(this, Listado.class);
            startIntent.putExtra("Status", messageEvent.getData());
            // A service has no task of its own, so starting an activity from here needs NEW_TASK.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);

        } else if (messageEvent.getPath().equals("SEARCH")) {
            Intent startIntent = new Intent(this, Busqueda.class);
            // Searches and mentions both arrive on this path and open the same screen.
            startIntent.putExtra("Status", messageEvent.getData());
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);

        } else if (messageEvent.getPath().equals("FOTO")) {
            SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Preferences hold no bytes, so the picture is kept as Base64 text. Each new picture
            // replaces the last.
            editor.putString("imagen", Base64.encodeToString(messageEvent.getData(), Base64.DEFAULT));
            editor.commit();

        } else if (messageEvent.getPath().equals("LOGIN")) {
            Intent startIntent = new Intent(this, Error.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        }
    }
}
