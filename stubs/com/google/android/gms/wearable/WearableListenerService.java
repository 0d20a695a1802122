// Stand-in for Google Play services (not served by any registry reachable here): the service that
// the data layer calls with the messages and devices that reach this one.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
