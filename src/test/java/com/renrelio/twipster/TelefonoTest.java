/*
 * Robolectric tests for the phone's jobs that work without Twitter, plus a run of every sender
 * with no device connected. They check that clearing the cache empties aliasImagenes, and that
 * DataLayerListenerService turns each watch path into the right Envia activity, with the rest of
 * the path as an extra. They also check the options menu. Started intents are popped from the
 * shadow queue, as in RelojTest, and the disconnected run checks that no message at all reaches
 * OtroDispositivo.mensajes.
 */
package com.renrelio.twipster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.OtroDispositivo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the phone that need no Twitter (4, 5, 15) and every sender with no device connected (16). */
@RunWith(RobolectricTestRunner.class)
public class TelefonoTest extends Ayuda {

    @Test
    public void limpiarLaCacheVaciaAliasImagenes() {
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(a);
        ContentValues fila = new ContentValues();
        fila.put("usuario", "ana");
        // " " is the value stored for an avatar that could not be downloaded; any row will do,
        // since the test only counts rows.
        fila.put("imagen", " ");
        db.getWritableDatabase().insert("aliasImagenes", null, fila);

        ViewGroup pantalla = (ViewGroup) a.findViewById(R.id.mBtnTwitter).getParent();
        // The clear button is found as the last child of the sign-in button's parent, so a change
        // to the layout's child order breaks this lookup.
        pantalla.getChildAt(pantalla.getChildCount() - 1).performClick();

        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "aliasImagenes"));
        assertEquals("Database is clean...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cadaCaminoDelRelojAbreSuActividadConSusExtras() {
        DataLayerListenerService s = Robolectric.buildService(DataLayerListenerService.class).create().get();
        // One service instance handles every path; the prefix picks the activity and the rest
        // becomes an extra. "TWEEThola" gives EnviaTweet with Tweet "hola", and "MENTION" gives an
        // empty Tweet.
        ruta(s, "start", EnviaDatos.class, null, null);
        ruta(s, "TWEEThola", EnviaTweet.class, "Tweet", "hola");
        ruta(s, "MENTION", EnviaMention.class, "Tweet", "");
        ruta(s, "REPLY@ana\u00A811\u00A8vale", EnviaREPLY.class, "Tweet", "@ana\u00A811\u00A8vale");
        ruta(s, "SEARCHgatos", EnviaSearch.class, "Busqueda", "gatos");
        ruta(s, "RETUIT11", EnviaRT.class, "idStatus", "11");
        ruta(s, "FV11", EnviaFV.class, "idStatus", "11");
        // A follow path is split into two extras: "FOLLOWSI42" gives camino "SI" and idUser "42".
        Intent follow = ruta(s, "FOLLOWSI42", EnviaFollow.class, "camino", "SI");
        assertEquals("42", follow.getStringExtra("idUser"));
        ruta(s, "FOTOhttp://127.0.0.1:9/p.png", MyActivity.class, null, null);
    }

    private static Intent ruta(DataLayerListenerService s, String camino, Class<?> clase, String extra, String valor) {
        // The data is null because only the path carries the request.
        s.onMessageReceived(new MessageEvent(camino, null));
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(clase.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        if (extra != null) {
            assertEquals(valor, i.getStringExtra(extra));
        }
        return i;
    }

    @Test
    public void elMenuTieneSettingsYLoAtiende() {
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        // RoboMenu is an in-memory menu, so the activity's own inflation fills it and the item can
        // be found by id.
        Menu menu = new RoboMenu(a);
        assertTrue(a.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void sinDispositivoConectadoNadieMandaNada() {
        // With conectado false, every sender below runs, and the final assertions check that none
        // of them queued a message and that DelayedTweet still finished after its countdown.
        OtroDispositivo.conectado = false;
        Robolectric.buildActivity(Entrada.class).setup();
        Activity tuit = Robolectric.buildActivity(DelayedTweet.class, new Intent().putExtra("spokenText", "hola")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Detalle d = Robolectric.buildActivity(Detalle.class, RelojTest.detalleDeLaFila(1)).setup().get();
        d.findViewById(R.id.btnRT).performClick();
        d.findViewById(R.id.btnFV).performClick();
        Intent perfil = new Intent().putExtra("Valores", RelojTest.detalleDeLaFila(0).getExtras());
        Robolectric.buildActivity(Profile.class, perfil).setup().get().findViewById(R.id.btnFollow).performClick();
        Robolectric.buildActivity(EnviaDatos.class).setup();
        DataLayerListenerService s = Robolectric.buildService(DataLayerListenerService.class).create().get();
        s.onMessageReceived(new MessageEvent("FOTOhttp://127.0.0.1:9/p.png", null));
        espera();
        assertTrue(OtroDispositivo.mensajes.isEmpty());
        assertTrue(tuit.isFinishing());
    }
}
