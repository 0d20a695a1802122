// Stand-in for Google Play services (not served by any registry reachable here): a device of the
// Wearable network.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}
