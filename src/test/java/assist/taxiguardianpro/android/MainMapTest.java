/*
 * Drives the main map screen against the test backend and a stubbed geocoder. Moving the map
 * geocodes its centre. An out-of-zone address blocks both the taxi request and the scheduled-trip
 * request, while an in-zone one passes its address, city and position to RequestTaxi. Other tests
 * check where the map first centres, the GPS-off warning, a my-location reading that reaches the
 * backend even after the session expired, the scheduled-trip tint, and a stored message shown in a
 * dialog.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import assist.taxiguardianpro.database.DatabaseHelper;
import backend.Store;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/** The main map screen (MainActivity). */
public class MainMapTest extends TaxiTripTest {

	@Test
	public void mapGeocodesItsCentreAndOutOfZoneBlocksTheRequest() {
		MainActivity main = mainMap();
		GoogleMap map = map(main, R.id.map);
		// no stored position and no fix: the city of the sign-in answer
		assertEquals(new LatLng(LAT, LNG), map.getCameraPosition().target);
		settle();

		geocoderSays(address("Bv Orono 100", "Rosario", -32.95, -60.65));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-32.95, -60.65), 17));
		awaitDialog(text(R.string.out_of_zone));
		// Out of zone, the address field stays empty, so the taxi button answers invalid_address
		// and RequestTaxi never starts.
		assertEquals("", shown(main, R.id.txtUserAddress));
		click(main, R.id.btnTaxi);
		assertEquals(text(R.string.invalid_address), toast());
		settle();
		assertNull(startedActivity(RequestTaxi.class));

		// Dismisses the out-of-zone dialog before the next button is tried.
		press(DialogInterface.BUTTON_POSITIVE);
		// the scheduled-trip button: the same refusal, and the button ready again
		click(main, R.id.imgActionSchedledTrip);
		// The scheduled-trip button shows the refusal in a dialog rather than a toast, then hides
		// its progress bar and enables the button again.
		assertEquals(text(R.string.invalid_address), message(dialog()));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.pbScreen).getVisibility());
		assertTrue(main.findViewById(R.id.imgActionSchedledTrip).isEnabled());
		press(DialogInterface.BUTTON_POSITIVE);
		geocoderSays(address("Calle 7 800", "La Plata", -34.92, -57.95));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-34.92, -57.95), 17));
		waitFor(() -> shown(main, R.id.txtUserAddress).equals("Calle 7 800"));
		click(main, R.id.btnTaxi);
		Intent request = waitForStart(RequestTaxi.class);
		assertEquals("Calle 7 800", request.getStringExtra("startDir"));
		assertEquals("La Plata", request.getStringExtra("citySelected"));
		// Address, city and map centre all reach RequestTaxi as intent extras.
		assertEquals(new LatLng(-34.92, -57.95), new LatLng(request.getDoubleExtra("lat", 0), request.getDoubleExtra("lng", 0)));
	}

	@Test
	public void storedPositionCentresTheMapAndGpsOffIsReported() {
		// A position already stored on the backend user takes precedence over the sign-in city as
		// the first centre.
		user.lat = -34.62;
		user.lng = -58.40;
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = open(MainActivity.class, signInUser());
		// With GPS off on the host, MsgWithOutGPS comes up once the screen opens.
		awaitDialog(text(R.string.MsgWithOutGPS));
		assertEquals(new LatLng(-34.62, -58.40), map(main, R.id.map).getCameraPosition().target);
	}

	@Test
	public void myLocationFixMovesThePinAndIsSentEvenAfterTheSessionExpired() {
		MainActivity main = open(MainActivity.class, signInUser());
		GoogleMap map = map(main, R.id.map);
		fix(main, -34.59, -58.37);
		// user.lat stays null until the first location is uploaded, so it is checked before the
		// unboxed comparisons.
		waitFor(() -> user.lat != null && user.lat == -34.59 && user.lng == -58.37);
		assertEquals(new LatLng(-34.59, -58.37), map.getCameraPosition().target);

		String session = UserInfo.getInstance(app).getSessionID();
		// With the session expired, the next upload must renew it. The changed session ID and the
		// new position both show that it did.
		backend.expireSession(session);
		fix(main, -34.58, -58.36);
		waitFor(() -> user.lat == -34.58);
		assertNotEquals(session, UserInfo.getInstance(app).getSessionID());
		assertEquals(new LatLng(-34.58, -58.36), map.getCameraPosition().target);
	}

	/** Taps the my-location button and runs the service it starts; the host's GPS gives the fix. */
	private void fix(MainActivity main, double lat, double lng) {
		// Drains services started earlier, such as the map's own, so the next started service is
		// the one the tap starts.
		while (shadowOf(app).getNextStartedService() != null)
			; // the map's own start of the service
		click(main, R.id.imgActionDefault);
		assertEquals(text(R.string.locating), toast());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CurrentLocationService.class.getName(), service.getComponent().getClassName());
		// The service is run by hand, and the simulated GPS location below then reaches it.
		Robolectric.buildService(CurrentLocationService.class, service).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	@Test
	public void scheduledTripTintsTheIconAndAStoredMessageIsShown() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, signInUser()).setup();
		ImageView icon = (ImageView) screen.get().findViewById(R.id.imgActionSchedledTrip);
		// The icon's tint is applied asynchronously, so the test waits for a colour filter before
		// reading it.
		waitFor(() -> icon.getColorFilter() != null);
		assertFalse(app.isScheduledTrip());
		// Black as the added colour marks no scheduled trip. Once a future trip exists, it turns
		// red.
		assertEquals(Color.BLACK, ((LightingColorFilter) icon.getColorFilter()).getColorAdd());

		Store.Trip t = newTrip();
		// A date far ahead keeps the trip scheduled whatever day the test runs.
		t.date = "1/01/2099";
		t.time = "9:00";
		// Pausing and resuming makes the screen check for scheduled trips again.
		screen.pause().resume();
		waitFor(() -> app.isScheduledTrip());
		assertEquals(Color.RED, ((LightingColorFilter) icon.getColorFilter()).getColorAdd());

		DatabaseHelper db = new DatabaseHelper(app);
		// Stores message 7 locally. After time passes, the screen shows it in a dialog.
		keep(7, "Corte de calle en Av Corrientes");
		later(10);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Corte de calle en Av Corrientes", ((TextView) d.findViewById(R.id.txtBody)).getText().toString());
		// The next message then has ID 0, so message 7 is no longer pending.
		assertEquals(0, db.getNextMessage().getMessageID());
		d.findViewById(R.id.btnAcceptMessage).performClick();
		assertFalse(d.isShowing());
	}
}
