/*
 * Collects a sign-up form, checks each field in order, optionally uploads a profile picture, and
 * posts the new account as JSON to a remote service. A click on the create button runs a nested
 * chain of checks: the first failing field shows a toast and stops, and only when every check
 * passes is CreateNewAccount called. The picture path runs from a long-press context menu (camera
 * or gallery) through onActivityResult, handleBigCameraPhoto and uploadPhoto, then getImagePreview
 * shows the stored image. The shared field fileName links the two paths: it stays "0" unless an
 * upload returns a name, and CreateNewAccount sends whatever it holds at that moment.
 * isMenuAvailable and isCamaraUse carry state between the menu choice, the returned result and the
 * upload callbacks.
 */
package assist.taxiguardianpro.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAccountActivity extends Activity {
	ImageView imgAccountPicture = null;
	Spinner spinner;
	ApplicationState appState;
	ProgressBar pbCreateAccount, pbAccountImgPreview;
	RelativeLayout btnCreateAccount;
	/**
	 * Sent as imageName when the account is created; "0" means no picture, and it is set back to
	 * "0" whenever the upload or the preview download fails.
	 */
	private String fileName = "0";
	private String UrlImage = "";
	/**
	 * Cleared when the camera or gallery is launched and set again when an upload finishes or a
	 * pick is cancelled; onResume re-registers the context menu only while it is true.
	 */
	private boolean isMenuAvailable;
	private boolean isImageSelected;
	private Bitmap Updatebmp;
	/**
	 * Chosen in onContextItemSelected; uploadPhoto uses it to pick the camera bytes stream or the
	 * gallery stream.
	 */
	private boolean isCamaraUse;
	private ImageView imageNewAccount;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Log.i("NewAccount", "onCreate");
			setContentView(R.layout.new_account);
			appState = ((ApplicationState) getApplicationContext());
			btnCreateAccount = (RelativeLayout) findViewById(R.id.btnCreateAccount);
			pbCreateAccount = (ProgressBar) findViewById(R.id.pb_login);
			pbAccountImgPreview = (ProgressBar) findViewById(R.id.progressBarNewAccount);
			imageNewAccount = (ImageView) findViewById(R.id.imageNewAccount);
			isImageSelected = true;
			addListenerOnButtons();
		} catch (Exception e) {
			Utililities.handleError(this, "NewAccount.onCreate", e,
					getResources().getString(R.string.GenericError));
		}
	}

	private void addListenerOnButtons() {

		if (imageNewAccount != null) {
			imageNewAccount.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The toast only hints at the long press; nothing changes here, and it is
					// suppressed while the preview progress bar shows an upload in progress.
					if (!pbAccountImgPreview.isShown()) {
						Utililities.SendToast(NewAccountActivity.this,getResources().getString(R.string.MsgPressToChange),Toast.LENGTH_LONG);
					}
				}
			});
			// Long-pressing the image opens the menu built in onCreateContextMenu.
			registerForContextMenu(imageNewAccount);
		}
		final TextView txtTerms = (TextView) findViewById(R.id.txt_terms);
		txtTerms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(NewAccountActivity.this, TermsActivity.class);
				startActivity(i);
			}
		});
		if (btnCreateAccount != null) {
			btnCreateAccount.setOnClickListener(new OnClickListener() {
				// Every pattern is used with String.matches, which must match the whole string;
				// reDigit also accepts "", so each empty check runs before it. regLetters allows
				// only letters (accented ones included) and spaces, so "Ana María" passes and
				// "Ana2" fails.
				String reDigit="[0-9]*";
				String regLetters = "[[a-zA-ZáéíóúñÁÉÍÓÚÑ][\\s]]*";
				// DNI must be 7 or 8 digits: "12345678" passes, "123456" fails.
				String reDni="[0-9]{7,8}";
				//regex argentina Phone number
				String reArgCellPhoneNumber="[0-9]{5,12}";
				// Prefix takes 2 to 6 digits, the user's number 5 to 12, and the contact's prefix
				// plus number 7 to 18 digits combined.
				String reArgCellPrefixPhoneNumber="[0-9]{2,6}";
				String reArgCellFullPhoneNumber="[0-9]{7,18}";
				
				@Override
				public void onClick(View v) {
					// Each check sits in the else branch of the one before, so only the first
					// failing field gets a toast and no request is sent until all pass.
					try {

						final TextView edit1 = (TextView) findViewById(R.id.txtName);

						String userName = edit1.getText().toString().trim();
						if (userName.trim().equals("") ) {
							Utililities.SendToast(
									NewAccountActivity.this,
									getResources().getString(
											R.string.MsgEmptyFullName), Toast.LENGTH_SHORT);

						} else if (!userName.matches(regLetters)) {
							Utililities.SendToast(
									NewAccountActivity.this,
									getResources().getString(
											R.string.MsgInvalidUserName), Toast.LENGTH_SHORT);

						} 
						else 
						{
							final TextView editApellido = (TextView) findViewById(R.id.txtLastName);
							String userLastName = editApellido.getText().toString().trim();
							if (userLastName.equals("")) {
								Utililities.SendToast(
										NewAccountActivity.this,
										getResources().getString(
												R.string.MsgEmptyLastName), Toast.LENGTH_SHORT);
							}else if (!userLastName.matches(regLetters)) {
								Utililities.SendToast(
										NewAccountActivity.this,
										getResources().getString(
												R.string.MsgInvalidUserLastName), Toast.LENGTH_SHORT);

							} 
							else 
							{
								final TextView txtDni = (TextView) findViewById(R.id.txtDni);
								String userDni = txtDni.getText().toString().trim();
								if (userDni.equals("")) {
									Utililities.SendToast(
											NewAccountActivity.this,
											getResources().getString(
													R.string.MsgEmptyDni), Toast.LENGTH_SHORT);
								}
								else if (!userDni.matches(reDni)) 
								{
									Utililities.SendToast(
											NewAccountActivity.this,
											getResources().getString(
													R.string.MsgInvalidDni), Toast.LENGTH_SHORT);

								} 
								else 
								{
									final TextView edit5 = (TextView) findViewById(R.id.txtEmail);
									String userEmail = edit5.getText().toString().trim();
									if (userEmail.equals("") ) 
									{
										Utililities.SendToast(
												NewAccountActivity.this,
												getResources().getString(
														R.string.MsgEmptyEmail), Toast.LENGTH_SHORT);
									}
									else
									{
										boolean e = Pattern.matches(
												"(['\"]{1,}.+['\"]{1,}\\s+)?"
														+ "<?[\\w\\.\\-]+@[^\\.][\\w\\.\\-]+\\.[a-z]{2,}>?",
												userEmail);

										if (!e) 
										{
											Utililities.SendToast(
													NewAccountActivity.this,
													getResources()
															.getString(
																	R.string.MsgInvalidEmail),
																	Toast.LENGTH_SHORT);

										} 
										else 
										{
											final TextView txtPrefix = (TextView) findViewById(R.id.txtPrefix);
											String prefix = txtPrefix.getText().toString().trim();
											if (prefix.equals("")) 
											{
												Utililities.SendToast(
														NewAccountActivity.this,
														getResources().getString(
																R.string.MsgEmptyPrefix), Toast.LENGTH_SHORT);
											}
											else if (!prefix.matches(reDigit)) 
											{
												Utililities.SendToast(
														NewAccountActivity.this,
														getResources().getString(
																R.string.MsgWrongPhone), Toast.LENGTH_SHORT);
											} 
											else if (!prefix.matches(reArgCellPrefixPhoneNumber)) 
											{
												Utililities.SendToast(
														NewAccountActivity.this,
														getResources().getString(
																R.string.MsgInvalidPrefixCellPhone), Toast.LENGTH_SHORT);
											} 
											else 
											{

												final TextView editTelefono = (TextView) findViewById(R.id.txtMobile);
												String telefono = editTelefono.getText().toString().trim();
												if (telefono.equals("")) {
													Utililities.SendToast(
															NewAccountActivity.this,
															getResources().getString(
																	R.string.MsgEmptyPhone), Toast.LENGTH_SHORT);
												} else if (!telefono
														.matches(reDigit)) {
													Utililities.SendToast(
															NewAccountActivity.this,
															getResources()
																	.getString(
																			R.string.MsgWrongPhone),
																			Toast.LENGTH_SHORT);
												} 
												else if (!telefono.matches(reArgCellPhoneNumber)) 
												{
													Utililities.SendToast(
															NewAccountActivity.this,
															getResources().getString(
																	R.string.MsgInvalidMobileCellPhone), Toast.LENGTH_SHORT);
												} else 
												{
													final TextView editPassword = (TextView) findViewById(R.id.txtPass);
													// Not trimmed, unlike the other fields, so a leading
													// or trailing space stays in the value and makes the
													// pattern below fail.
													String password = editPassword.getText().toString();
													if (password.equals("")) 
													{
														Utililities.SendToast(
																NewAccountActivity.this,
																getResources()
																		.getString(
																				R.string.MsgEmptyPassword),
																				Toast.LENGTH_SHORT);
													} 
													else 
													{
														// The lookaheads require at least one digit and one
														// letter, and the body allows 6 to 100 letters,
														// digits or listed symbols: "abc123" passes,
														// "abcdef" fails for lack of a digit, "ab1" fails
														// for length.
														boolean m = Pattern.matches("^(?=.*[0-9])(?=.*[a-zA-Z])^[a-zA-Z0-9@*#\\-_?¿%&!]{6,100}$",
																password);
														if (!m) 
														{
														Utililities.SendToast(
																NewAccountActivity.this,
																getResources()
																		.getString(
																				R.string.MsgInvalidPassword),
																				Toast.LENGTH_SHORT);
															
														} 
														else 
														{

															final TextView editPassword1 = (TextView) findViewById(R.id.txtPassword);
															String password1 = editPassword1.getText().toString();
															// The confirmation must equal the password exactly;
															// it is not trimmed either.
															if (!password1.equals(password)) 
															{
																Utililities.SendToast(
																		NewAccountActivity.this,
																		getResources()
																				.getString(
																						R.string.MsgPasswordNotMatch),
																						Toast.LENGTH_SHORT);
															} 
															else
															{
																final TextView txtContactName = (TextView) findViewById(R.id.txtContactName1);
																String contactName = txtContactName.getText().toString().trim();
																final TextView txtContactPrefix = (TextView) findViewById(R.id.txtContactPrefix);
																String contactPrefix = txtContactPrefix.getText().toString().trim();
																final TextView editContactTelefono = (TextView) findViewById(R.id.txtContactMobile);
																String contactTelefono = editContactTelefono.getText().toString().trim();
																// && binds tighter than ||, so the contact is all or
																// nothing: a name without both prefix and number, or
																// a prefix or number without a name, is rejected.
																// Name "Luis", prefix "" and number "5551234" hits
																// the first clause; all three empty passes.
																if((contactName.length() != 0) && (contactPrefix.length() == 0 || contactTelefono.length() == 0)  ||
																  (contactName.length() == 0) && (contactPrefix.length() != 0 || contactTelefono.length() != 0))
																{
																	Utililities.SendToast(
																			NewAccountActivity.this,
																			getResources()
																					.getString(
																							R.string.MsgInvalidContact),
																							Toast.LENGTH_SHORT);
																}
																else if ((contactName!="") && !contactName.matches(regLetters)) 
																{
																	Utililities.SendToast(
																			NewAccountActivity.this,
																			getResources()
																					.getString(
																							R.string.MsgInvalidContactName),
																							Toast.LENGTH_SHORT);

																} 
																else if (!contactPrefix.equals("") && !contactPrefix.matches(reDigit)) 
																{
																	Utililities.SendToast(
																			NewAccountActivity.this,
																			getResources().getString(
																					R.string.MsgWrongPhone), Toast.LENGTH_SHORT);
																} 
																else if (!contactTelefono.equals("") && !contactTelefono.matches(reDigit)) 
																{
																		Utililities.SendToast(
																				NewAccountActivity.this,
																				getResources()
																						.getString(
																								R.string.MsgWrongPhone),
																								Toast.LENGTH_SHORT);
																}
																	
																		else {
																			// When the contact is left out both parts are empty,
																			// so "" goes to the server as the contact number.
																			String fullContactCellPhone=contactPrefix+contactTelefono;
																			// The combined length is checked only when both
																			// parts are present: "11"+"12345" gives 7 digits and
																			// passes, "11"+"1234" gives 6 and fails.
																			if(contactPrefix.length() != 0 && contactTelefono.length() != 0 && !fullContactCellPhone.matches(reArgCellFullPhoneNumber)) 
																			{
																				Utililities.SendToast(
																						NewAccountActivity.this,
																						getResources().getString(
																								R.string.MsgInvalidFullCellPhone), 
																								Toast.LENGTH_SHORT);
																			}
																			else
																			{
																			
																			final CheckBox chkTerms = (CheckBox) findViewById(R.id.chk_terms);
																			if (!chkTerms
																					.isChecked()) {
																				Utililities.SendToast(
																						NewAccountActivity.this,
																						getResources()
																								.getString(
																										R.string.MsgReadTerms),
																										Toast.LENGTH_SHORT);
																			} else {
																				// The button is disabled before the request starts;
																				// the request's callbacks or the catch below enable
																				// it again.
																				btnCreateAccount.setEnabled(false);
																				pbCreateAccount.setVisibility(View.VISIBLE);
																				CreateNewAccount(
																						userName,
																						userLastName,
																						userDni,
																						userEmail,
																						password,
																						telefono,
																						prefix,
																						contactName,
																						fullContactCellPhone);
																				// The keyboard is hidden through the window token of
																				// the clicked button.
																				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(NewAccountActivity.INPUT_METHOD_SERVICE);
																
																				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
																			}
																			}
																	}
															}
														}
													}
												}
											}
										}
									}
								}

							} 
						} 
					

					}
					catch (Exception e) {
						// CreateNewAccount can throw after the button was disabled, so it is
						// enabled again here; the progress bar is left as it is.
						btnCreateAccount.setEnabled(true);
						Utililities.handleError(NewAccountActivity.this, "login", e,
								getResources().getString(R.string.ErrorLogin));

					}
				}
			});
		}
	}

	/**
	 * Builds the request body. The first name, last name and contact name are URL-encoded as
	 * UTF-8, so spaces become "+" and "María" becomes "Mar%C3%ADa"; the other fields are sent as
	 * typed. imageName takes fileName as it is at call time, so a pending upload is not waited
	 * for.
	 */
	private void CreateNewAccount(String nombre, String apellido, String dni,
			String email, String password,  String telefono, String prefix,
			String contactName, String contactNumber) throws JSONException, UnsupportedEncodingException {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("firstName", URLEncoder.encode(nombre, "UTF-8"));
		jsonParams.put("lastName", URLEncoder.encode(apellido, "UTF-8"));
		jsonParams.put("dni", dni);
		jsonParams.put("email", email);
		jsonParams.put("pass", password);
		jsonParams.put("mobile", telefono);
		jsonParams.put("prefix", prefix);
		jsonParams.put("contactName", URLEncoder.encode(contactName, "UTF-8"));
		jsonParams.put("contactNumber", contactNumber);

		jsonParams.put("imageName", fileName);
		// The reply must hold a "status" object whose own "status" integer is compared against
		// Utililities.Status codes; a missing key lands in the JSONException branch.
		WcfClient.post(getApplicationContext(), "/CreateNewAccount", jsonParams, null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject result) {
						try {
							int status = result.getJSONObject("status").getInt("status");
							// On OK the activity finishes and returns to the previous screen. A
							// validation error passes the server's errorMessage as the text to
							// show; any other status passes the generic ErrorNewAccount string as
							// the last argument.
							if (status == Utililities.Status.OK.GetID()) 
							{
								Utililities.SendToast(
										NewAccountActivity.this,
										getResources().getString(
												R.string.account_created),
												Toast.LENGTH_SHORT);
								finish();
							}else 
							{
								if(status  == Utililities.Status.ValidationError.GetID())
								{
									Utililities.handleError(NewAccountActivity.this, "NewAccount", result.getJSONObject("status").getString("errorMessage"),result.getJSONObject("status").getString("errorMessage"));
									
								}
								else
								{
									Utililities.handleError(NewAccountActivity.this, "NewAccount", result.getJSONObject("status").getString("errorMessage"),getResources().getString(
											R.string.ErrorNewAccount));
								}
								btnCreateAccount.setEnabled(true);
								pbCreateAccount.setVisibility(View.INVISIBLE);
							}
						} catch (JSONException e) {
							Utililities.handleError(
									NewAccountActivity.this,
									"NewAccount",
									e,
									getResources().getString(
											R.string.ErrorNewAccount));
							btnCreateAccount.setEnabled(true);
							pbCreateAccount.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onFailure(Throwable e, String string) {
						Utililities
								.handleError(
										NewAccountActivity.this,
										"NewAccountActivity",
										e,
										getResources().getString(
												R.string.ErrorNewAccount));
						btnCreateAccount.setEnabled(true);
						pbCreateAccount.setVisibility(View.INVISIBLE);
					}

					// onFinish runs after either callback in this HTTP library, so the button and
					// progress bar are restored even when an earlier branch already did so.
					@Override
					public void onFinish() {
						btnCreateAccount.setEnabled(true);
						pbCreateAccount.setVisibility(View.INVISIBLE);
					}
				});
	}
	
	


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getString(R.string.choice_option));
		// Both items share the image view's id, so onContextItemSelected tells them apart by their
		// localized titles instead.
		menu.add(0, v.getId(), 0, getResources().getString(R.string.camera));
		menu.add(0, v.getId(), 0, getResources().getString(R.string.gallery));
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result = false;
		if (item.getTitle().equals(getResources().getString(R.string.camera))) {

			isCamaraUse = true;
			Intent i = new Intent(this, CamaraActivity.class);
			// CamaraActivity is expected to return the picture as a "sendBytes" byte-array extra,
			// which onActivityResult reads.
			startActivityForResult(i, ACTION_TAKE_PHOTO);
			isMenuAvailable = false;
			result = true;

		} else {

			if (item.getTitle().equals(getResources().getString(R.string.gallery))) {
				isCamaraUse = false;
				result = true;
				isMenuAvailable = false;
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, ACTION_SELECT_PICTURE);
			}

		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// While a camera or gallery result is still pending the menu stays unregistered, so a
		// second pick cannot start.
		if (isMenuAvailable)
			registerForContextMenu(imageNewAccount);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the decoded gallery image and its scaled copy; neither is needed once the
		// activity is gone.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (resized != null) {
			resized.recycle();
			resized = null;
		}
		unregisterForContextMenu(imageNewAccount);
	}
	
	InputStream imageStream;
	private byte[] photoBytes;
	private String mCurrentPhotoPath;
	/**
	 * Request codes that onActivityResult uses to route camera and gallery results.
	 */
	private static final int ACTION_TAKE_PHOTO = 1;
	private static final int ACTION_SELECT_PICTURE = 2;
	private Bitmap bitmap;
	private InputStream input;
	private Bitmap resized;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// The extra is read before the request code or result code is checked, so photoBytes
			// is set by any returning intent that carries it.
			if (data != null && data.hasExtra("sendBytes")) {
				photoBytes = data.getExtras().getByteArray("sendBytes");

			}

			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case ACTION_TAKE_PHOTO:
					handleBigCameraPhoto();
					break;

				// The gallery image is resolved to a file path, decoded, scaled to a fixed 640x480
				// whatever its aspect ratio, and compressed to JPEG at quality 100 in memory. The
				// result is wrapped as the input stream that uploadPhoto sends when isCamaraUse is
				// false.
				case ACTION_SELECT_PICTURE:
					Uri selectedImageUri = data.getData();
					mCurrentPhotoPath = getPath(selectedImageUri);
					bitmap = Utililities.decodeFile(mCurrentPhotoPath);
					imageNewAccount.setClickable(false);
					resized = Bitmap.createScaledBitmap(bitmap, 640, 480, true);

					ByteArrayOutputStream blob = new ByteArrayOutputStream();
					resized.compress(Bitmap.CompressFormat.JPEG, 100,
							blob);
					input = new ByteArrayInputStream(blob.toByteArray());
					blob.flush();
					blob.close();

					handleBigCameraPhoto();
					break;
				}
			} else {
				// A cancelled or failed pick sets the flag again so onResume restores the menu.
				isMenuAvailable = true;
			}
		} catch (Exception e) {
			Log.d("onActivityResult", e.toString());
			// Any error while reading the result shows a retry message, hides the preview spinner
			// and re-enables the menu so the user can pick again.
			Utililities.SendToast(this,
					getResources().getString(R.string.MsgRetryUploadImage),
					Toast.LENGTH_LONG);
			pbAccountImgPreview.setVisibility(View.INVISIBLE);
			registerForContextMenu(imageNewAccount);
		}
	}

	/**
	 * Queries the MediaStore DATA column for the picked content URI and returns the file path from
	 * the first row; managedQuery ties the cursor to the activity's lifecycle.
	 */
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Uploads only when a gallery path or camera bytes are present, then clears both so a later
	 * result cannot resend the same picture; the menu is re-registered either way.
	 */
	private void handleBigCameraPhoto() {
		if (mCurrentPhotoPath != null || photoBytes != null) {
			uploadPhoto();
			mCurrentPhotoPath = null;
			photoBytes = null;
		}
		registerForContextMenu(imageNewAccount);
	}

	/**
	 * Sends the chosen image as multipart field "myFile" named image.jpg, disables the create
	 * button while the upload runs, and on success hands the stored name to getImagePreview.
	 */
	private void uploadPhoto() {

		imageStream = null;
		if (photoBytes != null) {
			imageStream = new ByteArrayInputStream(photoBytes);
		}

		pbAccountImgPreview.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if (isCamaraUse)
			params.put("myFile", imageStream, "image.jpg", "image/jpeg");
		else
			params.put("myFile", input, "image.jpg", "image/jpeg");
		btnCreateAccount.setClickable(false);
		Log.i("PhotoIntentActivity", "post");
		try {
			if (imageStream != null)
				imageStream.close();
			if (input != null)
				input.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// On success the "Name" of the first entry in the response's "files" array becomes
		// fileName, which CreateNewAccount then sends; a parse error or a failed request resets it
		// to "0" so the account goes out without a picture.
		WcfClient.postImage(getApplicationContext(), params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Log.i("uploadPhoto", "onSuccess: " + response.toString());
						try {
							fileName = response.getJSONArray("files").getJSONObject(0)
									.getString("Name");
							getImagePreview(fileName);
						} catch (JSONException e) {
							e.printStackTrace();
							fileName = "0";
							pbAccountImgPreview.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onFailure(Throwable e, String string) {
						fileName = "0";
						Log.i("uploadPhoto", "onFailure: " + string);
						pbAccountImgPreview.setVisibility(View.INVISIBLE);
					}

					// Runs after success or failure, enabling the create button again and allowing
					// a new pick.
					@Override
					public void onFinish() {
						btnCreateAccount.setClickable(true);
						isMenuAvailable = true;
						Log.i("uploadPhoto", "onFinish");				

					}					
				});
	}
	
	/**
	 * Downloads the stored image by name and shows it in the form's image view. A failed download
	 * resets fileName to "0", so the account never names an image that could not be fetched.
	 * onFinish hides the spinner, enables the create button again and re-registers the context
	 * menu whatever the outcome.
	 */
	private void getImagePreview(String imageName) {
		WcfClient.getImageByName(imageName, new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(byte[] fileData) {
				try {
					Log.i("getImagePreview", "onSuccess");
					imgAccountPicture = (ImageView) findViewById(R.id.imageNewAccount);
					// decodeByteArray returns null for data it cannot decode, and the view then
					// shows no image; no exception is raised for that case.
					Updatebmp = BitmapFactory.decodeByteArray(fileData, 0,
							fileData.length);
					imgAccountPicture.setImageBitmap(Updatebmp);
					isImageSelected = false;
				} catch (Exception ex) {
					Utililities.handleError(NewAccountActivity.this,
							"getImagePreview", ex,
							getResources().getString(
									R.string.ImgError));
				}
			}

			@Override
			public void onFailure(Throwable e, String string) {
				Log.i("getImagePreview", "onFailure: " + string);
				fileName="0";
				Utililities.handleError(NewAccountActivity.this,
						"getImagePreview", e,
						getResources().getString(R.string.ImgError));
			}

			@Override
			public void onFinish() {
				pbAccountImgPreview.setVisibility(View.INVISIBLE);
				btnCreateAccount.setClickable(true);
				isMenuAvailable=true;
				registerForContextMenu(imageNewAccount);
				Log.i("getImagePreview", "onFinish");
				Log.i("PhotoIntentActivity", "onFinish");				
			}
		});
	}
}
