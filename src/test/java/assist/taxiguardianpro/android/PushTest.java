/*
 * Delivers pushes as the GCM client would, by broadcasting a RECEIVE intent to the app and running
 * the service it starts. It checks what ends up in the local database and the notifications, what
 * the backend records as acknowledged, and the message dialogs MainActivity shows. push() does the
 * delivery. acks() and lastPush() read the backend while holding its monitor, and messageDialogs()
 * picks the shown dialogs that have a message body. Message, trip, external-taxi and
 * deleted-messages pushes are covered, as is the registration ID that MainActivity sends once per
 * app version.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.database.DatabaseHelper;
import assist.taxiguardianpro.database.TripModel;
import backend.Store;

/**
 * Pushes delivered as the GCM client delivers them, to GcmBroadcastReceiver, which starts
 * GcmIntentService; and the registration handshake that MainActivity starts.
 */
public class PushTest extends BackgroundTest {

	/**
	 * The GCM client delivers a push with that extra (type null: a message); the host runs the
	 * service it starts.
	 */
	void push(String extra, String json, String type) {
		// The action and the package category are what the GCM client broadcasts to this app.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("assist.taxiguardianpro.android");
		// message_type is added only for a non-null type, such as deleted_messages.
		app.sendBroadcast(type == null ? push.putExtra(extra, json) : push.putExtra(extra, json).putExtra("message_type", type));
		// Idling the main looper runs the receiver. The service it starts is not run by
		// Robolectric, so its start intent is run here directly.
		shadowOf(Looper.getMainLooper()).idle();
		run(GcmIntentService.class, shadowOf(app).getNextStartedService());
	}

	/** The times the service was told that push was received. */
	int acks(long pushEventID) {
		synchronized (backend) {
			// Counts every occurrence, so a push acknowledged twice counts 2.
			return Collections.frequency(backend.store.pushesReceived, pushEventID);
		}
	}

	/** The push the service sent for the trip's latest change. */
	Store.Push lastPush() {
		synchronized (backend) {
			// The last entry in the backend's pushes list; an empty list makes this throw.
			return backend.store.pushes.get(backend.store.pushes.size() - 1);
		}
	}

	/** The message dialogs MainActivity showed (other alerts may come after them). */
	static List<Dialog> messageDialogs() {
		List<Dialog> shown = new ArrayList<>();
		// Only dialogs with a txtBody view count, kept in the order shown, so index 1 is the
		// second message dialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.txtBody) != null)
				shown.add(d);
		return shown;
	}

