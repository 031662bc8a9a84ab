/*
 * Covers password recovery against the backend. A code is requested from Login with the code-less
 * option, and the new password is then set on NewPassword. A code at hand is entered directly on
 * either screen, and a wrong code is refused. The local checks of both forms and the progress bar
 * after a failed request are also covered. check() runs a table of rows, each typing one field,
 * clicking and comparing the toast, and passwordSteps() supplies the password rows both forms
 * share.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import backend.Store;

/** A recovery code from the service, and the new password set with it. */
public class PasswordRecoveryTest extends AppTest {

	@Test
	public void codeRequestedFromLoginSetsNewPasswordThatSignsIn() {
		// u is the backend's own record, so changes the service makes, such as its recoveryCode
		// and password, show in it directly.
		Store.User u = newUser();
		Login login = login();
		login.findViewById(R.id.btnRecoverPassword).performClick();
		RecoverPassword rp = Robolectric.buildActivity(RecoverPassword.class, waitForStart(RecoverPassword.class)).setup().get();
		// Without a code, the code block is hidden and the button reads validate instead of save.
		rp.findViewById(R.id.radio_with_out_code).performClick();
		assertEquals(View.INVISIBLE, rp.findViewById(R.id.rlWithCode).getVisibility());
		assertEquals(text(R.string.txt_validar), ((TextView) rp.findViewById(R.id.txtValidar_recoverPass)).getText().toString());
		type(rp, R.id.txtPrefix_recoverPass, u.prefix, R.id.txtMobile_recoverPass, u.mobile, R.id.txtEmail_recoverPass, u.email);
		// The service accepts the account details and the screen starts NewPassword and finishes
		// itself.
		rp.findViewById(R.id.btn_Validar_recoverPass).performClick();
		NewPassword np = Robolectric.buildActivity(NewPassword.class, waitForStart(NewPassword.class)).setup().get();
		assertTrue(rp.isFinishing());
		assertEquals(text(R.string.MsgRecoveryPass), toast());

		// Types the code the backend stored for this user on the request, as if the user had
		// received it.
		type(np, R.id.txtValidationCode, u.recoveryCode, R.id.txtNewPassword, "nueva456", R.id.txtConfirmNewPassword, "nueva456");
		np.findViewById(R.id.btn_NewPassword).performClick();
		waitFor(np::isFinishing);
		assertEquals(text(R.string.pass_created), toast());
		assertEquals("nueva456", u.password);

		// The old password clave123 is now refused and MainActivity does not start; only the new
		// one signs in.
		logIn(login, u.prefix, u.mobile, "clave123");
		waitFor(() -> "El celular o la contraseña no son correctos.".equals(toast()));
		assertNull(startedActivity(MainActivity.class));
		logIn(login, u.prefix, u.mobile, "nueva456");
		waitForStart(MainActivity.class);
	}

	@Test
	public void codeAtHandOnEitherScreenAndWrongCodesAreRefused() {
		Store.User u = newUser();
		u.recoveryCode = "482913"; // delivered to the user by the service
		RecoverPassword rp = Robolectric.buildActivity(RecoverPassword.class).setup().get();
		// With the code option the code and new-password fields show, and the button reads save,
		// so one click changes the password.
		rp.findViewById(R.id.radio_with_code).performClick();
		assertEquals(View.VISIBLE, rp.findViewById(R.id.rlWithCode).getVisibility());
		assertEquals(text(R.string.txt_guardar), ((TextView) rp.findViewById(R.id.txtValidar_recoverPass)).getText().toString());
		type(rp, R.id.txtPrefix_recoverPass, u.prefix, R.id.txtMobile_recoverPass, u.mobile, R.id.txtEmail_recoverPass, u.email,
				R.id.txtValidationCode, "111111", R.id.txtNewPassword, "otra789", R.id.txtConfirmNewPassword, "otra789");
		// The wrong code 111111 is refused by the service, and the screen stays open for another
		// try.
		rp.findViewById(R.id.btn_Validar_recoverPass).performClick();
		waitFor(() -> "El código no es válido.".equals(toast()));
		assertFalse(rp.isFinishing());
		type(rp, R.id.txtValidationCode, "482913");
		rp.findViewById(R.id.btn_Validar_recoverPass).performClick();
		waitFor(rp::isFinishing);
		assertEquals("otra789", u.password);

		// A fresh code for NewPassword, which is opened directly with the account's prefix, mobile
		// and email as extras.
		u.recoveryCode = "739201";
		NewPassword np = Robolectric.buildActivity(NewPassword.class, new android.content.Intent(app, NewPassword.class)
				.putExtra("prefix", u.prefix).putExtra("mobile", u.mobile).putExtra("email", u.email)).setup().get();
		type(np, R.id.txtValidationCode, "111111", R.id.txtNewPassword, "nueva456", R.id.txtConfirmNewPassword, "nueva456");
		np.findViewById(R.id.btn_NewPassword).performClick();
		waitFor(() -> "El código no es válido.".equals(toast()));
		assertFalse(np.isFinishing());
		// The refused code leaves the password from the previous step unchanged.
		assertEquals("otra789", u.password);
	}

