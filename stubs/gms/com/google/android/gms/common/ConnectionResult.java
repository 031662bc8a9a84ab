// Stand-in for the Google Play services class of the same name (not served by any registry):
// the result code the app compares with.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
