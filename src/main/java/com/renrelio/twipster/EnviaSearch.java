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
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class EnviaSearch extends Activity {
    
	private Activity context;
	
	private static final String TAG = "Twipster";
	private static final boolean D = true;

    //Claves de Twitter
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY", CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    
 	//Helper para autorizaciones y objeto amb twitter
 	private TwitterApp mTwitter;
 	Twitter twitter1;
 	
 	// Sesion de twitter
  	private TwitterSession mSession = null;
    private AccessToken mAccessToken = null;
    
 	//Array con todos los status
	List<twitter4j.Status> statuses = null;
	
	//Cliente de GoogleApiClient
	private GoogleApiClient mGoogleApiClient;

	//Reloj inteligente conectado
	private Node mWearableNode = null;
	
	
	/**
     * Method called on activity creation. Uses the stored OAuth credentials to run
     * the search passed in the intent and connects to the wearable; closes the app
     * if no credentials were found.
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        System.out.println("EMPIEZA LA BUSQUEDA");
        
        // The search and the avatars are fetched on this thread, in onCreate and in the node
        // callback, so network access is allowed on it, as MyActivity does.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        mTwitter = new TwitterApp(this, CONSUMER_KEY, CONSUMER_SECRET);
        
        //Comprueba si existe Token de autorizacion para twitter
        if (!mTwitter.hasAccessToken()) {
        	// Without a stored token the process is killed outright; nothing further in onCreate
        	// runs.
        	finish();
        	System.exit(0);        	
  		  	
  	    } else {
  	    	//Crea el objeto para usar twitter4 con los token y los datos de acceso
  	    	mSession = mTwitter.getSession();
	    
        	mAccessToken = mSession.getAccessToken();
	    
        	new TwitterFactory().getInstance();
	    
        	twitter4j.TwitterFactory tf;
        	twitter4j.conf.ConfigurationBuilder cb = new twitter4j.conf.ConfigurationBuilder();

	    
        	//Configuracion de Token de autorizacion
        	cb.setDebugEnabled(true)
        		.setOAuthConsumerKey(CONSUMER_KEY)
        		.setOAuthConsumerSecret(CONSUMER_SECRET)
        		.setOAuthAccessToken(mAccessToken.getToken())
        		.setOAuthAccessTokenSecret(mAccessToken.getTokenSecret());
	    	
        	// Builds a Twitter client bound to the stored user token and secret.
        	tf = new TwitterFactory(cb.build());
        	this.twitter1 = tf.getInstance();
        	
	    	// The search text comes from the "Busqueda" extra; getExtras() must not be null here.
	    	String Texto=this.getIntent().getExtras().getString("Busqueda");
	    	
	    	System.out.println(Texto);

	    	// This Paging object is not passed to the search, so its count of 25 does not limit
	    	// the query.
	    	Paging pagina = new Paging(1);
	    	pagina.setCount(25);
	    	
	    	try{
	    		//1 -- Hacer la busqueda
	    		Query query = new Query(Texto);
		    	// The search runs synchronously inside onCreate, before the wearable client is
		    	// created.
		    	QueryResult result = twitter1.search(query);
		    	statuses = result.getTweets();
		    	
	    	}catch (TwitterException te){
	    		te.printStackTrace();
	    		// Without results there is nothing to send.
	    		finish();
	    		return;
	    	}
	    	
	    	System.out.println("ACABA");
	    	
	    	// The message is built and sent only once the client connects and a node is found,
	    	// through onConnected and findWearableNode.
	    	mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                  @Override // ConnectionCallbacks
                  public void onConnected(Bundle connectionHint) {
                      if (D) Log.d(TAG, "onConnected: " + connectionHint);

                      //Nos conectamos a un nodo, es decir a un reloj concreto
                      findWearableNode();
                  }

                  @Override // ConnectionCallbacks
                  public void onConnectionSuspended(int cause) {
                      if (D) Log.d(TAG, "onConnectionSuspended: " + cause);
                  }
              }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                  @Override // OnConnectionFailedListener
                  public void onConnectionFailed(ConnectionResult result) {
                      if (D) Log.d(TAG, "onConnectionFailed: " + result);
                  }
              })
              .addApi(Wearable.API)
              .build();

          mGoogleApiClient.connect();
	    	
	    	
	    	
  	    } 
  	    
        
      
    }
	
	
	//metodo para buscar imagenes
	private InputStream getHttpConnection(String urlString)
		    throws IOException {
		    	InputStream stream = null;
		    	URL url = new URL(urlString);
		    	URLConnection connection = url.openConnection();

		    	try {
		    		// The cast assumes an http or https URL.
		    		HttpURLConnection httpConnection = (HttpURLConnection) connection;
		    		httpConnection.setRequestMethod("GET");
		    		httpConnection.connect();

		    		// Any status other than 200 returns null instead of throwing, and so do
		    		// exceptions during connect, so callers must handle a null stream.
		    		if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    			stream = httpConnection.getInputStream();
		    		}
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
		    	return stream;
	}
	
	void findWearableNode() {
		PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);

		nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override // ResultCallback<NodeApi.GetConnectedNodesResult>
			public void onResult(NodeApi.GetConnectedNodesResult result) {
				// Only the first connected node is used. With no node, nothing is sent and the
				// activity stays open.
				if (result.getNodes().size() > 0) {
					mWearableNode = result.getNodes().get(0);
					Log.d(TAG, "Found wearable: name=" + mWearableNode.getDisplayName() + ", id=" + mWearableNode.getId());
					
					//Sincronizo la BBDDS de las imagenes
    	    		//Base de datos de imagenes
    	    		DatabaseHelper databaseHelper = new DatabaseHelper(EnviaSearch.this);
    	    		try {
    	    			databaseHelper.createDataBase();
    	    		} catch (IOException ioe) {
    	    			// A failure to create the image database aborts the callback with an Error
    	    			// instead of sending a partial list.
    	    			throw new java.lang.Error("Unable to create database");
    	    		}
    	    		try {
    	    			databaseHelper.openDataBase();
    	    		} catch (SQLException sqle) {
    	    			throw sqle;
    	    		}
    	    		
    	    		//Nuevo mensaje que se enviara al reloj
    	    		Mensaje nuevoMensaje;
					
					//Array de mensajes para enviar al reloj
					ArrayList<Mensaje> arrayMensajes= new ArrayList<Mensaje>();
					
					
					for (twitter4j.Status selecc : statuses) {
						
						boolean esRetuit=false;
						
						//String que contendra el nombre de la persona que ha retuiteado el tweet
						String retuiteadoPor="";
						// Empty until a retweet is found; it is read only when esRetuit is true,
						// so ordinary tweets fetch the author's own mini profile image instead.
						String ImagenUsuarioRT="";
						User usuarioRT = null;
						
						//Comprueba si el tweet empieza por RT
						String arrayContenido[]= selecc.getText().split(" ");

						// The text is split on single spaces, so only a tweet whose first word is
						// exactly "RT" enters this branch, and only then is isRetweet() consulted.
						if (arrayContenido[0].equals("RT")) {
							
							if(selecc.isRetweet()==true){
								System.out.println(selecc.getText());
								usuarioRT = selecc.getRetweetedStatus().getUser();
								String textoCompleto="";
								// Starting at index 2 skips the "RT" token and the "@name:" token
								// that follows it; every kept word gets a leading space, so "RT
								// @ana: hola mundo" yields " hola mundo".
								for(int i=2;i<arrayContenido.length;i++){
									textoCompleto+=" "+arrayContenido[i];
								}
								//Recorro el contenido del RT
								esRetuit=true;
								// retuiteadoPor is the retweeter's display name, while the Mensaje
								// is built from the author of the retweeted status.
								retuiteadoPor=selecc.getUser().getName();
								ImagenUsuarioRT=usuarioRT.getMiniProfileImageURL();
								//creo el nuevo mensaje
								nuevoMensaje= new Mensaje(usuarioRT.getName(),usuarioRT.getScreenName(),textoCompleto);
							}else{
								//Cargo todo de manera normal
								nuevoMensaje= new Mensaje(selecc.getUser().getName(),selecc.getUser().getScreenName(),selecc.getText() );
							}
							
							
						}else{
              	    		
              	    		//Si no tiene RT se construye un mensaje normalito
              	    		nuevoMensaje= new Mensaje(selecc.getUser().getName(),selecc.getUser().getScreenName(),selecc.getText() );

              	    	}
						
						//hay que comprobar si es RT o no
              	    	if (esRetuit==true){
              	    		// Flags travel to the watch as the strings "SI" and "NO", not
              	    		// booleans, and nombreRT is "NO" rather than empty for tweets that are
              	    		// not retweets.
              	    		nuevoMensaje.setIsRT("SI");
	              	    		nuevoMensaje.setUsuarioRT(retuiteadoPor);
	              	    		// For retweets, every user statistic describes the original author
	              	    		// (usuarioRT), not the account that retweeted.
	              	    		nuevoMensaje.setNumTweets(String.valueOf(usuarioRT.getStatusesCount()));
	              	    		nuevoMensaje.setNumFollow((String.valueOf(usuarioRT.getFriendsCount())));
	              	    		nuevoMensaje.setNumFollowers(String.valueOf(usuarioRT.getFollowersCount()));
	              	    		nuevoMensaje.setDescri(usuarioRT.getDescription());
	              	    		nuevoMensaje.setIdUser(String.valueOf(usuarioRT.getId()));
	              	    		
	              	    		String seguidor;
	              	   			if (usuarioRT.isFollowRequestSent()==true){
	              	   				seguidor="SI";
	              	   			}else{
	              	   				seguidor="NO";
	              	   			}
	              	    		nuevoMensaje.setIsFollow(seguidor);
              	    	}else{
              	    		nuevoMensaje.setIsRT("NO");
              	    		nuevoMensaje.setUsuarioRT("NO");
              	    		nuevoMensaje.setNumTweets(String.valueOf(selecc.getUser().getStatusesCount()));
              	    		nuevoMensaje.setNumFollow((String.valueOf(selecc.getUser().getFriendsCount())));
              	    		nuevoMensaje.setNumFollowers(String.valueOf(selecc.getUser().getFollowersCount()));
              	    		nuevoMensaje.setDescri(selecc.getUser().getDescription());
              	    		nuevoMensaje.setIdUser(String.valueOf(selecc.getUser().getId()));
              	    		
              	    		String seguidor;
              	    		if (selecc.getUser().isFollowRequestSent()==true){
              	    			seguidor="SI";
              	    		}else{
              	    			seguidor="NO";
              	    		}
              	    		nuevoMensaje.setIsFollow(seguidor);
              	    	}

              	    	// Añado al mensaje los datos de interacción
              	    	nuevoMensaje.setNumFav(String.valueOf(selecc.getFavoriteCount()));
              	    	nuevoMensaje.setNumRT(String.valueOf(selecc.getRetweetCount()));
              	    	nuevoMensaje.setIdStatus(String.valueOf(selecc.getId()));
              	    	MediaEntity[] arrayMedia = selecc.getMediaEntities();
              	    	
              	    	// "NO" marks the absence of media; otherwise only the first media entity's
              	    	// URL is kept.
              	    	nuevoMensaje.setPicture("NO");
              	    	
              	    	//Si hay imagen la añade
              	    	if(arrayMedia.length > 0){
              	    		MediaEntity media= arrayMedia[0];
              	    		nuevoMensaje.setPicture(media.getMediaURL());
              	    	}

              	    	//Comprobamos si tenemos la imagen del usuario guardada en la BBDD, si la tenemos la cogemos de ahi sino la buscamos en internet
              	    	SQLiteDatabase db = databaseHelper.getReadableDatabase();
              	    	boolean existe=false;
              	    	String clausula = "usuario=?";
						// Images are cached per alias (screen name). If several rows match, the
						// last one read wins.
						Cursor cursor =db.query("aliasImagenes",new String[] { "_id", "usuario",
				        "imagen" }, clausula, new String[] { nuevoMensaje.getAlias() }, null, null, null);
        					
        					// Any matching row sets existe, which skips the download below.
        					if (cursor.moveToFirst()) {
        						do {
        							existe=true;
        							String strImagen=cursor.getString(2);
        							nuevoMensaje.setAliasImageUrl(strImagen);
        							
        						} while (cursor.moveToNext());
        					}
        					cursor.close();
        					// This read handle is closed before a writable one is opened for the
        					// insert.
        					db.close();
        					
        					//No existe en la BBDD asi que lo buscamos en internet
        					if(existe==false){
        						
        						try {
		        					InputStream stream;
		        					if (esRetuit==true){
		        						  stream = getHttpConnection(ImagenUsuarioRT);
		        					}else{
		        						  stream = getHttpConnection(selecc.getUser().getMiniProfileImageURL());
		        					}
		        					
		        					BitmapFactory.Options options = new BitmapFactory.Options();
		    						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    						// stream may be null when the response code was not 200 or the
		    						// connection failed. In that case imagen is expected to be
		    						// null, and BitMapToString then returns a single space.
		    						Bitmap imagen = BitmapFactory.decodeStream(stream, null, options);
		    						if (stream != null) {
		    							stream.close();
		    						}

		    						nuevoMensaje.setAliasImageUrl(BitMapToString(imagen));
		    						
		    						//Guardar en la BBDD
		    						ContentValues values=new ContentValues();
		    						values.put("usuario",nuevoMensaje.getAlias() );
		    						// The bitmap is encoded a second time here, so the cached
		    						// value matches what was put into the message.
		    						values.put("imagen", BitMapToString(imagen));
		    						
		    						db=databaseHelper.getWritableDatabase();
		    						
		    						// Inserted only when the download worked, so a failed one is
		    						// retried on the next search.
		    						if (imagen != null) {
		    							db.insert("aliasImagenes",null,values);
		    						}
		    						db.close();
		    						
	    						} catch (IOException e) {
	    							e.printStackTrace();
	    						}
        					}
        					
        					//Añadir mensaje al array
        					arrayMensajes.add(nuevoMensaje);
              		
					}
					
					//cerramos la base de imagenes
           	    	databaseHelper.close();
					
					//Envio al reloj del array con todos los mensajes
					System.out.println("Antes de enviar");
					// The XML is built by plain concatenation. Nombre, Texto and descri are
					// entity-escaped; the other fields are inserted as they are.
					String strEnviar="<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?> <Mensajes>";
					
					for (Mensaje selecc: arrayMensajes){
						//Envio los datos al reloj
						strEnviar+="<Mensaje>";
						String textoEnviar;
						textoEnviar=selecc.getNombre();
						// Ampersands must be replaced first, or the "&" inside the entities added
						// by the later replacements would be escaped again.
						textoEnviar=textoEnviar.replace("&","&amp;");
						textoEnviar=textoEnviar.replace("<","&lt;");
						textoEnviar=textoEnviar.replace(">", "&gt;");
						textoEnviar=textoEnviar.replace("'","&apos;");
						textoEnviar=textoEnviar.replace("\"","&quot;");
						strEnviar+="<Nombre>"+textoEnviar+"</Nombre>";
						
						strEnviar+="<Alias>"+selecc.getAlias()+"</Alias>";
						
						textoEnviar=selecc.getTexto();
						textoEnviar=textoEnviar.replace("&","&amp;");
						textoEnviar=textoEnviar.replace("<","&lt;");
						textoEnviar=textoEnviar.replace(">", "&gt;");
						textoEnviar=textoEnviar.replace("'","&apos;");
						textoEnviar=textoEnviar.replace("\"","&quot;");
						strEnviar+="<Texto>"+textoEnviar+"</Texto>";
						
						strEnviar+="<ImageURL>"+selecc.getAliasImageUrl()+"</ImageURL>";
						
						strEnviar+="<numFV>"+selecc.getNumFav()+"</numFV>";
						strEnviar+="<numRT>"+selecc.getNumRT()+"</numRT>";
						strEnviar+="<picture>"+selecc.getPicture()+"</picture>";
						strEnviar+="<idStatus>"+selecc.getIdStatus()+"</idStatus>";
						strEnviar+="<isRT>"+selecc.getIsRT()+"</isRT>";
						textoEnviar=selecc.getUsuarioRT();
						textoEnviar=textoEnviar.replace("&","&amp;");
						textoEnviar=textoEnviar.replace("<","&lt;");
						textoEnviar=textoEnviar.replace(">", "&gt;");
						textoEnviar=textoEnviar.replace("'","&apos;");
						textoEnviar=textoEnviar.replace("\"","&quot;");
						strEnviar+="<nombreRT>"+textoEnviar+"</nombreRT>";
						
						strEnviar+="<numTweets>"+selecc.getNumTweets()+"</numTweets>";
						strEnviar+="<numFollow>"+selecc.getNumFollow()+"</numFollow>";
						strEnviar+="<numFollowers>"+selecc.getNumFollowers()+"</numFollowers>";
						
						//Reemplazo carácteres reservados
						textoEnviar=selecc.getDescri();
						textoEnviar=textoEnviar.replace("&","&amp;");
						textoEnviar=textoEnviar.replace("<","&lt;");
						textoEnviar=textoEnviar.replace(">", "&gt;");
						textoEnviar=textoEnviar.replace("'","&apos;");
						textoEnviar=textoEnviar.replace("\"","&quot;");
						strEnviar+="<descri>"+textoEnviar+"</descri>";
						
						strEnviar+="<isFollow>"+selecc.getIsFollow()+"</isFollow>";
						strEnviar+="<idUser>"+selecc.getIdUser()+"</idUser>";
						
						strEnviar+="</Mensaje>";
					}
					
					strEnviar+="</Mensajes>";
					System.out.println("Ya ha creado el XML");
					
					// The whole document is sent in one message on the "SEARCH" path, encoded with
					// getBytes() in the platform's default charset, whatever the XML declaration
					// states.
					sendToWearable("SEARCH", strEnviar.getBytes(), null);
					System.out.println("SEARCH"+strEnviar);

				} else {
					mWearableNode = null;
				}
			}
		});
	}

	/*
	* Utility method to send info to the wearable node we found
	*/
	private void sendToWearable(String path, byte[] payload, final ResultCallback<MessageApi.SendMessageResult> callback) {
		// mWearableNode is set only by findWearableNode, after the client has connected.
		if (mWearableNode != null) {
			PendingResult<MessageApi.SendMessageResult> pending = Wearable.MessageApi.sendMessage(mGoogleApiClient, mWearableNode.getId(), path, payload);
			pending.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
				@Override // ResultCallback<MessageApi.SendMessageResult>
				public void onResult(MessageApi.SendMessageResult result) {
					if (callback != null) {
						callback.onResult(result);
					}
					if (!result.getStatus().isSuccess()) {
						Log.d(TAG, "ERROR: failed to send Message: " + result.getStatus());
					}
					
					// Once the send result arrives, the activity finishes and the process exits,
					// whether or not the send succeeded.
					finish();
					System.exit(0);
				}
			});
		} else {
			// Nothing is sent and the process is not exited in this case.
			Log.d(TAG, "ERROR: tried to send message before device was found");
		}
	}
	

	/*
	* onPause
	*/
	@Override
	protected void onPause() {
	  // onPause, onStop and onDestroy all disconnect if the client is connected, so whichever runs
	  // first releases it. A send callback still pending at that point may not run.
	  if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
	      mGoogleApiClient.disconnect();
	  }
	  super.onPause();
	}
	
	
	/*
	* onStop
	*/
	@Override
	protected void onStop() {
	  if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
	      mGoogleApiClient.disconnect();
	  }
	  super.onStop();
	}

	/*
	* onDestroy
	*/
	@Override
	protected void onDestroy() {
	  if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
	      mGoogleApiClient.disconnect();
	  }
	  super.onDestroy();
	}
	
	
	/*
     * Convertir de bitmap a string
     * @return la cadena que es codificación de la imagen
     */
    public String BitMapToString(Bitmap bitmap){
        String temp;
        
        // A null bitmap becomes a single space rather than an empty string; that space is what
        // gets sent.
        if (bitmap==null){
                temp=" ";
        }else{
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	
        	//WEBP: bitmap de entrada | calidad (0-100) | salida de datos
        	bitmap.compress(Bitmap.CompressFormat.WEBP, 25, baos);
        	byte [] b=baos.toByteArray();
        	// Base64.DEFAULT inserts line breaks into the output, and they end up inside the
        	// ImageURL element.
        	temp=Base64.encodeToString(b, Base64.DEFAULT);
        }
        
        return temp;
    }
}
