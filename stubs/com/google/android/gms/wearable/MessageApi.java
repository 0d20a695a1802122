// Stand-in for Google Play services (not served by any registry reachable here): hands a message
// to the connected device.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class MessageApi {

    public interface SendMessageResult {
        Status getStatus();
    }

    /**
     * Ignores client and nodeId, and always reports success.
     */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                                                        String path, byte[] data) {
        OtroDispositivo.mensajes.add(new MessageEvent(path, data));
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return new Status(true);
            }
        });
    }
}
