package com.renrelio.twipster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import servidor.ServidorTwitter;

/**
 * The phone's start under Robolectric, against the Twitter stand-in with the seed in stubs/:
 * mvn test -Dtest=InicioTelefono. Signs in as a user does (the browser's part done here).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InicioTelefono extends Ayuda {

    @Test
    public void inicio() throws Exception {
        ServidorTwitter twitter = twitter();
        MyActivity telefono = Robolectric.buildActivity(MyActivity.class).setup().get();
        // One shot before sign-in and one after the account's picture arrives.
        Pantalla.muestra(telefono, "telefono-inicio");
        telefono.findViewById(R.id.mBtnTwitter).performClick();
        navegador("aceptar");
        // Waits at most esperaFoto's 50 rounds and never fails, so the second shot may still lack
        // the picture.
        TwitterTest.esperaFoto(telefono);
        Pantalla.muestra(telefono, "telefono");
        twitter.para();
    }
}
