// Stand-in for the Google Play services class of the same name (not served by any registry):
// a camera move, applied by GoogleMap.moveCamera/animateCamera to the current camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
	final UnaryOperator<CameraPosition> move;

	CameraUpdate(UnaryOperator<CameraPosition> move) {
		this.move = move;
	}
}
