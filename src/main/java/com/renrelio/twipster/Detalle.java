/*
 * Shows one tweet in detail on a watch screen, built from intent extras: name, alias, favourite
 * and retweet counts, the text with coloured tokens, and a rounded avatar decoded from Base64.
 * When the extras give a picture URL, it connects to the Wearable API, sends "FOTO" plus the URL
 * as a message path to the first connected node, and polls the "imagen" preference until it holds
 * picture data or "NO". The reply button takes speech and hands it to DelayedReply; the retweet
 * and favourite buttons each build a second client that sends "RETUIT" or "FV" plus the tweet id
 * once connected. Lifecycle callbacks disconnect the clients, stop the polling and reset the
 * stored picture to "".
 */
package com.renrelio.twipster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

public class Detalle extends Activity {
	/**
	 * Passed to startActivityForResult and matched again in onActivityResult, so only the speech
	 * recognizer's answer is handled there.
	 */
	private static final int SPEECH_REQUEST_CODE = 0;
	private static final String TAG = "TweetWear_Pide Imagen";
	private ImageView imgAlias, imgPicture;
	private TextView txtNombre, txtAlias, txtTexto, txtFavorito, txtRetuits;
	/**
	 * mGoogleApiClient is built only when there is a picture to request; mGoogleApiClientTwwet
	 * gets a new client on each retweet or favourite tap.
	 */
	private GoogleApiClient mGoogleApiClient, mGoogleApiClientTwwet;
	/**
	 * Set from the first node of the latest node query and set back to null when a query finds
	 * none; both send methods check it before sending.
	 */
	private Node mWearableNode = null;
	/**
	 * A PictureURL of "" or "NO" means there is no picture to fetch; idStatus is the tweet id put
	 * into the reply, retweet and favourite messages; Alias is stored without the "@".
	 */
	String PictureURL = "", idStatus, Alias = "";
	private Handler handler;
	/**
	 * runner keeps the polling Runnable so the lifecycle methods can remove its pending posts; it
	 * stays null when no picture is requested.
	 */
	private Thread thread;
	private Runnable runner;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "SI" selects the round layout; any other value, including "" when the preference was
		// never written, selects the square one. The layout must be set before the findViewById
		// calls below.
		if(recuperaRedondo().equals("SI")){ 
			setContentView(R.layout.detalle_round);
		}else{
			setContentView(R.layout.detalle_square); 
		}
		
		// The extras are read without null checks; Texto, Imagen and picture must be present,
		// because split, getBytes and length are called on them.
		Bundle extras = getIntent().getExtras();
		String Nombre = extras.getString("Nombre");
		Alias = extras.getString("Alias");
		String Texto = extras.getString("Texto");
		String numFV = extras.getString("numFV");
		String numRT = extras.getString("numRT");
		String Imagen = extras.getString("Imagen");
		idStatus = extras.getString("idStatus");
		PictureURL = extras.getString("picture");
		txtNombre = (TextView) findViewById(R.id.txtNombre);
		txtAlias = (TextView) findViewById(R.id.txtAlias);
		txtTexto = (TextView) findViewById(R.id.txtTwitter);
		txtFavorito = (TextView) findViewById(R.id.txtNumFav);
		txtRetuits = (TextView) findViewById(R.id.txtNumRT);
		txtNombre.setText(Nombre);
		txtAlias.setText("@" + Alias);
		txtFavorito.setText(numFV);
		txtRetuits.setText(numRT);
		// Every token, including the first, is preceded by one space in the HTML; for example
		// "Hola @ana" gives " <font color=#526e83>Hola</font> <font color=#4bd9bf>@ana</font>".
		String[] arrayContenido = Texto.split(" ");
		String textHTML = "";
		for (int i = 0; i < arrayContenido.length; i++) {
			// Tokens starting with @, # or an http/https scheme get the highlight colour;
			// everything else gets the body colour. Token text is escaped, so markup in the
			// tweet is shown as it is written.
			if (arrayContenido[i].startsWith("@")
					|| arrayContenido[i].startsWith("#")
					|| arrayContenido[i].startsWith("http://")
					|| arrayContenido[i].startsWith("https://")) {
				textHTML = textHTML + " " + "<font color=#4bd9bf>"
						+ TextUtils.htmlEncode(arrayContenido[i]) + "</font>";
			} else {
				textHTML = textHTML + " " + "<font color=#526e83>"
						+ TextUtils.htmlEncode(arrayContenido[i]) + "</font>";
			}
		}

