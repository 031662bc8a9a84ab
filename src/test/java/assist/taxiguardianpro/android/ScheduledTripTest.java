/*
 * Robolectric tests of the scheduled-trip form opened from MainActivity's scheduled-trip icon,
 * checked against the backend's store. StreetGeocoder stands in for every Geocoder: any position
 * reverse-geocodes to one street, and any name resolves to that name's street at one fixed spot
 * unless the name contains "Nada". Each test first signs in and builds MainActivity.
 * clickScheduledIcon then waits for the map's address before tapping, and the returned intent
 * opens ScheduledTrip. scheduled() and user() read the store under the backend's lock, and
 * pickDate and pickTime drive the pickers and idle the main looper so their listeners run.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Store;

/** The scheduled trip, from the scheduled-trip icon of MainActivity. */
@Config(shadows = ScheduledTripTest.StreetGeocoder.class)
public class ScheduledTripTest extends OwnAccountTest {

	/** The host's geocoder: every place is in Buenos Aires; streets named "Nada" do not exist. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		@Implementation
		protected static boolean isPresent() {
			// Reported as present, so the app goes on to use the geocoder.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Every position gives the same address, which is why the form's start field and
			// MainActivity's address both show "Av Corrientes 1234".
			return List.of(address("Av Corrientes 1234", lat, lng));
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Only the part before " - " is looked up, so "Florida 100 - Buenos Aires" is treated
			// as "Florida 100".
			String street = name.split(" - ")[0];
			// Any found street gets latitude -34.61, so a trip's start and end latitudes both come
			// out as -34.61.
			return street.contains("Nada") ? List.of() : List.of(address(street, -34.61, -58.39));
		}

		static Address address(String line, double lat, double lng) {
			Address a = new Address(Locale.getDefault());
			a.setAddressLine(0, line);
			a.setLocality("Buenos Aires");
			a.setCountryName("Argentina");
			a.setLatitude(lat);
			a.setLongitude(lng);
			return a;
		}
	}

	ActivityController<MainActivity> main;

	@Test
	public void createdThenEditedAndCancelledFromTheMainScreen() throws Exception {
		// MainActivity must be running because clickScheduledIcon reads and clicks its views.
		main = Robolectric.buildActivity(MainActivity.class, signInNewAccount()).setup();
		Intent open = clickScheduledIcon();
		ScheduledTrip st = Robolectric.buildActivity(ScheduledTrip.class, open).setup().get();
		// The start field is filled from the reverse-geocoded map position.
		assertEquals("Av Corrientes 1234", text(st, R.id.txtStartAddress));
		((EditText) st.findViewById(R.id.txtEndAddress)).setText("Florida 100");
		((EditText) st.findViewById(R.id.txtReference)).setText("Portón verde");
		((Spinner) st.findViewById(R.id.cmbTripType)).setSelection(1);
		((Spinner) st.findViewById(R.id.cmbPayment)).setSelection(1);
		// The company list appears only after the service answers, so the test polls instead of
		// reading it at once.
		waitFor(() -> listDialog() != null); // the companies from the service
		ListView companies = listDialog();
		shadowOf(companies).populateItems();
		// Items are populated first so that getChildAt returns views; the test expects row 1 to be
		// this company.
		assertEquals("TAXIS DEL PLATA", ((TextView) companies.getChildAt(1)).getText().toString());
		// Choosing row 1 is expected to store company ID 2 on the trip.
		companies.performItemClick(companies.getChildAt(1), 1, 1);
		st.findViewById(R.id.chk_favorite).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		// The date picked is tomorrow, so it passes the form's past-date check.
		pickDate(st, day);
		pickTime(st, 9, 5);
		st.findViewById(R.id.btnTaxiRequest).performClick();
		// Sending finishes the screen only after the service accepted the trip.
		waitFor(st::isFinishing);
		assertEquals(text(R.string.MsgProgrammedTrip), toast());
		Store.Trip trip = scheduled();
		// The expected date has the day unpadded and the month padded to two digits, matching the
		// form's d/MM/yyyy format.
		String date = day.get(Calendar.DAY_OF_MONTH) + "/" + String.format("%02d", day.get(Calendar.MONTH) + 1) + "/"
				+ day.get(Calendar.YEAR);
		// The expected reference drops the accent typed as "Portón", and both latitudes are the
		// geocoder's -34.61.
		assertEquals(date + " 9:05 Mensajería 2 Av Corrientes 1234 Florida 100 Porton verde -34.61 -34.61",
				trip.date + " " + trip.time + " " + trip.tripType + " " + trip.partnerCompanyID + " " + trip.fromAddress
						+ " " + trip.toAddress + " " + trip.reference + " " + trip.fromLat + " " + trip.toLat);
		// Ticking the favourite stores the start address in the user's favourites followed by a
		// comma.
		assertTrue(user().favorites.contains("Av Corrientes 1234,"));

		// Back on the main screen the icon finds the trip; the form opens filled to edit it.
		main.pause().resume();
		// Pausing and resuming makes MainActivity look again and find the pending trip.
		waitFor(app::isScheduledTrip);
		open = clickScheduledIcon();
		st = openFilled(open);
		// The refilled form is expected to show payment position 1, as chosen before.
		assertEquals("Av Corrientes 1234|Florida 100|Porton verde|" + date + "|9:05|1", text(st, R.id.txtStartAddress) + "|"
				+ text(st, R.id.txtEndAddress) + "|" + text(st, R.id.txtReference) + "|" + text(st, R.id.txtDate) + "|"
				+ text(st, R.id.txtTime) + "|" + ((Spinner) st.findViewById(R.id.cmbPayment)).getSelectedItemPosition());
		pickTime(st, 10, 30);
		st.findViewById(R.id.btnTaxiRequest).performClick();
		waitFor(st::isFinishing);
		assertEquals(text(R.string.MsgUpdatedTrip), toast());
		// The edit updates the same stored trip; scheduled() would fail if a second pending trip
		// had been made.
		assertEquals(trip, scheduled());
		// The company stays 2 because payment was left on the card option.
		assertEquals("10:30 Normal 2", trip.time + " " + trip.tripType + " " + trip.partnerCompanyID);

		// Switched back to cash, the trip goes without the company.
		st = openFilled(open);
		((Spinner) st.findViewById(R.id.cmbPayment)).setSelection(0);
		// The selection reaches the spinner's listener only after the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		st.findViewById(R.id.btnTaxiRequest).performClick();
		waitFor(st::isFinishing);
		// Read from the same trip object, which the service updated in place.
		assertEquals(0, trip.partnerCompanyID);

		st = openFilled(open);
		st.findViewById(R.id.btnCancelTaxi).performClick();
		// Cancelling hands the trip's ID to CancelTrip and closes the form.
		assertEquals(trip.tripID, startedActivity(CancelTrip.class).getIntExtra("tripID", 0));
		assertTrue(st.isFinishing());

		// With the service out of reach the trip cannot be loaded, and the app says so.
		pointAt(closedPort());
		// With no service to load the trip from, the app is expected to move to Validation.
		Robolectric.buildActivity(ScheduledTrip.class, open).setup();
		waitForStart(Validation.class);
	}

	@Test
	public void formChecksFavouritesAndFieldsBeforeSending() throws Exception {
		// Each test signs in a new account, so favourites and trips start empty.
		main = Robolectric.buildActivity(MainActivity.class, signInNewAccount()).setup();
		ScheduledTrip st = Robolectric.buildActivity(ScheduledTrip.class, clickScheduledIcon()).setup().get();
		TextView start = (TextView) st.findViewById(R.id.txtStartAddress), end = (TextView) st.findViewById(R.id.txtEndAddress);
		CheckBox favourite = (CheckBox) st.findViewById(R.id.chk_favorite);
		Spinner payment = (Spinner) st.findViewById(R.id.cmbPayment);

		// Favourites: not an empty address; editing the address unticks it; picking one sets it.
		start.setText("");
		// An empty address cannot be ticked as a favourite.
		favourite.performClick();
		assertFalse(favourite.isChecked());
		start.setText("Lavalle 500");
		favourite.performClick();
		// Changing the address after ticking unticks it.
		start.setText("Lavalle 5000");
		assertFalse(favourite.isChecked());
		st.findViewById(R.id.img_favorite).performClick();
		ListView favourites = listDialog();
		shadowOf(favourites).populateItems();
		// The favourite saved at the tick above is the last row; picking it fills the address and
		// ticks the box again.
		favourites.performItemClick(null, favourites.getCount() - 1, 0);
		assertEquals("Lavalle 500", start.getText().toString());
		assertTrue(favourite.isChecked());

		start.setText("");
		// Each check below sends the form with one more field fixed and expects the next field's
		// message.
		assertSent(st, R.string.MsgEnterAddress);
		start.setText("Lavalle");
		// A street without a number is refused and the field is emptied.
		assertSent(st, R.string.MsgEnterValidAddress);
		assertEquals("", start.getText().toString());
		start.setText("Lavalle 500");
		end.setText("Nada 1");
		// The geocoder finds nothing for "Nada 1", so an alert shows invalid_address and the end
		// field is emptied.
		assertSent(st, R.string.MsgEnterValidAddress);
		assertEquals(text(R.string.invalid_address), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", end.getText().toString());
		payment.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle(); // laid out: the selection reaches its listener
		// Payment position 2 requires an account code.
		assertSent(st, R.string.MsgEnterAccountCode);
		payment.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertSent(st, R.string.MsgEnterDate);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.YEAR, -1);
		pickDate(st, day);
		// A date a year back is refused with a toast and leaves the date field empty.
		assertEquals(text(R.string.MsgWrongDate), toast());
		assertEquals("", text(st, R.id.txtDate));
		day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// The toast is reset so that the next assertion reads a toast from this pick, not the
		// earlier one.
		ShadowToast.reset();
		pickDate(st, day); // yesterday
		assertEquals(text(R.string.MsgWrongDate), toast());
		assertEquals("", text(st, R.id.txtDate));
		day.add(Calendar.DAY_OF_MONTH, 1);
		pickDate(st, day); // today
		// Today is accepted, so only days before today are refused.
		assertEquals(new SimpleDateFormat("d/MM/yyyy").format(day.getTime()), text(st, R.id.txtDate));
		day.add(Calendar.YEAR, 1);
		pickDate(st, day);
		// With a date a year ahead accepted, the next missing field is the time.
		assertSent(st, R.string.MsgEnterTime);
		pickTime(st, 9, 5);
		payment.setSelection(1);
		// The favourites dialog is still the latest list until the companies arrive, so it is
		// excluded.
		waitFor(() -> listDialog() != null && listDialog() != favourites); // the companies
		ShadowDialog.getLatestDialog().cancel(); // none chosen
		// Cancelling the company dialog sets payment back to position 0, and sending is then
		// refused and nothing is stored.
		assertSent(st, R.string.MsgSelectCompany);
		assertEquals(0, payment.getSelectedItemPosition());
		assertNull(scheduled());
		backend.expireSession(sessionID()); // the companies can then not be had
		payment.setSelection(1);
		// An expired session makes the company request fail, which the app reports with a toast.
		waitFor(() -> text(R.string.ErrorGetPartnerCompany).equals(toast()));
	}

	@Test
	public void anExpiredSessionIsRenewedAndTheEditSentAgainAsAnEdit() throws Exception {
		Intent signedIn = signInNewAccount();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 2);
		// The trip is created directly through the service so that MainActivity finds it at start.
		call("CreateSheduledTrip", "{\"sessionID\":\"" + sessionID() + "\",\"tripFromLocationLat\":-34.6,"
				+ "\"tripFromLocationLng\":-58.4,\"tripFromAddress\":\"Lavalle 500\",\"tripToAddress\":\"\",\"date\":\""
				+ new SimpleDateFormat("d/MM/yyyy").format(day.getTime()) + "\",\"time\":\"9:05\",\"tripType\":\"Normal\"}");
		main = Robolectric.buildActivity(MainActivity.class, signedIn).setup();
		waitFor(app::isScheduledTrip);
		Intent open = clickScheduledIcon();
		ScheduledTrip st = openFilled(open);
		Store.Trip trip = scheduled();
		// The session expires between loading and sending, so the send must renew it and still
		// update the trip instead of creating one.
		backend.expireSession(sessionID());
		pickTime(st, 10, 30);
		st.findViewById(R.id.btnTaxiRequest).performClick();
		waitFor(st::isFinishing);
		assertEquals(text(R.string.MsgUpdatedTrip), toast());
		assertEquals(trip, scheduled());
		assertEquals("10:30", trip.time);

		// The service's own check (status 1): the trip was cancelled meanwhile.
		st = openFilled(open);
		// The service refuses the edit because the trip is no longer pending, and its message is
		// shown as the toast.
		backend.cancelBySystem(trip.tripID, "Sin taxis");
		st.findViewById(R.id.btnTaxiRequest).performClick();
		waitFor(() -> "El viaje no es un viaje programado pendiente.".equals(toast()));
		// On refusal the button is enabled again and the screen stays open.
		assertTrue(st.findViewById(R.id.btnTaxiRequest).isEnabled());
		assertFalse(st.isFinishing());
	}

	/** Submits the form; the app answers with that message and sends nothing. */
	void assertSent(ScheduledTrip st, int message) {
		// Passing means a toast with that message and the button left enabled; a sent trip would
		// instead finish the screen.
		st.findViewById(R.id.btnTaxiRequest).performClick();
		assertEquals(text(message), toast());
		assertTrue(st.findViewById(R.id.btnTaxiRequest).isEnabled());
	}

