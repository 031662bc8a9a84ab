// Stand-in for the Google Play services class of the same name (not served by any registry):
// a marker on the stand-in map; it keeps its options and leaves the map's marker list on remove().
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
	private final MarkerOptions options;
	private final Collection<Marker> map;

	public Marker(MarkerOptions options, Collection<Marker> map) {
		this.options = options;
		this.map = map;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public void remove() {
		map.remove(this);
	}
}
