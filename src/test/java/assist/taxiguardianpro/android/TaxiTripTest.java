package assist.taxiguardianpro.android;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import assist.taxiguardianpro.android.utils.Utililities;
import backend.Store;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

/**
 * Shared part of the taxi-trip tests (map, request, search, way, cancel, rating): a fresh account
 * and taxi in the backend stand-in for each test, the host's geocoder, and looks at what the
 * screens show.
 */
@Config(shadows = TaxiTripTest.Places.class)
public abstract class TaxiTripTest extends AppTest {

	/** Where the tests' trips start: the centre of Buenos Aires, a served city. */
	static final double LAT = -34.6037, LNG = -58.3816;
	/**
	 * Shared by the taxi and trip numbering across tests, so ids from 70000 and 80000 never repeat
	 * in a run.
	 */
	private static int next = 1;

	protected Store.User user;
	protected Store.Taxi taxi;

	/**
	 * The host's geocoder. The app makes a new Geocoder for each look-up, so Robolectric's
	 * per-instance ShadowGeocoder cannot be reached: this one answers every instance.
	 */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Set on the test thread and read on whatever thread the app geocodes on.
		 */
		static volatile List<Address> here;
		static final Map<String, Address> named = new ConcurrentHashMap<>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// An empty list means no address for the position.
			return here;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Looked up by the part before " - ", so "Av Corrientes 1234 - Buenos Aires" finds "Av
			// Corrientes 1234".
			Address a = named.get(name.split(" - ")[0]);
			return a == null ? List.of() : List.of(a);
		}
	}

	/** An address as the geocoder gives it. */
	static Address address(String line, String city, double lat, double lng) {
		Address a = new Address(Locale.getDefault());
		a.setAddressLine(0, line);
		a.setLocality(city);
		a.setCountryName("Argentina");
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	/** The geocoder's answer for any position from now on (none: no address). */
	static void geocoderSays(Address... found) {
		// With no arguments the answer is an empty list. A null element would throw.
		Places.here = List.of(found);
	}

	/** The geocoder finds this address by its street line. */
	static void geocoderFinds(Address a) {
		Places.named.put(a.getAddressLine(0), a);
	}

	@Before
	public void freshAccountAndTaxi() {
		// Robolectric's own runner of view animations keeps every one: SearchTaxi's radar starts
		// one each millisecond.
		ShadowView.setUseRealViewAnimations(true);
		// Static, so names registered by an earlier test are cleared.
		Places.named.clear();
		geocoderSays(address("Av Corrientes 1234", "Buenos Aires", LAT, LNG));
		// The reverse-geocoded address can also be found by its street line.
		geocoderFinds(Places.here.get(0));
		int n = next++;
		user = newUser();
		taxi = new Store.Taxi();
		taxi.userID = 70000 + n;
		taxi.firstName = "Jose";
		taxi.lastName = "Paz";
		taxi.brand = "Fiat";
		taxi.model = "Uno";
		taxi.plate = "XYZ" + n;
		taxi.licence = "L-" + n;
		taxi.company = "Radio Taxi Sol";
		taxi.calificationUser = 4;
		taxi.calificationCar = 3;
		// 0.04 degrees north of the trip start, close enough to show as a nearby taxi.
		taxi.lat = LAT + 0.04;
		taxi.lng = LNG;
		synchronized (backend) {
			backend.store.taxis.put(taxi.userID, taxi);
		}
	}

	/** The shared parts as they were: other tests' taxis near the centre, Robolectric's animations. */
	@After
	public void leaveTheSharedParts() {
		ShadowView.setUseRealViewAnimations(false);
		synchronized (backend) {
			// Removed so this taxi does not appear near the centre in later tests.
			backend.store.taxis.remove(taxi.userID);
		}
	}

	/** Signs in through the Login screen with this test's account; returns MainActivity's intent. */
	protected Intent signInUser() {
		return signIn(user.prefix, user.mobile, user.password);
	}

	/** A trip of this user as /CreateTrip makes it, still searching (state 1). */
	protected Store.Trip newTrip() {
		Store.Trip t = new Store.Trip();
		// Drawn from the same counter as the taxi numbers.
		t.tripID = 80000 + next++;
		t.userID = user.userID;
		t.fromLat = LAT;
		t.fromLng = LNG;
		// In the "street - city" form that the geocoder's name look-up splits.
		t.fromAddress = "Av Corrientes 1234 - Buenos Aires";
		synchronized (backend) {
			backend.store.trips.put(t.tripID, t);
		}
		return t;
	}

	/** Signs in; MainActivity once its map has geocoded its centre. */
	protected MainActivity mainMap() {
		MainActivity main = open(MainActivity.class, signInUser());
		waitFor(() -> shown(main, R.id.txtUserAddress).equals("Av Corrientes 1234"));
		return main;
	}

	/** The taxi button tapped: the RequestTaxi screen opened with the intent MainActivity built. */
	protected RequestTaxi requestScreen() {
		click(mainMap(), R.id.btnTaxi);
		return open(RequestTaxi.class, waitForStart(RequestTaxi.class));
	}

	/** The taxi asked for from the map's centre as a user does: the intent that opens SearchTaxi. */
	protected Intent requestedTrip() {
		click(requestScreen(), R.id.btnTaxiRequest);
		return waitForStart(SearchTaxi.class);
	}

	protected static GoogleMap map(FragmentActivity screen, int id) {
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	/** Whether the map has a pin at that spot. */
	protected static boolean pinAt(GoogleMap map, double lat, double lng) {
		for (Marker m : map.getMarkers())
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lng)
				return true;
		return false;
	}

	/** The stored trip the screens follow, as "tripID,tripStateID". */
	protected String storedTrip() {
		JSONObject t = Utililities.getCurrentTrip(app);
		// optInt gives 0 for a missing key, so a cleared trip reads "0,0".
		return t.optInt("tripID") + "," + t.optInt("tripStateID");
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	protected static TextView field(Activity screen, int id) {
		return (TextView) screen.findViewById(id);
	}

	protected static String shown(Activity screen, int id) {
		return field(screen, id).getText().toString();
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Lets the screens' timers run that long (host time). */
	protected static void later(int seconds) {
		// Advances the main looper's clock, running every post that falls due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The text of the latest toast (the app's own toast layout or a plain one), or null. */

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog; its listener runs through the main looper. */
	protected static void press(int button) {
		dialog().getButton(button).performClick();
		// Listeners that post further work need the looper run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a dialog on screen with that message. */
	protected static void awaitDialog(String message) {
		// isShowing excludes a dismissed earlier dialog that had the same message.
		waitFor(() -> dialog() != null && dialog().isShowing() && message.equals(message(dialog())));
	}

	protected static String message(AlertDialog d) {
		// getMessage returns a CharSequence. String.valueOf turns it into a String comparable with
		// equals.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}
}