	@Test
	public void messageIsStoredAndShownOnceByMainActivity() throws Exception {
		Intent main = signIn();
		// The message push carries no push event ID, so its acknowledgement is counted under 0.
		// The count is taken first so the wait below sees it rise.
		int acks = acks(0);
		push("message", "{\"messageID\":7,\"message\":\"Hoy hay cortes en el centro.\"}", null);
		waitFor(() -> acks(0) > acks);
		assertEquals("Nuevo mensaje", text(notification(7)));
		// The stored message is returned by getNextMessage until shown; once none is left, the
		// result has ID 0.
		assertEquals(7, new DatabaseHelper(app).getNextMessage().getMessageID());

		Robolectric.buildActivity(MainActivity.class, main).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000)); // INTERVAL_SHOW_ALERTS
		assertEquals(1, messageDialogs().size());
		Dialog shown = messageDialogs().get(0);
		assertEquals("Hoy hay cortes en el centro.", ((TextView) shown.findViewById(R.id.txtBody)).getText().toString());
		// Showing takes the message out of the database. After it is accepted, another interval
		// brings no second dialog.
		assertEquals(0, new DatabaseHelper(app).getNextMessage().getMessageID());
		shown.findViewById(R.id.btnAcceptMessage).performClick();
		assertFalse(shown.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(1, messageDialogs().size());

		// closed with back instead: the next stored message is still shown
		keep(8, "Corte de calle en Florida.");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		// Closed with back instead of accept; the third message still appears on the next tick, so
		// back does not stop the cycle.
		messageDialogs().get(1).onBackPressed();
		keep(9, "Desvio en Av de Mayo.");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(3, messageDialogs().size());
		assertEquals("Desvio en Av de Mayo.", ((TextView) messageDialogs().get(2).findViewById(R.id.txtBody)).getText().toString());
	}

	/**
	 * MainActivity renews an expired session; paused, it shows no stored message until it is back.
	 */
	@Test
	public void messagesWaitWhileTheScreenThatRenewedTheSessionIsPaused() throws Exception {
		Intent main = signIn();
		String session = UserInfo.getInstance(app).getSessionID();
		// Expiring the session makes MainActivity's requests renew it, and a changed session ID
		// shows the renewal is done.
		backend.expireSession(session);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main).setup();
		waitFor(() -> !session.equals(UserInfo.getInstance(app).getSessionID()));
		// While paused, even two intervals show no dialog; after resuming, the stored message
		// appears within one interval.
		screen.pause();
		keep(8, "Corte de calle en Florida.");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000));
		assertEquals(0, messageDialogs().size());
		screen.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(1, messageDialogs().size());
	}

	@Test
	public void tripPushStoresTheStateAndTheTaxi() throws Exception {
		signIn();
		// The trip is requested, and the backend assigns a taxi and records a push whose trip JSON
		// is delivered here.
		int trip = requestTrip();
		Store.Taxi taxi = backend.store.taxis.get(backend.assignTaxi(trip, 0));
		Store.Push sent = lastPush();
		push("trip", sent.trip, null);
		// received turns true once the app acknowledges this push.
		waitFor(() -> sent.received);
		// The assigned trip is stored as state 2 with the taxi's name and car, and the
		// notification names the taxi.
		assertEquals(2, storedState());
		assertEquals(trip, Utililities.getCurrentTrip(app).getInt("tripID"));
		TripModel stored = new DatabaseHelper(app).getNextTrip();
		assertEquals(trip, stored.getTripID());
		assertEquals(taxi.name(), stored.getTaxiName());
		assertEquals(taxi.car(), stored.getTaxiCar());
		assertEquals("VIAJE ACEPTADO POR " + taxi.name(), text(notification(trip)));
		// Cancelling by the taxi ends this trip in the shared backend.
		backend.cancelByTaxi(trip, "Fin de turno");
	}

	@Test
	public void messageWithoutIdScreenShownExternalTaxiAndDeletedMessages() throws Exception {
		signIn();
		int acks = acks(0);
		// A messageID of 0 is acknowledged and notified, but not stored.
		push("message", "{\"messageID\":0,\"message\":\"Sin numero\"}", null);
		waitFor(() -> acks(0) > acks);
		assertEquals(0, new DatabaseHelper(app).getNextMessage().getMessageID()); // not kept
		assertNotNull(notification(0));

		int trip = requestTrip();
		backend.assignTaxi(trip, 0);
		app.setNotificatioVisible(false); // a screen of the app shows
		Store.Push assigned = lastPush();
		push("trip", assigned.trip, null);
		waitFor(() -> assigned.received);
		assertEquals(2, storedState());
		// With an app screen showing, the trip state is still stored, but no notification is
		// posted.
		assertNull(notification(trip));

		app.setNotificatioVisible(true);
		// This location becomes the startLatitude that the external-taxi notification passes to
		// SearchTaxi.
		Location here = new Location("gps");
		here.setLatitude(-34.6);
		here.setLongitude(-58.4);
		UserInfo.getInstance(app).setCurrentLocation(here); // MainActivity's
		backend.handToExternal(trip, "5 Radio Taxi Sol ABC123");
		Store.Push external = lastPush();
		push("trip", external.trip, null);
		waitFor(() -> external.received);
		// Handed to an external taxi, the trip is stored as state 8. Tapping the notification
		// opens SearchTaxi for this trip.
		assertEquals(8, storedState());
		Notification n = notification(trip);
		assertEquals("Su pedido fue derivado a un taxi externo.", text(n));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(app, SearchTaxi.class), open.getComponent());
		assertEquals(trip, open.getIntExtra("tripID", 0));
		assertEquals(-34.6, open.getDoubleExtra("startLatitude", 0), 1e-9);

		int before = acks(0);
		// A deleted_messages push is neither acknowledged nor stored.
		push("message", "{\"messageID\":9,\"message\":\"Borrado\"}", "deleted_messages");
		settle();
		assertEquals(before, acks(0));
		assertEquals(0, new DatabaseHelper(app).getNextMessage().getMessageID());
	}

	@Test
	public void registrationIsSentOncePerAppVersion() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>(); // on a device, each one ends the app
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on any thread are collected instead of ending the run. They are
		// asserted empty after the host's handler is restored.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signIn()).setup();
			Store.User user = backend.store.users.get(UserInfo.getInstance(app).getUserID());
			// Registration runs in the background: the test waits for a local ID, then for the
			// same ID on the user's backend record.
			waitFor(() -> !Utililities.getRegistrationId(app).isEmpty());
			String id = Utililities.getRegistrationId(app);
			assertTrue(id, id.startsWith("assist.taxiguardianpro.android:"));
			waitFor(() -> id.equals(user.pushRegistrationID));

			// With the version unchanged, a resume sends nothing, so the cleared record stays
			// empty.
			user.pushRegistrationID = "";
			main.pause().resume();
			settle();
			assertEquals("", user.pushRegistrationID);

			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2; // an update
			// After the version change, a resume registers again and the ID reappears on the
			// record.
			main.pause().resume();
			waitFor(() -> id.equals(user.pushRegistrationID));
			settle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
		assertEquals("[]", crashes.toString());
	}
}
