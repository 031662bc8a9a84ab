/*
 * Drives the sign-up screen end to end against the in-process backend. It creates a
 * camera-pictured account from Login and then signs in with it, walks the form's validation
 * messages field by field until a duplicate mobile is refused, and opens the terms screen from the
 * form. The static helpers act as the host side of choosing a picture. picture() long-presses the
 * image, picks camera or gallery in the context menu and feeds the result back; shownWidth() reads
 * what the ImageView now shows, and lastImage() reads the backend's stored image names. Gallery
 * answers the content Uri a gallery pick returns, serving the path held in its static field.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import backend.Store;

/** A new account from Login, with its picture, and the terms it links to. */
public class NewAccountTest extends AppTest {

	@Test
	public void newAccountWithCameraPictureIsCreatedAndSignsIn() throws Exception {
		Login login = login();
		// Login starts NewAccountActivity by intent; waitForStart returns that intent, so the
		// activity is built from it as the app would build it.
		login.findViewById(R.id.btnNewAccount).performClick();
		NewAccountActivity na = Robolectric.buildActivity(NewAccountActivity.class, waitForStart(NewAccountActivity.class)).setup().get();
		// Camera path: CamaraActivity is answered with a 120x90 bitmap, so the image view reaching
		// width 120 shows that bitmap reached the form.
		picture(na, R.id.imageNewAccount, true, null);
		waitFor(() -> shownWidth(na, R.id.imageNewAccount) == 120);
		// Read only after the picture shows, so the name is the one the upload added; the account
		// assert below expects exactly this name.
		String image = lastImage();

		// The mobile varies with the number of users so far, e.g. 3 users gives "8" + 100003 =
		// 8100003.
		String mobile = "8" + (100000 + backend.store.users.size());
		type(na, R.id.txtName, "José Luis", R.id.txtLastName, "Núñez", R.id.txtDni, "31234567", R.id.txtEmail, "jose@example.com",
				R.id.txtPrefix, "11", R.id.txtMobile, mobile, R.id.txtPass, "abc123", R.id.txtPassword, "abc123",
				R.id.txtContactName1, "Marta", R.id.txtContactPrefix, "11", R.id.txtContactMobile, "44445555");
		((CheckBox) na.findViewById(R.id.chk_terms)).setChecked(true);
		// The activity finishes only once the service confirms the account, so the toast is read
		// after waiting for that.
		na.findViewById(R.id.btnCreateAccount).performClick();
		waitFor(na::isFinishing);
		assertEquals(text(R.string.account_created), toast());
		// Finds the new user by its mobile; get() fails the test if no such user was stored.
		Store.User u = backend.store.users.values().stream().filter(x -> x.mobile.equals(mobile)).findFirst().get();
		// The contact number is the contact prefix and mobile joined: "11" + "44445555" gives
		// 1144445555.
		assertEquals("José Luis Núñez abc123 1144445555 Marta " + image,
				u.firstName + " " + u.lastName + " " + u.password + " " + u.contactNumber + " " + u.contactName + " " + u.imageName);

		// The new credentials must open MainActivity and leave a backend session for this user.
		logIn(login, "11", mobile, "abc123");
		waitForStart(MainActivity.class);
		assertTrue(backend.store.sessions.values().stream().anyMatch(s -> s.userID == u.userID));
	}

