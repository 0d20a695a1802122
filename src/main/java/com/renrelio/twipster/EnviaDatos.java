/*
 * Loads the signed-in user's Twitter home timeline, turns it into an XML message list and sends it
 * to the first connected Wear device, or tells the device that a login is needed. In onCreate a
 * stored access token picks the branch: with a token, the latest 20 tweets are fetched into
 * statuses before the Wearable client connects. Without one, the login activity is opened. The
 * client's onConnected callback then looks up nodes, and the node found is shared through
 * mWearableNode with sendToWearable. Avatar images are cached as Base64 text in the SQLite table
 * aliasImagenes. The activity finishes when the wearable send result arrives.
 */
package com.renrelio.twipster;

import android.TwitterApp;
import android.TwitterSession;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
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

/**
 * No content view is set in onCreate, so the activity only runs the fetch-and-send flow and then
 * finishes itself from the send callback.
 */
public class EnviaDatos extends Activity {

    private Activity context;
    /**
     * Built in either branch of onCreate, used for the node lookup and the message send, and
     * released by the lifecycle methods below.
     */
    private GoogleApiClient mGoogleApiClient;
    private static final String TAG = "Twipster_Mobile";
    /**
     * Gates every Log.d call in this class; the send and connection callbacks log only while it is
     * true.
     */
    private static final boolean D = true;
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    /**
     * Wraps the stored Twitter login; hasAccessToken on it decides which branch onCreate takes.
     */
    private TwitterApp mTwitter;
    private TwitterSession mSession = null;
    /**
     * Set only in the token branch, where its token and secret are copied into the twitter4j
     * configuration.
     */
    private AccessToken mAccessToken = null;


    /**
     * Client authenticated with the stored access token; it is used once, to read the home
     * timeline.
     */
    Twitter twitter1;
    /**
     * Stays null until the home timeline loads, and is set only in the token branch.
     * findWearableNode iterates it, and only that branch's client calls findWearableNode, so the
     * list is loaded before it is read.
     */
    List<Status> statuses= null;

    /**
     * First node from the latest connected-nodes lookup, or null when none was connected;
     * sendToWearable sends only while it is non-null.
     */
    private Node mWearableNode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        System.out.println("EMPIEZA");
        // The timeline and the avatars are fetched on this thread, in onCreate and in the node
        // callback, so network access is allowed on it, as MyActivity does.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mTwitter = new TwitterApp(this,CONSUMER_KEY,CONSUMER_SECRET);




