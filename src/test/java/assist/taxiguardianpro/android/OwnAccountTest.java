package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.widget.EditText;

/**
 * Shared steps of the trip-screen tests: a fresh account of its own for each test (the backend
 * outlives the tests, and scheduled trips and the history are per account), signed in through
 * Login; calls to the service as another client would make them; the text of the app's toasts.
 */
public abstract class OwnAccountTest extends AppTest {

	protected String mobile;

	/** Creates an account through /CreateNewAccount and signs in with it through Login. */
	protected Intent signInNewAccount() throws Exception {
		mobile = String.valueOf(100000000 + System.nanoTime() / 1000 % 900000000);
		assertEquals(0, call("CreateNewAccount", "{\"prefix\":\"11\",\"mobile\":\"" + mobile + "\",\"firstName\":\"Ana\","
				+ "\"lastName\":\"Sosa\",\"email\":\"ana@example.com\",\"dni\":\"20111222\",\"pass\":\"clave123\"}")
				.getJSONObject("status").getInt("status"));
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.txtPrefixLogin)).setText("11");
		((EditText) login.findViewById(R.id.txtMobileLogin)).setText(mobile);
		((EditText) login.findViewById(R.id.txtPasswordLogin)).setText("clave123");
		login.findViewById(R.id.btnLogin).performClick();
		return waitForStart(MainActivity.class);
	}

	protected String sessionID() {
		return UserInfo.getInstance(app).getSessionID();
	}

	/** POSTs a JSON body to a service call of the backend; returns its answer. */
	protected JSONObject call(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(backendUrl() + "swcfondaverde/services/mobile.svc/" + path)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return json(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The text of the latest toast, the app's own layout or a plain one; null if none. */

	protected String string(int id) {
		return app.getString(id);
	}
}
