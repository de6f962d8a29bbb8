// Stand-in for Google Play services' ConnectionResult: the (unused here) reason a client failed to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
