package com.renrelio.twipster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.OtroDispositivo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;
import java.util.List;

import dalvik.system.BlockGuard;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorTwitter;

/**
 * Lo que comparten las pruebas: el otro dispositivo conectado y sin mensajes al empezar, el bucle
 * principal, el dictado por voz y los datos que manda el movil.
 */
public abstract class Ayuda {

    /** What the app's System.exit(0) throws here (EnviaDatos, EnviaMention and EnviaSearch end so). */
    static class Salida extends SecurityException {
    }

    /**
     * Set by espera when an Envia class tried to exit, and cleared by limpia.
     */
    static boolean salio;

    static {
        // Only exits called from an Envia class are stopped, so the test JVM keeps running. Any
        // other exit goes through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The whole stack is searched, so an exit at any depth below those classes counts.
                for (StackTraceElement llamada : new Throwable().getStackTrace()) {
                    if (llamada.getClassName().startsWith("com.renrelio.twipster.Envia")) {
                        throw new Salida();
                    }
                }
            }

            // Everything else is allowed, so this manager changes nothing but exit.
            @Override
            public void checkPermission(java.security.Permission permiso) {
            }
        });
        // As Android's sockets do, every connection asks the thread's BlockGuard policy first.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // This makes the thread's StrictMode policy, set in limpia, throw on network use
                // where it forbids it.
                BlockGuard.getThreadPolicy().onNetwork();
                if (caido != null && uri.getPath().startsWith(caido)) {
                    // Requests to the caido path go through a proxy at a local port, so they fail
                    // before reaching the server.
                    return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
                }
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress direccion, IOException e) {
            }
        });
    }

    /** A path that the network can't reach while it is set (its connections are refused). */
    static String caido;

    @Before
    public void limpia() {
        // Each test starts with the other device reachable and no messages left from the previous
        // test.
        OtroDispositivo.conectado = true;
        OtroDispositivo.mensajes.clear();
        salio = false;
        // While caido is null, every path is reachable.
        caido = null;
        // What Android gives the main thread: network on it throws NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeathOnNetwork().build());
    }

    /** Runs what the main looper and the background threads have to do. */
    static void espera() {
        // 25 rounds of 20 ms give background threads about 500 ms to post their callbacks to the
        // looper.
        for (int i = 0; i < 25; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Salida e) {
                // An exit from an Envia class is recorded instead of failing the test.
                salio = true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The paths sent to the other device, in order. */
    static List<String> caminos() {
        List<String> caminos = new ArrayList<>();
        for (MessageEvent m : OtroDispositivo.mensajes) {
            caminos.add(m.getPath());
        }
        return caminos;
    }

    /** Answers the speech recognizer that the activity started last with the text said. */
    static void dicta(Activity activity, String texto) {
        ShadowActivity sombra = shadowOf(activity);
        Intent pedido = sombra.getNextStartedActivity();
        ArrayList<String> resultados = new ArrayList<>();
        resultados.add(texto);
        sombra.receiveResult(pedido, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, resultados));
    }

    /**
     * The Twitter stand-in with the seed in stubs/, its state new, on the port of the first one
     * that this JVM started: twitter4j keeps the authorization page's address of the first
     * configuration it made.
     */
    static ServidorTwitter twitter() throws IOException {
        // puerto is 0 until the first server has started. Later calls ask for that same port.
        ServidorTwitter servidor = ServidorTwitter.arranca(Paths.get("stubs/servidor/semilla.txt"), puerto);
        puerto = servidor.getPuerto();
        servidor.ponPropiedades();
        return servidor;
    }

    private static int puerto;

    /**
     * The browser's part of the sign-in: fetches the page that the dialog's WebView was given,
     * presses the button (aceptar or denegar) and hands the URL it goes back to to the WebView's
     * client.
     */
    static void navegador(String accion) throws IOException {
        WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        URL pagina = new URL(shadowOf(web).getLastLoadedUrl());
        String html = new String(pagina.openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher token = Pattern.compile("name=\"oauth_token\" value=\"([^\"]*)\"").matcher(html);
        Matcher destino = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
        assertTrue(token.find() && destino.find());
        HttpURLConnection envio = (HttpURLConnection) new URL(pagina, destino.group(1)).openConnection();
        // The redirect is not followed, because its Location is the callback URL, which only the
        // WebView client handles.
        envio.setInstanceFollowRedirects(false);
        envio.setDoOutput(true);
        // Writing the body makes this a POST. Reading the header below waits for the answer.
        envio.getOutputStream().write(("oauth_token=" + token.group(1) + "&accion=" + accion).getBytes());
        // This hands the redirect to the client as the WebView would, which runs processVerifier.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, envio.getHeaderField("Location"));
    }

    /**
     * A depth-first search of the view tree. It returns null when the tree holds no WebView.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView web = webView(((ViewGroup) v).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    static String imagenBase64(int color) {
        // An 8x8 one-colour PNG keeps the Base64 text short and decodable by BitmapFactory.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Builds one <Mensaje> element. A nombreRT of "NO" gives isRT "NO", and any other name gives
     * "SI". Values go in unescaped, so they must not contain XML markup.
     */
    static String mensaje(String nombre, String alias, String texto, String nombreRT, String picture) {
        return "<Mensaje><Nombre>" + nombre + "</Nombre><Alias>" + alias + "</Alias><Texto>" + texto
                + "</Texto><ImageURL>" + imagenBase64(0xff2a9d8a) + "</ImageURL><numFV>3</numFV><numRT>2</numRT><picture>"
                + picture + "</picture><idStatus>11</idStatus><isRT>" + (nombreRT.equals("NO") ? "NO" : "SI")
                + "</isRT><nombreRT>" + nombreRT + "</nombreRT><numTweets>5</numTweets><numFollow>6</numFollow>"
                + "<numFollowers>7</numFollowers><descri>Sobre mi</descri><isFollow>NO</isFollow><idUser>42</idUser></Mensaje>";
    }

    /** What EnviaDatos sends: two tweets, the second a retweet by Bea with a picture. */
    static byte[] dosMensajes() {
        // getBytes uses the default charset, but the text is ASCII, so the bytes match the
        // declared ISO-8859-1.
        return ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?> <Mensajes>"
                + mensaje("Ana", "ana", "Hola #twipster", "NO", "NO")
                + mensaje("Carlos", "carlos", "Mira http://x.es", "Bea", "http://127.0.0.1:9/p.png")
                + "</Mensajes>").getBytes();
    }
}
