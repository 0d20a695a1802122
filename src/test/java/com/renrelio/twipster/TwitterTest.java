/*
 * Robolectric tests for the phone's jobs that talk to Twitter, run against a ServidorTwitter
 * started before each test and stopped after it. conSesion stores the seed account's token, pide
 * plays a watch request through DataLayerListenerService and runs the activity it starts, and
 * recibidos pops the next message and parses it as the watch would. Results are checked in the
 * messages queued for the watch, in the server's state (last tweet, counts, follows), and in
 * MyActivity's views. The static flags salio, caido and OtroDispositivo.conectado steer or record
 * the process ending, failed downloads and the watch connection.
 */
package com.renrelio.twipster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.TwitterSession;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.OtroDispositivo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorTwitter;
import twitter4j.auth.AccessToken;

/** Jobs of the phone that talk to Twitter (1-3, 6-14), against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends Ayuda {

    private ServidorTwitter servidor;

    @Before
    public void arrancaTwitter() throws Exception {
        servidor = twitter();
    }

    @After
    public void paraTwitter() {
        servidor.para();
    }

    /** The token that the seed's account was given, as a sign-in would have kept it. */
    static void conSesion() {
        // Storing the token lets MyActivity and the Envia activities act as signed in without
        // going through the browser sign-in.
        new TwitterSession(RuntimeEnvironment.getApplication()).storeAccessToken(new AccessToken("1001-semilla", "secreto-semilla"));
    }

    /** The watch asks for something: the phone's service routes it and the activity it starts runs. */
    static void pide(String camino) {
        // A fresh service is built for every request, and only the first activity it started is
        // run. If there is none, i is null and the next line throws.
        DataLayerListenerService s = Robolectric.buildService(DataLayerListenerService.class).create().get();
        s.onMessageReceived(new MessageEvent(camino, null));
        Intent i = shadowOf(s).getNextStartedActivity();
        try {
            Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
        } catch (Salida e) {
            salio = true;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        espera();
    }

    /** The Mensajes of the XML that the phone sent under camino, read as the watch reads them. */
    static List<Mensaje> recibidos(String camino) {
        // remove(0) takes the oldest message, so successive calls read messages in the order they
        // were sent; with none left it throws IndexOutOfBoundsException.
        MessageEvent m = OtroDispositivo.mensajes.remove(0);
        assertEquals(camino, m.getPath());
        if (camino.equals("SEND")) {
            // Parsing goes through the real Listado or Busqueda screens, so the tests compare
            // exactly what the watch would list; any path other than SEND is read as a search.
            return RelojTest.conStatus(Listado.class, m.getData()).arrayMensajes;
        }
        return RelojTest.conStatus(Busqueda.class, m.getData()).arrayMensajes;
    }

    static Bitmap foto(MyActivity a) {
        Drawable d = ((ImageView) a.findViewById(R.id.profilePicture_tw)).getDrawable();
        // Returns null when the view holds no bitmap drawable, which esperaFoto treats as not
        // loaded yet.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    static void esperaFoto(MyActivity a) {
        // Polls at most 50 rounds of espera and never fails on its own; tieneFoto or the next
        // assertion reports a picture that never came.
        for (int i = 0; i < 50 && foto(a) == null; i++) {
            espera();
        }
    }

    /** The stand-in's profile_image_url is the 48x48 "normal" picture. */
    static void tieneFoto(MyActivity a) {
        Bitmap foto = foto(a);
        assertNotNull(foto);
        assertEquals(48, foto.getWidth());
        assertEquals(48, foto.getHeight());
    }

    @Test
    public void iniciarSesionMuestraLaCuentaYGuardaElToken() throws Exception {
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        a.findViewById(R.id.mBtnTwitter).performClick();
        navegador("aceptar");
        esperaFoto(a);
        assertEquals("Ren Relio", RelojTest.texto(a, R.id.txtUsuario_tw));
        assertEquals("Log Out", RelojTest.texto(a, R.id.mBtnTwitter));
        tieneFoto(a);
        assertNotNull(new TwitterSession(a).getAccessToken());
    }

    @Test
    public void inicioRechazadoOFallidoAvisaYNoGuardaToken() throws Exception {
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        a.findViewById(R.id.mBtnTwitter).performClick();
        // Denying sign-in shows "Login Failed" and keeps no token.
        navegador("denegar");
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
        assertNull(new TwitterSession(a).getAccessToken());

        servidor.para();
        a.findViewById(R.id.mBtnTwitter).performClick();
        // Two toasts: the denial, and the failed attempt once the server is stopped; the button
        // keeps its sign-in label.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Sign in with Twitter", RelojTest.texto(a, R.id.mBtnTwitter));
    }

    @Test
    public void conSesionMuestraLaCuentaYCerrarlaLaBorra() {
        conSesion();
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        esperaFoto(a);
        assertEquals("Ren Relio", RelojTest.texto(a, R.id.txtUsuario_tw));
        tieneFoto(a);

        // A click while signed in logs out, which clears the token and restores the placeholder
        // name, the label and default_img.
        a.findViewById(R.id.mBtnTwitter).performClick();
        assertNull(new TwitterSession(a).getAccessToken());
        assertEquals("usuario_tw", RelojTest.texto(a, R.id.txtUsuario_tw));
        assertEquals("Sign in with Twitter", RelojTest.texto(a, R.id.mBtnTwitter));
        ImageView foto = a.findViewById(R.id.profilePicture_tw);
        assertEquals(R.drawable.default_img, shadowOf(foto.getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void laFotoDeUnTweetLlegaAlRelojConElLadoCortoEn420() {
        // MyActivity, which the service also opens, may not have started yet when the picture is fetched.
        Robolectric.buildService(DataLayerListenerService.class).create().get()
                .onMessageReceived(new MessageEvent("FOTO" + servidor.getBase() + "/media/5002.png", null));
        espera();
        // Exactly one message, with the path "FOTO" and no URL, carries the image; it is scaled so
        // that its shorter side is 420 and the landscape shape is kept.
        assertEquals(List.of("FOTO"), caminos());
        byte[] datos = OtroDispositivo.mensajes.get(0).getData();
        Bitmap foto = BitmapFactory.decodeByteArray(datos, 0, datos.length);
        assertEquals(420, Math.min(foto.getWidth(), foto.getHeight()));
        assertTrue(foto.getWidth() > foto.getHeight());

        OtroDispositivo.mensajes.clear();
        // A media id the server does not have makes nothing reach the watch.
        pide("FOTO" + servidor.getBase() + "/media/9999.png");
        assertTrue(caminos().isEmpty());
    }

    @Test
    public void elTimelineLlegaAlRelojYLasCarasSeLeenDeLaCache() {
        conSesion();
        pide("start");
        // After sending the timeline, the start request ends the process.
        assertTrue(salio);
        List<Mensaje> timeline = recibidos("SEND");
        List<String> alias = new ArrayList<>();
        for (Mensaje m : timeline) {
            alias.add(m.getAlias());
            assertTrue(m.getAliasImageUrl().trim().length() > 0);
        }
        // The aliases follow the seed's timeline order; each row carries a non-blank face.
        assertEquals(List.of("renrelio", "ana", "carla", "bruno", "ana"), alias);
        // Row 2 is a retweet: its alias and name are the original author's, and usuarioRT holds
        // who retweeted it; the text is kept with its leading space.
        Mensaje retuit = timeline.get(2);
        assertEquals("Carla Soto", retuit.getNombre());
        assertEquals("SI", retuit.getIsRT());
        assertEquals("Bruno D\u00edaz", retuit.getUsuarioRT());
        assertEquals(" Nuevo art\u00edculo sobre relojes inteligentes: http://example.com/relojes", retuit.getTexto());
        assertEquals(servidor.getBase() + "/media/5002.png", timeline.get(4).getPicture());
        // A tweet with no media carries "NO" as its picture.
        assertEquals("NO", timeline.get(0).getPicture());
        assertEquals("SI", timeline.get(1).getIsFollow());

        // Overwriting ana's cached face with a marker image and asking again shows that the next
        // timeline takes faces from aliasImagenes.
        String marca = imagenBase64(0xffff0000);
        ContentValues cara = new ContentValues();
        cara.put("imagen", marca);
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .update("aliasImagenes", cara, "usuario=?", new String[]{"ana"});
        pide("start");
        assertEquals(marca, recibidos("SEND").get(1).getAliasImageUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Robolectric's legacy decodeStream throws on a null stream; Android returns null
    public void unaCaraQueNoSeBajoSeBajaLaVezSiguiente() {
        conSesion();
        // With caido set to "/img/", the first row's face comes as " ", the value for a face that
        // could not be downloaded; after caido is cleared, the next timeline carries a real one,
        // so the blank was not kept as that face.
        caido = "/img/";
        pide("start");
        assertEquals(" ", recibidos("SEND").get(0).getAliasImageUrl());
        caido = null;
        pide("start");
        assertTrue(recibidos("SEND").get(0).getAliasImageUrl().trim().length() > 0);
    }

    @Test
    public void lasMencionesLleganAlReloj() {
        conSesion();
        pide("MENTION");
        List<Mensaje> menciones = recibidos("SEARCH");
        assertEquals(3, menciones.size());
        assertEquals("bruno", menciones.get(0).getAlias());
        // The "&" in a retweeter's name must survive the trip through the XML.
        assertEquals("Dani & Leo", menciones.get(0).getUsuarioRT());
        assertEquals("ana", menciones.get(1).getAlias());
        assertEquals("bruno", menciones.get(2).getAlias());
    }

    @Test
    public void laBusquedaLlegaAlRelojConLosRetuitsPorSuAutor() {
        conSesion();
        pide("SEARCHrelojes");
        List<Mensaje> encontrados = recibidos("SEARCH");
        assertEquals(3, encontrados.size());
        assertEquals("carla", encontrados.get(0).getAlias());
        assertEquals("Bruno D\u00edaz", encontrados.get(0).getUsuarioRT());
        assertEquals("NO", encontrados.get(1).getIsRT());
        assertTrue(encontrados.get(0).getAliasImageUrl().trim().length() > 0);
    }

    @Test
    public void sinSesionElTimelineAbreElLoginYLasBusquedasAcaban() {
        pide("start");
        // The login screen is looked up on the application's queue of started activities, not on
        // the service's.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(List.of("LOGIN"), caminos());
        assertFalse(salio); // the process, and the login screen with it, lives on
        OtroDispositivo.mensajes.clear();
        salio = false;
        // Without a session, mentions and searches end the process and send nothing.
        pide("MENTION");
        assertTrue(salio);
        salio = false;
        pide("SEARCHhola");
        assertTrue(salio);
        assertTrue(caminos().isEmpty());
    }

    @Test
    public void sinRelojConectadoNadaSeMandaNiSeSale() {
        conSesion();
        // With the watch disconnected, no request sends anything or ends the process.
        OtroDispositivo.conectado = false;
        pide("start");
        pide("MENTION");
        pide("SEARCHhola");
        assertTrue(caminos().isEmpty());
        assertFalse(salio);
    }

    @Test
    public void conTwitterCaidoNadaSeMandaNiFalla() {
        conSesion();
        // With the server down, the three requests send nothing, and none of them throws.
        servidor.para();
        pide("start");
        pide("MENTION");
        pide("SEARCHhola");
        assertTrue(caminos().isEmpty());
    }

    @Test
    public void tuitear() {
        conSesion();
        pide("TWEEThola desde el reloj");
        // The text after "TWEET" becomes the tweet, posted as the seed account.
        assertEquals("hola desde el reloj", servidor.ultimoTuit().getTexto());
        assertEquals("renrelio", servidor.ultimoTuit().getAutor());
    }

    @Test
    public void responderEnRespuestaAlTweet() {
        conSesion();
        pide("REPLY@ana\u00A85006\u00A8vale, alli estare");
        // The alias and the text are joined with a space, and the status id becomes the tweet's
        // in-reply-to.
        assertEquals("@ana vale, alli estare", servidor.ultimoTuit().getTexto());
        assertEquals(5006, servidor.ultimoTuit().getRespuestaA());
    }

    @Test
    public void retuitear() {
        conSesion();
        // A retweet is a new tweet whose original is 5002, and it raises that tweet's retweet
        // count to 1.
        pide("RETUIT5002");
        assertEquals(5002, servidor.ultimoTuit().getOriginal());
        assertEquals(1, servidor.tuit(5002).getRetuits());
    }

    @Test
    public void marcarFavorito() {
        conSesion();
        pide("FV5002");
        assertEquals(1, servidor.tuit(5002).getFavoritos());
    }

    @Test
    public void seguirYDejarDeSeguir() {
        conSesion();
        long carla = servidor.idDe("carla");
        // "FOLLOWNO" plus an id makes the phone follow that user, and "FOLLOWSI" plus the same id
        // unfollows them.
        pide("FOLLOWNO" + carla);
        assertTrue(servidor.sigue("carla"));
        pide("FOLLOWSI" + carla);
        assertFalse(servidor.sigue("carla"));
    }
}
