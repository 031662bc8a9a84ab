package assist.taxiguardianpro.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import assist.taxiguardianpro.android.utils.Utililities;

/**
 * Base of the background jobs' tests: the test plays the host, firing the alarms the app set,
 * running the services the receivers start, and rebooting.
 */
public abstract class BackgroundTest extends AppTest {

	/**
	 * Actions of the broadcasts the app's alarms carry; alarm() finds an alarm by matching one of
	 * them.
	 */
	static final String CHECK_TRIP = "assist.taxiguardianpro.android.checktrip",
			VERSION = "assist.taxiguardianpro.android.versionalarma", LOCATION = "assist.taxiguardianpro.android.alarma";

	AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** The alarm set with a broadcast of that action, or null. */
	ScheduledAlarm alarm(String action) {
		// Matches the action saved in each alarm's PendingIntent. The first match wins, so two
		// alarms with the same action look like one.
		for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	/** The host fires the alarm; returns the intent of the service its receiver started. */
	Intent fire(String action) throws Exception {
		ScheduledAlarm a = alarm(action);
		assertNotNull("no alarm " + action, a);
		// send() only queues the broadcast. Idling the main looper delivers it, so the receiver
		// has run before the started service is read.
		a.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the receiver started no service; run() then fails on its assert.
		return shadowOf(app).getNextStartedService();
	}

	/** The host runs the started service for that intent. */
	<T extends Service> T run(Class<T> service, Intent intent) {
		assertNotNull("no service started", intent);
		// startCommand(0, 1) means no flags and start id 1, as the host's first start of the
		// service.
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}

	/** The host restarts: its alarms are gone, and BOOT_COMPLETED reaches the enabled receivers. */
	void reboot() throws Exception {
		// Each alarm is cancelled through the manager, so the shadow's list ends empty, as after a
		// real restart.
		for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
			alarms().cancel(a.operation);
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// Only receivers the package manager resolves for BOOT_COMPLETED are called, so disabled
		// ones stay silent. Each needs a public no-argument constructor.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(boot, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, boot);
	}

	/**
	 * A trip of the signed-in user made through the service, then stored and followed as
	 * RequestTaxi does after /CreateTrip.
	 */
	int requestTrip() throws Exception {
		int trip = call("CreateTrip", "{\"tripFromLocationLat\":-34.6037,\"tripFromLocationLng\":-58.3816,\"tripFromAddress\":\"Florida 100 - Buenos Aires\",\"sessionID\":\""
				+ UserInfo.getInstance(app).getSessionID() + "\"}").getInt("tripID");
		// Stored with state 1, as RequestTaxi stores a new trip, before the poll starts.
		Utililities.storeCurrentTrip(app, trip, 1);
		Utililities.StartGetTripService(app);
		return trip;
	}

	int storedState() {
		// Gives 0 when no state is stored.
		return Utililities.getCurrentTrip(app).optInt("tripStateID");
	}

	/** The status-bar notification with that id, or null. */
	Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	String text(Notification n) {
		// String.valueOf turns a missing text into "null" instead of throwing.
		return String.valueOf(shadowOf(n).getContentText());
	}
}
