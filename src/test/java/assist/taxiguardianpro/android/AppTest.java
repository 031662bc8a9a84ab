package assist.taxiguardianpro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardianpro.database.DatabaseHelper;
import assist.taxiguardianpro.database.MessageModel;
import assist.taxiguardianpro.restclient.WcfClient;
import backend.Backend;
import backend.Store;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Base of the app's tests: the real ApplicationState, and the backend stand-in of stubs/backend
 * reached over HTTP on 127.0.0.1. The app is pointed at it through its own setting, the server
 * list in its shared preferences. With -Dbackend.url=URL the tests use a backend started apart.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The seeded account of stubs/backend/src/backend/seed.txt. */
	protected static final String PREFIX = "11", MOBILE = "12345678", PASSWORD = "clave123";

	protected static Backend backend;
	protected ApplicationState app;
	/** The threads of this test's HTTP client. */
	private ThreadPoolExecutor calls;

	@Before
	public void pointAppAtBackend() throws Exception {
		// The field is static, so one backend is started for the whole run and shared by every
		// test class. With backend.url set, none is started here.
		if (backend == null && System.getProperty("backend.url") == null)
			backend = Backend.start(0);
		app = (ApplicationState) RuntimeEnvironment.getApplication();
		restart(); // a new test is a new process for the app
		// and a new HTTP client, with none of the last test's connections
		AsyncHttpClient client = new AsyncHttpClient();
		// Each test gets its own pool, so letCallsFinish stops exactly this test's calls.
		client.setThreadPool(calls = (ThreadPoolExecutor) Executors.newCachedThreadPool());
		// WcfClient's private statics are set by name, so renaming either field fails every test
		// with NoSuchFieldException.
		for (String name : new String[] { "client", "IsClientInitialized" }) {
			Field f = WcfClient.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("client") ? client : false);
		}
		// Written after restart, so every test begins pointed at the backend, whatever list the
		// last test left.
		storeServer();
	}

	/**
	 * The calls still in flight answer here, not in the next test: there the app's statics are
	 * new, and an answer to an old screen (say an expired session's re-login with a stale
	 * UserInfo) could go on calling the backend, which the tests share.
	 */
	@After
	public void letCallsFinish() throws InterruptedException {
		// settle runs first so that finished calls deliver their answers; only the rest are
		// interrupted.
		settle();
		calls.shutdownNow(); // an interrupted call posts no answer
		// Waits at most 15 s; a thread still running after that is left behind.
		calls.awaitTermination(15, TimeUnit.SECONDS);
	}

	protected String backendUrl() {
		return backend != null ? backend.url() : System.getProperty("backend.url");
	}

	/** The stored server list ("url," entries) that Server reads before sign-in. */
	protected void storeServer() {
		prefs().edit().putString("assist.taxiguardianpro.android.LIST_SERVERS", backendUrl() + ",").commit();
	}

	/** The stored server list, read again. */
	protected void pointAt(String url) {
		// Server's instance is dropped first, so the new list is read instead of the one already
		// loaded.
		Server.clearServer(app);
		prefs().edit().putString("assist.taxiguardianpro.android.LIST_SERVERS", url + ",").commit();
	}

	/** A port of 127.0.0.1 where nothing listens. */
	protected static String closedPort() throws Exception {
		// The socket is bound only to learn a free port and is closed on return, so connections to
		// that port are refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
	}

	/** A message kept for MainActivity, as GcmIntentService keeps a pushed one. */
	protected void keep(int messageID, String body) {
		MessageModel m = new MessageModel();
		m.setMessageID(messageID);
		m.setBody(body);
		new DatabaseHelper(app).addMessage(m);
	}

	/** Runs the main looper, where the HTTP callbacks arrive, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// Polls for 30 s at most, in 20 ms steps. The looper runs once more after the loop, so
		// callbacks of a condition met on the last step are still delivered before the assert.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}

	/** Lets the HTTP calls in flight come back, for checks that something did not happen. */
	protected static void settle() {
		// Always waits the full 1.5 s and asserts nothing; the caller checks afterwards.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * A fresh process for the app: its statics are gone, the stored data stays. So are the local
	 * broadcasts and the receivers that the last process's screens left in them.
	 */
	static void restart() throws Exception {
		// Singletons are cleared by field name: mInstance for LocalBroadcastManager, instance for
		// the app's classes. logged is memory only, so it is reset too.
		for (Class<?> c : new Class<?>[] { UserInfo.class, Parameter.class, Server.class, LocalBroadcastManager.class }) {
			Field f = c.getDeclaredField(c == LocalBroadcastManager.class ? "mInstance" : "instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		((ApplicationState) RuntimeEnvironment.getApplication()).setLogged(false);
	}

	/** An account held by the service, with a mobile of its own. */
	static Store.User newUser() {
		// Locked on backend, so tests creating users at the same time cannot pick the same userID.
		synchronized (backend) {
			Store.User u = new Store.User();
			// New IDs start at 100001 or above: with the highest key 5 the new user gets 100001,
			// and with 100001 taken it gets 100002.
			u.userID = Math.max(100000, Collections.max(backend.store.users.keySet())) + 1;
			u.prefix = "11";
			u.mobile = "9" + u.userID;
			u.password = "clave123";
			u.firstName = "Ana";
			u.lastName = "Ruiz";
			u.email = "ana" + u.userID + "@example.com";
			u.dni = "20123456";
			u.contactName = "Pedro Ruiz";
			// Stored as one number; Account shows it split into 118 and 7654321.
			u.contactNumber = "1187654321";
			backend.store.users.put(u.userID, u);
			return u;
		}
	}

	static Login login() {
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	/** Fills Login's form and presses its button, as a user does. */
	static Login logIn(Login login, String prefix, String mobile, String password) {
		type(login, R.id.txtPrefixLogin, prefix, R.id.txtMobileLogin, mobile, R.id.txtPasswordLogin, password);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	/** Signs in with the seeded account; returns the intent that opens MainActivity. */
	protected Intent signIn() {
		return signIn(PREFIX, MOBILE, PASSWORD);
	}

	/** Signs in through the Login screen; returns the intent that opens MainActivity. */
	protected Intent signIn(String prefix, String mobile, String password) {
		logIn(login(), prefix, mobile, password);
		return waitForStart(MainActivity.class);
	}

	/** The app opened again in a new process: Login sees the stored session and opens MainActivity. */
	protected MainActivity nextStart() throws Exception {
		restart();
		// Login finishes itself on the stored session and starts MainActivity, which is then built
		// from that intent.
		login();
		return Robolectric.buildActivity(MainActivity.class, waitForStart(MainActivity.class)).setup().get();
	}

	/** Waits until the app starts an activity of that class; returns its intent. */
	protected Intent waitForStart(Class<?> activity) {
		Intent[] found = new Intent[1];
		// found[0] keeps the first match, because startedActivity consumes the started list and a
		// second look would miss it.
		waitFor(() -> found[0] != null || (found[0] = startedActivity(activity)) != null);
		return found[0];
	}

	/**
	 * Takes the activities started since the last look; returns the latest of that class, or
	 * null.
	 */
	protected Intent startedActivity(Class<?> activity) {
		Intent found = null;
		// Drains the queue, so activities of other classes taken here are gone for later calls.
		for (Intent intent; (intent = nextStartedActivity()) != null;)
			if (new ComponentName(app, activity).equals(intent.getComponent()))
				found = intent;
		return found;
	}

	/** The text of the latest toast: the app's own layout (Utililities.SendToast) or a plain one. */
	protected static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// A custom view without toast_text also falls back to the plain text.
		TextView text = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.toast_text);
		return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The list of the latest dialog (the app's favourites or companies), or null. */
	static ListView listDialog() {
		return ShadowDialog.getLatestDialog() == null ? null
				: (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.OptionList);
	}

	/** The next activity started from the application, or null. */
	protected Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static JSONObject json(String text) throws Exception {
		return new JSONObject(text);
	}

	/** POSTs a JSON body to a service call of the backend; returns its answer. */
	protected JSONObject call(String path, String body) throws Exception {
		// The path is appended directly, so backendUrl must end with '/'.
		HttpURLConnection c = (HttpURLConnection) new URL(backendUrl() + "swcfondaverde/services/mobile.svc/" + path)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// Reads the whole body as UTF-8; an HTTP error status throws from getInputStream instead.
		return json(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void type(Activity a, Object... idsAndTexts) {
		// Arguments alternate id and text; an odd count throws on the last id.
		for (int i = 0; i < idsAndTexts.length; i += 2)
			((TextView) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
	}

	static SharedPreferences prefs() {
		// This is the same file the app uses, so tests see what Login and Server stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences(ApplicationState.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}
}
