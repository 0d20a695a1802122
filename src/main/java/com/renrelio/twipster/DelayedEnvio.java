/*
 * Subclasses supply only the intent extra that holds the dictated text and the message path; the
 * text is read in onCreate before the countdown starts. When the 2000 ms countdown ends, a
 * Wearable API client is connected, the first connected node is looked up, the path from mensaje()
 * is sent to it with no payload, and the activity finishes. Tapping during the countdown finishes
 * at once, and no client is ever built.
 */
package com.renrelio.twipster;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.Log;
import android.view.View;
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
 * Base de las pantallas de confirmacion del reloj: muestra el texto dictado y una cuenta atras;
 * al acabar manda al movil el mensaje de la subclase y se cierra. Si se toca, se cancela y no se
 * manda nada.
 */
public abstract class DelayedEnvio extends Activity implements DelayedConfirmationView.DelayedConfirmationListener {
	private static final String TAG = "TweetWear_Delayed";
	private static final int TIEMPO_MS = 2000;

	private DelayedConfirmationView mDelayedView;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * First node from the connected-nodes query; sendToWearable sends nothing while it is null.
	 */
	private Node mWearableNode = null;
	/**
	 * Package-visible so subclasses can build their path from it; null if the intent lacks the
	 * extra.
	 */
	String spokenText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delayed);

		// The key comes from claveTexto(), so DelayedMention, which overrides it, reads a
		// different extra than the other subclasses.
		spokenText = getIntent().getStringExtra(claveTexto());
		((TextView) findViewById(R.id.txtMensaje)).setText(spokenText);

		mDelayedView = (DelayedConfirmationView) findViewById(R.id.delayed_confirm);
		mDelayedView.setTotalTimeMs(TIEMPO_MS);
		mDelayedView.setListener(this);
		mDelayedView.start();
	}

	/**
	 * Extra que trae el texto dictado.
	 */
	String claveTexto() {
		return "spokenText";
	}

	/**
	 * Camino del mensaje que se manda al movil.
	 */
	abstract String mensaje();

	@Override
	public void onTimerFinished(View view) {
		// The client is built only here, so a cancelled countdown never connects; if the
		// connection fails the failure is only logged and the activity stays open.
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

	@Override
	public void onTimerSelected(View view) {
		//Cancelado: no se manda nada
		finish();
	}

	void findPhoneNode() {
		PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
		nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult result) {
				// With no node nothing is sent, but finish() still runs, so the screen closes
				// either way. Example: DelayedTweet with text "hola" sends the path "TWEEThola".
				if (result.getNodes().size() > 0) {
					mWearableNode = result.getNodes().get(0);
					sendToWearable(mensaje(), null, null);
				} else {
					mWearableNode = null;
				}
				finish();
			}
		});
	}

	/**
	 * Every call here passes null data and a null callback, so the message carries only its path.
	 */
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
		// The check is needed because the client exists only after the countdown has finished.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		super.onDestroy();
	}
}
