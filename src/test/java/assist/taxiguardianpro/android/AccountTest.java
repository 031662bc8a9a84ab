/*
 * Drives the Account profile screen against the backend stub with a new user per test, so edits
 * never touch the seeded account that other tests sign in with. One test follows a gallery picture
 * and edited fields into UserInfo, the stored preferences and the backend's record; the other
 * takes a camera picture, walks each field through invalid values, then tries a mobile that is
 * already taken.
 */
package assist.taxiguardianpro.android;

import static assist.taxiguardianpro.android.NewAccountTest.jpeg;
import static assist.taxiguardianpro.android.NewAccountTest.lastImage;
import static assist.taxiguardianpro.android.NewAccountTest.picture;
import static assist.taxiguardianpro.android.NewAccountTest.shownWidth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.TextView;

import backend.Store;

/** The profile screen from the drawer, its update and its picture. */
public class AccountTest extends AppTest {

	/**
	 * The order in which fields joins the texts with '|'; the expected string in the first test
	 * follows it.
	 */
	private static final int[] FIELDS = { R.id.txtPrefixProfile, R.id.txtMobileProfile, R.id.txtNameProfile, R.id.txtLastNameProfile,
			R.id.txtEmailProfile, R.id.txtAddressProfile, R.id.txtContactName, R.id.txtContactProfilePrefix, R.id.txtContactProfileMobile,
			R.id.txtDniProfile };

	@Test
	public void profileFromDrawerIsUpdatedWithGalleryPictureEverywhere() throws Exception {
		Store.User u = newUser();
		logIn(login(), u.prefix, u.mobile, u.password);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStart(MainActivity.class)).setup().get();
		main.findViewById(R.id.rlAccount).performClick();
		Account account = Robolectric.buildActivity(Account.class, waitForStart(Account.class)).setup().get();
		// The stored contact number 1187654321 shows split into prefix 118 and mobile 7654321, and
		// the empty address leaves two bars side by side.
		assertEquals("11|" + u.mobile + "|Ana|Ruiz|" + u.email + "||Pedro Ruiz|118|7654321|20123456|", fields(account));
		waitFor(() -> shownWidth(account, R.id.imageAccount) == 96); // the service's picture of the user

		// A 640 width differs from the service picture's 96, so reaching it shows that the gallery
		// picture has replaced it.
		picture(account, R.id.imageAccount, false, jpeg(300, 200));
		waitFor(() -> shownWidth(account, R.id.imageAccount) == 640);
		// The image name is read before the update so it can be compared with the backend's
		// record; "7" plus the user id cannot clash with new users' "9" mobiles.
		String image = lastImage(), mobile = "7" + u.userID;
		type(account, R.id.txtMobileProfile, mobile, R.id.txtNameProfile, "Ana María", R.id.txtAddressProfile, "Calle 123",
				R.id.txtContactProfileMobile, "1112222");
		account.findViewById(R.id.btnUpdateProfile).performClick();
		assertTrue(waitForStart(MainActivity.class).getBooleanExtra("UpdateUser", false));
		assertEquals(text(R.string.MsgUpdateUser), toast());

