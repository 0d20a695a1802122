// Stand-in for Google Play services (not served by any registry reachable here): the devices
// connected to this one.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {

    public interface GetConnectedNodesResult {
        List<Node> getNodes();
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodos = new ArrayList<>();
        if (OtroDispositivo.conectado) {
            nodos.add(new OtroDispositivo());
        }
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodos;
            }
        });
    }
}
