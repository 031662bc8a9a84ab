/*
 * Drives the rating screen for a finished trip against the test backend. One helper finishes a
 * trip on the backend and stores it locally in state 4, and another sets the star bars. The tests
 * check that the send button asks for all three ratings in order, stores them and clears the local
 * trip. When the backend refuses a rating, the trip, the button and the screen stay as they were.
 * An expired session is renewed and the ratings still arrive.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import assist.taxiguardianpro.android.utils.Utililities;
import backend.Store;

/** Rating a finished trip (CalificationTrip). */
public class CalificationTripTest extends TaxiTripTest {

	private Store.Trip finishedTrip() {
		Store.Trip t = newTrip();
		backend.assignTaxi(t.tripID, taxi.userID);
		backend.finishTrip(t.tripID);
		// State 4 locally matches the trip finished on the backend. The second test later checks
		// that a refused rating leaves this pair, compared as id,4, untouched.
		Utililities.storeCurrentTrip(app, t.tripID, 4); // as the trip service stores it
		return t;
	}

	/** Stars for the trip, the driver and the car, in that order. */
	private static void rate(CalificationTrip screen, int... stars) {
		// Only the first stars.length bars are set, so rate(screen, 4) leaves driver and car
		// unrated. That is how the test steps through each unrated-bar message in turn.
		int[] bars = { R.id.rBarTrip, R.id.rBarConductor, R.id.rBarVehiculo };
		for (int i = 0; i < stars.length; i++)
			((RatingBar) screen.findViewById(bars[i])).setRating(stars[i]);
	}

	@Test
	public void ratingNeedsAllThreeStoresThemAndResetsTheTrip() {
		open(MainActivity.class, signInUser());
		Store.Trip t = finishedTrip();
		// Lets time pass so the finished trip is noticed and the rating screen is started with its
		// tripID extra.
		later(10);
		Intent intent = waitForStart(CalificationTrip.class);
		assertEquals(t.tripID, intent.getIntExtra("tripID", 0));
		CalificationTrip screen = open(CalificationTrip.class, intent);
		View send = screen.findViewById(R.id.btnCalificationTrip);
		send.performClick();
		assertEquals(text(R.string.MsgSelectRateToTrip), toast());
		rate(screen, 4);
		send.performClick();
		assertEquals(text(R.string.MsgSelectRateToDriver), toast());
		rate(screen, 4, 5);
		send.performClick();
		assertEquals(text(R.string.MsgSelectRateToCar), toast());
		rate(screen, 4, 5, 3);
		send.performClick();

		waitFor(screen::isFinishing);
		// Joined into one string so a single assertion checks all three: 4, 5 and 3 must land on
		// trip, driver and car in that order.
		assertEquals(4 + "," + 5 + "," + 3, t.calificationTrip + "," + t.calificationTaxiUser + "," + t.calificationCar);
		assertEquals(1, taxi.votes);
		assertEquals("0,0", storedTrip());
		assertEquals(text(R.string.qualification_sent), toast());
	}

	@Test
	public void refusedRatingKeepsTheTripAndExpiredSessionIsRenewed() {
		signInUser();
		Store.Trip rated = finishedTrip();
		// A rating already present on the backend trip makes the backend refuse the new one.
		rated.calificationTrip = 2; // rated already
		CalificationTrip screen = open(CalificationTrip.class, new Intent(app, CalificationTrip.class).putExtra("tripID", rated.tripID));
		rate(screen, 4, 4, 4);
		click(screen, R.id.btnCalificationTrip);
		waitFor(() -> text(R.string.ErrorSetCalificationTrip).equals(toast()));
		assertEquals(rated.tripID + ",4", storedTrip());
		assertTrue(screen.findViewById(R.id.btnCalificationTrip).isEnabled());
		assertFalse(screen.isFinishing());

		Store.Trip t = finishedTrip();
		screen = open(CalificationTrip.class, new Intent(app, CalificationTrip.class).putExtra("tripID", t.tripID));
		rate(screen, 5, 4, 2);
		String session = UserInfo.getInstance(app).getSessionID();
		backend.expireSession(session);
		click(screen, R.id.btnCalificationTrip);
		waitFor(screen::isFinishing);
		// A changed session ID shows the expired session was renewed and the rating resent.
		assertNotEquals(session, UserInfo.getInstance(app).getSessionID());
		assertEquals(5 + "," + 4 + "," + 2, t.calificationTrip + "," + t.calificationTaxiUser + "," + t.calificationCar);
		assertEquals("0,0", storedTrip());
	}
}