        if (mTwitter.hasAccessToken()) {
            mSession = mTwitter.getSession();
            mAccessToken = mSession.getAccessToken();


            TwitterFactory factory = new TwitterFactory();
            Twitter twitter = factory.getInstance();
            // The consumer key pair and the user's access token pair together give the request an
            // authenticated user context for getHomeTimeline.
            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setDebugEnabled(true)
                    .setOAuthConsumerKey(CONSUMER_KEY)
                    .setOAuthConsumerSecret(CONSUMER_SECRET)
                    .setOAuthAccessToken(mAccessToken.getToken())
                    .setOAuthAccessTokenSecret(mAccessToken.getTokenSecret());

            TwitterFactory tf = new TwitterFactory(cb.build());

            twitter1 = tf.getInstance();
            // Page 1 with a count of 20 asks for the newest 20 tweets only; older tweets are never
            // fetched.
            Paging paging = new Paging(1);
            paging.setCount(20);
            System.out.println("Entrada");
            try {
                statuses = twitter1.getHomeTimeline(paging);
                System.out.println("Cargados");

            } catch (TwitterException e1) {
                e1.printStackTrace();
                // Without a timeline there is nothing to send.
                finish();
                return;
            }
            System.out.println("ACABA");


            // The client is built only after statuses loaded successfully, because its onConnected
            // path reads statuses right away.
            mGoogleApiClient = new GoogleApiClient.Builder( this ).addConnectionCallbacks(new
                                                                                                  GoogleApiClient.ConnectionCallbacks() {
                                                                                                      @Override
                                                                                                      public void onConnected(Bundle bundle) {
                                                                                                          if (D) Log.d(TAG, "onConnected: " + bundle);
                                                                                                          findWearableNode();
                                                                                                      }

                                                                                                      @Override
                                                                                                      public void onConnectionSuspended(int cause) {
                                                                                                          if (D) Log.d(TAG, "onConnectionSuspended: " + cause);
                                                                                                      }
                                                                                                  }
            ).addOnConnectionFailedListener( new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    if (D) Log.d(TAG, "onConnectionFailed: " + result);
                }
            }
            ).addApi( Wearable.API ).build();

            mGoogleApiClient.connect();

        }else{
            // NEW_TASK with REORDER_TO_FRONT brings an existing login activity to the front
            // instead of stacking a new copy; the wearable is told about it separately below.
            Intent intent = new Intent(this, MyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

            // This client's onConnected calls findWearableNodeError instead of findWearableNode,
            // so only the LOGIN notice is sent and statuses is never read.
            mGoogleApiClient = new GoogleApiClient.Builder( this ).addConnectionCallbacks(new
                                                                                                  GoogleApiClient.ConnectionCallbacks() {
                                                                                                      @Override
                                                                                                      public void onConnected(Bundle bundle) {
                                                                                                          if (D) Log.d(TAG, "onConnected: " + bundle);
                                                                                                          findWearableNodeError();
                                                                                                      }

                                                                                                      @Override
                                                                                                      public void onConnectionSuspended(int cause) {
                                                                                                          if (D) Log.d(TAG, "onConnectionSuspended: " + cause);
                                                                                                      }
                                                                                                  }
            ).addOnConnectionFailedListener( new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    if (D) Log.d(TAG, "onConnectionFailed: " + result);
                }
            }
            ).addApi( Wearable.API ).build();

            mGoogleApiClient.connect();

        }
    }



    /**
     * Looks up the connected nodes asynchronously, keeps the first one, and sends it the LOGIN
     * path with no payload; when no node is connected nothing is sent and the activity does not
     * finish itself.
     */
    void findWearableNodeError() {
        PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes( mGoogleApiClient );
        nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                // When several devices are connected, only index 0 is used; the list order comes
                // from the Wearable API.
                if(result.getNodes().size() > 0) {
                    mWearableNode = result.getNodes().get(0);
                    if (D) Log.d(TAG, "Found wearable: name=" + mWearableNode.getDisplayName() + ", id=" + mWearableNode.getId());

                    //No Twitter session: notify the wearable
                    sendToWearable("LOGIN", null, null);

                }
                else {
                    mWearableNode = null;
                }
            }
        });
    }

    /**
     * Opens a GET request to the URL and returns the body stream only when the response code is
     * 200. Any other code, or an exception while connecting, gives null. An invalid URL or a
     * failure in openConnection is thrown as IOException to the caller.
     */
    private InputStream getHttpConnection(String urlString)
            throws IOException {

        InputStream stream = null;
        URL url = new URL(urlString);
        URLConnection connection = null;
        connection = url.openConnection();

        try {
            // A non-HTTP URL makes this cast throw ClassCastException, which the catch below turns
            // into a null return.
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();

            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = httpConnection.getInputStream();
            }
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
        return stream;
    }

    /**
     * Runs once a node is found: builds one Mensaje per tweet from statuses, fills in cached or
     * freshly downloaded avatars, writes everything into an XML string and sends it on the SEND
     * path. With no connected node, nothing is built or sent.
     */
    void findWearableNode() {

        PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes( mGoogleApiClient );
        nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                if(result.getNodes().size() > 0) {
                    mWearableNode = result.getNodes().get(0);
                    if (D) Log.d(TAG, "Found wearable: name=" + mWearableNode.getDisplayName() + ", id=" + mWearableNode.getId());

                    DatabaseHelper myDbHelper;
                    // createDataBase must run before openDataBase so the database file exists when
                    // it is opened; a failure to create it stops the callback with an Error.
                    myDbHelper = new DatabaseHelper(com.renrelio.twipster.EnviaDatos.this);


                    try
                    {
                        myDbHelper.createDataBase();
                    }
                    catch (IOException ioe)
                    {
                        throw new java.lang.Error("Unable to create database");
                    }
                    try
                    {
                        myDbHelper.openDataBase();
                    }
                    catch(SQLException sqle)
                    {
                        throw sqle;
                    }

                    String enviar;
                    boolean esRetuit = false;
                    String retuiteadoPor = "";
                    String ImagenUsuarioRT="";
                    User usuarioRT = null;
                    String textoCompleto="";
                    Mensaje nuevoMensaje;
                    // Only used to number the progress lines printed per tweet.
                    int contador = 0;
                    ArrayList<Mensaje> arrayMensajes = new ArrayList<>();

                    for(Status selecc : statuses){
                        System.out.println("Estamos procesando: "+contador++);
                        // These four values carry retweet data into the later steps of the same
                        // tweet, so they are reset here and a plain tweet never inherits the
                        // previous retweet's author or avatar.
                        esRetuit = false;
                        retuiteadoPor = "";
                        ImagenUsuarioRT="";
                        usuarioRT = null;
                        // The text is split on single spaces. For example "RT @ana: hola mundo"
                        // gives ["RT","@ana:","hola","mundo"], so the loop from index 2 below
                        // yields " hola mundo", with a leading space.
                        String[] arrayContenido = (selecc.getText()).split(" ");
                        if(arrayContenido[0].equals("RT")){
                            // A tweet whose text starts with "RT" but which twitter4j does not
                            // mark as a retweet is kept with its own author and full text, like
                            // any plain tweet.
                            if (selecc.isRetweet()) {
                                System.out.println(selecc.getText());
                                // For a retweet, the name, screen name, counts and avatar describe
                                // the original author, not the timeline user who retweeted.
                                usuarioRT = selecc.getRetweetedStatus().getUser();

                                textoCompleto="";
                                //Para que se salte el RT en la cabecera

                                for(int i=2;i<arrayContenido.length;i++){
                                    textoCompleto+=" "+arrayContenido[i];
                                }

                                esRetuit = true;
                                // The display name of the account that retweeted, which is the
                                // tweet's own user; it is sent as nombreRT.
                                retuiteadoPor =  selecc.getUser().getName();
                                ImagenUsuarioRT=usuarioRT.getMiniProfileImageURL();
                                nuevoMensaje =new Mensaje(usuarioRT.getName(),usuarioRT.getScreenName(),textoCompleto);
                            }else{
                                nuevoMensaje =new Mensaje(selecc.getUser().getName(),selecc.getUser().getScreenName(),selecc.getText());
                            }
                        }else{
                            nuevoMensaje =new Mensaje(selecc.getUser().getName(),selecc.getUser().getScreenName(),selecc.getText());
                        }
                        // The user statistics and the SI/NO follow flag come from the original
                        // author for retweets and from the tweet's own user otherwise, so they
                        // always match the name in the message.
                        if(esRetuit){
                            nuevoMensaje.setIsRT("SI");
                            nuevoMensaje.setUsuarioRT(retuiteadoPor);
                            nuevoMensaje.setNumTweets(String.valueOf(usuarioRT.getStatusesCount()));
                            nuevoMensaje.setNumFollow(String.valueOf(usuarioRT.getFriendsCount()));
                            nuevoMensaje.setNumFollowers(String.valueOf(usuarioRT.getFollowersCount()));
                            nuevoMensaje.setDescri(usuarioRT.getDescription());
                            nuevoMensaje.setIdUser(String.valueOf(usuarioRT.getId()));
                            String seguidor;
                            // The flag is "SI" only when twitter4j reports a pending follow
                            // request to this user, and "NO" otherwise.
                            if(usuarioRT.isFollowRequestSent()){
                                seguidor = "SI";
                            }else{
                                seguidor = "NO";
                            }
                            nuevoMensaje.setIsFollow(seguidor);

                        }else{
                            nuevoMensaje.setIsRT("NO");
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

                        // Favourite count, retweet count and id are read from the timeline status
                        // itself, even for retweets.
                        nuevoMensaje.setNumFav(String.valueOf(selecc.getFavoriteCount()));
                        nuevoMensaje.setNumRT(String.valueOf(selecc.getRetweetCount()));
                        nuevoMensaje.setIdStatus(String.valueOf(selecc.getId()));
                        MediaEntity[] arrayMedia = selecc.getMediaEntities();
                        // "NO" marks a tweet without media; otherwise the URL of the first media
                        // entity is sent, and later entities are dropped.
                        nuevoMensaje.setPicture("NO");
                        if(arrayMedia.length>0){
                            nuevoMensaje.setPicture(arrayMedia[0].getMediaURL());
                        }


                        boolean existe = false;
                        SQLiteDatabase db ;
                        // The avatar cache is keyed by the message's alias. A hit reuses the
                        // stored Base64 image and skips the network.
                        db = myDbHelper.getReadableDatabase();
                        String whereClause="usuario=?";
                        Cursor cursor=db.query("aliasImagenes", new String[]{"_id","usuario","imagen"}, whereClause, new String[]{String.valueOf(nuevoMensaje.getAlias())}, null, null, null);
                        if(cursor.moveToFirst()){
                            // With several rows for the same alias, the loop leaves the last row's
                            // image in the message.
                            do{
                                existe = true;
                                System.out.println("Existe y cargamos de base de datos");
                                String strImagen = cursor.getString(2);
                                nuevoMensaje.setAliasImageUrl(strImagen);
                            }while(cursor.moveToNext());
                        }
                        cursor.close();


                        // The readable handle is closed before any download; the insert below
                        // opens a separate writable handle.
                        db.close();
                        if(!existe){
                            try
                            {
                                InputStream stream;
                                // Retweets use the original author's avatar URL saved earlier;
                                // other tweets use their own user's mini profile image.
                                if(esRetuit){
                                    stream = getHttpConnection(ImagenUsuarioRT);
                                }else{
                                    stream = getHttpConnection(selecc.getUser().getMiniProfileImageURL());
                                }

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                // A null stream from getHttpConnection gives a null bitmap, which
                                // BitMapToString turns into a single space. That space is not
                                // cached, so the download is retried on the next run.
                                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                                if (stream != null) {
                                    stream.close();
                                }
                                nuevoMensaje.setAliasImageUrl(BitMapToString(bitmap));
                                System.out.println("La obtenemos y la metemos en la base de datos");
                                ContentValues values = new ContentValues();
                                values.put("usuario",nuevoMensaje.getAlias());
                                // The cached text is the same Base64 string given to the message,
                                // so a later cache hit returns identical output.
                                values.put("imagen", BitMapToString(bitmap));
                                db = myDbHelper.getWritableDatabase();
                                // Only a decoded bitmap is stored, so a failed download is never
                                // cached and is retried on the next run.
                                if (bitmap != null) {
                                    db.insert("aliasImagenes", null, values);
                                }
                                db.close();
                            }catch (IOException e){
                                e.printStackTrace();
                            }
                        }
                        arrayMensajes.add(nuevoMensaje);
                    }

                    // Closing the helper after the loop ends the database work before the XML is
                    // built and sent.
                    myDbHelper.close();
                    System.out.println("Antes de enviar");
                    // The XML is built by string concatenation, one Mensaje element per tweet, in
                    // timeline order.
                    enviar = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?> <Mensajes>";
                    for(Mensaje selecc : arrayMensajes ){
                        enviar += "<Mensaje>";
                        String textoEnviar;
                        textoEnviar = selecc.getNombre();
                        // & is replaced first so that the entities added by the later replacements
                        // are not escaped again. For example "a<b" becomes "a&lt;b", while the
                        // reverse order would give "a&amp;lt;b".
                        textoEnviar = textoEnviar.replace("&","&amp;");
                        textoEnviar = textoEnviar.replace("<","&lt;");
                        textoEnviar = textoEnviar.replace(">","&gt;");
                        textoEnviar = textoEnviar.replace("'","&apos;");
                        textoEnviar = textoEnviar.replace("\"","&quot;");
                        enviar +="<Nombre>"+ textoEnviar +"</Nombre>";
                        // Only Nombre, Texto, nombreRT and descri go through entity escaping;
                        // alias, counts, ids, flags, the image string and the picture URL are
                        // inserted as they are.
                        enviar +="<Alias>" + selecc.getAlias() + "</Alias>";
                        textoEnviar = selecc.getTexto();
                        textoEnviar = textoEnviar.replace("&","&amp;");
                        textoEnviar = textoEnviar.replace("<","&lt;");
                        textoEnviar = textoEnviar.replace(">","&gt;");
                        textoEnviar = textoEnviar.replace("'","&apos;");
                        textoEnviar = textoEnviar.replace("\"","&quot;");
                        enviar +="<Texto>"+ textoEnviar +"</Texto>";
                        // ImageURL carries the Base64-encoded WEBP avatar from BitMapToString, or
                        // the single space for a missing image, not a URL.
                        enviar +="<ImageURL>" + selecc.getAliasImageUrl() + "</ImageURL>";
                        enviar +="<numFV>" +   selecc.getNumFav() + "</numFV>";
                        enviar +="<numRT>" +   selecc.getNumRT() + "</numRT>";
                        enviar +="<picture>" + selecc.getPicture() + "</picture>";
                        enviar +="<idStatus>" + selecc.getIdStatus() + "</idStatus>";

                        enviar +="<isRT>" + selecc.getIsRT() + "</isRT>";
                        textoEnviar = selecc.getUsuarioRT();
                        textoEnviar = textoEnviar.replace("&","&amp;");
                        textoEnviar = textoEnviar.replace("<","&lt;");
                        textoEnviar = textoEnviar.replace(">","&gt;");
                        textoEnviar = textoEnviar.replace("'","&apos;");
                        textoEnviar = textoEnviar.replace("\"","&quot;");
                        enviar +="<nombreRT>" + textoEnviar + "</nombreRT>";
                        enviar +="<numTweets>" + selecc.getNumTweets() + "</numTweets>";
                        enviar +="<numFollow>" + selecc.getNumFollow() + "</numFollow>";
                        enviar +="<numFollowers>" + selecc.getNumFollowers() + "</numFollowers>";
                        textoEnviar = selecc.getDescri();
                        textoEnviar = textoEnviar.replace("&","&amp;");
                        textoEnviar = textoEnviar.replace("<","&lt;");
                        textoEnviar = textoEnviar.replace(">","&gt;");
                        textoEnviar = textoEnviar.replace("'","&apos;");
                        textoEnviar = textoEnviar.replace("\"","&quot;");
                        enviar +="<descri>" + textoEnviar + "</descri>";
                        enviar +="<isFollow>" + selecc.getIsFollow() + "</isFollow>";
                        enviar +="<idUser>" + selecc.getIdUser() + "</idUser>";


                        enviar += "</Mensaje>";
                    }

                    enviar += "</Mensajes>";
                    System.out.println("Ya ha creado el XML");
                    // The XML string is turned into bytes with the platform default charset and
                    // sent as the payload of the SEND path with no extra callback.
                    sendToWearable("SEND", enviar.getBytes(), null);
                    System.out.println("ENVIADO"+enviar);
                }
                else {
                    mWearableNode = null;
                }
            }
        } );

    }

    /**
     * Sends one message to the remembered node. When the result arrives it calls the optional
     * callback, logs a failure, and finishes the activity. With no node it only logs, and the
     * activity stays open.
     */
    private void sendToWearable(String path, byte [] data, final ResultCallback<MessageApi.SendMessageResult> callback) {

        if( mWearableNode != null ) {

            // The node id comes from the most recent lookup, so a node that disconnected after the
            // lookup gives a failed result here.
            PendingResult<MessageApi.SendMessageResult> pending = Wearable.MessageApi.sendMessage(mGoogleApiClient, mWearableNode.getId(), path, data);
            pending.setResultCallback( new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(MessageApi.SendMessageResult result) {
                    if (callback!=null) {
                        callback.onResult( result );
                    }
                    if (!result.getStatus().isSuccess()) {
                        if (D) Log.d(TAG, "ERROR: failed to send Message: " + result.getStatus());
                    }

                    // Every delivered result, successful or not, finishes the activity and kills
                    // the process. The LOGIN path only finishes, so the login activity it opened
                    // stays.
                    finish();
                    if (!path.equals("LOGIN")) {
                        System.exit(0);
                    }
                }
            });

        }
        else {
            // Reached when sendToWearable is called while mWearableNode is null.
            if (D) Log.d(TAG, "ERROR: tried to send message before device was found");
        }
    }



    @Override
    protected void onPause() {
        // The client is assigned in both branches of onCreate. The isConnected check means
        // disconnect is called only once even though three lifecycle methods repeat it. The login
        // activity pauses this one before LOGIN is sent, so pause and stop release the client
        // only when the activity is finishing.
        if ( isFinishing() && (mGoogleApiClient!=null) && mGoogleApiClient.isConnected() ) {
            mGoogleApiClient.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Same finishing-only release as onPause, for the case where the activity is stopped
        // without an earlier disconnect.
        if ( isFinishing() && (mGoogleApiClient!=null) && mGoogleApiClient.isConnected() ) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }




    @Override
    protected void onDestroy() {
        if ( (mGoogleApiClient!=null) && mGoogleApiClient.isConnected() ) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Converts an avatar to text for XML and SQLite storage. A null bitmap becomes a single space;
     * any other bitmap is compressed and Base64-encoded.
     */
    public String BitMapToString(Bitmap bitmap){
        String temp;
        if(bitmap == null){
            temp = " ";
        }else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // WEBP at quality 25 keeps each avatar small, which shortens both the cached row and
            // the XML payload sent to the wearable.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 25, baos);
            byte[] b = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks into longer output, so the stored and sent string
            // can span several lines.
            temp = Base64.encodeToString(b, Base64.DEFAULT);
        }
        return temp;
    }

}
