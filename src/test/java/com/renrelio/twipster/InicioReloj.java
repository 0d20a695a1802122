package com.renrelio.twipster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.OtroDispositivo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import servidor.ServidorTwitter;

/**
 * The watch's start under Robolectric, against the Twitter stand-in with the seed in stubs/:
 * mvn test -Dtest=InicioReloj. First signs in on the phone as a user does, then starts Entrada and
 * does the host's part: hands each message of the data layer to the other side's listener service
 * and builds the activity that the service starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-round")
public class InicioReloj extends Ayuda {

    @Test
    public void inicio() throws Exception {
        ServidorTwitter twitter = twitter();
        Robolectric.buildActivity(MyActivity.class).setup().get().findViewById(R.id.mBtnTwitter).performClick();
        // Sign-in must finish before Entrada starts, so that the phone's reply to the watch's
        // first request finds a stored token.
        navegador("aceptar");

        Activity pantalla = Robolectric.buildActivity(Entrada.class).setup().get();
        Service telefono = Robolectric.buildService(DataLayerListenerService.class).create().get();
        Service reloj = Robolectric.buildService(RecibeDatos.class).create().get();
        espera();
        // Handling one message can queue replies for the other side, so the queue is tested again
        // after each one until nothing is left.
        while (!OtroDispositivo.mensajes.isEmpty()) {
            MessageEvent m = OtroDispositivo.mensajes.remove(0);
            String camino = m.getPath();
            // "SEND", "LOGIN" and any message carrying data go to the watch. Data-less requests
            // such as "start" or "FOTO" plus a URL go to the phone.
            boolean alReloj = camino.equals("SEND") || camino.equals("LOGIN") || m.getData() != null;
            System.out.println((alReloj ? "phone -> watch: " : "watch -> phone: ") + camino);
            Service destino = alReloj ? reloj : telefono;
            destino.getClass().getMethod("onMessageReceived", MessageEvent.class).invoke(destino, m);
            // Only the first activity that the message starts is built. Reading it also removes it
            // from the shadow's queue.
            Intent abre = shadowOf(destino).getNextStartedActivity();
            if (abre != null) {
                try {
                    Activity a = Robolectric.buildActivity(Class.forName(abre.getComponent().getClassName())
                            .asSubclass(Activity.class), abre).setup().get();
                    if (alReloj) {
                        // Only watch-side screens replace pantalla, so the final shot shows the
                        // watch's last screen.
                        pantalla = a;
                    }
                } catch (Salida e) {
                    // A phone activity that ends its process throws Salida. The loop goes on with
                    // whatever was queued before it.
                    System.out.println("(the phone's " + abre.getComponent().getShortClassName() + " ended the process)");
                }
            }
            // Lets the work this message started run on, so that its replies are queued before the
            // loop tests the queue.
            espera();
        }
        Pantalla.muestra(pantalla, "reloj");
        twitter.para();
    }
}
