/*
 * Drives RequestTaxi against the backend, with geocoder results set per test. A request creates
 * the trip, opens SearchTaxi and saves the start address as a favourite. The form's refusals stop
 * requests before any trip exists, and an expired session is renewed. Payment on account sends the
 * chosen partner company and the account code, and a new account has no favourites. payOnAccount
 * selects account payment and waits for the company dialog together with the request button's
 * listener.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Store;

/** Request a taxi now (taxi button -> RequestTaxi -> /CreateTrip -> SearchTaxi). */
public class RequestTaxiTest extends TaxiTripTest {

	@Test
	public void requestCreatesTheTripOpensTheSearchAndKeepsTheFavourite() {
		// The destination geocodes to Buenos Aires, and both addresses are sent with that city
		// appended.
		geocoderFinds(address("Florida 100", "Buenos Aires", -34.6010, -58.3750));
		RequestTaxi screen = requestScreen();
		TextView start = field(screen, R.id.txtStartAddress);
		assertEquals("Av Corrientes 1234", start.getText().toString());
		click(screen, R.id.chk_favorite);
		field(screen, R.id.txtEndAddress).setText("Florida 100");
		field(screen, R.id.txtReference).setText("Puerta azul");
		click(screen, R.id.btnTaxiRequest);

		Intent search = waitForStart(SearchTaxi.class);
		// The trip is looked up by the tripID extra SearchTaxi was started with.
		Store.Trip t = backend.store.trips.get(search.getIntExtra("tripID", 0));
		assertEquals("Av Corrientes 1234 - Buenos Aires", t.fromAddress);
		assertEquals("Florida 100 - Buenos Aires", t.toAddress);
		assertEquals(-34.6010, t.toLat, 1e-9);
		assertEquals("Puerta azul", t.reference);
		// With the default payment no account code is sent.
		assertNull(t.accountCode);
		assertEquals(LAT, search.getDoubleExtra("startLatitude", 0), 1e-9);
		assertEquals(t.tripID + ",1", storedTrip());
		assertEquals(text(R.string.searching_close_cars), toast());
		assertTrue(screen.isFinishing());
		// Favourites are saved asynchronously as a comma-terminated list; the exact match shows no
		// empty entry is put before the address.
		waitFor(() -> user.favorites.contains("Av Corrientes 1234,"));
		assertEquals("Av Corrientes 1234,", user.favorites); // no blank one before it

		// the favourite is offered again
		RequestTaxi again = open(RequestTaxi.class, screen.getIntent());
		start = field(again, R.id.txtStartAddress);
		start.setText("");
		click(again, R.id.img_favorite);
		ListView list = listDialog();
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		assertEquals("Av Corrientes 1234", start.getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.chk_favorite)).isChecked());
	}

	@Test
	public void formChecksStopTheRequestAndAnExpiredSessionIsRenewed() {
		geocoderFinds(address("San Martin 100", "Rosario", -32.95, -60.65));
		MainActivity main = mainMap();
		settle();
		// The map centre resolved before; now the geocoder has no result, so RequestTaxi starts
		// with an empty start address.
		geocoderSays(); // no address for the centre now: no_address_found reads as without_address
		click(main, R.id.btnTaxi);
		Intent request = waitForStart(RequestTaxi.class);
		assertEquals("", request.getStringExtra("startDir"));

		RequestTaxi screen = open(RequestTaxi.class, request);
		View send = screen.findViewById(R.id.btnTaxiRequest);
		TextView start = field(screen, R.id.txtStartAddress);
		TextView end = field(screen, R.id.txtEndAddress);
		// Each click below trips one check; after them the test asserts that no SearchTaxi started
		// and no trip belongs to this user.
		send.performClick();
		assertEquals(text(R.string.MsgEnterAddress), toast());

		start.setText("Plaza de Mayo"); // no number: not looked up
		send.performClick();
		assertEquals(text(R.string.MsgEnterValidAddress), toast());
		// A refused start address is cleared from the field.
		assertEquals("", start.getText().toString());

		start.setText("San Martin 100");
		send.performClick();
		// San Martin 100 geocodes to Rosario, and the request gets the unavailable-service dialog
		// as well as the toast.
		assertEquals(text(R.string.MsgUnavailableService), message(dialog()));
		assertEquals(text(R.string.MsgEnterValidAddress), toast());

		start.setText("Av Corrientes 1234");
		end.setText("Calle Falsa 123");
		send.performClick();
		// An end address the geocoder cannot find gets the invalid-address dialog and is cleared.
		assertEquals(text(R.string.invalid_address), message(dialog()));
		assertEquals(text(R.string.MsgEnterValidAddress), toast());
		assertEquals("", end.getText().toString());

		payOnAccount(screen);
		send.performClick();
		// Account payment without a code is refused, and the payment spinner is set back to its
		// first option.
		assertEquals(text(R.string.MsgEnterAccountCode), toast());
		assertEquals(0, ((Spinner) screen.findViewById(R.id.cmbPayment)).getSelectedItemPosition());

		settle();
		assertNull(startedActivity(SearchTaxi.class));
		for (Store.Trip t : backend.store.trips.values())
			assertNotEquals(user.userID, t.userID);

		// all right now, but the session expired: renewed, then the trip is sent
		String session = UserInfo.getInstance(app).getSessionID();
		// The click renews the expired session first, and the trip is then created for the same
		// user.
		backend.expireSession(session);
		send.performClick();
		Intent search = waitForStart(SearchTaxi.class);
		assertNotEquals(session, UserInfo.getInstance(app).getSessionID());
		assertEquals(user.userID, backend.store.trips.get(search.getIntExtra("tripID", 0)).userID);
	}

	@Test
	public void accountPaymentOffersTheRelatedCompaniesAndTheRequestCarriesThePick() {
		RequestTaxi screen = requestScreen();
		ListView companies = payOnAccount(screen);
		// The dialog lists every company in the backend. Item 1 is named in the toast and sent as
		// partnerCompanyID 2.
		assertEquals(backend.store.companies.size(), companies.getCount());
		shadowOf(companies).performItemClick(1);
		assertEquals(text(R.string.travel_by) + "TAXIS DEL PLATA", toast());
		field(screen, R.id.txtCode).setText("ACC-7");
		click(screen, R.id.btnTaxiRequest);

		Store.Trip t = backend.store.trips.get(waitForStart(SearchTaxi.class).getIntExtra("tripID", 0));
		assertEquals("ACC-7", t.accountCode);
		assertEquals(2, t.partnerCompanyID);
	}

	@Test
	public void aNewAccountHasNoFavourites() {
		RequestTaxi screen = requestScreen();
		click(screen, R.id.img_favorite);
		assertEquals(text(R.string.MsgNoFavoritesAddress), toast());
	}

	/** Chooses payment on account; returns the company list it shows once the button works again. */
	private static ListView payOnAccount(RequestTaxi screen) {
		((Spinner) screen.findViewById(R.id.cmbPayment)).setSelection(1);
		// The request button's click listener is set again only once the company list is shown, so
		// the wait needs both the dialog and the listener.
		waitFor(() -> listDialog() != null && screen.findViewById(R.id.btnTaxiRequest).hasOnClickListeners());
		return listDialog();
	}
}
