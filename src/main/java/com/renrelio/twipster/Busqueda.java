/*
 * Lists the messages returned for the saved search and lets the user open one, toggle an options
 * panel, or dictate a new tweet. onCreate decodes a UTF-8 XML payload from the "Status" byte-array
 * extra, parses it with DOM, turns each Mensaje element into a Mensaje object, and binds the list
 * to a ListView through ListaAdapter. A tap opens Detalle with that message's fields as extras,
 * and a long press shows or hides the panel. Dictated speech comes back through onActivityResult
 * and is handed to DelayedTweet or DelayedSearch. The search text lives under "Busqueda" in the
 * private "mypre" preferences, written by guardaBusqueda and read by recuperaBusqueda.
 */
package com.renrelio.twipster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Busqueda extends Activity {

    /**
     * Log tag used by the failure messages written in sendToWearableTweet.
     */
    private static final String TAG = "TweetWear_Lista";
    private GoogleApiClient mGoogleApiClient;

    /**
     * Set by findPhoneNodeTweet to the first connected node, or back to null when a lookup finds
     * none; sendToWearableTweet sends only while it is non-null.
     */
    private Node mWearableNode = null;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult to decide
     * whether recognized speech becomes a tweet (0) or a search (1), so the two values must stay
     * distinct.
     */
    private static final int SPEECH_REQUEST_CODE = 0;
    private static final int SPEECH_BUSCAR_CODE = 1;
    /**
     * Holds the most recent recognition result and is overwritten by each successful one.
     */
    private String spokenText;

    private ListView listView;
    private DelayedConfirmationView mDelayedConfirmationView;

    RelativeLayout panel;
    /**
     * These buttons are enabled only while the panel is shown, so boton_1's enabled state also
     * serves as the panel's visibility flag for the long-click toggle.
     */
    private ImageButton boton_1;
    private ImageButton boton_3;
    private TextView txtBusqueda;

    /**
     * Filled in XML document order, and the adapter is built from this same list, so a ListView
     * position is a direct index into it.
     */
    public ArrayList<Mensaje> arrayMensajes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.busqueda);

        listView = (ListView) findViewById(R.id.listView);
        panel = (RelativeLayout) findViewById(R.id.panelBorrar);

        boton_1 = (ImageButton) findViewById(R.id.buttonTweet);
        boton_3 = (ImageButton) findViewById(R.id.buttonExit);

        txtBusqueda = (TextView) findViewById(R.id.textViewBusca);
        // With no stored query, recuperaBusqueda returns an empty string and the header shows only
        // the prefix.
        txtBusqueda.setText("SEARCH FOR: " + recuperaBusqueda());

        // The panel starts hidden with its buttons disabled, so the first long press shows it.
        desactivaPanel(null);


        Bundle extras = this.getIntent().getExtras();
        byte[] status = extras.getByteArray("Status");
        // Fallback text used if decoding fails; it is not XML, so parsing it fails and leads to
        // the Error screen below.
        String xml = "NO HAY NADA";
        try {
            xml = new String(status, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println(xml);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Rechaza DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // El parser no soporta la opcion; se sigue sin ella
        }
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        // The payload is already a String, so it is passed as a character stream and the parser
        // does no byte decoding of its own.
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xml));

        assert db != null;
        Document doc = null;
        try {
            doc = db.parse(is);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        NodeList nodes = null;
        try{
            // If parse failed, doc is still null and this call throws; the catch opens the Error
            // activity without finishing this one, and nodes stays null, so no list is built.
            nodes = doc.getElementsByTagName("Mensaje");
        }catch(Exception e){
            System.out.println("ERROR DE PARSEO: " + e.getMessage());
            Intent startIntent = new Intent(this, Error.class);
            startActivity(startIntent);
        }

        // A valid document with no Mensaje elements yields an empty list and an empty ListView.
        if (nodes != null) {
            arrayMensajes = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                // getElementsByTagName returns only element nodes, so the cast holds.
                Element element = (Element) nodes.item(i);
                Mensaje mensaje = new Mensaje("","","");
                // Each field takes the first element with that tag among all descendants, in
                // document order, not only among direct children.
                NodeList name = element.getElementsByTagName("Nombre");
                Element line = (Element) name.item(0);
                String mensajeTexto = Busqueda.getCharacterDataFromElement(line);

                // Order matters: "&amp;" is decoded after "&lt;" and "&gt;", so "&amp;lt;" ends as
                // "&lt;" and not "<". Decoding "&amp;" first would turn it into "<". The same
                // order is kept for Texto and descri.
                mensajeTexto = mensajeTexto.replace("&lt;","<");
                mensajeTexto = mensajeTexto.replace("&gt;",">");
                mensajeTexto = mensajeTexto.replace("&amp;","&");
                mensajeTexto = mensajeTexto.replace("&apos;","'");
                mensajeTexto = mensajeTexto.replace("&quot;","\"");

                mensaje.setNombre(mensajeTexto);
                NodeList alias = element.getElementsByTagName("Alias");
                line = (Element) alias.item(0);
                // Unlike Nombre, Texto and descri, this field and the ones after it get no entity
                // replacement and are stored exactly as the parser returned them.
                mensaje.setAlias(Busqueda.getCharacterDataFromElement(line));
                NodeList texto = element.getElementsByTagName("Texto");
                line = (Element) texto.item(0);
                mensajeTexto = Busqueda.getCharacterDataFromElement(line);

                // The DOM parser has already resolved one level of entities, so these replacements
                // undo a second one: source text "&amp;amp;" reaches this point as "&amp;" and
                // leaves as "&".
                mensajeTexto = mensajeTexto.replace("&lt;","<");
                mensajeTexto = mensajeTexto.replace("&gt;",">");
                mensajeTexto = mensajeTexto.replace("&amp;","&");
                mensajeTexto = mensajeTexto.replace("&apos;","'");
                mensajeTexto = mensajeTexto.replace("&quot;","\"");

                mensaje.setTexto(mensajeTexto);
                NodeList byteBitmap = element.getElementsByTagName("ImageURL");
                line = (Element) byteBitmap.item(0);
                mensaje.setAliasImageUrl(Busqueda.getCharacterDataFromElement(line));
                NodeList numFV = element.getElementsByTagName("numFV");
                line = (Element) numFV.item(0);
                mensaje.setNumFav(Busqueda.getCharacterDataFromElement(line));
                NodeList numRT = element.getElementsByTagName("numRT");
                line = (Element) numRT.item(0);
                mensaje.setNumRT(Busqueda.getCharacterDataFromElement(line));
                NodeList picture = element.getElementsByTagName("picture");
                line = (Element) picture.item(0);
                mensaje.setPicture(Busqueda.getCharacterDataFromElement(line));
                NodeList id = element.getElementsByTagName("idStatus");
                line = (Element) id.item(0);
                mensaje.setIdStatus(Busqueda.getCharacterDataFromElement(line));
                NodeList isRT = element.getElementsByTagName("isRT");
                line = (Element) isRT.item(0);
                mensaje.setIsRT(Busqueda.getCharacterDataFromElement(line));
                NodeList nombreRT = element.getElementsByTagName("nombreRT");
                line = (Element) nombreRT.item(0);
                mensaje.setUsuarioRT(Busqueda.getCharacterDataFromElement(line));
                NodeList numTweets = element.getElementsByTagName("numTweets");
                line = (Element) numTweets.item(0);
                mensaje.setNumTweets(Busqueda.getCharacterDataFromElement(line));
                NodeList numFollow = element.getElementsByTagName("numFollow");
                line = (Element) numFollow.item(0);
                mensaje.setNumFollow(Busqueda.getCharacterDataFromElement(line));
                NodeList numFollowers = element.getElementsByTagName("numFollowers");
                line = (Element) numFollowers.item(0);
                mensaje.setNumFollowers(Busqueda.getCharacterDataFromElement(line));
                NodeList descri = element.getElementsByTagName("descri");
                line = (Element) descri.item(0);
                mensajeTexto = Busqueda.getCharacterDataFromElement(line);

                mensajeTexto = mensajeTexto.replace("&lt;","<");
                mensajeTexto = mensajeTexto.replace("&gt;",">");
                mensajeTexto = mensajeTexto.replace("&amp;","&");
                mensajeTexto = mensajeTexto.replace("&apos;","'");
                mensajeTexto = mensajeTexto.replace("&quot;","\"");

                mensaje.setDescri(mensajeTexto);
                NodeList isFollow = element.getElementsByTagName("isFollow");
                line = (Element) isFollow.item(0);
                mensaje.setIsFollow(Busqueda.getCharacterDataFromElement(line));
                NodeList idUser = element.getElementsByTagName("idUser");
                line = (Element) idUser.item(0);
                mensaje.setIdUser(Busqueda.getCharacterDataFromElement(line));
                // Each message is appended once, in the same order as its Mensaje element in the
                // payload.
                arrayMensajes.add(mensaje);
            }
            if (listView == null) {
                System.out.println("POSIBLE ERROR");
            }
            ListaAdapter adapter = new ListaAdapter(this, arrayMensajes);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                      int position, long id) {
                    Mensaje mensajeSeleccionado = arrayMensajes.get(position);
                    System.out.println("Hemos tocado el regstro "+ position);

                    // Each field travels as an extra under its own key, with the image URL under
                    // "Imagen"; the value parsed from nombreRT is the one field not passed on.
                    Intent startIntent = new Intent(Busqueda.this, Detalle.class);

                    startIntent.putExtra("Nombre",mensajeSeleccionado.getNombre());
                    startIntent.putExtra("Alias",mensajeSeleccionado.getAlias());
                    startIntent.putExtra("Texto",mensajeSeleccionado.getTexto());
                    startIntent.putExtra("Imagen",mensajeSeleccionado.getAliasImageUrl());
                    startIntent.putExtra("numFV",mensajeSeleccionado.getNumFav());
                    startIntent.putExtra("numRT",mensajeSeleccionado.getNumRT());
                    startIntent.putExtra("picture",mensajeSeleccionado.getPicture());
                    startIntent.putExtra("idStatus",mensajeSeleccionado.getIdStatus());
                    startIntent.putExtra("numTweets",mensajeSeleccionado.getNumTweets());
                    startIntent.putExtra("numFollow",mensajeSeleccionado.getNumFollow());
                    startIntent.putExtra("numFollowers",mensajeSeleccionado.getNumFollowers());
                    startIntent.putExtra("descri",mensajeSeleccionado.getDescri());
                    startIntent.putExtra("isFollow",mensajeSeleccionado.getIsFollow());
                    startIntent.putExtra("idUser",mensajeSeleccionado.getIdUser());
                    startIntent.putExtra("isRT",mensajeSeleccionado.getIsRT());
                    startActivity(startIntent);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View v,
                        int index, long arg3) {
                    // Since activaPanel and desactivaPanel always set this button together with
                    // the panel's alpha, its state tells whether the panel is showing; a long
                    // press on any row toggles it, whatever the index.
                    if (boton_1.isEnabled()) {
                        desactivaPanel(null);
                    } else {
                        activaPanel(null);
                    }

                    // Returning true consumes the long press, so the ordinary item click does not
                    // also fire.
                    return true;
                }
            });

            listView.setAdapter(adapter);
        }

    }

    /*
        Recupera el campo que contiene del nombre de la busqueda actual
        @return String
     */
    public String recuperaBusqueda() {
        // Reads the private "mypre" file that guardaBusqueda writes; returns "" when the key is
        // absent.
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        String retorno = pref.getString("Busqueda", "");
        return retorno;
    }

    /*
        Inicia el reconocimiento de voz para dictar un tweet
        @params View
     */
    public void goEnviaTweet(View v) {
        // Hiding the panel first means it is closed when this screen returns from the recognizer.
        desactivaPanel(null);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // "free_form" is the value of RecognizerIntent.LANGUAGE_MODEL_FREE_FORM and asks for
        // unconstrained dictation.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    /*
        Oculta el panel de las opciones
        @params View
     */
    public void goBuscaTweet(View v) {
        // Only closes the panel; no search is started here.
        desactivaPanel(null);
    }

    /*
        Vuelve a la pantalla anterior
        @params View
     */
    public void goSalir(View v) {
        desactivaPanel(null);
        // The default back handling finishes this activity and returns to the previous screen.
        super.onBackPressed();
    }

    /*
        Muestra el panel de las opciones
        @params View
     */
    public void activaPanel(View v) {
        // Alpha 1 makes the panel visible, and bringToFront places it above the list so its
        // buttons receive the touches.
        panel.setAlpha(1.0f);
        panel.bringToFront();
        boton_1.setEnabled(true);
        boton_3.setEnabled(true);
    }

    /*
        OCulta el panel de las opciones
        @params View
     */
    public void desactivaPanel(View v) {
        // Alpha 0 only makes the panel transparent, so the list is brought back to the front and
        // the buttons are disabled, which keeps the hidden panel from reacting to taps.
        panel.setAlpha(0.0f);
        listView.bringToFront();
        boton_1.setEnabled(false);
        boton_3.setEnabled(false);
    }

    /*
        Método ejecutado al recivir el mensaje dictado por el usuario
        @params int
        @params int
        @params Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Both branches use only the first string in EXTRA_RESULTS, the recognizer's best-ranked
        // match; a cancelled recognition returns a different result code and does nothing here.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            spokenText = results.get(0);
            System.out.println("Has dicho esto: " + spokenText);
            Intent startIntent = new Intent(this, DelayedTweet.class);
            startIntent.putExtra("spokenText", spokenText);
            startActivity(startIntent);
        }
        if (requestCode == SPEECH_BUSCAR_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            spokenText = results.get(0);
            System.out.println("Has dicho esto: " + spokenText);
            Intent startIntent = new Intent(this, DelayedSearch.class);
            startIntent.putExtra("spokenText", spokenText);
            startActivity(startIntent);
        }
        // The superclass sees every result, including ones with codes not handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
        Busca un nodo conectado y le envia la solicitud de tweet
        @params String
     */
    void findPhoneNodeTweet(String mensaje) {
        // The lookup is asynchronous, so this method returns before anything is sent; the send
        // happens in the callback once the node list arrives.
        PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
        nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(
                    NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                // When several nodes are connected, only the first in the returned list is used.
                if (getConnectedNodesResult.getNodes().size() > 0) {
                    // There are nodes connected so save one for communication
                    mWearableNode = getConnectedNodesResult.getNodes().get(0);
                    // The text travels in the message path itself with no payload bytes, so "hola"
                    // is sent as the path "TWEEThola".
                    sendToWearableTweet("TWEET"+mensaje, null, null);
                    System.out.println("ENVIADO TWEET");

                } else {
                    // no nodes means no connected device
                    mWearableNode = null;
                }
            }
        });
    }


    /*
        Envia un mensaje al nodo guardado y pasa el resultado al callback, si lo hay
        @params String, byte, callback
     */
    private void sendToWearableTweet(String path, byte[] data, ResultCallback<MessageApi.SendMessageResult> callback) {
        // A message sent before a node is stored is logged and dropped, with no retry.
        if (mWearableNode != null) {
            PendingResult<MessageApi.SendMessageResult> pending = Wearable.MessageApi.sendMessage(mGoogleApiClient, mWearableNode.getId(), path, data);
            pending.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                    // The caller's callback runs first, on success and on failure alike; failures
                    // are then also logged.
                    if (callback != null) {
                        callback.onResult(sendMessageResult);
                    }
                    if (!sendMessageResult.getStatus().isSuccess()) {
                        Log.d(TAG,"ERROR: failed to send Message: " + sendMessageResult.getStatus());
                    }
                }
            });

        } else {
            // No connected node has been found yet
            Log.d(TAG,"ERROR: tried to send message before device was found");
        }
    }

    @Override
    public void onDestroy() {
        // The same guard appears in onPause, onStop and onDestroy, so during teardown only the
        // first of them that finds the client connected disconnects it.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /*
        Guarda la última busqueda en las SharedPreferences
        @params String
     */
    public void guardaBusqueda(String imagen) {
        SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Writes the key that recuperaBusqueda reads; commit writes synchronously, and its boolean
        // result is not checked.
        editor.putString("Busqueda", imagen);
        editor.commit();
    }

    /*
        Devuelve el texto del primer hijo del elemento, o "?" si no es texto
        @params Element
        @return String
     */
    public static String getCharacterDataFromElement(Element e) {
        // Only the first child is examined: an empty element such as <Alias/> has none and yields
        // "?", and text split by a comment returns only the part before it. Comments and CDATA
        // sections also implement CharacterData, so a leading comment's own text would be
        // returned.
        org.w3c.dom.Node child = e.getFirstChild();
        String data;
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            data = cd.getData();
        } else {
            data = "?";
        }
        return data;
    }
}
