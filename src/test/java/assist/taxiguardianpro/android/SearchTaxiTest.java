package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.statusbarnotification.StatusNotificationIntent;
import backend.Store;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/** Waiting while a taxi is searched (SearchTaxi). */
public class SearchTaxiTest extends TaxiTripTest {

	@Test
	public void searchShowsNearTaxisRetriesAndGoesOnToTaxiWayWhenATaxiIsAssigned() {
		Intent searching = requestedTrip();
		int tripID = searching.getIntExtra("tripID", 0);
		ActivityController<SearchTaxi> first = Robolectric.buildActivity(SearchTaxi.class, searching).setup();
		Store.Trip t = backend.store.trips.get(tripID);
		// The first screen pins the nearby taxi on its map.
		waitFor(() -> pinAt(map(first.get(), R.id.mapSearch), taxi.lat, taxi.lng));

		// 61 seconds runs past the end of the search countdown.
		later(61); // the countdown ends with no taxi
		assertEquals(text(R.string.MsgBusyTaxis), message(dialog()));
		first.pause().resume(); // the user looks at another app before answering
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> text(R.string.retrying).equals(toast()));
		// Accepting the retry counts one retry on the service's trip.
		assertEquals(1, t.retries);

		// the user leaves the app: the next end of the countdown is a notification for the trip,
		// and the paused screen's map is no longer redrawn
		first.pause();
		// The pin is added by hand. It surviving the next countdown shows the paused screen did
		// not redraw its map.
		map(first.get(), R.id.mapSearch).addMarker(new MarkerOptions().position(new LatLng(1, 1)));
		later(61);
		assertTrue(pinAt(map(first.get(), R.id.mapSearch), 1, 1));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The search notification is posted under the trip id.
		Intent tap = shadowOf(shadowOf(nm).getNotification(tripID).contentIntent).getSavedIntent();
		SearchTaxi search = open(SearchTaxi.class, tap);
		assertFalse(search.isFinishing());
		waitFor(() -> pinAt(map(search, R.id.mapSearch), taxi.lat, taxi.lng));

		backend.assignTaxi(tripID, taxi.userID);
		later(61);
		press(DialogInterface.BUTTON_POSITIVE);
		// The assigned taxi moves the stored trip to state 2.
		waitFor(() -> storedTrip().equals(tripID + ",2"));
		// TaxiWay opens only after a further timer run.
		later(10);
		Intent way = waitForStart(TaxiWay.class);
		assertEquals(LAT, way.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(LNG, way.getDoubleExtra("lng", 0), 1e-9);
		assertTrue(search.isFinishing());
	}

	/**
	 * The next start in a new process, after the service let the session expire: MainActivity's
	 * check renews it, and the app counts as logged in again, so the search's poll goes on to
	 * TaxiWay once the taxi is assigned.
	 */
	@Test
	public void aSessionRenewedAtTheNextStartStillTakesTheSearchOnToTaxiWay() throws Exception {
		signInUser();
		String session = UserInfo.getInstance(app).getSessionID();
		backend.expireSession(session);
		nextStart();
		waitFor(() -> !session.equals(UserInfo.getInstance(app).getSessionID()));

		Store.Trip t = newTrip();
		SearchTaxi search = searching(t, LAT, LNG);
		backend.assignTaxi(t.tripID, taxi.userID);
		// The state-check service is started once to poll the trip with the renewed session.
		Robolectric.buildService(CheckTripStateService.class, new Intent(app, CheckTripStateService.class)).create().startCommand(0, 1);
		waitFor(() -> storedTrip().equals(t.tripID + ",2"));
		later(10);
		waitForStart(TaxiWay.class);
		assertTrue(search.isFinishing());
	}

	/** SearchTaxi opened from the search notification for a trip of the user. */
	private SearchTaxi searching(Store.Trip t, double lat, double lng) {
		Utililities.storeCurrentTrip(app, t.tripID, 1);
		Intent tap = shadowOf(StatusNotificationIntent.buildSearchNotification(app, "TaxiGuardianPro", "", t.tripID, lat, lng)
				.contentIntent).getSavedIntent();
		// Destroyed so only one SearchTaxi is running when the next trip is followed.
		if (screen != null) // the screen left before: gone
			screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(SearchTaxi.class, tap).setup();
		return screen.get();
	}

	private ActivityController<SearchTaxi> screen;

	@Test
	public void tripStatesEndTheSearchAsTheCodeSays() throws Exception {
		signInUser();
		// 5: the taxi cancelled
		Store.Trip t = newTrip();
		SearchTaxi search = searching(t, LAT, LNG);
		// The state is set in the stored trip. The next poll, within 10 seconds, acts on it.
		Utililities.storeCurrentTrip(app, t.tripID, 5);
		later(10);
		assertEquals(text(R.string.MsgTripCanceledByTaxi), message(dialog()));
		// "0,0" means the stored trip was cleared.
		assertEquals("0,0", storedTrip());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(search.isFinishing());

		// 6: the system cancelled, with its reason or without one
		for (String reason : new String[] { "Sin taxis en la zona", "" }) {
			t = newTrip();
			search = searching(t, LAT, LNG);
			backend.cancelBySystem(t.tripID, reason);
			Utililities.storeCurrentTrip(app, t.tripID, 6);
			later(10);
			// With an empty reason the generic message is shown with the quoted cancellation text.
			String shown = reason.isEmpty() ? text(R.string.MsgTripCanceledBySystemWithReasons) + "\"" + text(R.string.canceledReq) + "\"" : reason;
			awaitDialog(shown);
			assertEquals("0,0", storedTrip());
			press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(search.isFinishing());
		}

		// 6 while the service is out of reach: the next poll asks for the reason again
		t = newTrip();
		search = searching(t, LAT, LNG);
		backend.cancelBySystem(t.tripID, "Sin taxis en la zona");
		Utililities.storeCurrentTrip(app, t.tripID, 6);
		pointAt(closedPort());
		// This poll fails, so no dialog is shown yet.
		later(10);
		settle();
		pointAt(backendUrl());
		later(10);
		// With the service back, the next poll fetches the reason.
		awaitDialog("Sin taxis en la zona");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(search.isFinishing());

		// 8: handed to an external taxi; the user may cancel it
		Store.Trip external = newTrip();
		search = searching(external, LAT, LNG);
		backend.handToExternal(external.tripID, "5 Radio Taxi Sol ABC123");
		Utililities.storeCurrentTrip(app, external.tripID, 8);
		later(10);
		awaitDialog(text(R.string.TaxiRequest));
		assertEquals("5 Radio Taxi Sol ABC123", app.getExternalTaxiInfo());
		// Unlike the cancelled states, state 8 stays stored.
		assertEquals(external.tripID + ",8", storedTrip());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(external.tripID, waitForStart(CancelTrip.class).getIntExtra("tripID", 0));

		// no start position: the trip is cancelled by the system at once
		Store.Trip nowhere = newTrip();
		search = searching(nowhere, 0, 0);
		// Position 0,0 makes the app cancel the trip itself: the service shows state 5, and the
		// stored trip keeps its id with state 0.
		waitFor(() -> nowhere.state == 5 && storedTrip().equals(nowhere.tripID + ",0"));
		assertEquals(text(R.string.cancel_by_system), nowhere.cancelReason);
		assertTrue(search.isFinishing());
	}
}
