package assist.taxiguardianpro.android;

import static assist.taxiguardianpro.android.NewAccountTest.shownWidth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.Store;

/** The trip history, from the drawer of MainActivity, and a trip's details. */
public class TripHistoryTest extends OwnAccountTest {

	/** A taxi of these tests, far from the served cities so that no other trip gets it. */
	static final int TAXI = 7001;

	@Test
	public void pagesOfFinishedTripsThenADetailWithTheTaxiPicture() throws Exception {
		Intent signedIn = signInNewAccount();
		for (int i = 1; i <= 9; i++)
			finishedTrip("Origen " + i);
		ListView list = openHistory(signedIn);
		waitFor(() -> rows(list) == 8 && shadowOf(list).getFooterViews().isEmpty()); // a page; no loading row
		shadowOf(list).populateItems(); // laid out: its end is in view, so the next page is asked for
		assertEquals(1, shadowOf(list).getFooterViews().size());
		waitFor(() -> rows(list) == 9 && shadowOf(list).getFooterViews().isEmpty());
		shadowOf(list).populateItems(); // a short page was the last: no more are asked for
		assertEquals(0, shadowOf(list).getFooterViews().size());
		settle();
		assertEquals(9, rows(list));
		assertEquals("Origen 9", row(list, 0)); // newest first
		assertEquals("Origen 1", row(list, 8));

		list.performItemClick(list.getChildAt(0), 0, 0);
		TripHistoryDetails details = Robolectric.buildActivity(TripHistoryDetails.class,
				startedActivity(TripHistoryDetails.class)).setup().get();
		assertEquals("Origen 9|Destino|Test Taxi|Siena - Fiat|TST001", text(details, R.id.txtTripFromAddressDetail) + "|"
				+ text(details, R.id.txtTripToAddressDetail) + "|" + text(details, R.id.txtTaxiUserNameDetail) + "|"
				+ text(details, R.id.txtCarInfoDetail) + "|" + text(details, R.id.txtCarPlateDetail));
		assertTrue(text(details, R.id.txtTripEndDateDetail).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		waitFor(() -> shownWidth(details, R.id.imgTaxiUserDetail) == 96); // the taxi's picture, not the layout's icon
	}

	@Test
	public void noTripsShowTheEmptyRowAndAnExpiredSessionLogsOut() throws Exception {
		Intent signedIn = signInNewAccount();
		ListView list = openHistory(signedIn);
		// The loading row goes; the empty row replaces it where the list had laid it out (always on
		// a device, not always under Robolectric, which may not have laid out the list by then).
		waitFor(() -> shadowOf(list).getFooterViews().stream().allMatch(row -> row instanceof TextView));
		settle();
		assertEquals(0, rows(list));
		for (View row : shadowOf(list).getFooterViews())
			assertEquals(app.getString(R.string.no_trips), ((TextView) row).getText().toString());

		backend.expireSession(sessionID());
		Robolectric.buildActivity(TripHistoryList.class, new Intent(app, TripHistoryList.class)).setup();
		waitForStart(Login.class);
	}

	/** Opens the history from the drawer. */
	ListView openHistory(Intent signedIn) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn).setup().get();
		main.findViewById(R.id.rlTripHistory).performClick();
		return (ListView) Robolectric.buildActivity(TripHistoryList.class, startedActivity(TripHistoryList.class)).setup()
				.get().findViewById(R.id.lvTripHistoryList);
	}

	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static String row(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.txtTripFromAddress)).getText().toString();
	}

	/** A trip of the signed-in account that the service takes and the dispatch side ends. */
	void finishedTrip(String from) throws Exception {
		synchronized (backend) {
			if (!backend.store.taxis.containsKey(TAXI)) {
				Store.Taxi t = new Store.Taxi();
				t.userID = TAXI;
				t.firstName = "Test";
				t.lastName = "Taxi";
				t.phone = "1100000000";
				t.brand = "Fiat";
				t.model = "Siena";
				t.plate = "TST001";
				t.lat = t.lng = 10;
				backend.store.taxis.put(TAXI, t);
			}
		}
		int id = call("CreateTrip", "{\"sessionID\":\"" + sessionID() + "\",\"tripFromLocationLat\":10,"
				+ "\"tripFromLocationLng\":10,\"tripFromAddress\":\"" + from + "\",\"tripToAddress\":\"Destino\"}")
				.getInt("tripID");
		backend.assignTaxi(id, TAXI);
		backend.finishTrip(id);
	}

	static String text(TripHistoryDetails details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}
}
