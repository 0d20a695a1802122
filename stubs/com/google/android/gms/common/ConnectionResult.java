// Stand-in for Google Play services (not served by any registry reachable here): the result of a
// failed connection. Only what the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
}
