package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

/**
 * The version check that sign-in starts: its alarm fires BroadcastReceiverVersionAlarma,
 * which starts VersionService (/CheckVersionPro); an old version makes MainActivity prompt.
 */
public class VersionCheckTest extends BackgroundTest {

	VersionService check() throws Exception {
		VersionService s = run(VersionService.class, fire(VERSION));
		waitFor(() -> shadowOf(s).isStoppedBySelf()); // when the answer came
		return s;
	}

	/** The latest new-version prompt shown, or null. */
	AlertDialog prompt() {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "Hay una nueva versión disponible.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				found = (AlertDialog) d;
		return found;
	}

	@Test
	public void oldVersionMakesMainActivityPromptForTheNewOne() throws Exception {
		Intent main = signIn();
		assertEquals(24 * 6 * 60 * 1000, alarm(VERSION).getIntervalMs()); // INTERVAL_CHECK_VERSION
		check();
		assertFalse(app.isOldVersion()); // versionCode 1 is current
		try {
			backend.store.version = 2;
			check();
		} finally {
			backend.store.version = 1;
		}
		waitFor(app::isOldVersion); // loopj 1.4.4 may finish before the parsed answer arrives

		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main).setup();
		AlertDialog prompt = prompt();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
		screen.pause().resume(); // asked again until the user goes to the store
		AlertDialog again = prompt();
		assertNotSame(prompt, again);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = nextStartedActivity();
		while (store.getComponent() != null) // the screens it opened before
			store = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=assist.taxiguardianpro.android", store.getDataString());
		assertFalse(app.isOldVersion());
	}

	/** The host restarts the sticky service without an intent; it checks and is destroyed cleanly. */
	@Test
	public void restartWithoutAnIntentChecksAndEnds() throws Exception {
		signIn();
		VersionService s = Robolectric.buildService(VersionService.class).create().get();
		s.onStartCommand(null, 0, 1);
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		s.onDestroy();
	}
}
