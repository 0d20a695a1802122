package com.renrelio.twipster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The phone's start under Robolectric: mvn test -Dtest=InicioTelefono */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InicioTelefono extends Ayuda {

    @Test
    public void inicio() throws Exception {
        MyActivity telefono = Robolectric.buildActivity(MyActivity.class).setup().get();
        espera();
        Pantalla.muestra(telefono, "telefono");
    }
}
