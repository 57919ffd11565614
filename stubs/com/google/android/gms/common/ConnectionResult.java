// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the status codes
// that the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
