// Stand-in for Google Play services (not served by any registry reachable here): data items that
// changed; the app does not read them.
package com.google.android.gms.wearable;

public class DataEventBuffer {
}
