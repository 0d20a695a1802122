/*
 * Runs on the phone and turns messages from the watch into actions: each message path starts with
 * a keyword that picks an activity to open, and the rest of the path is passed to it as an extra
 * (the message data bytes are never read). A "FOTO" message also stores the picture URL from its
 * path and builds and connects a new GoogleApiClient. When that client connects, findWearableNode
 * takes the first connected node, downloads and scales the picture, and sends it back to that node
 * as WEBP bytes under the path "FOTO". The client, node and URL fields carry state from
 * onMessageReceived into those callbacks, so the URL must be set before connect is called.
 */
package com.renrelio.twipster;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DataLayerListenerService extends WearableListenerService {
    private static final String TAG = "Twipster _Mobile";
    /**
     * Gates the debug logging only; it changes no behaviour.
     */
    private static final boolean D = true;
    /**
     * Replaced by a new client on every "FOTO" message and used by both the node lookup and the
     * send.
     */
    private GoogleApiClient mGoogleApiClient;
    private Node mWearableNode = null; // the connected device to send the message to

    /**
     * Written from a "FOTO" path just before connecting and read later in the node callback; it
     * stays empty until the first "FOTO" message.
     */
    String URLPicture = "";

    @Override
    public void onCreate() {
        if (D) Log.d(TAG, "onCreate");
        super.onCreate();
        // The "FOTO" picture is downloaded in the node callback, on this thread, so network access
        // is allowed on it, as MyActivity does.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void onDestroy() {
        if (D) Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onPeerConnected(Node peer) {
        if (D) Log.d(TAG, "onPeerConnected");
        super.onPeerConnected(peer);

        String id = peer.getId();
        String name = peer.getDisplayName();

        if (D) Log.d(TAG, "Connected: nombre=" + name + ", id=" + id);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Logged on every message, even when D is false.
        Log.i("ENTRA", "Ha recibido algo....");
        if (D) Log.d(TAG, "onMessageReceived: " + messageEvent.getPath());

        // Only this branch needs an exact match; every other branch matches a keyword prefix and
        // takes the text after it, so an unmatched path does nothing.
        if (messageEvent.getPath().equals("start")) {	//START ACTIVITY FROM WEAR DEVICE
            Intent startIntent = new Intent(this, EnviaDatos.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(startIntent);

        } else if (messageEvent.getPath().startsWith("TWEET")) {	//SEND TWEET
            Intent startIntent = new Intent(this, EnviaTweet.class);
            // Drops the 5 letters of "TWEET", so "TWEEThello" passes "hello".
            startIntent.putExtra("Tweet", messageEvent.getPath().substring(5));
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(startIntent);

        } else if (messageEvent.getPath().startsWith("MENTION")) {	//SEND MENTION
            Intent startIntent = new Intent(this, EnviaMention.class);
            // Drops the 7 letters of "MENTION".
            startIntent.putExtra("Tweet", messageEvent.getPath().substring(7));
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(startIntent);

        } else if (messageEvent.getPath().startsWith("REPLY")) {	//SEND REPLY
            Intent startIntent = new Intent(this, EnviaREPLY.class);
            // Drops the 5 letters of "REPLY".
            startIntent.putExtra("Tweet", messageEvent.getPath().substring(5));
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(startIntent);

        } else if (messageEvent.getPath().startsWith("SEARCH")) {	//SEND SEARCH
            Intent startIntent = new Intent(this, EnviaSearch.class);
            // Drops the 6 letters of "SEARCH" and passes the rest as the search text.
            startIntent.putExtra("Busqueda", messageEvent.getPath().substring(6));
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(startIntent);

        } else if (messageEvent.getPath().startsWith("RETUIT")) {			//SEND RT
            Intent startIntent = new Intent(this, EnviaRT.class);
            System.out.println("LLEGA STATUS " + messageEvent.getPath().substring(6));
            // Drops the 6 letters of "RETUIT", leaving the status id.
            startIntent.putExtra("idStatus", messageEvent.getPath().substring(6));
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(startIntent);

        } else if (messageEvent.getPath().startsWith("FV")) {			//SEND FAV
            Intent startIntent = new Intent(this, EnviaFV.class);
            System.out.println("LLEGA STATUS " + messageEvent.getPath().substring(2));
            // Drops the 2 letters of "FV", leaving the status id.
            startIntent.putExtra("idStatus", messageEvent.getPath().substring(2));
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(startIntent);

        } else if (messageEvent.getPath().startsWith("FOLLOW")) {	//SEND FOLLOW
            Intent startIntent = new Intent(this, EnviaFollow.class);
            System.out.println("LLEGA STATUS " + messageEvent.getPath());
            // The two characters after "FOLLOW" become camino and the remainder the user id, so
            // "FOLLOWab123" gives camino "ab" and idUser "123". The path needs at least 8
            // characters, or substring throws.
            String camino = messageEvent.getPath().substring(6, 8);
            String idUser = messageEvent.getPath().substring(8);
            startIntent.putExtra("idUser", idUser);
            startIntent.putExtra("camino", camino);
            System.out.println(camino + "-" + idUser);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(startIntent);

        } else if (messageEvent.getPath().startsWith("FOTO")) {		//SEND FOTO
            Intent startIntent = new Intent(this, MyActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(startIntent);

            // Everything after the 4 letters of "FOTO" is the URL to download.
            URLPicture = messageEvent.getPath().substring(4);
            System.out.println("EL URL ES: " + URLPicture);

            // Connecting is asynchronous; the download and the send start only from onConnected. A
            // failed or suspended connection is just logged, so no picture is sent.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            if (D)
                                Log.d(TAG, "onConnected: " + connectionHint);

                            findWearableNode();
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            if (D) Log.d(TAG, "onConnectionSuspended: " + cause);
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            if (D) Log.d(TAG, "onConnectionFailed: " + result);
                        }
                    })
                    .addApi(Wearable.API)
                    .build();

            mGoogleApiClient.connect();
        }
    }

    /**
     * Asks for the connected nodes of the current client and, in the result callback, downloads,
     * scales and sends the picture at URLPicture. It must run only after mGoogleApiClient has
     * connected.
     */
    void findWearableNode() {
        PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);

        nodes.setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(final NodeApi.GetConnectedNodesResult result) {
                        // With no connected node, the node is cleared and the picture is not
                        // downloaded.
                        if (result.getNodes().size() > 0) {
                            // Only the first node in the list gets the picture.
                            mWearableNode = result.getNodes().get(0);

                            if (D) Log.d(TAG, "Found wearable: name=" + mWearableNode.getDisplayName() +
                                    ", id=" + mWearableNode.getId());

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                            InputStream in = null;
                            // in stays null if the request throws or the response is not HTTP 200.
                            try {
                                in = getHttpConnection(URLPicture);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            BitmapFactory.Options opciones = new BitmapFactory.Options();
                            opciones.inPreferredConfig = Bitmap.Config.ARGB_8888;

                            // decodeStream returns null for a null or undecodable stream, which
                            // sends control to the "Mala conexión" branch below.
                            Bitmap Imagen = BitmapFactory.decodeStream(in, null, opciones);

                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            System.out.println("Tenemos la imagen y la enviamos al reloj");
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            if (Imagen != null) {
                                // 420 is the target length of the shorter side.
                                final int image_width = 420;
                                final int image_height = 420;

                                int width = Imagen.getWidth();
                                int heigth = Imagen.getHeight();
                                // calculate the scale, stretching the longer side by the aspect ratio
                                float scaleWidth, scaleHeigth;
                                float scaleX_Width = ((float) image_width) / width;
                                float scaleY_Heigth = ((float) image_height) / heigth;
                                // In both branches the two scales end up equal to 420 divided by
                                // the shorter side, so the aspect ratio is kept. For a 1000x500
                                // image, scaleX is 0.42 and the factor is 2, so both scales are
                                // 0.84 and the result is 840x420.
                                if (width > heigth) {
                                    float factor_scala = ((float) width) / heigth;
                                    scaleWidth = scaleX_Width * factor_scala;
                                    scaleHeigth = scaleY_Heigth;
                                } else {
                                    float factor_scala = ((float) heigth) / width;
                                    scaleWidth = scaleX_Width;
                                    scaleHeigth = scaleY_Heigth * factor_scala;
                                }
                                // create a matrix for the manipulation
                                Matrix matrix = new Matrix();
                                // resize the bit map
                                matrix.postScale(scaleWidth, scaleHeigth);

                                // The matrix applies the scale over the whole source rectangle;
                                // false turns off filtering when resampling.
                                Bitmap resizedBitmap = Bitmap.createBitmap(
                                        Imagen, 0, 0, width,
                                        heigth, matrix, false);

                                // Quality 25 keeps the WEBP bytes small enough to fit in a single
                                // message.
                                resizedBitmap.compress(Bitmap.CompressFormat.WEBP, 25, baos);
                                // Passes no callback, so a failed send is only logged.
                                sendToWearable("FOTO", baos.toByteArray(), null);
                                System.out.println("ENVIADA LA IMAGEN");
                            } else {
                                System.out.println("Mala conexi\u00f3n");
                            }


                        } else {
                            mWearableNode = null;
                        }
                    }
                }
        );
    }

    private void sendToWearable(final String path, final byte[] data,
                                final ResultCallback<MessageApi.SendMessageResult> callback) {
        // Without a node found by findWearableNode, nothing is sent.
        if (mWearableNode != null) {
            PendingResult<MessageApi.SendMessageResult> pending =
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, mWearableNode.getId(), path, data);

            pending.setResultCallback(
                    new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(MessageApi.SendMessageResult result) {
                            // The caller's callback runs first and receives every result,
                            // including failures.
                            if (callback != null) {
                                callback.onResult(result);
                            }

                            // A failure is only logged; there is no retry.
                            if (!result.getStatus().isSuccess()) {
                                if (D)
                                    Log.d(TAG, "ERROR: failed to send Message: " + result.getStatus());
                            }
                        }
                    }
            );
        } else {
            if (D)
                Log.d(TAG, "ERROR: tried to send message before device was found");
        }
    }

    /**
     * Returns the response body stream for a GET that answers HTTP 200, and null otherwise. The
     * caller must close the stream.
     */
    private InputStream getHttpConnection(String urlString) throws IOException {
        InputStream in = null;
        // A malformed URL or a failed openConnection throws IOException out to the caller; the
        // errors below are caught here instead.
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        try {
            // For a URL that is not HTTP or HTTPS, this cast throws ClassCastException, which the
            // catch below turns into a null result.
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = httpConnection.getInputStream();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return in;
    }

}
