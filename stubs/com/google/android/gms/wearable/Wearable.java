// Stand-in for Google Play services (not served by any registry reachable here): the entry point
// of the Wearable data layer.
package com.google.android.gms.wearable;

public class Wearable {
    public static final Object API = new Object();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
}
