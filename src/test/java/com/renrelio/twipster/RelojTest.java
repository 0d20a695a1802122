/*
 * Robolectric tests for the watch's screens and its listener service, fed the XML of dosMensajes
 * as the "Status" extra. The tests check what each piece hands on next: the activity an intent
 * starts and its extras, the values stored in the "mypre" preferences, and the paths of the
 * messages sent to the other device as reported by caminos(). Helpers build an activity with the
 * XML, pop and check the next started intent, and fake a long press. The tests cover Entrada,
 * RecibeDatos, Listado, Busqueda, the Delayed confirmations, Detalle, Profile and Error.
 */
package com.renrelio.twipster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.OtroDispositivo;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs of the watch (17 to 25). */
@RunWith(RobolectricTestRunner.class)
public class RelojTest extends Ayuda {

    /**
     * Reads the same preferences file that the tests see the app write; it returns null for a
     * missing key, so a key that was never stored fails the equality assertion instead of
     * throwing.
     */
    static String pref(String clave) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mypre", Context.MODE_PRIVATE).getString(clave, null);
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity pops one intent from the queue, so back-to-back calls check starts in
     * the order they happened; when nothing was started it returns null and getComponent throws,
     * which fails the test.
     */
    static Intent siguiente(Activity a, Class<?> clase) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(clase.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * The XML goes in as a byte array under "Status", the key RecibeDatos also uses; setup() runs
     * create, start and resume, so the activity has parsed the XML by the time it is returned.
     */
    static <T extends Activity> T conStatus(Class<T> clase, byte[] xml) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), clase).putExtra("Status", xml);
        return Robolectric.buildActivity(clase, i).setup().get();
    }

    static void pulsaLargo(ListView lista) {
        // Calls the listener directly with a null view, position 0 and id 0, so no touch is
        // needed; the tests rely on each call toggling the panel, on or off, whatever the row.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
    }

    /** What Listado hands to Detalle when row i is tapped. */
    static Intent detalleDeLaFila(int fila) {
        // With dosMensajes, row 0 yields Ana's tweet with no picture and row 1 yields Carlos's
        // retweet with a picture URL, so callers choose the case by row.
        Listado l = conStatus(Listado.class, dosMensajes());
        shadowOf((ListView) l.findViewById(R.id.listView)).performItemClick(fila);
        return siguiente(l, Detalle.class);
    }

    @Test
    @Config(qualifiers = "round")
    public void entradaRedondaLoGuardaYPideElTimeline() {
        // The "round" qualifier makes the configuration report a round screen; Entrada stores "SI"
        // under "redondo", and once the background send has finished the only message is "start".
        Robolectric.buildActivity(Entrada.class).setup();
        espera();
        assertEquals("SI", pref("redondo"));
        assertEquals(List.of("start"), caminos());
    }

    @Test
    @Config(qualifiers = "notround")
    public void entradaCuadradaLoGuarda() {
        Robolectric.buildActivity(Entrada.class).setup();
        assertEquals("NO", pref("redondo"));
    }

    @Test
    public void recibeDatosLlevaCadaMensajeASuSitio() {
        // A single service instance takes all four messages, and each siguienteDe pops the intent
        // started by the message just before it, so the order of these steps matters.
        RecibeDatos servicio = Robolectric.buildService(RecibeDatos.class).create().get();
        byte[] xml = dosMensajes();
        servicio.onMessageReceived(new MessageEvent("SEND", xml));
        assertArrayEquals(xml, siguienteDe(servicio, Listado.class).getByteArrayExtra("Status"));
        servicio.onMessageReceived(new MessageEvent("SEARCH", xml));
        assertArrayEquals(xml, siguienteDe(servicio, Busqueda.class).getByteArrayExtra("Status"));
        servicio.onMessageReceived(new MessageEvent("LOGIN", null));
        siguienteDe(servicio, Error.class);
        // FOTO starts no activity; the bytes are stored in "imagen" as Base64 with the DEFAULT
        // flags, which end the text with a newline, so the expected value must be encoded with the
        // same flags.
        servicio.onMessageReceived(new MessageEvent("FOTO", new byte[]{1, 2, 3}));
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT), pref("imagen"));
    }

    private static Intent siguienteDe(RecibeDatos servicio, Class<?> clase) {
        Intent i = shadowOf(servicio).getNextStartedActivity();
        assertEquals(clase.getName(), i.getComponent().getClassName());
        // A service is not an activity context, so Android requires FLAG_ACTIVITY_NEW_TASK for the
        // start; without the flag the real platform throws.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return i;
    }

    @Test
    public void listadoMuestraUnaFilaPorMensajeYAbreElDetalle() {
        Listado l = conStatus(Listado.class, dosMensajes());
        ListView lista = l.findViewById(R.id.listView);
        assertEquals(2, lista.getAdapter().getCount());

        // A null convertView makes the adapter inflate a new row; the later call passes this row
        // back in for position 1, so every field checked there must be reset by the adapter, not
        // left over from row 0.
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("Ana", ((TextView) fila.findViewById(R.id.textNombre)).getText().toString());
        assertEquals("@ana", ((TextView) fila.findViewById(R.id.textNick)).getText().toString());
        assertEquals("Hola #twipster", ((TextView) fila.findViewById(R.id.txtContenido)).getText().toString().trim());
        assertEquals("", ((TextView) fila.findViewById(R.id.txtRT)).getText().toString());
        // Row 0 has no picture, so the picture marker is fully transparent; row 1 has one and
        // shows it at alpha 0.45.
        assertEquals(0f, fila.findViewById(R.id.img_Pic).getAlpha(), 0f);
        assertTrue(((ImageView) fila.findViewById(R.id.imageView1)).getDrawable() instanceof BitmapDrawable);

        fila = lista.getAdapter().getView(1, fila, lista);
        assertEquals("Retweeted by: Bea", ((TextView) fila.findViewById(R.id.txtRT)).getText().toString());
        assertTrue(fila.findViewById(R.id.linearLayout).getLayoutParams().height > 0);
        assertEquals(0.45f, fila.findViewById(R.id.img_Pic).getAlpha(), 0f);

        shadowOf(lista).performItemClick(1);
        Intent detalle = siguiente(l, Detalle.class);
        // The exact count of 15 extras means adding or dropping a value handed to Detalle breaks
        // this test.
        assertEquals(15, detalle.getExtras().size());
        assertEquals("Carlos", detalle.getStringExtra("Nombre"));
        assertEquals("http://127.0.0.1:9/p.png", detalle.getStringExtra("picture"));
        assertEquals("42", detalle.getStringExtra("idUser"));
    }

    @Test
    public void pulsacionLargaMuestraYEsconderElPanel() {
        Listado l = conStatus(Listado.class, dosMensajes());
        ListView lista = l.findViewById(R.id.listView);
        View panel = l.findViewById(R.id.panelBorrar);
        // The panel is hidden through alpha and disabled buttons, not through visibility, so the
        // checks read alpha and isEnabled.
        assertEquals(0f, panel.getAlpha(), 0f);
        assertFalse(l.findViewById(R.id.buttonMention).isEnabled());
        pulsaLargo(lista);
        assertEquals(1f, panel.getAlpha(), 0f);
        assertTrue(l.findViewById(R.id.buttonMention).isEnabled());
        pulsaLargo(lista);
        assertEquals(0f, panel.getAlpha(), 0f);
    }

    @Test
    public void panelDelListadoTuiteaBuscaYPideMenciones() {
        Listado l = conStatus(Listado.class, dosMensajes());
        ListView lista = l.findViewById(R.id.listView);

        pulsaLargo(lista);
        l.findViewById(R.id.buttonTweet).performClick();
        dicta(l, "hola mundo");
        // The dictated text reaches DelayedTweet unchanged under "spokenText"; each action closes
        // the panel, so every step opens it again first.
        assertEquals("hola mundo", siguiente(l, DelayedTweet.class).getStringExtra("spokenText"));

        pulsaLargo(lista);
        l.findViewById(R.id.buttonBuscar).performClick();
        dicta(l, "gatos");
        assertEquals("gatos", siguiente(l, DelayedSearch.class).getStringExtra("spokenText"));

        pulsaLargo(lista);
        l.findViewById(R.id.buttonMention).performClick();
        // The mention intent uses a key of three spaces and carries the text dictated for the
        // search just before it.
        assertEquals("gatos", siguiente(l, DelayedMention.class).getStringExtra("   "));

        pulsaLargo(lista);
        l.findViewById(R.id.buttonExit).performClick();
        // In Listado, Exit only hides the panel and disables its buttons again; the activity stays
        // open.
        assertEquals(0f, l.findViewById(R.id.panelBorrar).getAlpha(), 0f);
        assertFalse(l.findViewById(R.id.buttonTweet).isEnabled());
    }

    @Test
    public void textoQueNoEsXmlAbreElError() {
        // "LOGIN" as bytes is not XML, and both list screens answer it by starting Error.
        siguiente(conStatus(Listado.class, "LOGIN".getBytes()), Error.class);
        siguiente(conStatus(Busqueda.class, "LOGIN".getBytes()), Error.class);
    }

    @Test
    public void cadaConfirmacionMandaSuMensajeAlAcabarLaCuenta() {
        // Each call gives the extra key, the text and the expected path, which is the command
        // prefix followed by the text: "TWEET" and "hola" give "TWEEThola"; a mention has no text
        // and sends just "MENTION".
        confirma(DelayedTweet.class, "spokenText", "hola", "TWEEThola");
        confirma(DelayedSearch.class, "spokenText", "gatos", "SEARCHgatos");
        // The search confirmation also stores its text under "Busqueda", which the Busqueda screen
        // later shows as its header.
        assertEquals("gatos", pref("Busqueda"));
        confirma(DelayedReply.class, "spokenText", "@ana\u00A811\u00A8vale", "REPLY@ana\u00A811\u00A8vale");
        confirma(DelayedMention.class, "   ", null, "MENTION");
    }

    private void confirma(Class<? extends Activity> clase, String clave, String texto, String camino) {
        // Clearing first keeps messages from the previous confirmation out of the count.
        OtroDispositivo.mensajes.clear();
        Activity a = Robolectric.buildActivity(clase, new Intent().putExtra(clave, texto)).setup().get();
        espera();
        // Nothing is sent before the countdown; advancing the main looper's clock by 2 seconds
        // runs it out, and espera lets the send finish, leaving exactly one message and a
        // finishing activity.
        assertTrue(caminos().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        espera();
        assertEquals(List.of(camino), caminos());
        assertTrue(a.isFinishing());
    }

    @Test
    public void tocarLaCuentaAtrasCancelaElEnvio() {
        Activity a = Robolectric.buildActivity(DelayedTweet.class, new Intent().putExtra("spokenText", "hola")).setup().get();
        // Tapping the countdown cancels it; even 5 seconds later nothing has been sent, and the
        // activity still finishes.
        a.findViewById(R.id.delayed_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        espera();
        assertTrue(caminos().isEmpty());
        assertTrue(a.isFinishing());
    }

    @Test
    public void busquedaMuestraLoBuscadoSusFilasYSuPanel() {
        // commit() writes synchronously, so the value is in place before Busqueda reads it while
        // it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("mypre", 0).edit().putString("Busqueda", "gatos").commit();
        Busqueda b = conStatus(Busqueda.class, dosMensajes());
        assertEquals("SEARCH FOR: gatos", texto(b, R.id.textViewBusca));
        ListView lista = b.findViewById(R.id.listView);
        assertEquals(2, lista.getAdapter().getCount());
        shadowOf(lista).performItemClick(0);
        assertEquals("Ana", siguiente(b, Detalle.class).getStringExtra("Nombre"));

        pulsaLargo(lista);
        assertEquals(1f, b.findViewById(R.id.panelBorrar).getAlpha(), 0f);
        b.findViewById(R.id.buttonTweet).performClick();
        dicta(b, "hola");
        assertEquals("hola", siguiente(b, DelayedTweet.class).getStringExtra("spokenText"));

        pulsaLargo(lista);
        // Unlike Listado, Exit in Busqueda finishes the activity.
        b.findViewById(R.id.buttonExit).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void detallePideLaFotoAlMovilYLaMuestraCuandoLlega() {
        // Row 1 carries a picture URL, so opening Detalle sends "FOTO" followed by that URL to the
        // phone.
        Detalle d = Robolectric.buildActivity(Detalle.class, detalleDeLaFila(1)).setup().get();
        espera();
        assertEquals("Carlos", texto(d, R.id.txtNombre));
        assertEquals("@carlos", texto(d, R.id.txtAlias));
        assertEquals("Mira http://x.es", texto(d, R.id.txtTwitter).trim());
        assertEquals("3", texto(d, R.id.txtNumFav));
        assertEquals("2", texto(d, R.id.txtNumRT));
        assertEquals(List.of("FOTOhttp://127.0.0.1:9/p.png"), caminos());

        Bitmap foto = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        foto.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // The picture arrives through a separate RecibeDatos instance, and only after the main
        // looper's clock moves 1.5 seconds; a width of 30 shows that the bitmap sent here is the
        // one displayed.
        Robolectric.buildService(RecibeDatos.class).create().get().onMessageReceived(new MessageEvent("FOTO", baos.toByteArray()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Bitmap mostrada = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.imgPicture)).getDrawable()).getBitmap();
        assertEquals(30, mostrada.getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Robolectric's legacy decoding makes a bitmap of any bytes
    public void detalleDeUnTweetSinCara() {
        // " " is what the phone sends for an avatar that it could not download.
        Detalle d = Robolectric.buildActivity(Detalle.class, detalleDeLaFila(0).putExtra("Imagen", " ")).setup().get();
        // A " " avatar must not stop Detalle from opening; the name is the only thing checked.
        assertEquals("Ana", texto(d, R.id.txtNombre));
    }

    @Test
    public void detalleResponderRetuitearFavoritoYPerfil() {
        Detalle d = Robolectric.buildActivity(Detalle.class, detalleDeLaFila(0)).setup().get();
        espera();
        // Row 0 has no picture, so no FOTO message is sent.
        assertTrue("no picture, no request", caminos().isEmpty());

        d.findViewById(R.id.btnReply).performClick();
        dicta(d, "vale");
        // A reply joins "@" and the alias, the status id 11 and the dictated text, each separated
        // by U+00A8.
        assertEquals("@ana\u00A811\u00A8vale", siguiente(d, DelayedReply.class).getStringExtra("spokenText"));

        d.findViewById(R.id.btnRT).performClick();
        espera();
        d.findViewById(R.id.btnFV).performClick();
        espera();
        // Retweet and favourite send "RETUIT" and "FV" followed by the status id, in the order of
        // the clicks.
        assertEquals(List.of("RETUIT11", "FV11"), caminos());

        d.findViewById(R.id.imageButton).performClick();
        assertEquals("Ana", siguiente(d, Profile.class).getBundleExtra("Valores").getString("Nombre"));
    }

    @Test
    public void perfilMuestraElUsuarioYPideSeguirle() {
        // Profile reads its values from a Bundle under "Valores", the same extras Listado hands to
        // Detalle.
        Intent perfil = new Intent().putExtra("Valores", detalleDeLaFila(0).getExtras());
        Profile p = Robolectric.buildActivity(Profile.class, perfil).setup().get();
        assertEquals("Ana", texto(p, R.id.txtNombre));
        assertEquals("@ana", texto(p, R.id.txtAlias));
        assertEquals("Tweets: 5", texto(p, R.id.txtNumTweets));
        assertEquals("Following: 6", texto(p, R.id.txtNumFollow));
        assertEquals("Followers: 7", texto(p, R.id.txtNumFollowers));
        assertEquals("Sobre mi", texto(p, R.id.txtDescri));
        assertTrue(((ImageView) p.findViewById(R.id.imgPerfil)).getDrawable() instanceof BitmapDrawable);

        p.findViewById(R.id.btnFollow).performClick();
        espera();
        // The path is "FOLLOW", then the row's current follow flag, then the user id 42;
        // TwitterTest shows that "NO" makes the phone follow and "SI" unfollow.
        assertEquals(List.of("FOLLOWNO42"), caminos());
    }

    @Test
    public void errorMuestraQueHaFallado() {
        Error e = Robolectric.buildActivity(Error.class).setup().get();
        ViewGroup contenido = e.findViewById(android.R.id.content);
        // The Error screen is checked through the first child of android.R.id.content, which must
        // be a TextView showing R.string.error.
        assertEquals(e.getString(R.string.error), ((TextView) contenido.getChildAt(0)).getText().toString());
    }
}
