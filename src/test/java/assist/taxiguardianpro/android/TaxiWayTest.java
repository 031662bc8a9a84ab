package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RatingBar;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.database.DatabaseHelper;
import assist.taxiguardianpro.database.TripModel;
import assist.taxiguardianpro.statusbarnotification.StatusNotificationIntent;
import backend.Store;

import com.google.android.gms.maps.GoogleMap;

/** Following the taxi on its way (TaxiWay), on to the trip and its rating. */
public class TaxiWayTest extends TaxiTripTest {

	@Before
	public void hostPlaysTheArrivalSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void taxiWayShowsTheTaxiItsArrivalNotifiesTheContactAndLeadsToTheRating() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signInUser()).setup();
		Store.Trip t = newTrip();
		backend.assignTaxi(t.tripID, taxi.userID);
		Utililities.storeCurrentTrip(app, t.tripID, 2); // as the trip service stores the push
		later(10);
		Intent intent = waitForStart(TaxiWay.class);
		main.pause();
		TaxiWay way = open(TaxiWay.class, intent);
		assertEquals("Jose Paz", shown(way, R.id.txtTaxiName));
		assertEquals("FIAT UNO " + taxi.plate, shown(way, R.id.txtTaxiInfo));
		waitFor(() -> shown(way, R.id.txt_taxi_licence).equals(taxi.licence));
		assertEquals("Radio Taxi Sol", shown(way, R.id.txt_taxi_company));
		assertEquals(4f, ((RatingBar) way.findViewById(R.id.rb_conductor)).getRating(), 0);
		assertEquals(3f, ((RatingBar) way.findViewById(R.id.rb_vehiculo)).getRating(), 0);
		GoogleMap map = map(way, R.id.mapTaxiWay);
		assertTrue(pinAt(map, LAT, LNG));

		later(10); // the taxi is 4.4 km away at 30 km/h
		waitFor(() -> pinAt(map, taxi.lat, taxi.lng));
		assertEquals("Llega en 6 a 10 minutos", shown(way, R.id.txtTaxiTime));

		backend.moveTaxi(taxi.userID, LAT + 0.001, LNG);
		later(10);
		awaitDialog(text(R.string.MsgApproach));
		press(DialogInterface.BUTTON_NEGATIVE); // notify
		assertEquals(text(R.string.MsgNotifyContact), message(dialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(t.tripID + ",3", storedTrip());
		assertTrue(Utililities.isTraveling(app));
		assertTrue(way.isFinishing());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, waitForStart(MainActivity.class).getFlags());
		waitFor(() -> text(R.string.notification_sent).equals(toast()));
		Store.ContactMessage sent = backend.store.contactMessages.get(backend.store.contactMessages.size() - 1);
		assertEquals(user.contactNumber, sent.contactNum);
		assertTrue(sent.msg.contains("Jose Paz") && sent.msg.contains("FIAT UNO " + taxi.plate));

		// state 3 on the map: the trip has started
		main.resume();
		later(10);
		assertEquals(text(R.string.enjoy_trip), message(dialog()));

		// state 4: the contact is told of the arrival and the rating opens
		backend.finishTrip(t.tripID);
		Utililities.storeCurrentTrip(app, t.tripID, 4);
		int messages = backend.store.contactMessages.size();
		later(10);
		assertEquals(t.tripID, waitForStart(CalificationTrip.class).getIntExtra("tripID", 0));
		waitFor(() -> backend.store.contactMessages.size() == messages + 1);
	}

	private ActivityController<TaxiWay> screen;

	/** TaxiWay as the taxi-assigned notification opens it, once the push stored the trip. */
	private TaxiWay following(Store.Trip t) {
		TripModel row = new TripModel();
		row.setTripID(t.tripID);
		row.setTaxiName("Jose Paz");
		row.setTaxiCar("Fiat Uno " + taxi.plate);
		row.setTripStateID(2);
		new DatabaseHelper(app).addTrip(row);
		Utililities.storeCurrentTrip(app, t.tripID, 2);
		Intent tap = shadowOf(StatusNotificationIntent.buildNotification(app, "TaxiGuardianPro", "", 1, t.tripID, 2)
				.contentIntent).getSavedIntent();
		if (screen != null) // the screen left before: gone
			screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(TaxiWay.class, tap).setup();
		TaxiWay way = screen.get();
		if (t.taxi != null) // the taxi's user ID is known: its position is asked for from now on
			waitFor(() -> shown(way, R.id.txt_taxi_licence).equals(taxi.licence));
		return way;
	}

	/** ... and the taxi near: the arrival dialog. */
	private TaxiWay arrived(Store.Trip t) {
		TaxiWay way = following(t);
		later(10);
		awaitDialog(text(R.string.MsgApproach));
		return way;
	}

	@Test
	public void arrivalChoicesAndTripStatesTakeTheirBranches() {
		user.contactNumber = "";
		signInUser();
		Store.Trip t = newTrip();
		backend.assignTaxi(t.tripID, taxi.userID);
		backend.moveTaxi(taxi.userID, LAT, LNG + 0.001);

		// approach: the trip starts
		TaxiWay way = arrived(t);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(t.tripID + ",3", storedTrip());
		assertTrue(way.isFinishing());

		// notify without an emergency contact: said so, and the trip starts all the same
		arrived(t);
		press(DialogInterface.BUTTON_NEGATIVE);
		int messages = backend.store.contactMessages.size();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(text(R.string.MsgNoContact), toast());
		assertEquals(t.tripID + ",3", storedTrip());
		settle();
		assertEquals(messages, backend.store.contactMessages.size());

		// notify, then cancel it: back to state 2, travelling
		TaxiWay third = arrived(t);
		press(DialogInterface.BUTTON_NEGATIVE);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(t.tripID + ",2", storedTrip());
		assertTrue(Utililities.isTraveling(app) && third.isFinishing());

		// the taxi cancels
		backend.moveTaxi(taxi.userID, LAT + 0.04, LNG);
		TaxiWay fourth = following(t);
		Utililities.storeCurrentTrip(app, t.tripID, 5);
		later(10);
		AlertDialog cancelled = dialog();
		assertEquals(text(R.string.MsgTripCanceledByTaxi), message(cancelled));
		later(30); // OK not pressed yet: still that one dialog
		assertSame(cancelled, dialog());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0,0", storedTrip());
		assertTrue(fourth.isFinishing());

		// the trip finished: back to the map
		TaxiWay fifth = following(t);
		Utililities.storeCurrentTrip(app, t.tripID, 4);
		later(10);
		waitForStart(MainActivity.class);
		assertTrue(fifth.isFinishing());

		// a trip the service has no taxi for
		following(newTrip());
		waitFor(() -> text(R.string.ErrorImgTaxi).equals(toast()));
	}

	/** Back from CancelTrip without cancelling: the arrival dialog comes back only if it had opened CancelTrip. */
	@Test
	public void backFromCancelTripShowsTheArrivalDialogOnlyWhenItOpenedIt() {
		signInUser();
		Store.Trip t = newTrip();
		backend.assignTaxi(t.tripID, taxi.userID);
		TaxiWay way = following(t);
		click(way, R.id.btnCancelTaxi);
		shadowOf(way).receiveResult(waitForStart(CancelTrip.class), Activity.RESULT_CANCELED, null);
		assertNull(dialog());
		assertEquals(t.tripID + ",2", storedTrip());

		backend.moveTaxi(taxi.userID, LAT, LNG + 0.001);
		later(10);
		awaitDialog(text(R.string.MsgApproach));
		AlertDialog arrival = dialog();
		press(DialogInterface.BUTTON_NEUTRAL); // cancel
		shadowOf(way).receiveResult(waitForStart(CancelTrip.class), Activity.RESULT_CANCELED, null);
		awaitDialog(text(R.string.MsgApproach));
		assertNotSame(arrival, dialog());
	}

	/** TaxiWay without its stored trip: opened with no pickup point it still pauses, and on arrival the contact is told and the trip starts. */
	@Test
	public void taxiWayWithoutItsStoredTripStillPausesAndStartsTheTrip() {
		signInUser();
		Robolectric.buildActivity(TaxiWay.class, new Intent(app, TaxiWay.class)).setup().pause();

		Store.Trip t = newTrip();
		backend.assignTaxi(t.tripID, taxi.userID);
		Utililities.storeCurrentTrip(app, t.tripID, 3);
		TaxiWay way = open(TaxiWay.class, new Intent(app, TaxiWay.class).putExtra("lat", LAT).putExtra("lng", LNG));
		later(10);
		awaitDialog(text(R.string.MsgApproach));
		press(DialogInterface.BUTTON_NEGATIVE); // notify
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(way.isFinishing());
		waitForStart(MainActivity.class);
		waitFor(() -> text(R.string.notification_sent).equals(toast()));
	}
}
