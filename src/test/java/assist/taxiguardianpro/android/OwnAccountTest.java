package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

/**
 * Shared steps of the trip-screen tests: a fresh account of its own for each test (the backend
 * outlives the tests, and scheduled trips and the history are per account), made through the
 * service and signed in through Login.
 */
public abstract class OwnAccountTest extends AppTest {

	protected String mobile;

	/** Creates an account through /CreateNewAccount and signs in with it through Login. */
	protected Intent signInNewAccount() throws Exception {
		// Nine digits, 100000000 to 999999999, from the clock in microseconds: 5000000123000 ns
		// gives 5000000123, mod 900000000 is 500000123, so "600000123".
		mobile = String.valueOf(100000000 + System.nanoTime() / 1000 % 900000000);
		// Status 0 is taken as the account being created.
		assertEquals(0, call("CreateNewAccount", "{\"prefix\":\"11\",\"mobile\":\"" + mobile + "\",\"firstName\":\"Ana\","
				+ "\"lastName\":\"Sosa\",\"email\":\"ana@example.com\",\"dni\":\"20111222\",\"pass\":\"clave123\"}")
				.getJSONObject("status").getInt("status"));
		return signIn("11", mobile, "clave123");
	}

	protected String sessionID() {
		return UserInfo.getInstance(app).getSessionID();
	}
}
