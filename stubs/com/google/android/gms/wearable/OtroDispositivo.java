// Stand-in for Google Play services (not served by any registry reachable here): the other device
// of the data layer (the watch seen from the phone, the phone seen from the watch). It is
// connected until a run or test says otherwise; the messages sent to it wait here, in order, for
// a run or test to hand them to the other side's listener service.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.List;

public class OtroDispositivo implements Node {
    public static boolean conectado = true;
    public static final List<MessageEvent> mensajes = new ArrayList<>();

    @Override
    public String getId() {
        return "nodo-1";
    }

    @Override
    public String getDisplayName() {
        return "Otro dispositivo";
    }
}
