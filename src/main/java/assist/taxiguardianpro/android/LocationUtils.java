package assist.taxiguardianpro.android;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

/**
 * Defines app-wide constants and utilities
 */
public final class LocationUtils {

    // Debugging tag for the application
    public static final String APPTAG = "GeoGuardian";

    /*
     * Request code for resolving a connection failure
     */
    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Looks up the address for a fix in the background. The result is delivered to the given
	 * handler through GetAddressTask.
	 */
	public static void getAddress (Context context,Location currentLocation,Handler delegate){
		// If the device has a way to reverse geocode
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ||
        	Geocoder.isPresent()) {
	     	// Reverse geocode in the background and report to the handler
	     	GetAddressTask addressTaskAlert = new GetAddressTask(context,delegate);
	     	addressTaskAlert.execute(currentLocation);
		}
	}
}