		UserInfo user = UserInfo.getInstance(app);
		// The new contact mobile 1112222 joins the unchanged prefix 118 into 1181112222.
		assertEquals("Ana María " + mobile + " Calle 123 1181112222", user.getFirstName() + " " + user.getMobilePhone() + " "
				+ user.getAddress() + " " + user.getContactNumber());
		// Both the cached user JSON and the login mobile change, so a later sign-in from the
		// stored login uses the new mobile.
		JSONObject stored = json(prefs().getString("assist.taxiguardianpro.android.KEY_GEO_USER_INFO", null));
		assertEquals("Ana María " + mobile, stored.getString("firstName") + " " + stored.getString("mobilePhone"));
		assertEquals(mobile, prefs().getString(ApplicationState.LOGIN_MOBILE, null));
		// u is the backend's own record, so this checks what the service stored, including the
		// uploaded image name.
		assertEquals("Ana María " + mobile + " Calle 123 1181112222 " + image,
				u.firstName + " " + u.mobile + " " + u.address + " " + u.contactNumber + " " + u.imageName);
	}

	@Test
	public void profileChecksCameraPictureAndTakenMobile() throws Exception {
		Store.User u = newUser();
		logIn(login(), u.prefix, u.mobile, u.password);
		waitForStart(MainActivity.class);
		Account account = Robolectric.buildActivity(Account.class, new Intent(app, Account.class)).setup().get();
		waitFor(() -> shownWidth(account, R.id.imageAccount) == 96);
		picture(account, R.id.imageAccount, true, null);
		waitFor(() -> shownWidth(account, R.id.imageAccount) == 120);

		// Each row is a field, a bad text for it and the toast expected.
		Object[][] bad = { { R.id.txtPrefixProfile, "", R.string.MsgEmptyPrefix }, { R.id.txtPrefixProfile, "1a", R.string.MsgInvalidPrefix },
				{ R.id.txtPrefixProfile, "1", R.string.MsgInvalidPrefixCellPhone }, { R.id.txtMobileProfile, "", R.string.MsgEmptyMobile },
				{ R.id.txtMobileProfile, "12a", R.string.MsgInvalidMobile }, { R.id.txtMobileProfile, "123", R.string.MsgInvalidMobileCellPhone },
				{ R.id.txtNameProfile, "", R.string.MsgEmptyName }, { R.id.txtNameProfile, "An4", R.string.MsgInvalidUserName },
				{ R.id.txtLastNameProfile, "", R.string.MsgEmptyLastName }, { R.id.txtLastNameProfile, "R2", R.string.MsgInvalidUserLastName },
				{ R.id.txtEmailProfile, "", R.string.MsgInvalidEmail }, { R.id.txtEmailProfile, "x@y", R.string.MsgInvalidEmail },
				{ R.id.txtAddressProfile, "Calle #1", R.string.MsgInvalidUserAddress }, { R.id.txtDniProfile, "", R.string.MsgEmptyDni },
				{ R.id.txtDniProfile, "12", R.string.MsgInvalidDni }, { R.id.txtContactName, "", R.string.MsgInvalidContact },
				{ R.id.txtContactName, "P3dro", R.string.MsgInvalidContactName }, { R.id.txtContactProfilePrefix, "1x", R.string.MsgWrongPhone },
				{ R.id.txtContactProfileMobile, "12x", R.string.MsgWrongPhone }, { R.id.txtContactProfileMobile, "1", R.string.MsgInvalidFullCellPhone } };
		// The good text is restored after each click, so only one field is bad at a time;
		// ShadowToast.reset keeps an earlier toast from passing the check.
		for (Object[] step : bad) {
			TextView field = (TextView) account.findViewById((Integer) step[0]);
			CharSequence good = field.getText().toString();
			field.setText((String) step[1]);
			ShadowToast.reset();
			account.findViewById(R.id.btnUpdateProfile).performClick();
			assertEquals("with " + step[1], text((Integer) step[2]), toast());
			field.setText(good);
		}

		// MOBILE belongs to the seeded account, so the backend refuses it and its own message is
		// shown.
		type(account, R.id.txtMobileProfile, MOBILE);
		account.findViewById(R.id.btnUpdateProfile).performClick();
		waitFor(() -> "Ya existe una cuenta con ese celular.".equals(toast()));
		assertTrue(account.findViewById(R.id.btnUpdateProfile).isEnabled());
		// The refused update opens no MainActivity and changes neither UserInfo, the stored login
		// nor the backend's image name, which stays "0" although a camera picture was taken.
		assertNull(startedActivity(MainActivity.class));
		assertEquals(u.mobile, UserInfo.getInstance(app).getMobilePhone());
		assertEquals(u.mobile, prefs().getString(ApplicationState.LOGIN_MOBILE, null));
		assertEquals("0", u.imageName);
	}

	private static String fields(Account account) {
		StringBuilder b = new StringBuilder();
		for (int id : FIELDS)
			b.append(((TextView) account.findViewById(id)).getText()).append('|');
		return b.toString();
	}
}
