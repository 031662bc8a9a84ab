// Stand-in for the Google Play services class of the same name (not served by any registry):
// makes camera moves. A move to bounds centres the camera on them and keeps the zoom (no view
// size to fit them into).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(latLng, zoom));
	}

	/**
	 * Keeps the zoom and ignores padding; the real one zooms to fit.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
		return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(bounds.getCenter(), camera.zoom));
	}
}
