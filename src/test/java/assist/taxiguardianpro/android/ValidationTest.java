package assist.taxiguardianpro.android;

import static assist.taxiguardianpro.android.LogoutTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;

/** A refused connection opens Validation; its retry and its leave button. */
public class ValidationTest extends AppTest {

	@Test
	public void refusedConnectionOpensValidationWhoseRetryClearsServersAndGoesBack() throws Exception {
		pointAt(closedPort());
		Login login = logIn(login(), PREFIX, MOBILE, PASSWORD);
		Intent shown = waitForStart(Validation.class);
		assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		assertFalse(login.isFinishing());

		// MainActivity's session check refused: its logout is refused too, and Validation opens.
		pointAt(backendUrl());
		Intent main = signIn();
		pointAt(closedPort());
		restart();
		Robolectric.buildActivity(MainActivity.class, main).setup();
		waitForStart(Validation.class);
		assertTrue(UserInfo.isUserInfoCached(app));

		Validation validation = Robolectric.buildActivity(Validation.class, shown).setup().get();
		validation.findViewById(R.id.imgReload).performClick(); // the network is up
		waitFor(validation::isFinishing);
		assertFalse(Server.isServerCached(app));
	}

	@Test
	public void offlineRetryStaysAndLeaveAsksBeforeClosing() {
		Validation online = Robolectric.buildActivity(Validation.class, new Intent(app, Validation.class)).setup().get();
		online.findViewById(R.id.imgCancelReload).performClick();
		waitFor(online::isFinishing);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Validation validation = Robolectric.buildActivity(Validation.class, new Intent(app, Validation.class)).setup().get();
		validation.findViewById(R.id.imgReload).performClick();
		assertEquals(text(R.string.MsgWithOutConnection), toast());
		assertFalse(validation.isFinishing());
		assertTrue(Server.isServerCached(app));
		validation.findViewById(R.id.imgCancelReload).performClick();
		answer(R.string.ask_exit_app, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(validation.isFinishing());
		validation.findViewById(R.id.imgCancelReload).performClick();
		answer(R.string.ask_exit_app, AlertDialog.BUTTON_POSITIVE);
		waitFor(validation::isFinishing);
		assertTrue(app.isClosing());
	}
}
