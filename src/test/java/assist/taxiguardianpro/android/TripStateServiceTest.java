package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.database.DatabaseHelper;
import assist.taxiguardianpro.database.TripModel;
import backend.Store;

/**
 * The trip's state polled in the background: the alarm that StartGetTripService sets fires
 * BroadcastReceiverCheckTripState, which starts CheckTripStateService (/GetTripClient).
 */
public class TripStateServiceTest extends BackgroundTest {

	@Test
	public void pollsTheTripUntilTheTaxiCancelsIt() throws Exception {
		signIn();
		int trip = requestTrip();
		assertEquals(10000, alarm(CHECK_TRIP).getIntervalMs()); // TIME_TO_GET_TRIP_STATE
		ComponentName boot = new ComponentName(app, BroadcastReceiverCheckTripStateOnBoot.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

		Store.Taxi taxi = backend.store.taxis.get(backend.assignTaxi(trip, 0));
		run(CheckTripStateService.class, fire(CHECK_TRIP));
		waitFor(() -> storedState() == 2);
		TripModel stored = new DatabaseHelper(app).getNextTrip();
		assertEquals(trip, stored.getTripID());
		assertEquals(taxi.name(), stored.getTaxiName());
		assertEquals(taxi.car(), stored.getTaxiCar());
		assertEquals(taxi.lat, stored.getTaxilat(), 1e-4);
		assertEquals("TAXI EN CAMINO: " + taxi.name(), text(notification(trip)));

		backend.cancelByTaxi(trip, "Desperfecto");
		run(CheckTripStateService.class, fire(CHECK_TRIP));
		waitFor(() -> storedState() == 5);
		assertEquals("VIAJE CANCELADO POR " + taxi.name(), text(notification(trip)));
		// StopGetTripService: the service, its alarm and its boot receiver
		assertEquals(new ComponentName(app, CheckTripStateService.class), shadowOf(app).getNextStoppedService().getComponent());
		assertNull(alarm(CHECK_TRIP));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
	}

	@Test
	public void screenShownFinishedTripExpiredSessionAndExternalTaxi() throws Exception {
		signIn();
		int trip = requestTrip();
		backend.assignTaxi(trip, 0);
		app.setNotificatioVisible(false); // a screen of the app shows: it tells the user itself
		run(CheckTripStateService.class, fire(CHECK_TRIP));
		waitFor(() -> storedState() == 2);
		assertNull(notification(trip));
		assertNotNull(alarm(CHECK_TRIP));

		app.setNotificatioVisible(true);
		backend.finishTrip(trip);
		run(CheckTripStateService.class, fire(CHECK_TRIP));
		waitFor(() -> storedState() == 4);
		assertEquals("VIAJE FINALIZADO", text(notification(trip)));
		assertNull(alarm(CHECK_TRIP));

		// The session expired: the service signs in again with the stored login and polls again.
		int external = requestTrip();
		String session = UserInfo.getInstance(app).getSessionID();
		backend.expireSession(session);
		backend.handToExternal(external, "5 Radio Taxi Sol ABC123");
		run(CheckTripStateService.class, fire(CHECK_TRIP));
		waitFor(() -> storedState() == 8);
		assertNotEquals(session, UserInfo.getInstance(app).getSessionID());
		assertEquals(external, Utililities.getCurrentTrip(app).getInt("tripID"));
		assertEquals("5 Radio Taxi Sol ABC123", app.getExternalTaxiInfo());
		assertNull(alarm(CHECK_TRIP));

		// A trip finished while a screen shows it: polling stops all the same.
		app.setNotificatioVisible(false);
		int shown = requestTrip();
		backend.assignTaxi(shown, 0);
		backend.finishTrip(shown);
		run(CheckTripStateService.class, fire(CHECK_TRIP));
		waitFor(() -> storedState() == 4);
		assertNull(notification(shown));
		assertNull(alarm(CHECK_TRIP));
	}
}
