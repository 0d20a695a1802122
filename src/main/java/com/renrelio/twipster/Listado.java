/*
 * Builds a watch screen that decodes an XML payload from the launching intent, turns each Mensaje
 * element into a Mensaje object and shows them in a ListView through ListaAdapter. Tapping a row
 * opens Detalle with that message's fields as string extras. A long press toggles an overlay panel
 * of four buttons, and the buttons' enabled state doubles as the panel's visibility flag. The
 * tweet and search buttons launch speech recognition, and the request code routes the recognized
 * phrase to DelayedTweet or DelayedSearch. A separate helper finds the first connected node and
 * sends it a message whose path carries the text, and the lifecycle methods drop the Play services
 * connection when the screen goes away.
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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

public class Listado extends Activity {


	/**
	 * Log tag that sendToWearableTweet uses for its failure messages.
	 */
	private static final String TAG = "TweetWear_Lista";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult compares against them to
	 * decide whether a phrase becomes a tweet or a search, so the two values must stay distinct.
	 */
	private static final int SPEECH_REQUEST_CODE = 0;
	private static final int SPEECH_BUSCAR_CODE = 1;

	/**
	 * Parsed messages in XML order, filled once in onCreate and indexed by the list's click
	 * position, so it must be the same list that is given to the adapter.
	 */
	public ArrayList<Mensaje> arrayMensajes;

	/**
	 * Most recent recognized phrase; it stays null until a speech result with RESULT_OK arrives,
	 * and goMention forwards whatever value it holds at that moment.
	 */
	private String spokenText;

	private ListView listView;
	private ImageButton boton_1;
	private ImageButton boton_2;
	private ImageButton boton_3;
	private ImageButton boton_4;

	private DelayedConfirmationView mDelayedConfirmationView;
	/**
	 * Overlay that holds the four buttons; it is hidden by alpha rather than by visibility, so the
	 * buttons' enabled flags are what block taps while it is hidden.
	 */
	RelativeLayout panel;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * First connected node found by findPhoneNodeTweet; sendToWearableTweet only sends while this
	 * is non-null.
	 */
	private Node mWearableNode = null;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		//ES RECTANGULAR O REDONDO
		if (recuperaRedondo().equals("SI")) {
			// The round layout is used only when the stored value is exactly "SI"; the empty
			// default and any other value fall through to the rectangular layout.
			setContentView(R.layout.round_activity_my);


		}else {
			setContentView(R.layout.rect_activity_my);

		}


		// Both layouts must define these ids, since the lookups below are the same whichever
		// layout was inflated.
		listView = (ListView) findViewById(R.id.listView);
		panel = (RelativeLayout) findViewById(R.id.panelBorrar);
		boton_1 = (ImageButton) findViewById(R.id.buttonTweet);
		boton_2 = (ImageButton) findViewById(R.id.buttonBuscar);
		boton_3 = (ImageButton) findViewById(R.id.buttonExit);
		boton_4 = (ImageButton) findViewById(R.id.buttonMention);
		// Starts with the panel hidden and its buttons disabled, which also sets the state that
		// the long-press toggle reads from boton_1.
		desactivaPanel(null);

		//RECUPERAMOS EL INTENT DE TODOS LOS MENSAJES
		Bundle b = this.getIntent().getExtras();
		// The whole message list arrives as UTF-8 encoded XML bytes under the "Status" extra.
		byte[] byteArray = b.getByteArray("Status");

		// Placeholder kept if decoding fails; it is not XML, so parsing it also fails and the run
		// ends in the Error screen branch below.
		String obtenido = "NO HAY NADA";
		try {
			obtenido = new String(byteArray, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();


		}


		System.out.println(obtenido);


		//PARSEAMOS EL RESULTADO USANDO XML
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
			e.printStackTrace();
        }

        // Wraps the decoded string in a character stream so the parser reads the text directly
        // instead of decoding bytes again.
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(obtenido));


		assert db != null;
		// Stays null when parsing throws; the SAX and IO errors are only printed here, and the
		// failure shows up at the next step.
		Document doc = null;
		try {
            doc = db.parse(is);
        } catch (SAXException e) {
			e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
        }


		//OBTENEMOS LOS MENSAJES
		NodeList nodes = null;
		//RECUPERAMOS EL NODO DE MENSAJES
		try {
            // With doc null this call throws, the catch starts the Error activity, and nodes stays
            // null, so the list gets no adapter or listeners while onCreate still runs to its end.
            nodes = doc.getElementsByTagName("Mensaje");
        }catch (Exception e){
			System.out.println("ERROR DE PARSEO: " + e.getMessage());
			Intent intent = new Intent(this, Error.class);
			this.startActivity(intent);
		}

		String mensajeTexto;

        if (nodes !=null){

            //OBTENEMOS LOS ELEMENTOS DE CADA ARRAY
            arrayMensajes = new ArrayList<>();
            // Document-level getElementsByTagName matches Mensaje elements at any depth and in
            // document order, and each match becomes one row.
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);

                // Each field starts empty and is overwritten from its child tag; every Mensaje
                // element is expected to hold each tag read below, because item(0) is null when a
                // tag is absent and getCharacterDataFromElement dereferences its argument.
                com.renrelio.twipster.Mensaje mensaje = new com.renrelio.twipster.Mensaje("", "",	"");


                //NOMBRE
                NodeList nombre = element.getElementsByTagName("Nombre");

                mensajeTexto = getCharacterDataFromElement((Element) nombre.item(0));
                // &amp; is decoded after &lt; and &gt;, so "&amp;lt;" becomes the literal "&lt;"
                // rather than "<". Moving the &amp; step first would decode that input twice. The
                // same order is repeated for Texto and descri.
                mensajeTexto = mensajeTexto.replace("&lt;","<");mensajeTexto = mensajeTexto.replace("&gt;",">");
                mensajeTexto = mensajeTexto.replace("&amp;","&");mensajeTexto = mensajeTexto.replace("&apos;","'");
                mensajeTexto = mensajeTexto.replace("&quot;","\"");

                mensaje.setNombre(mensajeTexto);


                //ALIAS
                NodeList alias = element.getElementsByTagName("Alias");
                // Alias is stored without the entity pass that Nombre, Texto and descri receive.
                mensaje.setAlias(getCharacterDataFromElement((Element) alias.item(0)));

                //TEXTO
                NodeList texto = element.getElementsByTagName("Texto");

                mensajeTexto =getCharacterDataFromElement((Element) texto.item(0));
                // This pass only changes text that still holds entity strings after the parser's
                // own decoding; for example "Tom &amp; Jerry &quot;hi&quot;" becomes Tom & Jerry
                // "hi".
                mensajeTexto = mensajeTexto.replace("&lt;","<");mensajeTexto = mensajeTexto.replace("&gt;",">");
                mensajeTexto = mensajeTexto.replace("&amp;","&");mensajeTexto = mensajeTexto.replace("&apos;","'");
                mensajeTexto = mensajeTexto.replace("&quot;","\"");

                mensaje.setTexto(mensajeTexto);


                //IMAGEN
                NodeList byteBitmap = element.getElementsByTagName("ImageURL");
                // The ImageURL tag fills the alias image URL, which reaches Detalle under the
                // "Imagen" key.
                mensaje.setAliasImageUrl(getCharacterDataFromElement((Element) byteBitmap.item(0)));

                //DATOS
                //FAVORITOS
                NodeList numFV = element.getElementsByTagName("numFV");
                // Counts and flags are kept as the raw strings from the XML, or "?" for an empty
                // tag; nothing here converts or checks them.
                mensaje.setNumFav(getCharacterDataFromElement((Element) numFV.item(0)));


                //RETWEETS
                NodeList numRT = element.getElementsByTagName("numRT");
                mensaje.setNumRT(getCharacterDataFromElement((Element) numRT.item(0)));

                //PICTURE
                NodeList picture = element.getElementsByTagName("picture");
                mensaje.setPicture(getCharacterDataFromElement((Element) picture.item(0)));

                //ID STATUS
                NodeList id = element.getElementsByTagName("idStatus");
                mensaje.setIdStatus(getCharacterDataFromElement((Element) id.item(0)));

                //ISRT
                NodeList isRT = element.getElementsByTagName("isRT");
                mensaje.setIsRT(getCharacterDataFromElement((Element) isRT.item(0)));

                //RETWEETED USER
                NodeList nombreRT = element.getElementsByTagName("nombreRT");
                mensaje.setUsuarioRT(getCharacterDataFromElement((Element) nombreRT.item(0)));

                //NUM TWEETS
                NodeList numTweets = element.getElementsByTagName("numTweets");
                mensaje.setNumTweets(getCharacterDataFromElement((Element) numTweets.item(0)));

                //NUM FOLLOW
                NodeList numFollow = element.getElementsByTagName("numFollow");
                mensaje.setNumFollow(getCharacterDataFromElement((Element) numFollow.item(0)));

                //NUM FOLLOWERs
                NodeList numFollowers = element.getElementsByTagName("numFollowers");
                mensaje.setNumFollowers(getCharacterDataFromElement((Element) numFollowers.item(0)));

                //DESCRIPCION
                NodeList descri = element.getElementsByTagName("descri");
                mensajeTexto = getCharacterDataFromElement((Element) descri.item(0));
                mensajeTexto = mensajeTexto.replace("&lt;","<");mensajeTexto = mensajeTexto.replace("&gt;",">");
                mensajeTexto = mensajeTexto.replace("&amp;","&");mensajeTexto = mensajeTexto.replace("&apos;","'");
                mensajeTexto = mensajeTexto.replace("&quot;","\"");

                mensaje.setDescri(mensajeTexto);

                //ISFOLLOW
                NodeList isFollow = element.getElementsByTagName("isFollow");
                mensaje.setIsFollow(getCharacterDataFromElement((Element) isFollow.item(0)));

                //IDUSER
                NodeList idUser = element.getElementsByTagName("idUser");
                mensaje.setIdUser(getCharacterDataFromElement((Element) idUser.item(0)));


                //AÑADIMOS EL MENSAJE A LA LISTA
                arrayMensajes.add(mensaje);
            }

            if (listView == null) {
                System.out.println("POSIBLE ERROR");
            }


            // The adapter receives the same list that the click listener indexes, which keeps row
            // positions and list indexes aligned.
            ListaAdapter adapter = new ListaAdapter(Listado.this, arrayMensajes);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Mensaje m;
                    // The click position is used directly as an index into arrayMensajes.
                    m = arrayMensajes.get(position);

                    System.out.println("Hemos tocado el regstro "+position);

                    Intent intent = new Intent(Listado.this, Detalle.class);

                        // Every value is sent as a String extra, so Detalle must read them under
                        // these exact keys.
                        intent.putExtra("Nombre", m.getNombre());
                        intent.putExtra("Alias", m.getAlias());
                        intent.putExtra("Texto", m.getTexto());
                        intent.putExtra("Imagen", m.getAliasImageUrl());
                        intent.putExtra("numFV", m.getNumFav());
                        intent.putExtra("numRT", m.getNumRT());
                        intent.putExtra("picture", m.getPicture());
                        intent.putExtra("idStatus", m.getIdStatus());
                        intent.putExtra("numTweets", m.getNumTweets());
                        intent.putExtra("numFollow", m.getNumFollow());
                        intent.putExtra("numFollowers", m.getNumFollowers());
                        intent.putExtra("descri", m.getDescri());
                        intent.putExtra("isFollow", m.getIsFollow());
                        intent.putExtra("idUser", m.getIdUser());
                        intent.putExtra("isRT", m.getIsRT());



                    startActivity(intent);
                }

            });

            //ESCUCHAMOS LA LISTA LARGA PULSADA
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View v, int index, long arg3) {
                    // boton_1's enabled state mirrors the panel because activaPanel and
                    // desactivaPanel always switch all four buttons together.
                    if (boton_1.isEnabled()) {
                        desactivaPanel(null);
                    } else {
                        activaPanel(null);
                    }
                    // Returning true consumes the long press, so the normal item click does not
                    // also open Detalle.
                    return true;
                }
            });

            listView.setAdapter(adapter);

        }


			
		}//FIN DEL ON CREATE


	
	
	//RECUPERA LO QUE HAY EN EL SHARED PREFERENCES PARA SABER SI ES REDONDO O RECTANGULAR
	public String recuperaRedondo() {
	    // Reads the "mypre" preferences in mode 0, the private mode, and returns "" when the key
	    // was never written.
	    SharedPreferences settings = getSharedPreferences("mypre", 0);
	    String s = settings.getString("redondo", "");
	    
	    return s;
	    
	}
	
	
	//BOTON ENVIAR TWEET
	public void goEnviaTweet(View v) {
		YoYo.with(Techniques.RubberBand)
				.duration(400)
				.playOn(findViewById(R.id.buttonTweet));
		// Hides the panel before the recognizer starts, so the overlay is already closed when
		// control returns.
		desactivaPanel(null);
		// Create an intent that can start the Speech Recognizer activity
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Específicamos un modelo de lenguaje de "Forma Libre"
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Launch the intent
		startActivityForResult(intent, SPEECH_REQUEST_CODE);
	
	}
	
	//BOTON BUSCAR TWEET
	public void goBuscaTweet(View v)  {
		// Create an intent that can start the Speech Recognizer activity
		YoYo.with(Techniques.RubberBand)
				.duration(400)
				.playOn(findViewById(R.id.buttonBuscar));
		// Same recognizer intent as goEnviaTweet; only the request code differs, and that code is
		// what routes the result to DelayedSearch.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Especificamos un modelo de lenguaje de "Forma Libre"
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Launch the intent
		startActivityForResult(intent, SPEECH_BUSCAR_CODE);
		desactivaPanel(null);
	
	
	}

	//BOTON ENVIAR UNA MENCIÓN
	public void goMention(View v)  {
		YoYo.with(Techniques.RubberBand)
				.duration(400)
				.playOn(findViewById(R.id.buttonMention));
		// Passes spokenText as left by the last successful recognition, which is null if none has
		// happened yet.
		Intent intent = new Intent(this, DelayedMention.class);
		intent.putExtra("   ", spokenText);
		startActivity(intent);
		desactivaPanel(null);
	}
	
	
	
	
	//BOTON SALIR
	public void goSalir(View v) {
		// Only animates the button and hides the panel; the activity itself keeps running.
		YoYo.with(Techniques.RubberBand)
				.duration(400)
				.playOn(findViewById(R.id.buttonExit));
		desactivaPanel(null);

	}
	
	
	public void activaPanel (View v) {
		// Alpha 1 plus bringToFront places the panel over the list so it receives touches.
		panel.setAlpha(1);
		panel.bringToFront();
		boton_1.setEnabled(true);
		boton_2.setEnabled(true);
		boton_3.setEnabled(true);
		boton_4.setEnabled(true);
	}
	
	public void desactivaPanel (View v) {
		// Bringing the list to the front while the panel is transparent hands touches back to the
		// list, and the disabled buttons ignore any tap that still reaches them.
		panel.setAlpha(0);
		listView.bringToFront();
		boton_1.setEnabled(false);
		boton_2.setEnabled(false);
		boton_3.setEnabled(false);
		boton_4.setEnabled(false);
		
	}

	
	
	
	
	
		@Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // A cancelled or failed recognition, meaning any resultCode other than RESULT_OK,
	        // skips both branches and only reaches super.
	        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
	             
				List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	            // Takes the first candidate from EXTRA_RESULTS and ignores the other alternatives.
	            spokenText = results.get(0);
	            
	            
	         // Do something with spokenText
				Intent intent = new Intent(this, DelayedTweet.class);
				// DelayedTweet receives the phrase under "spokenText", the same key that
				// DelayedSearch gets below.
				intent.putExtra("spokenText", spokenText);
						
				startActivity(intent);				
	        }
		
	        if (requestCode == SPEECH_BUSCAR_CODE && resultCode == RESULT_OK) {
	             
				List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	            spokenText = results.get(0);
				System.out.println("Has dicho esto: "+spokenText);
				
	         // Do something with spokenText
				Intent intent = new Intent(this, DelayedSearch.class);
				intent.putExtra("spokenText", spokenText);
						
				startActivity(intent);				
	        }
		
	        super.onActivityResult(requestCode, resultCode, data);
		}
		
		
		
		
		
		
		//FUNCIONES DE DETECTAR NODO Y MENSAJEAR
		void findPhoneNodeTweet(final String mensaje) {
			// Asks Play services for the connected nodes asynchronously; the callback runs later,
			// so the send only happens after the result arrives.
			PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
			nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {

				@Override
				public void onResult(NodeApi.GetConnectedNodesResult result) {
					if (result.getNodes().size() > 0) {
						// Takes the first node when several are connected; the path is "TWEET"
						// followed by the text with no separator, so "hola" gives the path
						// "TWEEThola" with no data bytes.
						mWearableNode = result.getNodes().get(0);
						sendToWearableTweet("TWEET" + mensaje, null, null);
						System.out.println("ENVIADO TWEET");
					}
					else {
						// Clears the node so a later sendToWearableTweet call logs an error
						// instead of sending to a stale node.
						mWearableNode = null;
					}
				}
			});
		}

	
	/**
	 * Sends the path and data to mWearableNode and reports back asynchronously; the caller's
	 * callback runs first, and then a failed status is logged under TAG.
	 */
	private void sendToWearableTweet(String path, byte[] data, final ResultCallback<MessageApi.SendMessageResult> callback) {
		if (mWearableNode != null) {
			PendingResult<MessageApi.SendMessageResult> pending = Wearable.MessageApi.sendMessage(mGoogleApiClient, mWearableNode.getId(), path, data);
			pending.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
				@Override
				public void onResult(MessageApi.SendMessageResult result) {
					if (callback != null) {
						callback.onResult(result);
					}
					if (!result.getStatus().isSuccess()) {
							Log.d(TAG, "ERROR: failed to send Message: " + result.getStatus());
	
					} 
					
				}
			});
		} else {
			Log.d(TAG, "ERROR: tried to send message before device was found");
		}
	}
	
	
	
	@Override
	public void onDestroy() {
		// Each of onPause, onStop and onDestroy disconnects only when the client exists and is
		// connected, so repeated calls across the lifecycle are harmless.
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
	
	/**
	 * Returns the text of the element's first child when it is a text or CDATA node, otherwise
	 * "?"; an empty tag such as numRT with no content has no child and yields "?", and only the
	 * first child is read, so text is cut off at any nested element.
	 */
	public static String getCharacterDataFromElement(Element e) {
		org.w3c.dom.Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
		CharacterData cd = (CharacterData) child;
		return cd.getData();
		}
		return "?";
	}


		

}//FIN DE LA CLASE
