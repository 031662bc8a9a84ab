package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import assist.taxiguardianpro.database.DatabaseHelper;
import backend.Store;

/**
 * The location upload that sign-in starts: its alarm fires BroadcastReceiverAlarma, which
 * starts LocationService; fixes are kept in SQLite and sent with /DoActionsClient.
 */
public class LocationUploadTest extends BackgroundTest {

	@Before
	public void newProcess() throws Exception {
		// countLocations is static and outlives each test's app, so it is reset to 0 for every
		// test.
		Field count = LocationService.class.getDeclaredField("countLocations"); // a static of the app
		count.setAccessible(true);
		count.set(null, 0);
	}

	LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The alarm fires, and the service it starts gets that fix from the host. */
	LocationService fix(String provider, double lat) throws Exception {
		// Every fix fires the alarm again and runs a new service instance.
		LocationService s = run(LocationService.class, fire(LOCATION));
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(-58.38);
		l.setTime(System.currentTimeMillis());
		shadowOf(locations()).simulateLocation(l);
		// Idling delivers the simulated fix to the service's listener.
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	/** The fixes the service got from that user. */
	List<Store.Location> sent(int user) {
		List<Store.Location> l = new ArrayList<>();
		synchronized (backend) {
			for (Store.Location x : backend.store.locations)
				if (x.userID == user)
					l.add(x);
		}
		return l;
	}

	@Test
	public void fixesAreKeptAndSentPastTheCount() throws Exception {
		signIn();
		// The upload alarm repeats every 60000 ms, one minute.
		assertEquals(60000, alarm(LOCATION).getIntervalMs());
		// before counts the fixes the backend already holds for this user, so only new ones are
		// checked.
		int user = UserInfo.getInstance(app).getUserID(), before = sent(user).size();
		DatabaseHelper db = new DatabaseHelper(app);
		// Up to the count of 10, each fix is only kept in SQLite, and the service stops itself
		// without sending.
		for (int i = 1; i <= 10; i++) { // COUNT_TO_SEND_LOCATIONS
			assertTrue(shadowOf(fix(LocationManager.GPS_PROVIDER, -34.60 - i / 1000.0)).isStoppedBySelf());
			assertEquals(i, db.getLocations(0, user).size());
		}
		// The eleventh fix passes the count, and all 11 kept fixes are sent.
		LocationService last = fix(LocationManager.GPS_PROVIDER, -34.611);
		// loopj 1.4.4 may call onFinish before the parsed onSuccess: wait for the answer's effect
		waitFor(() -> shadowOf(last).isStoppedBySelf() && db.getLocations(0, user).isEmpty());
		List<Store.Location> got = sent(user).subList(before, sent(user).size());
		assertEquals(11, got.size());
		// Newest first: the last fix (-34.611) comes first and the first one (i = 1, -34.601)
		// comes last.
		assertEquals(-34.611, got.get(0).latitude, 1e-9); // newest first
		assertEquals(-34.601, got.get(10).latitude, 1e-9);
	}

	@Test
	public void networkFixWhenGpsIsOffAndOfflineFixesWaitForTheNetwork() throws Exception {
		synchronized (backend) {
			// The count is lowered to 1 only around sign-in, which reads the parameters. The
			// finally block restores 10 so other tests keep it.
			backend.store.parameters.put("COUNT_TO_SEND_LOCATIONS", "1");
		}
		try {
			signIn();
		} finally {
			synchronized (backend) {
				backend.store.parameters.put("COUNT_TO_SEND_LOCATIONS", "10");
			}
		}
		int user = UserInfo.getInstance(app).getUserID(), before = sent(user).size();
		DatabaseHelper db = new DatabaseHelper(app);
		// With GPS off and network on, the service takes a network fix.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(shadowOf(fix(LocationManager.NETWORK_PROVIDER, -34.70)).isStoppedBySelf());
		// With a count of 1 the first fix stays local; only a count above it sends.
		assertEquals(1, db.getLocations(0, user).size());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Without an active network the second fix waits in SQLite even though it is past the
		// count.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(shadowOf(fix(LocationManager.NETWORK_PROVIDER, -34.71)).isStoppedBySelf());
		assertEquals(2, db.getLocations(0, user).size());

		// sent in a zone in daylight saving (Sydney from October to April, Madrid from March to
		// October): the times carry the summer offset
		TimeZone host = TimeZone.getDefault(), summer = TimeZone.getTimeZone("Australia/Sydney");
		// Sydney's summer offset is +11 and Madrid's is +2. Whichever zone is in summer time now
		// is used.
		String offset = "+11";
		if (!summer.inDaylightTime(new Date())) {
			summer = TimeZone.getTimeZone("Europe/Madrid");
			offset = "+2";
		}
		shadowOf(cm).setActiveNetworkInfo(online);
		TimeZone.setDefault(summer);
		try {
			LocationService s = fix(LocationManager.NETWORK_PROVIDER, -34.72);
			waitFor(() -> shadowOf(s).isStoppedBySelf() && db.getLocations(0, user).isEmpty());
		} finally {
			// Restored in finally so later tests keep the host's zone.
			TimeZone.setDefault(host);
		}
		// All three kept fixes reach the backend, the offline one included. Each datetime carries
		// the offset in force when it was sent.
		assertEquals(before + 3, sent(user).size());
		for (Store.Location l : sent(user).subList(before, before + 3))
			assertTrue(l.datetime, l.datetime.endsWith(offset));
	}
}