	@Test
	public void formsCheckTheirFieldsAndUnknownAccountGetsTheServiceMessage() {
		RecoverPassword rp = Robolectric.buildActivity(RecoverPassword.class).setup().get();
		rp.findViewById(R.id.radio_with_code).performClick();
		// Rows follow the form's check order; MsgEmptyToken after a valid email shows the code is
		// checked after the contact fields.
		check(rp, R.id.btn_Validar_recoverPass, new Object[][] { { R.id.txtPrefix_recoverPass, "", R.string.MsgEmptyPrefix },
				{ R.id.txtPrefix_recoverPass, "11", R.string.MsgEmptyPhone }, { R.id.txtMobile_recoverPass, "123", R.string.MsgInvalidFullCellPhone },
				{ R.id.txtMobile_recoverPass, "55512345", R.string.MsgEmptyEmail }, { R.id.txtEmail_recoverPass, "x@y", R.string.MsgInvalidEmail },
				{ R.id.txtEmail_recoverPass, "nadie@example.com", R.string.MsgEmptyToken } });
		// Continues on the same screen, whose contact fields are now all valid.
		check(rp, R.id.btn_Validar_recoverPass, passwordSteps());
		NewPassword np = Robolectric.buildActivity(NewPassword.class).setup().get();
		// NewPassword checks only its code before the shared password rows.
		check(np, R.id.btn_NewPassword, new Object[][] { { R.id.txtValidationCode, "", R.string.MsgEmptyToken } });
		check(np, R.id.btn_NewPassword, passwordSteps());

		rp.findViewById(R.id.radio_with_out_code).performClick();
		rp.findViewById(R.id.btn_Validar_recoverPass).performClick();
		waitFor(() -> "No hay una cuenta con esos datos.".equals(toast()));
		assertFalse(rp.isFinishing());
		assertNull(startedActivity(NewPassword.class));
	}

	/** A change the service cannot be reached for hides the progress bar again. */
	@Test
	public void refusedChangeHidesTheProgress() throws Exception {
		RecoverPassword rp = Robolectric.buildActivity(RecoverPassword.class).setup().get();
		rp.findViewById(R.id.radio_with_code).performClick();
		type(rp, R.id.txtPrefix_recoverPass, "11", R.id.txtMobile_recoverPass, "55512345", R.id.txtEmail_recoverPass, "nadie@example.com",
				R.id.txtValidationCode, "123456", R.id.txtNewPassword, "abc123", R.id.txtConfirmNewPassword, "abc123");
		// With the service address at a closed port, the click's request cannot connect. The test
		// waits for Validation to start and only then checks that the progress bar is hidden.
		pointAt(closedPort());
		rp.findViewById(R.id.btn_Validar_recoverPass).performClick();
		waitForStart(Validation.class);
		assertEquals(View.INVISIBLE, rp.findViewById(R.id.pb_recoverPass).getVisibility());
	}

	private static Object[][] passwordSteps() {
		// abcdef in both password fields is refused as a password; abc123 in only one of them
		// gives the mismatch message.
		return new Object[][] { { R.id.txtValidationCode, "123456", R.string.MsgEmptyNewPassword },
				{ R.id.txtNewPassword, "abcdef", R.string.MsgEmptyValidationNewPassword },
				{ R.id.txtConfirmNewPassword, "abcdef", R.string.MsgInvalidPassword }, { R.id.txtNewPassword, "abc123", R.string.MsgPasswordNotMatch } };
	}

	/** Each step types one field, taps the button and expects that message (no request goes out). */
	private static void check(Activity a, int button, Object[][] steps) {
		for (Object[] step : steps) {
			type(a, step[0], step[1]);
			// Reset so each assertion sees only the toast from its own click.
			ShadowToast.reset();
			a.findViewById(button).performClick();
			assertEquals("after " + step[1], text((Integer) step[2]), toast());
		}
	}
}