	Intent clickScheduledIcon() {
		// MainActivity's address must be geocoded before the icon is tapped.
		waitFor(() -> ((TextView) main.get().findViewById(R.id.txtUserAddress)).getText().toString()
				.equals("Av Corrientes 1234"));
		main.get().findViewById(R.id.imgActionSchedledTrip).performClick();
		// The intent MainActivity started, which the caller uses to build ScheduledTrip.
		return waitForStart(ScheduledTrip.class);
	}

	ScheduledTrip openFilled(Intent open) {
		ScheduledTrip st = Robolectric.buildActivity(ScheduledTrip.class, open).setup().get();
		// The date is filled only once the trip has loaded from the service, which makes a
		// non-empty date the signal that the form is ready.
		waitFor(() -> !text(st, R.id.txtDate).isEmpty());
		return st;
	}

	Store.User user() {
		// The store is read under the backend's lock.
		synchronized (backend) {
			for (Store.User u : backend.store.users.values())
				if (u.mobile.equals(mobile))
					return u;
		}
		// Null when no user has this test's mobile.
		return null;
	}

	/** The account's pending scheduled trip in the service, or null. */
	Store.Trip scheduled() {
		int userID = user().userID;
		Store.Trip found = null;
		synchronized (backend) {
			for (Store.Trip t : backend.store.trips.values())
				if (t.userID == userID && t.date != null && t.state == 1) {
					// Finding a second pending trip fails the test, so an edit must never add a
					// trip.
					assertNull(found);
					found = t;
				}
		}
		return found;
	}

	/** The list of the dialog shown last (companies or favourites), or null. */
	static String text(ScheduledTrip st, int id) {
		// Reads the text of the TextView with that ID on the form.
		return ((TextView) st.findViewById(id)).getText().toString();
	}

	static void pickDate(ScheduledTrip st, Calendar day) {
		st.findViewById(R.id.txtDate).performClick();
		// Clicking the date field is expected to show a DatePickerDialog as the latest dialog.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar's zero-based month is passed as it is, since DatePickerDialog uses the same
		// numbering.
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work so that the form has handled the picked date before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pickTime(ScheduledTrip st, int hour, int minute) {
		st.findViewById(R.id.txtTime).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The hour is in 24-hour form, so 9, 5 is shown as "9:05".
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
