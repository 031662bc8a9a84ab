// Stand-in for the Google Play services class of the same name (not served by any registry):
// a marker icon; it only keeps the drawable resource id it was made from, nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