		txtTexto.setText(Html.fromHtml(textHTML));

		
		
		imgAlias = (ImageView) findViewById(R.id.imageButton);
		// Imagen carries the avatar as Base64 text; if the bytes do not form a bitmap,
		// decodeByteArray returns null and the layout's image stays.
		byte imageAsBytes[] = Base64.decode(Imagen.getBytes(), Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0,
				imageAsBytes.length);
		if (bitmap != null) {
			// GetCurveImage returns a new bitmap with rounded corners; the decoded bitmap itself
			// is left unchanged.
			imgAlias.setImageBitmap(GetCurveImage(bitmap));
		}

		
		// Created on the main thread, so every pass that postDelayed queues runs on the UI thread.
		handler = new Handler();
		imgPicture = (ImageView) findViewById(R.id.imgPicture);
		// Both the empty string and the "NO" marker skip the picture request, the client and the
		// polling, so mGoogleApiClient and runner stay null in that case.
		if (PictureURL.length()>0
				&& !PictureURL.equals("NO")) {

			// onConnected starts findPhoneNode, which sends the request; a suspension or failure
			// is only logged, so no request goes out and the polling keeps waiting until the
			// activity pauses or stops.
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(
							new GoogleApiClient.ConnectionCallbacks() {
								@Override
								public void onConnected(Bundle connectionHint) {
									Log.d(TAG, "onConnected: "
											+ connectionHint);
									findPhoneNode();
								}

								@Override
								public void onConnectionSuspended(int cause) {
									Log.d(TAG,
											"onConnectionSuspended: "
													+ cause);
								}
							})
					.addOnConnectionFailedListener(
							new GoogleApiClient.OnConnectionFailedListener() {
								@Override
								public void onConnectionFailed(
										ConnectionResult result) {
									Log.d(TAG, "onConnectionFailed: "
											+ result);
								}
							}).addApi(Wearable.API).build();
			mGoogleApiClient.connect();
			// Cleared before polling starts, so a picture stored for an earlier tweet is not shown
			// here; only a new value ends the wait.
			guardaImagen("");
			
			// Checks the stored picture every 1.5 s until the phone has sent it or reported none
			thread = new Thread(runner = new Runnable() {
				@Override
				public void run() {
					
					// The preference has three states: picture data, which is decoded and shown
					// and not reposted; "NO", which ends the polling; and "", which schedules
					// another pass in 1500 ms.
					if(recuperaImagen().length()>0 && !recuperaImagen().equals("NO")){
						System.out.println("La mostramos en la pantalla");
						byte imageAsBytes[] = Base64.decode(recuperaImagen().getBytes(), Base64.DEFAULT);
						Bitmap bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
						imgPicture = (ImageView) findViewById(R.id.imgPicture);
						imgPicture.setImageBitmap(bmp);
						System.out.println("TENEMOS Y MOSTRAMOS LA IMAGEN");
					}else if(recuperaImagen().equals("NO")){
						// Nothing is reposted in this branch, so the polling ends here whether or
						// not a pass was still pending.
						handler.removeCallbacks(this);
						System.out.println("NO TIENE IMAGEN");
					}else{
						handler.postDelayed(this, 1500);
						System.out.println("MIRAMOS DENTRO DE 1,5 seg.");
					}
					
				}
			});
			// The first pass runs on this new thread right after the preference was cleared, so it
			// usually takes the repost branch; every later pass runs from the handler's queue.
			thread.start();
			
			
			
			
		}
	}
	
	/**
	 * Reads "imagen" from the private "mypre" file, which guardaImagen writes and recuperaRedondo
	 * also reads; returns "" when the key is absent.
	 */
	public String recuperaImagen(){
		int mode=MODE_PRIVATE;
		SharedPreferences pref=getSharedPreferences("mypre",mode);
		String retorno=pref.getString("imagen","");
		return retorno;
	}
	
	/**
	 * The node query is asynchronous. Its callback takes the first node in the returned list and
	 * sends the request as a path with no data bytes. With no node connected, mWearableNode
	 * becomes null and nothing is sent.
	 */
	void findPhoneNode() {
		PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi
				.getConnectedNodes(mGoogleApiClient);
		nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult result) {
				if (result.getNodes().size() > 0) {
					mWearableNode = result.getNodes().get(0);
					Log.d(TAG,
							"Found wearable: name="
									+ mWearableNode.getDisplayName()
									+ ", id=" + mWearableNode.getId());
					
					// The URL is carried in the path itself, directly after the "FOTO" prefix with
					// no separator.
					String Mensaje = "FOTO" + PictureURL;
					sendToWearable(Mensaje,null,null);
					System.out.println("ENVIADO");
					
				} else {
					mWearableNode = null;
				}
			}
		});
	}
	
	/**
	 * Forwards this activity's whole extras bundle, nested under the single key "Valores", to
	 * Profile.
	 */
	public void goProfile(View v){
		Intent startIntent= new Intent(this, Profile.class);
		Bundle extras=getIntent().getExtras();
		startIntent.putExtra("Valores", extras);
		startActivity(startIntent);
	}
	
		/**
		 * Sends through mGoogleApiClient to mWearableNode. The caller's callback, if given,
		 * receives the result before a failure is logged. Without a node the message is dropped
		 * after a log line.
		 */
		private void sendToWearable(String path, byte[] data,
				final ResultCallback<MessageApi.SendMessageResult> callback) {
			if (mWearableNode != null) {
				PendingResult<MessageApi.SendMessageResult> pending = Wearable.MessageApi
						.sendMessage(mGoogleApiClient, mWearableNode.getId(),
								path, data);
				pending.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
					@Override
					public void onResult(
							MessageApi.SendMessageResult result) {
						if (callback != null) {
							callback.onResult(result);
						}
						if (!result.getStatus().isSuccess()) {
							Log.d(TAG,
									"ERROR: failed to send Message: "
											+ result.getStatus());
						}
					}
				});
			} else {
				Log.d(TAG,
						"ERROR: tried to send message before device was found");
			}
		}

	
		
	
		/**
		 * Works like sendToWearable but through mGoogleApiClientTwwet, so that client must already
		 * be connected; the onConnected → findPhoneNode… → send chain guarantees this.
		 */
		private void sendToWearableTweet(String path, byte[] data,
				final ResultCallback<MessageApi.SendMessageResult> callback) {
			if (mWearableNode != null) {
				PendingResult<MessageApi.SendMessageResult> pending = Wearable.MessageApi
						.sendMessage(mGoogleApiClientTwwet, mWearableNode.getId(),
								path, data);
				pending.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
					@Override
					public void onResult(
							MessageApi.SendMessageResult result) {
						if (callback != null) {
							callback.onResult(result);
						}
						if (!result.getStatus().isSuccess()) {
							Log.d(TAG,
									"ERROR: failed to send Message: "
											+ result.getStatus());
						}
					}
				});
			} else {
				Log.d(TAG,
						"ERROR: tried to send message before device was found");
			}
		}

	/**
	 * Plays the button animation, then starts the system speech recognizer in free-form mode; the
	 * transcript comes back in onActivityResult under SPEECH_REQUEST_CODE.
	 */
	public void displaySpeechRecognizer(View v) {
		YoYo.with(Techniques.RubberBand).duration(400)
				.playOn(findViewById(R.id.btnReply));
		Intent intent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		startActivityForResult(intent, SPEECH_REQUEST_CODE);

	}

	/**
	 * connect returns at once; the retweet is sent only later, from onConnected through
	 * findPhoneNodeRT with the current idStatus.
	 */
	public void retuitear(View v) {
		YoYo.with(Techniques.RubberBand).duration(400)
				.playOn(findViewById(R.id.btnRT));
		mGoogleApiClientTwwet = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(
						new GoogleApiClient.ConnectionCallbacks() {
							@Override
							public void onConnected(Bundle connectionHint) {
								Log.d(TAG, "onConnected: "
										+ connectionHint);
								findPhoneNodeRT(idStatus);
							}

							@Override
							public void onConnectionSuspended(int cause) {
								Log.d(TAG,
										"onConnectionSuspended: "
												+ cause);
							}
						})
				.addOnConnectionFailedListener(
						new GoogleApiClient.OnConnectionFailedListener() {
							@Override
							public void onConnectionFailed(
									ConnectionResult result) {
								Log.d(TAG, "onConnectionFailed: "
										+ result);
							}
						})
				.addApi(Wearable.API).build();
		mGoogleApiClientTwwet.connect();
	}

	/**
	 * Same flow as retuitear, except that onConnected goes to findPhoneNodeFV, so the path starts
	 * with "FV".
	 */
	public void favorite(View v) {
		YoYo.with(Techniques.RubberBand).duration(400)
				.playOn(findViewById(R.id.btnFV));
		mGoogleApiClientTwwet = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(
						new GoogleApiClient.ConnectionCallbacks() {
							@Override
							public void onConnected(Bundle connectionHint) {
								Log.d(TAG, "onConnected: "
										+ connectionHint);
								findPhoneNodeFV(idStatus);
							}

							@Override
							public void onConnectionSuspended(int cause) {
								Log.d(TAG,
										"onConnectionSuspended: "
												+ cause);
							}
						})
				.addOnConnectionFailedListener(
						new GoogleApiClient.OnConnectionFailedListener() {
							@Override
							public void onConnectionFailed(
									ConnectionResult result) {
								Log.d(TAG, "onConnectionFailed: "
										+ result);
							}
						})
				.addApi(Wearable.API).build();
		mGoogleApiClientTwwet.connect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled recognition, or any other request code, only reaches the super call.
		if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
			List<String> results = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String spokenText = results.get(0);

			System.out.println("Has dicho esto: " + spokenText);
			Intent startIntent= new Intent(this, DelayedReply.class);
			// The three fields are joined with the U+00A8 character, for example alias ana, id 42
			// and "hola" give "@ana¨42¨hola".
			startIntent.putExtra("spokenText","@" +Alias+"\u00A8"+idStatus+"\u00A8"+spokenText);
			startActivity(startIntent);
			
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Builds the same three-field text as onActivityResult, prefixed with "REPLY", and sends it as
	 * a path through the tweet client.
	 */
	void findPhoneNodeTweet(final String mensaje) {
		PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi
				.getConnectedNodes(mGoogleApiClientTwwet);
		nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult result) {
				if (result.getNodes().size() > 0) {
					mWearableNode = result.getNodes().get(0);
					
					String Mensaje = "REPLY@"+Alias+"\u00A8"+idStatus+"\u00A8"+mensaje;
					sendToWearableTweet(Mensaje,null,null);
					System.out.println("ENVIADO TWEET");
					
				} else {
					mWearableNode = null;
				}
			}
		});
	}
	
	
	/**
	 * Called with idStatus; for id 42 the path is "RETUIT42". It overwrites mWearableNode, which
	 * the picture request also uses.
	 */
	void findPhoneNodeRT(final String mensaje) {
		PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi
				.getConnectedNodes(mGoogleApiClientTwwet);
		nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult result) {
				if (result.getNodes().size() > 0) {
					mWearableNode = result.getNodes().get(0);
					
					String Mensaje = "RETUIT"+mensaje;
					sendToWearableTweet(Mensaje,null,null);
					System.out.println("ENVIADO RETUITEO");
					
				} else {
					mWearableNode = null;
				}
			}
		});
	}
	
	/**
	 * Same as findPhoneNodeRT with the prefix "FV", so id 42 gives "FV42".
	 */
	void findPhoneNodeFV(final String mensaje) {
		PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi
				.getConnectedNodes(mGoogleApiClientTwwet);
		nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult result) {
				if (result.getNodes().size() > 0) {
					mWearableNode = result.getNodes().get(0);
					
					String Mensaje = "FV"+mensaje;
					sendToWearableTweet(Mensaje,null,null);
					System.out.println("ENVIADO FAVORITE");
					
				} else {
					mWearableNode = null;
				}
			}
		});
	}
	
	
	
	@Override
	public void onDestroy() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
	    	mGoogleApiClient.disconnect();
	    	// runner is non-null whenever mGoogleApiClient is, because onCreate sets both in the
	    	// same branch.
	    	handler.removeCallbacks(runner);
	    }
		if (mGoogleApiClientTwwet != null && mGoogleApiClientTwwet.isConnected()) {
			mGoogleApiClientTwwet.disconnect();
		}
		
		// Resets the stored picture so that the next detail screen starts its wait from "".
		guardaImagen("");
		if(runner != null){
			handler.removeCallbacks(runner);
		}
		
	    super.onDestroy();
	}
	
	  /**
	   * Same teardown as onStop, but here the preference is cleared after the clients are
	   * disconnected and the polling is removed.
	   */
	  @Override
	  public void onPause() {
		  if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
		    	mGoogleApiClient.disconnect();
		    	handler.removeCallbacks(runner);
		    }
			if (mGoogleApiClientTwwet != null && mGoogleApiClientTwwet.isConnected()) {
				mGoogleApiClientTwwet.disconnect();
			}
			
			if(runner != null){
				handler.removeCallbacks(runner);
			}
			
			guardaImagen("");
			
			
		    super.onPause();
	  }
	  
	  @Override
	  public void onResume(){ 
			
			// Polling stopped by onPause is not restarted here, so after a pause the picture is
			// only shown if it had already arrived. The polling that onCreate started goes on.
			guardaImagen("");
		
			
		    super.onResume();
	  }
	  
	  /**
	   * Nothing is rebuilt here; clients are created only in onCreate and in the button handlers,
	   * so a client disconnected by onStop is not reconnected when the activity restarts.
	   */
	  @Override
	  public void onStart() {
	    super.onStart();
	  }
	  
	  @Override
	  public void onStop() {
		  
		// Cleared first, so a pass that is still queued reads "" and reposts instead of showing a
		// picture; the removeCallbacks below then drops it.
		guardaImagen("");
		   if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
		    	mGoogleApiClient.disconnect();
		    	handler.removeCallbacks(runner);
		    }
			if (mGoogleApiClientTwwet != null && mGoogleApiClientTwwet.isConnected()) {
				mGoogleApiClientTwwet.disconnect();
			}
			
			if(runner != null){
				handler.removeCallbacks(runner);
			}
			
		    super.onStop();
	  }
	  
	  	
	  	/**
	  	 * commit writes synchronously and updates the in-memory value before it returns, so the
	  	 * next recuperaImagen call in this process reads the new value.
	  	 */
	  	public void guardaImagen(String imagen){
			int mode=MODE_PRIVATE;
			SharedPreferences pref=getSharedPreferences("mypre",mode);
			SharedPreferences.Editor editor=pref.edit();
			editor.putString("imagen",imagen); 
			editor.commit();	
		}
	  	
		/**
		 * Draws an opaque rounded rectangle with radius 3 px over the full size as a mask, copies
		 * the source onto a second bitmap, then draws the mask with DST_IN. That mode keeps
		 * destination pixels only where the mask is opaque, so the four corners outside the
		 * rounded rectangle become transparent. Only the alpha of the paint colour matters. For
		 * example, a 48×48 avatar gives a 48×48 result.
		 */
		public static Bitmap GetCurveImage(Bitmap bitmap){
            final int w = bitmap.getWidth(), h = bitmap.getHeight();
            final int r = 3; 
            final Bitmap round = Bitmap.createBitmap(w, h, Config.ARGB_8888);
            final Canvas canvas = new Canvas(round);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffff0000);
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            Bitmap croppedImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
            Canvas canvasRect = new Canvas(croppedImage);
            canvasRect.drawBitmap(bitmap, 0, 0, null);
            canvasRect.drawBitmap(round, 0, 0, paint);
            
            return croppedImage;
	}

		/**
		 * Reads "redondo" from the same "mypre" file; returns "" when it was never written, which
		 * onCreate treats as the square layout.
		 */
		public String recuperaRedondo(){
			int mode=MODE_PRIVATE;
			SharedPreferences pref=getSharedPreferences("mypre",mode);
			String retorno=pref.getString("redondo","");
			return retorno;
		}
}
