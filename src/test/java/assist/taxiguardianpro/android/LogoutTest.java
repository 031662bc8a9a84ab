/*
 * Covers leaving the main screen. The drawer's logout asks first: declining keeps everything,
 * while confirming ends the backend session, clears the cached user, server and parameter data and
 * the stored trip, disables the push and boot receivers, and shows Login. A followed trip's poll
 * alarm is cancelled as well. The drawer's Close and the back key ask a different question, finish
 * the screen and mark the app as closing while keeping the session. The answer helper checks each
 * dialog's question before pressing a button.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import assist.taxiguardianpro.android.utils.Utililities;
import backend.Store;

/** Log out from the drawer; leave by the drawer's Close or by back. */
public class LogoutTest extends BackgroundTest {

	@Test
	public void drawerLogoutEndsSessionClearsLocalStateAndShowsLogin() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
		String session = UserInfo.getInstance(app).getSessionID();
		// A trip and a travel flag stored beforehand make their reset after logout observable.
		Utililities.storeCurrentTrip(app, 42, 2); // a trip under way
		Utililities.storeTraveling(app, true);

		main.findViewById(R.id.rlLogout).performClick();
		answer(R.string.ask_logout, AlertDialog.BUTTON_NEGATIVE);
		// Lets pending work run, so any effect of the declined logout would show in the checks
		// below.
		settle();
		assertTrue(backend.store.sessions.containsKey(session));
		assertTrue(UserInfo.isUserInfoCached(app));

		main.findViewById(R.id.rlLogout).performClick();
		answer(R.string.ask_logout, AlertDialog.BUTTON_POSITIVE);
		Intent shown = waitForStart(Login.class);
		assertFalse(backend.store.sessions.containsKey(session));
		assertFalse(UserInfo.isUserInfoCached(app));
		assertFalse(Server.isServerCached(app));
		assertFalse(Parameter.isParametersCached(app));
		// The stored trip is reset to zero ID and zero state, not removed.
		assertEquals("{\"tripID\":0,\"tripStateID\":0}", Utililities.getCurrentTrip(app).toString());
		assertFalse(Utililities.isTraveling(app));
		assertFalse(app.isLogged());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, GcmBroadcastReceiver.class)));
		Login login = Robolectric.buildActivity(Login.class, shown).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
		// Login comes up without forwarding back to the main screen.
		assertNull(startedActivity(MainActivity.class));
	}

	@Test
	public void logoutStopsThePollOfAFollowedTrip() throws Exception {
		Store.User user = newUser();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn(user.prefix, user.mobile, user.password)).setup().get();
		requestTrip();
		// requestTrip started the poll, so its alarm exists before logout.
		assertNotNull(alarm(CHECK_TRIP));

		main.findViewById(R.id.rlLogout).performClick();
		answer(R.string.ask_logout, AlertDialog.BUTTON_POSITIVE);
		waitForStart(Login.class);
		assertNull(alarm(CHECK_TRIP));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BroadcastReceiverCheckTripStateOnBoot.class)));
	}

	@Test
	public void drawerCloseAndBackAskBeforeLeavingAndKeepTheSession() {
		Intent start = signIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		main.findViewById(R.id.rlClose).performClick();
		answer(R.string.ask_exit_app, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		assertFalse(app.isClosing());
		main.findViewById(R.id.rlClose).performClick();
		answer(R.string.ask_exit_app, AlertDialog.BUTTON_POSITIVE);
		waitFor(main::isFinishing); // the host finishes a task's root on its back press
		assertTrue(app.isClosing());

		// The closing flag lives on the application object, so it is cleared here. Otherwise the
		// later check would pass on the first exit alone.
		app.setClosing(false); // a later start of the app
		MainActivity again = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		again.onBackPressed();
		answer(R.string.ask_exit_app, AlertDialog.BUTTON_POSITIVE);
		waitFor(again::isFinishing);
		assertTrue(app.isClosing());
		// Closing the app leaves both the backend session and the cached user in place.
		assertTrue(backend.store.sessions.containsKey(UserInfo.getInstance(app).getSessionID()));
		assertTrue(UserInfo.isUserInfoCached(app));
	}

	/** Checks the question the latest dialog asks and presses one of its buttons. */
	static void answer(int question, int button) {
		// Takes the latest alert dialog, so answer must be called right after the click that shows
		// it.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(question), shadowOf(ask).getMessage().toString());
		ask.getButton(button).performClick();
	}
}
