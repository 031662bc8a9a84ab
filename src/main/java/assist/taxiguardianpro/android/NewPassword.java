/*
 * Collects a validation code and a new password typed twice, checks them locally, and posts them
 * with the account fields from the launching intent to the /ChangePassword endpoint. The button
 * handler detaches itself on each tap, and every path that does not close the screen reattaches
 * it, so only one request is sent at a time. changePassword builds the JSON body, and its
 * asynchronous callbacks close the activity on an OK status, hide the progress bar on any other
 * outcome, and restore the button when the request ends.
 */
package assist.taxiguardianpro.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPassword extends Activity {

	/**
	 * Account fields taken from the intent extras in onCreate and passed unchanged into each
	 * change request. An absent extra is null, and org.json's put drops a key whose value is null,
	 * so that field is then left out of the body.
	 */
	String prefix;
	String mobile;
	String email;
	String companyID;

	ApplicationState appState;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Log.i("NewPassword", "onCreate");
			// An exception thrown before addListenerOnButton runs is reported with the generic
			// error text and leaves the button without a listener.
			setContentView(R.layout.new_password);
			appState = ((ApplicationState) getApplicationContext());

			// get account data
			prefix = getIntent().getStringExtra("prefix");
			mobile = getIntent().getStringExtra("mobile");
			email = getIntent().getStringExtra("email");
			companyID = getIntent().getStringExtra("companyID");
			addListenerOnButton();
		} catch (Exception e) {
			Utililities.handleError(this, "RecoverPassword.onCreate", e, getResources().getString(R.string.GenericError));
		}
	}

	/**
	 * Añade el ClickListener al boton del formulario, y su comportamiento
	 */
	private void addListenerOnButton() {

		final RelativeLayout btn_NewPassword = (RelativeLayout) findViewById(R.id.btn_NewPassword);

		if (btn_NewPassword != null) {
			btn_NewPassword.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					try {
						// Detaching first stops a second tap from sending a duplicate request;
						// each failed check below calls addListenerOnButton again before
						// returning.
						btn_NewPassword.setOnClickListener(null);
						EditText txtValidationCode = (EditText) findViewById(R.id.txtValidationCode);
						String token = txtValidationCode.getText().toString();

						// check empty token
						if (token.equals("")) {
							Utililities.SendToast(NewPassword.this, getResources().getString(R.string.MsgEmptyToken), Toast.LENGTH_SHORT);
							addListenerOnButton();
							return;
						}

						EditText txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
						String pass = txtNewPassword.getText().toString();

						// check empty new password
						if (pass.equals("")) {
							Utililities.SendToast(NewPassword.this, getResources().getString(R.string.MsgEmptyNewPassword),
									Toast.LENGTH_SHORT);
							addListenerOnButton();
							return;
						}

						EditText txtConfirmNewPassword = (EditText) findViewById(R.id.txtConfirmNewPassword);
						String pass2 = txtConfirmNewPassword.getText().toString();

						// check empty validation new password
						if (pass2.equals("")) {
							Utililities.SendToast(NewPassword.this,
									getResources().getString(R.string.MsgEmptyValidationNewPassword), Toast.LENGTH_SHORT);
							addListenerOnButton();
							return;
						}

						// check password
						if (!Pattern.matches("^(?=.*[0-9])(?=.*[a-zA-Z])^[a-zA-Z0-9@*#\\-_?¿%&!]{6,100}$", pass)) {
							Utililities.SendToast(NewPassword.this, getResources().getString(R.string.MsgInvalidPassword),
									Toast.LENGTH_SHORT);
							addListenerOnButton();
							return;
						}

						// check the same password
						if (!pass.equals(pass2)) {
							Utililities.SendToast(NewPassword.this, getResources().getString(R.string.MsgPasswordNotMatch),
									Toast.LENGTH_SHORT);
							addListenerOnButton();
							return;
						}

						((ProgressBar) findViewById(R.id.pb_NewPass)).setVisibility(ProgressBar.VISIBLE);
						changePassword(pass, token, prefix, mobile, email, companyID);

						// disable the virtual keyboard
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} catch (Exception e) {
						// An exception here, for example while building the JSON body, reattaches
						// the listener so the form can be submitted again.
						addListenerOnButton();
						Utililities.handleError(NewPassword.this, "login", e, getResources().getString(R.string.ErrorLogin));
					}
				}
			});
		}
	}

	/**
	 * WcfClient.post returns before the reply arrives, so results are handled only in the handler
	 * callbacks below.
	 */
	private void changePassword(String pass, String token, String prefix, String mobile, String email, String companyID)
			throws JSONException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("password", pass);
		jsonParams.put("token", token);
		jsonParams.put("prefix", prefix);
		jsonParams.put("mobile", mobile);
		jsonParams.put("email", email);
		jsonParams.put("companyID", companyID);

		WcfClient.post(getApplicationContext(), "/ChangePassword", jsonParams, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The reply carries a nested status object whose integer status field picks
					// the outcome; a missing object or field raises JSONException and lands in the
					// catch block.
					int status = response.getJSONObject("status").getInt("status");
					if (status == Utililities.Status.OK.GetID()) {
						Utililities.SendToast(NewPassword.this, getResources().getString(R.string.pass_created), Toast.LENGTH_SHORT);
						finish();
					} else {
						((ProgressBar) findViewById(R.id.pb_NewPass)).setVisibility(ProgressBar.INVISIBLE);
						// For a validation error the server's errorMessage is shown to the user as
						// it comes; any other non-OK status passes that message to handleError but
						// shows the local ErrorNewPass text.
						if (status == Utililities.Status.ValidationError.GetID()) {
							Utililities.handleError(NewPassword.this, "RecoverPassword", response.getJSONObject("status")
									.getString("errorMessage"), response.getJSONObject("status").getString("errorMessage"));
						} else {
							Utililities.handleError(NewPassword.this, "RecoverPassword",
									response.getJSONObject("status").getString("errorMessage"),
									getResources().getString(R.string.ErrorNewPass));
						}
					}
				} catch (JSONException e) {
					((ProgressBar) findViewById(R.id.pb_NewPass)).setVisibility(ProgressBar.INVISIBLE);
					Utililities.handleError(NewPassword.this, "RecoverPassword", e, getResources().getString(R.string.ErrorNewPass));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Utililities.handleError(NewPassword.this, "RecoverPassword", error, getResources().getString(R.string.ErrorNewPass));
				((ProgressBar) findViewById(R.id.pb_NewPass)).setVisibility(ProgressBar.INVISIBLE);
				addListenerOnButton();
			}

			@Override
			public void onFinish() {
				// This runs after success and failure alike, so the button works again if the
				// activity is still open.
				addListenerOnButton();
				return;
			}
		});
	}
}
