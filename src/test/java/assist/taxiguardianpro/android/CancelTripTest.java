/*
 * Exercises trip cancellation against the test backend. A requested trip's search screen leads to
 * the cancel screen, which demands a reason, asks for confirmation and cancels the trip on the
 * backend. A helper opens the cancel screen for a stored trip with the second reason chosen. The
 * second test walks the backend's answers: a finished trip, an unknown trip, and, after an expired
 * session, a confirmation whose wording depends on the trip's state. The cancel screen's result
 * code tells the search screen whether to close.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import assist.taxiguardianpro.android.utils.Utililities;
import backend.Store;

/** Cancelling a trip (CancelTrip). */
public class CancelTripTest extends TaxiTripTest {

	@Test
	public void cancelNeedsAReasonCancelsOnTheServiceAndEndsTheSearch() {
		Intent searching = requestedTrip();
		// The backend trip behind the search, looked up by the intent's tripID extra so its state
		// and reason can be checked at the end.
		Store.Trip t = backend.store.trips.get(searching.getIntExtra("tripID", 0));
		SearchTaxi search = open(SearchTaxi.class, searching);
		click(search, R.id.btnCancelTaxi);
		Intent intent = waitForStart(CancelTrip.class);
		CancelTrip cancel = open(CancelTrip.class, intent);
		click(cancel, R.id.btnCancelOptionTrip);
		assertEquals(text(R.string.must_select_option), toast());
		// The fourth option calls for a typed reason, so choosing it alone yields
		// must_enter_cancel_reason.
		click(cancel, R.id.radio4);
		click(cancel, R.id.btnCancelOptionTrip);
		assertEquals(text(R.string.must_enter_cancel_reason), toast());
		field(cancel, R.id.txtCancelReason).setText("Me equivoqué de dirección");
		click(cancel, R.id.btnCancelOptionTrip);
		awaitDialog(text(R.string.MsgAssignedTrip) + text(R.string.sure_to_cancel)); // asked first
		press(DialogInterface.BUTTON_POSITIVE);

		waitFor(cancel::isFinishing);
		assertEquals(5, t.state);
		// The backend keeps the typed reason with its accents dropped.
		assertEquals("Me equivoque de direccion", t.cancelReason);
		assertEquals("0,0", storedTrip());
		assertEquals(text(R.string.canceled_trip), toast());
		assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());
		// Hands the cancel screen's result back to the search screen, which finishes on RESULT_OK.
		shadowOf(search).receiveResult(intent, Activity.RESULT_OK, shadowOf(cancel).getResultIntent());
		assertTrue(search.isFinishing());
	}

	/** CancelTrip for the trip as TaxiWay and SearchTaxi open it, with a reason chosen. */
	private CancelTrip cancelling(Store.Trip t) {
		// Storing the trip with its own backend state lets each case start from a local trip that
		// matches the backend.
		Utililities.storeCurrentTrip(app, t.tripID, t.state);
		CancelTrip cancel = open(CancelTrip.class, new Intent(app, CancelTrip.class).putExtra("tripID", t.tripID));
		((RadioGroup) cancel.findViewById(R.id.radioOption)).getChildAt(1).performClick();
		return cancel;
	}

	@Test
	public void serviceAnswersTakeTheirBranches() {
		signInUser();
		// finished already: treated as done
		Store.Trip finished = newTrip();
		backend.assignTaxi(finished.tripID, taxi.userID);
		backend.finishTrip(finished.tripID);
		// A trip already finished is not treated as an error: the screen closes with RESULT_OK and
		// shows MsgFinishedTrip.
		CancelTrip cancel = cancelling(finished);
		click(cancel, R.id.btnCancelOptionTrip);
		waitFor(cancel::isFinishing);
		assertEquals(text(R.string.MsgFinishedTrip), toast());
		assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());

		// a trip the service does not know: the error shows and the button works again
		CancelTrip refused = cancelling(new Store.Trip());
		click(refused, R.id.btnCancelOptionTrip);
		// The button coming back enabled marks the end of the error path, after which the progress
		// bar must be hidden.
		waitFor(() -> refused.findViewById(R.id.btnCancelOptionTrip).isEnabled());
		assertEquals(View.INVISIBLE, refused.findViewById(R.id.pbCancelTrip).getVisibility());
		assertEquals(text(R.string.ErrorCancelTrip), toast());

		// after an expired session the resend asks first: searching, assigned, external
		Store.Trip searching = newTrip();
		Store.Trip assigned = newTrip();
		backend.assignTaxi(assigned.tripID, taxi.userID);
		Store.Trip external = newTrip();
		backend.handToExternal(external.tripID, "5 Radio Taxi Sol ABC123");
		// Each row holds the trip, the message prefix, the button to press, the expected backend
		// state and the expected result. For example, the assigned trip asks MsgHoldingTrip, the
		// negative button keeps it in state 2, and the screen returns RESULT_CANCELED. The
		// searching trip is confirmed instead and ends in state 5 with RESULT_OK.
		Object[][] cases = { { searching, R.string.MsgAssignedTrip, DialogInterface.BUTTON_POSITIVE, 5, Activity.RESULT_OK },
				{ assigned, R.string.MsgHoldingTrip, DialogInterface.BUTTON_NEGATIVE, 2, Activity.RESULT_CANCELED },
				{ external, R.string.MsgAssignedToExternalTrip, DialogInterface.BUTTON_NEGATIVE, 8, Activity.RESULT_CANCELED } };
		for (Object[] c : cases) {
			Store.Trip t = (Store.Trip) c[0];
			CancelTrip screen = cancelling(t);
			// Expiring the session just before the click sends the cancel through the renewal,
			// which then asks before resending.
			backend.expireSession(UserInfo.getInstance(app).getSessionID());
			click(screen, R.id.btnCancelOptionTrip);
			awaitDialog(text((Integer) c[1]) + text(R.string.sure_to_cancel));
			press((Integer) c[2]);
			waitFor(screen::isFinishing);
			assertEquals(c[3], t.state);
			assertEquals(c[4], shadowOf(screen).getResultCode());
		}
		// The second option, chosen by the helper, sends reason_plans as the reason.
		assertEquals(text(R.string.reason_plans), searching.cancelReason);

		// the user keeps the trip
		cancel = cancelling(newTrip());
		// The keep-trip button returns RESULT_CANCELED at once, with no wait for the backend.
		click(cancel, R.id.btnNoCancelTaxi);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
	}
}
