/*
 * Launch screen of the watch: records in "mypre"/"redondo" whether the display is round, then
 * connects a Wearable API client and, once connected, sends the path "start" with no payload to
 * the first connected node. It neither finishes itself nor waits for an answer; if no node is
 * connected, or the connection fails, nothing is sent and the screen stays as it is.
 */
package com.renrelio.twipster;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Arranque del reloj: guarda si la pantalla es redonda y pide al movil el timeline ("start"). La
 * respuesta llega a RecibeDatos, que abre Listado (o Error si el movil no tiene sesion).
 */
public class Entrada extends Activity {
	private static final String TAG = "Tweet_Reloj_Entrada";
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Null until the node query returns at least one node.
	 */
	private Node mWearableNode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entrada);

		//ES RECTANGULAR O REDONDO
		guardaRedondo(getResources().getConfiguration().isScreenRound() ? "SI" : "NO");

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
		// connect() returns at once; findPhoneNode runs from onConnected, so nothing is sent
		// before the client is connected.
		mGoogleApiClient.connect();
	}

	void findPhoneNode() {
		PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
		nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult result) {
				// Only the first node is used, even when several are connected.
				if (result.getNodes().size() > 0) {
					mWearableNode = result.getNodes().get(0);
					Log.d(TAG, "Found phone: name=" + mWearableNode.getDisplayName() + ", id=" + mWearableNode.getId());
					sendToWearable("start", null, null);
				} else {
					mWearableNode = null;
				}
			}
		});
	}

	/**
	 * Called only with null data and a null callback, so "start" goes as a bare path; a failed
	 * send is logged, not retried.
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
	protected void onDestroy() {
		// Only an open client is disconnected; one that is still connecting fails isConnected()
		// and is left alone.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		super.onDestroy();
	}

	public void guardaRedondo(String redondo) {
		// commit() writes synchronously, so the value is saved before the client is even built.
		SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("redondo", redondo);
		editor.commit();
	}
}
