package assist.taxiguardianpro.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * Takes a picture through the device's camera app and returns it to the caller as JPEG bytes in
 * the "sendBytes" extra; a cancelled or failed shot returns RESULT_CANCELED.
 */
public class CamaraActivity extends Activity {

	/**
	 * Request code checked in onActivityResult; a result under any other code goes back as
	 * RESULT_CANCELED.
	 */
	private static final int ACTION_TAKE_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a re-creation the camera app is already open; its result comes to onActivityResult.
		if (savedInstanceState == null) {
			try {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ACTION_TAKE_PHOTO);
			} catch (ActivityNotFoundException e) {
				// No camera app on the device: the caller gets RESULT_CANCELED at once.
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without an output file the camera app returns a thumbnail in the "data" extra.
		Object photo = (data != null && data.getExtras() != null) ? data.getExtras().get("data") : null;
		if (requestCode == ACTION_TAKE_PHOTO && resultCode == RESULT_OK && photo instanceof Bitmap) {
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, 100, blob);
			Intent result = new Intent();
			result.putExtra("sendBytes", blob.toByteArray());
			setResult(RESULT_OK, result);
		} else
			setResult(RESULT_CANCELED);
		finish();
	}
}