	@Test
	public void formChecksEachFieldGalleryPictureAndTakenMobile() throws Exception {
		// Built without a start intent, so the form is exercised on its own, not reached from
		// Login.
		NewAccountActivity na = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
		// A gallery pick whose DATA path does not exist is refused with the retry message.
		picture(na, R.id.imageNewAccount, false, "/nowhere/missing.jpg");
		assertEquals(text(R.string.MsgRetryUploadImage), toast());
		// Gallery path: a real JPEG is written so the form can read it from the path the provider
		// returns.
		picture(na, R.id.imageNewAccount, false, jpeg(300, 200));
		waitFor(() -> shownWidth(na, R.id.imageNewAccount) == 640); // scaled to 640x480 and uploaded

		// Each row types one field and expects the message for the first field still wrong. The
		// rows fill the form top down, each fixing the previous complaint. The first MsgReadTerms
		// shows the contact fields can stay empty. Partly filled contact fields then give the
		// contact messages, until a full valid contact falls back to MsgReadTerms.
		Object[][] steps = { { R.id.txtName, "", R.string.MsgEmptyFullName }, { R.id.txtName, "Ana1", R.string.MsgInvalidUserName },
				{ R.id.txtName, "Ana", R.string.MsgEmptyLastName }, { R.id.txtLastName, "Ruiz2", R.string.MsgInvalidUserLastName },
				{ R.id.txtLastName, "Ruiz", R.string.MsgEmptyDni }, { R.id.txtDni, "123", R.string.MsgInvalidDni },
				{ R.id.txtDni, "20123456", R.string.MsgEmptyEmail }, { R.id.txtEmail, "ana@", R.string.MsgInvalidEmail },
				{ R.id.txtEmail, "ana@example.com", R.string.MsgEmptyPrefix }, { R.id.txtPrefix, "1a", R.string.MsgWrongPhone },
				{ R.id.txtPrefix, "1", R.string.MsgInvalidPrefixCellPhone }, { R.id.txtPrefix, PREFIX, R.string.MsgEmptyPhone },
				{ R.id.txtMobile, "12a", R.string.MsgWrongPhone }, { R.id.txtMobile, "123", R.string.MsgInvalidMobileCellPhone },
				{ R.id.txtMobile, MOBILE, R.string.MsgEmptyPassword }, { R.id.txtPass, "abcdef", R.string.MsgInvalidPassword },
				{ R.id.txtPass, "abc123", R.string.MsgPasswordNotMatch }, { R.id.txtPassword, "abc123", R.string.MsgReadTerms },
				{ R.id.txtContactName1, "Pedro2", R.string.MsgInvalidContact }, { R.id.txtContactPrefix, "1x", R.string.MsgInvalidContact },
				{ R.id.txtContactMobile, "12x", R.string.MsgInvalidContactName }, { R.id.txtContactName1, "Pedro", R.string.MsgWrongPhone },
				{ R.id.txtContactPrefix, "11", R.string.MsgWrongPhone }, { R.id.txtContactMobile, "12", R.string.MsgInvalidFullCellPhone },
				{ R.id.txtContactMobile, "87654321", R.string.MsgReadTerms } };
		for (Object[] step : steps) {
			type(na, step[0], step[1]);
			// Reset before each click so toast() returns the message from this click, not an
			// earlier one.
			ShadowToast.reset();
			na.findViewById(R.id.btnCreateAccount).performClick();
			assertEquals("after " + step[1], text((Integer) step[2]), toast());
		}
		// The count before the duplicate attempt, compared afterwards to show that no account was
		// added.
		int accounts = backend.store.users.size();
		((CheckBox) na.findViewById(R.id.chk_terms)).setChecked(true);
		// The service refuses the mobile, which already has an account, and the form shows its
		// reply. The form stays open and the button is enabled again for another try.
		na.findViewById(R.id.btnCreateAccount).performClick();
		waitFor(() -> "Ya existe una cuenta con ese celular.".equals(toast()));
		assertFalse(na.isFinishing());
		assertTrue(na.findViewById(R.id.btnCreateAccount).isEnabled());
		assertEquals(accounts, backend.store.users.size());
	}

	@Test
	public void termsShowTheServiceText() {
		NewAccountActivity na = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
		// The terms link starts TermsActivity, built here from that intent. Its text is loaded
		// asynchronously, so the test waits for the heading before checking the body.
		na.findViewById(R.id.txt_terms).performClick();
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, waitForStart(TermsActivity.class)).setup().get();
		TextView txt = terms.findViewById(R.id.txtTerms);
		waitFor(() -> txt.getText().toString().startsWith("Términos y condiciones"));
		assertTrue(txt.getText().toString().contains("El servicio conecta pasajeros con taxis habilitados."));
	}

	// ---- the host's part of a picture, shared with AccountTest

	/**
	 * Long-presses the picture, picks camera or gallery in its context menu, and answers as the
	 * camera app (through CamaraActivity) or as the gallery (a content Uri whose MediaStore DATA
	 * column is file).
	 */
	static void picture(Activity a, int imageId, boolean camera, String file) {
		// The long press opens the picture's context menu as an AlertDialog, where item 0 is
		// camera and item 1 is gallery.
		a.findViewById(imageId).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
		// The choice starts an activity for result; the request intent is answered below with a
		// result code and data.
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		Intent result;
		int code = Activity.RESULT_OK;
		if (camera) {
			// CamaraActivity starts the image capture, which is answered with a bitmap in the data
			// extra. It then finishes with its own result code and intent, which are relayed to
			// the caller.
			CamaraActivity cam = Robolectric.buildActivity(CamaraActivity.class, request.intent).setup().get();
			Intent capture = shadowOf(cam).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
			shadowOf(cam).receiveResult(capture, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)));
			assertTrue(cam.isFinishing());
			code = shadowOf(cam).getResultCode();
			result = shadowOf(cam).getResultIntent();
		} else {
			assertEquals(Intent.ACTION_PICK, request.intent.getAction());
			// Registers Gallery under the media authority so the content Uri below resolves to it.
			// file is read at query time, so setting it after create works.
			Robolectric.buildContentProvider(Gallery.class).create("media");
			Gallery.file = file;
			result = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		}
		// Delivers the result to the activity as its onActivityResult would receive it.
		shadowOf(a).receiveResult(request.intent, code, result);
	}

	static String jpeg(int width, int height) throws Exception {
		// A temporary file, deleted when the JVM exits, holding a blank bitmap of the given size
		// as JPEG at quality 90; the path is returned for Gallery to serve.
		File f = File.createTempFile("photo", ".jpg");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getPath();
	}

	static int shownWidth(Activity a, int imageId) {
		Drawable d = ((ImageView) a.findViewById(imageId)).getDrawable();
		// 0 when the view holds no bitmap drawable, so waitFor can poll this before any picture is
		// set.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	static String lastImage() {
		// Walks every key and keeps the last in the map's iteration order; null when no image is
		// stored.
		String name = null;
		for (String n : backend.store.images.keySet())
			name = n;
		return name;
	}

	/** The gallery's side: one row whose MediaStore DATA column is the picked file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Path returned as the DATA column by every query. It is static because Robolectric
		 * creates the provider instance, not the test.
		 */
		static String file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever Uri, projection or selection is asked for, the cursor has one row with a
			// single DATA column.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { file });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
