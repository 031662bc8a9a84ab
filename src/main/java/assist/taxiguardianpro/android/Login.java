package assist.taxiguardianpro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. With a stored session it goes straight on to MainActivity, whose own check
 * renews the session; otherwise it signs in with prefix, mobile and password.
 */
public class Login extends Activity {

	ApplicationState appState;
	RelativeLayout btnLogin;
	ProgressBar pbLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Log.i("Login", "onCreate");
			appState = ((ApplicationState) getApplicationContext());

			// Only the presence of a session ID is checked. The return skips setContentView, so
			// btnLogin and pbLogin stay null on this path.
			if (UserInfo.getInstance(getApplicationContext()).hasSessionID()) {
				openMainActivity();
				return;
			}

			setContentView(R.layout.login);
			pbLogin = (ProgressBar) findViewById(R.id.pbLogin);
			btnLogin = (RelativeLayout) findViewById(R.id.btnLogin);
			addListenerOnButtons();
		} catch (Exception e) {
			Utililities.handleError(this, "Login.onCreate", e, getResources().getString(R.string.GenericError));
		}
	}

	private void addListenerOnButtons() {
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String prefix = ((EditText) findViewById(R.id.txtPrefixLogin)).getText().toString().trim();
					String mobile = ((EditText) findViewById(R.id.txtMobileLogin)).getText().toString().trim();
					// The password is not trimmed, so leading or trailing spaces stay part of it;
					// prefix and mobile lose theirs.
					String password = ((EditText) findViewById(R.id.txtPasswordLogin)).getText().toString();

					// Checked in this order, so only the first empty field is reported.
					if (prefix.equals(""))
						Utililities.SendToast(Login.this, getResources().getString(R.string.MsgEmptyPrefix), Toast.LENGTH_SHORT);
					else if (mobile.equals(""))
						Utililities.SendToast(Login.this, getResources().getString(R.string.MsgEmptyMobile), Toast.LENGTH_SHORT);
					else if (password.equals(""))
						Utililities.SendToast(Login.this, getResources().getString(R.string.MsgEmptyPassword), Toast.LENGTH_SHORT);
					else {
						// The button stays disabled until the request ends, so a second tap sends
						// nothing.
						btnLogin.setEnabled(false);
						pbLogin.setVisibility(View.VISIBLE);
						signIn(prefix, mobile, password);
					}
				} catch (Exception e) {
					// Puts the button back when building the request throws, since no request is
					// sent and onFinish then never runs.
					btnLogin.setEnabled(true);
					pbLogin.setVisibility(View.INVISIBLE);
					Utililities.handleError(Login.this, "Login", e, getResources().getString(R.string.ErrorLogin));
				}
			}
		});

		((RelativeLayout) findViewById(R.id.btnNewAccount)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Login.this, NewAccountActivity.class));
			}
		});

		((RelativeLayout) findViewById(R.id.btnRecoverPassword)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Login.this, RecoverPassword.class));
			}
		});
	}

	/**
	 * Sent without a session. On OK the answer carries the user, parameters and servers, and
	 * the login is stored for the later session checks of MainActivity and the services.
	 */
	private void signIn(final String prefix, final String mobile, final String password) throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("prefix", prefix);
		jsonParams.put("mobile", mobile);
		jsonParams.put("userPassword", password);
		jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));

		Log.i("Login", "SessionExpiredValidationClient");
		WcfClient.post2(getApplicationContext(), "/SessionExpiredValidationClient", jsonParams, null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject result) {
				try {
					// The status code is nested as status.status; errorMessage sits beside it.
					int status = result.getJSONObject("status").getInt("status");
					if (status == Utililities.Status.OK.GetID()) {
						// The login is stored only on OK, so a failed sign-in leaves the previous
						// one in place.
						storeUserLogin(getApplicationContext(), prefix, mobile, password);
						// The fill methods do nothing until getInstance has built the instance,
						// which a logout drops.
						UserInfo.getInstance(getApplicationContext());
						UserInfo.fillUserInfo(getApplicationContext(), result);
						Parameter.getInstance(getApplicationContext());
						Parameter.fillParameters(getApplicationContext(), result.getJSONArray("parameters"));
						Server.getInstance(getApplicationContext());
						Server.fillServers(getApplicationContext(), result.getJSONArray("servers"));
						// Logged is set, and the location service started, only after all three
						// fills have run.
						appState.setLogged(true);
						Utililities.StartLocationService(getApplicationContext());
						openMainActivity();
					} else if (status == Utililities.Status.ValidationError.GetID())
						Utililities.handleError(Login.this, "Login", result.getJSONObject("status").getString("errorMessage"), result.getJSONObject("status").getString("errorMessage"));
					else
						Utililities.handleError(Login.this, "Login", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorLogin));
				} catch (JSONException e) {
					Utililities.handleError(Login.this, "Login", e, getResources().getString(R.string.ErrorLogin));
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Utililities.handleError(Login.this, "Login", e, getResources().getString(R.string.ErrorLogin));
			}

			@Override
			public void onFinish() {
				// Runs after success and failure alike, so the button and progress bar are
				// restored in both cases.
				btnLogin.setEnabled(true);
				pbLogin.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Stored under the keys that Utililities.getUserLogin reads.
	 */
	private void storeUserLogin(Context context, String prefix, String mobile, String password) {
		SharedPreferences prefs = context.getSharedPreferences(ApplicationState.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putString(ApplicationState.LOGIN_PREFIX, prefix);
		prefsEditor.putString(ApplicationState.LOGIN_MOBILE, mobile);
		prefsEditor.putString(ApplicationState.LOGIN_PASSWORD, password);

		// commit writes synchronously, so the keys are stored before MainActivity opens.
		prefsEditor.commit();
	}

	private void openMainActivity() {
		// A logout from the drawer sets closing before it opens this screen; cleared here so the
		// new MainActivity does not finish itself in onResume.
		appState.setClosing(false);
		Intent intent = new Intent(Login.this, MainActivity.class);
		// A MainActivity left from the ended session is removed and started again for this user.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
