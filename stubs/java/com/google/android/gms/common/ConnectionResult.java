// A small stand-in for a library that no registry serves: the Google Play services connection
// result, with no members because nothing reads one.
package com.google.android.gms.common;

public class ConnectionResult {
}
