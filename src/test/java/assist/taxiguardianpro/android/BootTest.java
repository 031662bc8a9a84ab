package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import assist.taxiguardianpro.android.utils.Utililities;

/**
 * The boot receivers of the trip-state poll, the version check and the location upload: enabled
 * while their job runs, they set its alarm again when the device restarts.
 */
public class BootTest extends BackgroundTest {

	@Test
	public void bootSetsAgainTheAlarmsOfTheJobsThatRun() throws Exception {
		signIn(); // location upload and version check
		Utililities.StartGetTripService(app); // a trip followed, as RequestTaxi starts it
		// A reboot drops every alarm, so each assert below passes only if a boot receiver set it
		// again.
		reboot();
		assertNotNull(alarm(LOCATION));
		assertNotNull(alarm(VERSION));
		assertNotNull(alarm(CHECK_TRIP));

		Utililities.StopGetTripService(app);
		Utililities.Logout(app, app, true, true);
		// The location alarm is cancelled after Logout returns, not during it, so the test waits
		// for it.
		waitFor(() -> alarm(LOCATION) == null);
		assertNull(alarm(VERSION));
		reboot();
		// With every job stopped, its boot receiver is disabled, and a restart sets no alarm at
		// all.
		assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
	}
}
