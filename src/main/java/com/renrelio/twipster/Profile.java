/*
 * Shows the profile of a tweet's author from the bundle extra "Valores" and, on request, asks the
 * phone to follow or unfollow that user. onCreate fills the text views, picks the button label
 * from isFollow and decodes the Base64 picture. seguir builds and connects a Wearable API client;
 * onConnected leads to findPhoneNode, which sends one path-only message to the first connected
 * node. The activity stays open after sending and isFollow is not changed, so the label and any
 * later press keep the earlier state.
 */
package com.renrelio.twipster;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Perfil del autor de un tweet, con los extras de Detalle en el bundle "Valores". El boton pide al
 * movil seguirle o dejar de seguirle: "FOLLOW" + isFollow ("SI"/"NO") + idUser.
 */
public class Profile extends Activity {
	private static final String TAG = "TweetWear_Profile";
	private GoogleApiClient mGoogleApiClient;
	private Node mWearableNode = null;
	/**
	 * Kept from onCreate because the path is assembled later, in findPhoneNode.
	 */
	String isFollow, idUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		Bundle valores = getIntent().getBundleExtra("Valores");
		// isFollow is expected to be "SI" or "NO"; any other value labels the button Follow.
		isFollow = valores.getString("isFollow");
		idUser = valores.getString("idUser");

		((TextView) findViewById(R.id.txtNombre)).setText(valores.getString("Nombre"));
		((TextView) findViewById(R.id.txtAlias)).setText("@" + valores.getString("Alias"));
		((TextView) findViewById(R.id.txtNumTweets)).setText("Tweets: " + valores.getString("numTweets"));
		((TextView) findViewById(R.id.txtNumFollow)).setText("Following: " + valores.getString("numFollow"));
		((TextView) findViewById(R.id.txtNumFollowers)).setText("Followers: " + valores.getString("numFollowers"));
		((TextView) findViewById(R.id.txtDescri)).setText(valores.getString("descri"));
		((Button) findViewById(R.id.btnFollow)).setText(isFollow.equals("SI") ? "Unfollow" : "Follow");

		// Decoded with Base64.DEFAULT; if the bytes are not an image, decodeByteArray returns null
		// and the picture view keeps its layout content.
		byte imageAsBytes[] = Base64.decode(valores.getString("Imagen").getBytes(), Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
		if (bitmap != null) {
			((ImageView) findViewById(R.id.imgPerfil)).setImageBitmap(Detalle.GetCurveImage(bitmap));
		}
	}

	/**
	 * Takes a View so it can be bound as a click handler; each call builds and connects a new
	 * client, replacing the field.
	 */
	public void seguir(View v) {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						Log.d(TAG, "onConnected: " + connectionHint);
						findPhoneNode();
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
	}

	void findPhoneNode() {
		PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
		nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult result) {
				if (result.getNodes().size() > 0) {
					mWearableNode = result.getNodes().get(0);
					// The path packs the two-letter state and the id with no separator: isFollow
					// "NO" and idUser "42" give "FOLLOWNO42".
					sendToWearable("FOLLOW" + isFollow + idUser, null, null);
					System.out.println("ENVIADO FOLLOW");
				} else {
					// With no connected node nothing is sent and nothing is shown to the user.
					mWearableNode = null;
				}
			}
		});
	}

	private void sendToWearable(String path, byte[] data, final ResultCallback<MessageApi.SendMessageResult> callback) {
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
		// The client exists only after the button has been pressed, hence the null check.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		super.onDestroy();
	}
}
