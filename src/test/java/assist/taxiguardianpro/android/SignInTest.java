/*
 * Tests of signing in on Login, MainActivity's drawer, and the session check at the next start,
 * run against the backend's store. One test follows a session that is kept and then renewed after
 * the service drops it, checking that the user's name, the image URL parameter and the server list
 * are refreshed. Another checks Login's field order, a wrong password, and a refused check after
 * the password changed elsewhere. A third stores server lists straight from JSON.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.widget.TextView;

import backend.Store;

/** Sign in on Login, MainActivity's drawer, and the session check of the next start. */
public class SignInTest extends AppTest {

	@Test
	public void signInOpensMainAndNextStartKeepsOrRenewsTheSession() throws Exception {
		Store.User u = newUser();
		// Login starts MainActivity, which is then built from the intent Login sent.
		Login login = logIn(login(), u.prefix, u.mobile, u.password);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, waitForStart(MainActivity.class)).setup();
		MainActivity main = first.get();
		assertTrue(login.isFinishing());
		assertEquals("Ana Ruiz", ((TextView) main.findViewById(R.id.txtUser)).getText().toString());
		assertEquals(u.email, ((TextView) main.findViewById(R.id.txtEmail)).getText().toString());
		String session = UserInfo.getInstance(app).getSessionID();
		assertTrue(backend.store.sessions.containsKey(session));

		// Next start, session alive: Login skips its form, MainActivity's check keeps the session.
		first.pause().stop().destroy();
		restart();
		Login again = login();
		assertNull(again.findViewById(R.id.btnLogin));
		assertTrue(again.isFinishing());
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, startedActivity(MainActivity.class)).setup();
		waitFor(app::isLogged);
		// A session the service still knows is kept unchanged.
		assertEquals(session, UserInfo.getInstance(app).getSessionID());

		// Next start after the service dropped the session: user, parameters and servers renewed.
		second.pause().stop().destroy();
		backend.expireSession(session);
		u.firstName = "Anabel";
		// The parameter is saved and restored in the finally block because the store outlives this
		// test.
		String tmp = backend.store.parameters.get("PUBLIC_URL_TMP_IMAGES");
		// {url} is expected to be replaced by the server's own URL, giving
		// backendUrl()+"renewed/".
		backend.store.parameters.put("PUBLIC_URL_TMP_IMAGES", "{url}renewed/");
		try {
			// A doubled server list is stored so that the renewal is seen replacing it.
			prefs().edit().putString("assist.taxiguardianpro.android.LIST_SERVERS", backendUrl() + "," + backendUrl() + ",").commit();
			MainActivity renewed = nextStart();
			waitFor(() -> !session.equals(UserInfo.getInstance(app).getSessionID()));
			assertTrue(backend.store.sessions.containsKey(UserInfo.getInstance(app).getSessionID()));
			assertEquals("Anabel Ruiz", ((TextView) renewed.findViewById(R.id.txtUser)).getText().toString());
			assertEquals(backendUrl() + "renewed/", Parameter.getInstance(app).getPublicURLTmpImages());
			// After renewal the list holds the service's single server with a trailing comma, not
			// the two entries put in.
			assertEquals(backendUrl() + ",", prefs().getString("assist.taxiguardianpro.android.LIST_SERVERS", null));
		} finally {
			backend.store.parameters.put("PUBLIC_URL_TMP_IMAGES", tmp);
		}
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordAndSessionCheckRefusalIsShown() throws Exception {
		Login login = login();
		// Each step fills one more field, and the matching message names the first field still
		// empty.
		String[][] steps = { { "", "", "" }, { PREFIX, "", "" }, { PREFIX, MOBILE, "" } };
		int[] messages = { R.string.MsgEmptyPrefix, R.string.MsgEmptyMobile, R.string.MsgEmptyPassword };
		for (int i = 0; i < steps.length; i++) {
			logIn(login, steps[i][0], steps[i][1], steps[i][2]);
			assertEquals(text(messages[i]), toast());
		}
		logIn(login, PREFIX, MOBILE, "otra123");
		// The service's own refusal text is shown as the toast.
		waitFor(() -> "El celular o la contraseña no son correctos.".equals(toast()));
		assertNull(startedActivity(MainActivity.class));
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		assertFalse(UserInfo.getInstance(app).hasSessionID());
		// No session is kept and no password stored after a failed login.
		assertEquals("", prefs().getString(ApplicationState.LOGIN_PASSWORD, ""));

		// The password was changed elsewhere: the next start's session check is refused.
		Store.User u = newUser();
		logIn(login(), u.prefix, u.mobile, u.password);
		waitForStart(MainActivity.class);
		// Changing the password in the store makes the next start's session check fail.
		u.password = "cambiada9";
		MainActivity main = nextStart();
		waitFor(() -> text(R.string.ErrorCloseSesion).equals(toast()));
		assertFalse(main.isFinishing());
		// The refusal is shown with a toast, and the app neither closes MainActivity nor returns
		// to Login.
		assertNull(startedActivity(Login.class));
	}

	/** Server lists from the service, empty or with a server taking no connections, store no empty slot. */
	@Test
	public void serverListsWithoutEntriesOrWithAnUnavailableServerAreStored() throws Exception {
		Server.getInstance(app);
		// An empty list is stored first, and the next list overwrites it.
		Server.fillServers(app, new JSONArray());
		Server.fillServers(app, new JSONArray("[{\"serverID\":1,\"availability\":1,\"url\":\"http://a.example/\"},"
				+ "{\"serverID\":2,\"availability\":0,\"url\":\"http://b.example/\"}]"));
		// The server with availability 0 is left out, so only the first URL remains, followed by a
		// comma.
		assertEquals("http://a.example/,", prefs().getString("assist.taxiguardianpro.android.LIST_SERVERS", null));
	}
}
