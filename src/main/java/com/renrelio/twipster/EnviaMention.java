/*
 * Fetches the signed-in account's latest mentions from Twitter and sends them to the first
 * connected Wear node as one XML message, with each mention's author stats and a small avatar.
 * onCreate loads the mentions synchronously into statuses and only then connects the Wearable
 * client, so statuses is already filled when onConnected calls findWearableNode. findWearableNode
 * stores the node in mWearableNode and builds a Mensaje per status. It reads or fills the
 * aliasImagenes avatar cache, then calls sendToWearable, whose result callback finishes the
 * activity and exits the process. Without a saved access token the activity exits at once.
 */
package com.renrelio.twipster;

import android.TwitterApp;
import android.TwitterSession;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class EnviaMention extends Activity {

    private static final String TAG = "Twipster";
    private static final boolean D = true;

    private GoogleApiClient mGoogleApiClient;
    private Activity context;
    private TwitterApp mTwitter;
    private TwitterSession mSession = null;
    private AccessToken mAccessToken = null;

    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    /**
     * Built in onCreate from the consumer key and secret plus the session's saved token; the
     * mention fetch goes through it.
     */
    Twitter twitter1;
    /**
     * Filled in onCreate and read only by the node callback in findWearableNode; it stays null
     * when onCreate leaves early, but then the Wearable client is never built, so the callback
     * never runs.
     */
    List<Status> statuses = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("EMPIEZA LA BUSQUEDA DE MENCIONES");
        // The mentions and the avatars are fetched on this thread, in onCreate and in the node
        // callback, so network access is allowed on it, as MyActivity does.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mTwitter = new TwitterApp(this,CONSUMER_KEY,CONSUMER_SECRET);

        // Everything below needs the stored OAuth token; with no token the else branch finishes
        // and kills the process, and no client is created.
        if (mTwitter.hasAccessToken()) {
            mSession = mTwitter.getSession();
            mAccessToken = mSession.getAccessToken();

            TwitterFactory twitterFactory = new TwitterFactory();
            twitter1 = twitterFactory.getInstance();
            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setDebugEnabled(true)
                    .setOAuthConsumerKey(CONSUMER_KEY)
                    .setOAuthConsumerSecret(CONSUMER_SECRET)
                    .setOAuthAccessToken(mAccessToken.getToken())
                    .setOAuthAccessTokenSecret(mAccessToken.getTokenSecret());
            // The second factory replaces the instance from the default factory, so the request is
            // signed with this account's token and secret.
            TwitterFactory tf = new TwitterFactory(cb.build());
            twitter1 = tf.getInstance();

            // Recuperamos la búsqueda
            Bundle extras = getIntent().getExtras();
            String Texto = extras.getString("Busqueda");
            System.out.println(Texto);

            // Asks for page 1 with at most 25 mentions, so the loop in findWearableNode handles 0
            // to 25 statuses.
            Paging page = new Paging(1);
            page.setCount(25);

            try {
                // Runs on the main thread inside onCreate.
                statuses = twitter1.getMentionsTimeline(page);
            } catch (TwitterException e) {
                e.printStackTrace();
                // Without mentions there is nothing to send.
                finish();
                return;
            }
            System.out.println("ACABA");

            // The client is built only after the mentions have been fetched, so the node lookup
            // never sees an unset list.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            Log.d(TAG, "onConnected: " + connectionHint);
                            // Sending has to wait for a live connection, because both the node
                            // lookup and sendMessage take mGoogleApiClient.
                            findWearableNode();
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            Log.d(TAG, "onConnectionSuspended: " + cause);
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            Log.d(TAG, "onConnectionFailed: " + result);
                        }
                    })
                    .addApi(Wearable.API)
                    .build();
            mGoogleApiClient.connect();
        }else{
            finish();
            System.exit(0);
        }
    }

    /**
     * Returns the body stream only for an HTTP 200 answer; any other status, or an exception
     * thrown inside the try, gives null. A malformed URL throws from new URL before the try and
     * reaches the caller as an IOException.
     */
    private InputStream getHttpConnection(String urlString) throws IOException {
        InputStream stream = null;
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();

            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = httpConnection.getInputStream();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stream;
    }

    //---------------
    // BLOQUE WEAR
    //---------------

    private Node mWearableNode = null;

    /**
     * Asks asynchronously for the connected nodes and does all the work inside the result
     * callback. With at least one node it uses index 0 and ends in sendToWearable; with none it
     * clears mWearableNode, and the activity stays open without sending.
     */
    void findWearableNode() {
        PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
        nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                if (result.getNodes().size() > 0) {
                    mWearableNode = result.getNodes().get(0);
                    Log.d(TAG, "Found wearable: name=" + mWearableNode.getDisplayName() + ", id=" + mWearableNode.getId());

                    // OBTENER LISTA DE TUITS Y ENVIAR AL WEAR

                    DatabaseHelper databaseHelper = new DatabaseHelper(EnviaMention.this);
                    try {
                        // The helper must exist and be open before the avatar queries below; a
                        // creation failure is rethrown as an Error, which stops the callback.
                        databaseHelper.createDataBase();
                    } catch (IOException ioe) {
                        throw new java.lang.Error("Unable to create database");
                    }
                    try {
                        databaseHelper.openDataBase();
                    }
                    catch (SQLException sqle) {
                        throw sqle;
                    }

                    ArrayList<Mensaje> arrayMensajes = new ArrayList<Mensaje>();

                    for (Status selecc : statuses) {
                        boolean esReTuit = false;
                        String ImagenUsuarioRT = "";
                        String retuiteadoPor = "";
                        User usuarioRT = null;
                        // The first space-separated word decides retweet handling; a text starting
                        // with "RT" that the API does not mark as a retweet is treated as an
                        // ordinary mention.
                        String[] arrayContenido = selecc.getText().split(" ");
                        Mensaje nuevoMensaje;

                        if (arrayContenido[0].equals("RT")) {
                            if (selecc.isRetweet()) {
                                System.out.println(selecc.getText());
                                usuarioRT = selecc.getRetweetedStatus().getUser();
                                String textoCompleto = "";
                                // Skips "RT" and the "@user:" token and puts a space before each
                                // word, so "RT @ana: hola mundo" becomes " hola mundo", with a
                                // leading space.
                                for (int i = 2; i < arrayContenido.length; i++) {
                                    textoCompleto = textoCompleto + " " + arrayContenido[i];
                                }
                                esReTuit = true;
                                retuiteadoPor = selecc.getUser().getName();
                                ImagenUsuarioRT = usuarioRT.getMiniProfileImageURL();
                                // For a retweet the message shows the original author's name,
                                // screen name and stats, and the retweeter's display name goes
                                // into setUsuarioRT.
                                nuevoMensaje = new Mensaje(usuarioRT.getName(), usuarioRT.getScreenName(), textoCompleto);
                            } else {
                                nuevoMensaje = new Mensaje(selecc.getUser().getName(), selecc.getUser().getScreenName(), selecc.getText());
                            }
                        } else {
                            nuevoMensaje = new Mensaje(selecc.getUser().getName(), selecc.getUser().getScreenName(), selecc.getText());
                        }

                        if (esReTuit) {
                            nuevoMensaje.setIsRT("SI");
                            nuevoMensaje.setUsuarioRT(retuiteadoPor);
                            nuevoMensaje.setNumTweets(String.valueOf(usuarioRT.getStatusesCount()));
                            nuevoMensaje.setNumFollow(String.valueOf(usuarioRT.getFriendsCount()));
                            nuevoMensaje.setNumFollowers(String.valueOf(usuarioRT.getFollowersCount()));
                            nuevoMensaje.setDescri(usuarioRT.getDescription());
                            nuevoMensaje.setIdUser(String.valueOf(usuarioRT.getId()));
                            String seguidor;
                            // isFollowRequestSent is mapped to the strings "SI" or "NO", the same
                            // yes/no convention used for isRT.
                            if(usuarioRT.isFollowRequestSent()){
                                seguidor = "SI";
                            }else{
                                seguidor = "NO";
                            }
                            nuevoMensaje.setIsFollow(seguidor);
                        } else {
                            nuevoMensaje.setIsRT("NO");
                            // Non-retweets use the literal "NO" as the retweeter name; it is
                            // escaped and sent in nombreRT like a real name.
                            nuevoMensaje.setUsuarioRT("NO");
                            nuevoMensaje.setNumTweets(String.valueOf(selecc.getUser().getStatusesCount()));
                            nuevoMensaje.setNumFollow(String.valueOf(selecc.getUser().getFriendsCount()));
                            nuevoMensaje.setNumFollowers(String.valueOf(selecc.getUser().getFollowersCount()));
                            nuevoMensaje.setDescri(selecc.getUser().getDescription());
                            nuevoMensaje.setIdUser(String.valueOf(selecc.getUser().getId()));
                            String seguidor;
                            if(selecc.getUser().isFollowRequestSent()){
                                seguidor = "SI";
                            }else{
                                seguidor = "NO";
                            }
                            nuevoMensaje.setIsFollow(seguidor);
                        }
                        nuevoMensaje.setNumFav(String.valueOf(selecc.getFavoriteCount()));
                        nuevoMensaje.setNumRT(String.valueOf(selecc.getRetweetCount()));
                        nuevoMensaje.setIdStatus(String.valueOf(selecc.getId()));

                        MediaEntity arrayMedia[] = selecc.getMediaEntities();
                        // Only the first media entity's URL is kept; "NO" marks a status without
                        // media.
                        nuevoMensaje.setPicture("NO");
                        if(arrayMedia.length>0){
                            nuevoMensaje.setPicture(arrayMedia[0].getMediaURL());
                        }

                        SQLiteDatabase db = databaseHelper.getReadableDatabase();

                        boolean existe = false;
                        String clausula = "usuario=?";
                        // Looks up the cached avatar by the message alias in aliasImagenes, whose
                        // imagen column holds the Base64 WebP text written below, not a URL.
                        Cursor cursor = db.query("aliasImagenes",
                                new String[]{"_id", "usuario", "imagen"}, clausula,
                                new String[]{nuevoMensaje.getAlias()}, null, null, null);

                        String strImagen = null;
                        // If several rows match the same alias, each one overwrites the previous
                        // value, so the last row returned wins.
                        if (cursor.moveToFirst()) {
                            do {
                                existe = true;
                                strImagen = cursor.getString(2);
                                nuevoMensaje.setAliasImageUrl(strImagen);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        // The readable handle is closed here; a writable one is opened separately
                        // below only when a download is needed.
                        db.close();

                        InputStream in = null;

                        // On a cache miss the avatar is downloaded, re-encoded and stored. If the
                        // download fails, getHttpConnection returns null, decodeStream yields no
                        // bitmap, and BitMapToString gives a single space, which is sent but not
                        // cached, so the next run downloads it again.
                        if (!existe) {
                            // No existe, descargar imagenURL y guardar
                            try {
                                // A retweet uses the original author's mini avatar, saved earlier
                                // in ImagenUsuarioRT; other statuses use their own author's.
                                if (esReTuit) {
                                    in = getHttpConnection(ImagenUsuarioRT);
                                } else {
                                    in = getHttpConnection(selecc.getUser().getMiniProfileImageURL());
                                }
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                                if (in != null) {
                                    in.close();
                                }

                                nuevoMensaje.setAliasImageUrl(BitMapToString(bitmap));

                                //GUARDAMOS EN la tabla aliasImagenes ALIAS | imagen en Base64

                                ContentValues values = new ContentValues();
                                values.put("usuario", nuevoMensaje.getAlias());
                                values.put("imagen", BitMapToString(bitmap));

                                db = databaseHelper.getWritableDatabase();

                                // The row is written only when decoding gave a bitmap, so the
                                // cache never holds the single-space placeholder.
                                if (bitmap != null) {
                                    db.insert("aliasImagenes", null, values);
                                }

                                db.close();

                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }

                        arrayMensajes.add(nuevoMensaje);
                    }

                    // Closed after the loop, because every iteration reopens databases through
                    // this helper.
                    databaseHelper.close();

                    System.out.println("Antes de enviar");

                    //ENVIAR AL WEAR PARA CREAR LISTA

                    String strEnviar = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?> <Mensajes>";
                    String textoEnviar;

                    for (Mensaje selecc : arrayMensajes) {
                        strEnviar += "<Mensaje>";
                        textoEnviar = selecc.getNombre();
                        // "&" is replaced first so the entities added next are not escaped again;
                        // "a<b&c" becomes "a&lt;b&amp;c".
                        textoEnviar = textoEnviar.replace("&","&amp;");
                        textoEnviar = textoEnviar.replace("<","&lt;");
                        textoEnviar = textoEnviar.replace(">","&gt;");
                        textoEnviar = textoEnviar.replace("'","&apos;");
                        textoEnviar = textoEnviar.replace("\"","&quot;");
                        strEnviar += "<Nombre>" + textoEnviar + "</Nombre>";
                        // Alias, ImageURL, the counters, picture, the ids and the SI/NO flags are
                        // inserted without escaping; only the name, text, retweeter name and
                        // description are escaped.
                        strEnviar += "<Alias>" + selecc.getAlias() + "</Alias>";
                        textoEnviar = selecc.getTexto();
                        textoEnviar = textoEnviar.replace("&", "&amp;");
                        textoEnviar = textoEnviar.replace("<", "&lt;");
                        textoEnviar = textoEnviar.replace(">", "&gt;");
                        textoEnviar = textoEnviar.replace("'", "&apos;");
                        textoEnviar = textoEnviar.replace("\"", "&quot;");
                        strEnviar += "<Texto>" + textoEnviar + "</Texto>";
                        strEnviar += "<ImageURL>" + selecc.getAliasImageUrl() +  "</ImageURL>";
                        strEnviar += "<numFV>" + selecc.getNumFav() + "</numFV>";
                        strEnviar += "<numRT>" + selecc.getNumRT() + "</numRT>";
                        strEnviar += "<picture>" + selecc.getPicture() + "</picture>";
                        strEnviar += "<idStatus>" + selecc.getIdStatus() + "</idStatus>";
                        strEnviar += "<isRT>" + selecc.getIsRT() + "</isRT>";
                        textoEnviar = selecc.getUsuarioRT();
                        textoEnviar = textoEnviar.replace("&", "&amp;");
                        textoEnviar = textoEnviar.replace("<", "&lt;");
                        textoEnviar = textoEnviar.replace(">", "&gt;");
                        textoEnviar = textoEnviar.replace("'", "&apos;");
                        textoEnviar = textoEnviar.replace("\"", "&quot;");
                        strEnviar += "<nombreRT>" + textoEnviar + "</nombreRT>";
                        strEnviar += "<numTweets>" + selecc.getNumTweets() + "</numTweets>";
                        strEnviar += "<numFollow>" + selecc.getNumFollow() + "</numFollow>";
                        strEnviar += "<numFollowers>" + selecc.getNumFollowers() + "</numFollowers>";
                        textoEnviar = selecc.getDescri();
                        textoEnviar = textoEnviar.replace("&", "&amp;");
                        textoEnviar = textoEnviar.replace("<", "&lt;");
                        textoEnviar = textoEnviar.replace(">", "&gt;");
                        textoEnviar = textoEnviar.replace("'", "&apos;");
                        textoEnviar = textoEnviar.replace("\"", "&quot;");
                        strEnviar += "<descri>" + textoEnviar + "</descri>";
                        strEnviar += "<isFollow>" + selecc.getIsFollow() + "</isFollow>";
                        strEnviar += "<idUser>" + selecc.getIdUser() + "</idUser>";
                        strEnviar += "</Mensaje>";
                    }

                    strEnviar += "</Mensajes>";

                    System.out.println("Ya ha creado el XML");
                    // Sends the UTF-16 string as bytes from the platform's default charset on the
                    // path "SEARCH", with no extra callback.
                    sendToWearable("SEARCH", strEnviar.getBytes(), null);
                    System.out.println("SEARCH" + strEnviar);
                } else {
                    // Clearing the node makes any later sendToWearable call only log an error.
                    mWearableNode = null;
                }
            }
        });
    }

    /**
     * Sends data to the stored node on the given path and forwards the result to callback when one
     * is given. Whether the send succeeds or fails, the activity then finishes and the process
     * exits; when no node is known, it only logs and keeps running.
     */
    private void sendToWearable(final String path, byte[] data, final ResultCallback<MessageApi.SendMessageResult> callback) {
        if (mWearableNode != null) {

            PendingResult<MessageApi.SendMessageResult> pending =
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, mWearableNode.getId(), path, data);
            pending.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(MessageApi.SendMessageResult result) {
                    if (callback != null) {
                        callback.onResult(result);
                    }
                    if (!result.getStatus().isSuccess()) {
                        Log.d(TAG, "ERROR: failed to send Message: " + result.getStatus());
                    }
                    // Any completed send, successful or not, ends this screen and the process.
                    finish();
                    System.exit(0);
                }
            });
        } else {
            Log.d(TAG, "ERROR: tried to send message before device was found");
        }
    }

    @Override
    protected void onPause() {
        // The isConnected check makes the repeated disconnects in onPause, onStop and onDestroy
        // harmless, and the null check covers the early exit in onCreate.
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Encodes the bitmap as WebP at quality 25 and returns it as Base64 text. Base64.DEFAULT
     * inserts line breaks, so the stored and sent value runs over several lines.
     */
    public String BitMapToString(Bitmap bitmap){
        // This placeholder value is what gets sent when an image cannot be decoded.
        String temp = " ";
        if(bitmap != null){

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.WEBP, 25, baos);
            byte [] b=baos.toByteArray();
            temp=Base64.encodeToString(b, Base64.DEFAULT);
        }
        return temp;
    }
}
