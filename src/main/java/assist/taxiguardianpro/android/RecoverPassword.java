/*
 * Lets a user either request a password-recovery code or set a new password with such a code,
 * identifying the account by phone prefix, mobile number and email. A click on the submit button
 * runs validateRadio, which detaches the button's listener, checks the fields in order, and then
 * calls recoverPassword or changePassword depending on which radio button is checked. Each of
 * these posts JSON through WcfClient and reacts to the returned status object. Paths that stay on
 * this screen call addListenerOnButton so the button works again, and the progress bar shown
 * before a request is hidden on every error outcome.
 */
package assist.taxiguardianpro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverPassword extends Activity {

    /**
     * Whole-string pattern for prefix and mobile joined together: 7 to 30 digits and nothing else.
     * For example prefix "12" with mobile "34567" gives seven digits and passes, while "12" with
     * "3456" (six digits), or any space or plus sign, fails.
     */
    private String reArgCellPhoneNumber = "[0-9]{7,30}";
    ApplicationState appState;
    /**
     * Clickable layout acting as the submit button; its listener is removed while a submission is
     * checked or in flight and put back by addListenerOnButton.
     */
    private RelativeLayout btn_Validar_recoverPass;
    private RadioButton radioWithCode;
    private RadioButton radioWithOutCode;
    /**
     * Holds the code and new-password fields, made visible only when the with-code option is
     * chosen.
     */
    private RelativeLayout rlCodePass;
    /**
     * Label on the submit button; its text switches between the validate and save strings with the
     * chosen option.
     */
    private TextView txtRecoverPass;
    private ProgressBar pbRecoverPass;
    private ProgressBar pbCompanies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Log.i("NewAccount", "onCreate");
            setContentView(R.layout.recover_password);
            // The application object is cast to ApplicationState, so a different Application class
            // would throw here and be routed to handleError below.
            appState = ((ApplicationState) getApplicationContext());
            pbRecoverPass = (ProgressBar) this.findViewById(R.id.pb_recoverPass);
            pbCompanies = (ProgressBar) this.findViewById(R.id.pb_companies_recover);
            btn_Validar_recoverPass = (RelativeLayout) findViewById(R.id.btn_Validar_recoverPass);
            // The views must be looked up before this call, because the listeners it installs use
            // btn_Validar_recoverPass directly.
            addListenerOnButton();

        } catch (Exception e) {
            Utililities.handleError(this, "RecoverPassword.onCreate", e, this.getResources().getString(R.string.GenericError));
        }
    }

    /**
     * Wires the submit button and both radio buttons. It runs again after every rejected input and
     * after each request, so it must stay repeatable: setOnClickListener replaces the previous
     * listener and the views are looked up afresh each time.
     */
    private void addListenerOnButton() {
        if (btn_Validar_recoverPass != null) {
            btn_Validar_recoverPass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The button is passed along so validateRadio can detach its listener
                        // before validating.
                        validateRadio(btn_Validar_recoverPass, v);
                    } catch (Exception e) {
                        // validateRadio may have removed the listener before throwing, so it is
                        // restored here or the button would stay dead.
                        addListenerOnButton();
                        Utililities.handleError(RecoverPassword.this, "login", e, RecoverPassword.this.getResources().getString(R.string.ErrorLogin));
                    }

                }
            });
        }

        rlCodePass = (RelativeLayout) findViewById(R.id.rlWithCode);
        txtRecoverPass = (TextView) findViewById(R.id.txtValidar_recoverPass);

        radioWithOutCode = (RadioButton) findViewById(R.id.radio_with_out_code);
        radioWithOutCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the code section and anchors the button directly under the radio group
                // instead of under the hidden section; the label takes the validate text.
                rlCodePass.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) btn_Validar_recoverPass.getLayoutParams();
                // addRule overwrites the earlier BELOW anchor on the same params, so toggling the
                // radios back and forth moves the button rather than stacking rules.
                params2.addRule(RelativeLayout.BELOW, findViewById(R.id.rgOption).getId());
                params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                btn_Validar_recoverPass.setLayoutParams(params2);
                txtRecoverPass.setText(RecoverPassword.this.getResources().getString(R.string.txt_validar));

            }
        });

        radioWithCode = (RadioButton) findViewById(R.id.radio_with_code);
        radioWithCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the code and password fields and anchors the button beneath them; the
                // label takes the save text.
                rlCodePass.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) btn_Validar_recoverPass.getLayoutParams();
                params2.addRule(RelativeLayout.BELOW, findViewById(R.id.rlWithCode).getId());
                params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                btn_Validar_recoverPass.setLayoutParams(params2);
                txtRecoverPass.setText(RecoverPassword.this.getResources().getString(R.string.txt_guardar));

            }
        });
    }

    /**
     * Checks the form top to bottom and stops at the first problem: prefix, mobile, their joined
     * digits, email, then for the with-code option the code, both passwords, password strength and
     * equality. Each rejection shows a toast and re-attaches the button listener before returning.
     * The keyboard is hidden only once all checks pass, either after a request starts or when no
     * option is selected.
     */
    private void validateRadio(final RelativeLayout btn_Validar_recoverPass, View v) throws JSONException {
        // Detaching first keeps repeated taps from sending duplicate requests while this one is
        // checked and in flight.
        btn_Validar_recoverPass.setOnClickListener(null);
        EditText txtPrefix_recoverPass = (EditText) findViewById(R.id.txtPrefix_recoverPass);
        String prefix = txtPrefix_recoverPass.getText().toString();

        // Only an empty field is rejected here; whitespace-only input passes on and is caught by
        // the digit pattern.
        if (prefix.equals("")) {
            Toast.makeText(RecoverPassword.this, RecoverPassword.this.getResources().getString(R.string.MsgEmptyPrefix), Toast.LENGTH_SHORT).show();
            addListenerOnButton();
            return;
        }

        EditText txtMobile_recoverPass = (EditText) findViewById(R.id.txtMobile_recoverPass);
        String mobile = txtMobile_recoverPass.getText().toString();

        if (mobile.equals("")) {
            Toast.makeText(RecoverPassword.this, RecoverPassword.this.getResources().getString(R.string.MsgEmptyPhone), Toast.LENGTH_SHORT).show();
            addListenerOnButton();
            return;
        }
        // No separator is inserted, so the pattern sees one digit string; "12" and "34567" become
        // "1234567".
        String fullCellPhone = prefix + mobile;
        if (!fullCellPhone.matches(reArgCellPhoneNumber)) {
            Utililities.SendToast(this, this.getResources().getString(R.string.MsgInvalidFullCellPhone), Toast.LENGTH_SHORT);
            addListenerOnButton();
            return;
        }
        EditText txtEmail_recoverPass = (EditText) findViewById(R.id.txtEmail_recoverPass);
        String email = txtEmail_recoverPass.getText().toString();
        if (email.equals("")) {
            Toast.makeText(RecoverPassword.this, RecoverPassword.this.getResources().getString(R.string.MsgEmptyEmail), Toast.LENGTH_SHORT).show();
            addListenerOnButton();
            return;
        }

        boolean m = Pattern.matches("(['\"]{1,}.+['\"]{1,}\\s+)?<?[\\w\\.\\-]+@[^\\.][\\w\\.\\-]+\\.[a-z]{2,}>?", email);
        if (!m) {
            Utililities.SendToast(this, this.getResources().getString(R.string.MsgInvalidEmail), Toast.LENGTH_SHORT);
            addListenerOnButton();
            return;
        }

        // If neither radio is checked, option stays 0 and no request is sent; the button listener
        // is put back.
        int option = 0; //0=Faltan campos;1=WithoutCode;2=WithCode
        if (radioWithOutCode.isChecked())
            option = 1;
        // Tested after the without-code radio, so if both read as checked the with-code path wins.
        if (radioWithCode.isChecked())
            option = 2;

        if (option == 2) {
            //changePass
            EditText txtValidationCode = (EditText) findViewById(R.id.txtValidationCode);
            String token = txtValidationCode.getText().toString();
            if (token.equals("")) {
                Utililities.SendToast(this, this.getResources().getString(R.string.MsgEmptyToken), Toast.LENGTH_SHORT);
                addListenerOnButton();
                return;
            }
            EditText txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
            String pass = txtNewPassword.getText().toString();
            if (pass.equals("")) {
                Utililities.SendToast(this, this.getResources().getString(R.string.MsgEmptyNewPassword), Toast.LENGTH_SHORT);
                addListenerOnButton();
                return;
            }
            EditText txtConfirmNewPassword = (EditText) findViewById(R.id.txtConfirmNewPassword);
            String pass2 = txtConfirmNewPassword.getText().toString();
            if (pass2.equals("")) {
                Utililities.SendToast(this, this.getResources().getString(R.string.MsgEmptyValidationNewPassword), Toast.LENGTH_SHORT);
                addListenerOnButton();
                return;
            }
            // Needs at least one digit and one letter, and a length of 6 to 100 characters, all
            // from the listed set; the hyphen is escaped so it is a literal, not a range.
            boolean p = Pattern.matches("^(?=.*[0-9])(?=.*[a-zA-Z])^[a-zA-Z0-9@*#\\-_?¿%&!]{6,100}$", pass);
            // For example "abc123" passes, while "abcdef" (no digit) and "ab1" (too short) fail;
            // spaces are outside the set and fail too.
            if (!p) {
                Utililities.SendToast(this, this.getResources().getString(R.string.MsgInvalidPassword), Toast.LENGTH_SHORT);
                addListenerOnButton();
                return;
            }
            // Compared only after the strength check, so a weak password is reported as invalid
            // even when the two entries differ.
            if (!pass.equals(pass2)) {
                Utililities.SendToast(this, this.getResources().getString(R.string.MsgPasswordNotMatch), Toast.LENGTH_SHORT);
                addListenerOnButton();
                return;
            } else {
                // The button stays detached; the request handler re-attaches it once the call
                // completes.
                pbRecoverPass.setVisibility(View.VISIBLE);
                changePassword(pass, token, prefix, mobile, email);
            }
        }

        if (option == 1) //without token
        {
            pbRecoverPass.setVisibility(View.VISIBLE);
            recoverPassword(prefix, mobile, email);
        }
        // With neither radio checked no request will re-attach the listener, so it is restored
        // here.
        if (option == 0)
            addListenerOnButton();

        // Hide the soft keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Sends the recovery code and new password with the account identifiers as one JSON object to
     * /ChangePassword. The reply carries a nested status object whose numeric status is compared
     * with Utililities.Status values.
     */
    private void changePassword(String pass, String token, final String prefix, final String mobile, final String email) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("password", pass);
        jsonParams.put("token", token);
        jsonParams.put("prefix", prefix);
        jsonParams.put("mobile", mobile);
        jsonParams.put("email", email);

        WcfClient.post(getApplicationContext(), "/ChangePassword", jsonParams, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // A reply lacking the status object or its number throws JSONException and
                    // lands in the catch below.
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == Utililities.Status.OK.GetID()) {
                        Utililities.SendToast(RecoverPassword.this, RecoverPassword.this.getResources().getString(R.string.pass_created), Toast.LENGTH_SHORT);
                        // On success the activity closes without hiding the progress bar, since
                        // the screen is going away.
                        RecoverPassword.this.finish();
                    } else {
                        pbRecoverPass.setVisibility(View.INVISIBLE);
                        // For validation errors the server's errorMessage fills both message
                        // arguments of handleError; any other non-OK status pairs it with the
                        // local ErrorNewPass text instead.
                        if (status == Utililities.Status.ValidationError.GetID())
                            Utililities.handleError(RecoverPassword.this, "RecoverPassword", result.getJSONObject("status").getString("errorMessage"), result.getJSONObject("status").getString("errorMessage"));
                        else
                            Utililities.handleError(RecoverPassword.this, "RecoverPassword", result.getJSONObject("status").getString("errorMessage"), RecoverPassword.this.getResources().getString(R.string.ErrorNewPass));
                    }
                } catch (JSONException e) {
                    pbRecoverPass.setVisibility(View.INVISIBLE);
                    Utililities.handleError(RecoverPassword.this, "RecoverPassword", e, RecoverPassword.this.getResources().getString(R.string.ErrorNewPass));
                }
            }


            @Override
            public void onFailure(Throwable e, String serverResponse) {
                Utililities.handleError(RecoverPassword.this, "RecoverPassword", e, RecoverPassword.this.getResources().getString(R.string.ErrorNewPass));
                // Hides the progress bar shown by validateRadio.
                pbRecoverPass.setVisibility(View.INVISIBLE);
                addListenerOnButton();
            }

            @Override
            public void onFinish() {
                // JsonHttpResponseHandler calls onFinish after either outcome, so the submit
                // button becomes usable again even after a success.
                addListenerOnButton();
            }

        });

    }

    /**
     * Asks /RecoverPassword to issue a recovery code for the account matching prefix, mobile and
     * email. On an OK status it opens NewPassword with the same three values as extras and closes
     * this screen; other statuses and parse errors are handled as in changePassword, using the
     * ErrorRecoverPass text.
     */
    private void recoverPassword(final String prefix, final String mobile, final String email) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("prefix", prefix);
        jsonParams.put("mobile", mobile);
        jsonParams.put("email", email);
        WcfClient.post(getApplicationContext(), "/RecoverPassword", jsonParams, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == Utililities.Status.OK.GetID()) {
                        // Built with the application context, so the long toast is not tied to
                        // this activity, which finishes right after.
                        Toast.makeText(getApplicationContext(), RecoverPassword.this.getResources().getString(R.string.MsgRecoveryPass), Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(getApplicationContext(), NewPassword.class);
                        intent.putExtra("prefix", prefix);
                        intent.putExtra("mobile", mobile);
                        intent.putExtra("email", email);

                        startActivity(intent);
                        RecoverPassword.this.finish();
                    } else {
                        pbRecoverPass.setVisibility(View.INVISIBLE);
                        if (status == Utililities.Status.ValidationError.GetID())
                            Utililities.handleError(RecoverPassword.this, "RecoverPassword", result.getJSONObject("status").getString("errorMessage"), result.getJSONObject("status").getString("errorMessage"));
                        else
                            Utililities.handleError(RecoverPassword.this, "RecoverPassword", result.getJSONObject("status").getString("errorMessage"), RecoverPassword.this.getResources().getString(R.string.ErrorRecoverPass));
                    }
                } catch (JSONException e) {
                    pbRecoverPass.setVisibility(View.INVISIBLE);
                    Utililities.handleError(RecoverPassword.this, "RecoverPassword", e, RecoverPassword.this.getResources().getString(R.string.ErrorRecoverPass));
                }
            }


            @Override
            public void onFailure(Throwable e, String serverResponse) {
                Utililities.handleError(RecoverPassword.this, "RecoverPassword", e, RecoverPassword.this.getResources().getString(R.string.ErrorRecoverPass));
                pbRecoverPass.setVisibility(View.INVISIBLE);
                addListenerOnButton();
            }

            @Override
            public void onFinish() {
                addListenerOnButton();
            }

        });
    }
}
