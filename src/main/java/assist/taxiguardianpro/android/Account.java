/*
 * Shows the signed-in user's profile, checks the edited fields and saves them to the server, and
 * lets the user replace the profile picture from the camera or the gallery. onCreate loads the
 * thumbnail and fills the fields from the shared UserInfo. The save button runs the checks in a
 * fixed order, shows the first failure as a toast, and only then calls UpdateUser. On an OK
 * status, UpdateUser copies the values into UserInfo, persists them and returns to MainActivity. A
 * picture goes context menu, then onActivityResult, handleBigCameraPhoto, uploadPhoto and
 * getImagePreview; the server's file name is kept in fileName ("0" meaning none) and sent as
 * imageName on the next save.
 */
package assist.taxiguardianpro.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Account extends ActionBarActivity{
	/**
	 * Application object cast from the application context; it supplies isClosing, the
	 * notification flag and the preference key names.
	 */
	ApplicationState appState;
	UserInfo userInfo;
	RelativeLayout btnUpdateProfile;
	ProgressBar pbAccountImgPreview;
	ImageView imgAccountPicture = null;
	private ImageView imageAccount;
	private Parameter parameter;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    try{
	    
		    // Singleton whose values fill the form and which UpdateUser overwrites after a
		    // successful save.
		    userInfo = UserInfo.getInstance(getApplicationContext());
			// The cast succeeds only when the manifest's application class is ApplicationState.
			appState = ((ApplicationState)getApplicationContext());
			parameter = Parameter.getInstance(getApplicationContext());
			
			setContentView(R.layout.account);
			
			   android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			   actionBar.setDisplayHomeAsUpEnabled(true);
			   actionBar.setHomeButtonEnabled(true);
			   // Setting the options to DISPLAY_SHOW_CUSTOM alone replaces the whole option set,
			   // so the custom title layout is what shows; back navigation comes from
			   // rl_back_to_main inside it.
			   actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			   actionBar.setCustomView(R.layout.custom_title_bar_option);
			   actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
			   
			   TextView title = (TextView) findViewById(R.id.txtTitleOption);     
			   if (title != null) 
				   title.setText(getResources().getString(R.string.profile_upp));
			   
			   RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.rl_back_to_main);
			   if(btnBack != null)
			   {
				   btnBack.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							finish();							
						}
					});	   
			   }
			
		    btnUpdateProfile = (RelativeLayout) findViewById(R.id.btnUpdateProfile);		    
		    // pbProfile is declared further down and shows while the save request runs.
		    pbProfile = (ProgressBar) findViewById(R.id.pb_profile);
		    pbAccountImgPreview = (ProgressBar)findViewById(R.id.progressBarAccount);
		    imageAccount = (ImageView)findViewById(R.id.imageAccount);
			isImageSelected = true;
			
			// The base URL is joined directly to the user ID, so it must end exactly where the ID
			// belongs; "&thumb=1" follows as an extra query parameter.
			GetClientPicture(parameter.getPublicURLUserProfilePicture() + userInfo.getUserID() + "&thumb=1");
		    
		    // Must run after the views above are looked up, since it dereferences btnUpdateProfile
		    // and imageAccount.
		    InitializeAccount();

	    }catch (Exception e) {
	    	// A setup failure is reported with the generic message and the activity stays open.
	    	Utililities.handleError(getApplicationContext(), "Account.onCreate", e, getResources().getString(R.string.GenericError));
		}
	}

	@Override
	protected void onResume() {
		try{
	    	Log.i("Account","onResume");	    	
	 	    super.onResume();
	 	    
			// When the app is shutting down, this screen closes itself as soon as it is resumed.
			if(appState.isClosing())
			{
				Log.i("Account","onResume.finish");
				finish();
			}

		}
	    catch (Exception e) {
	    	Utililities.handleError(getApplicationContext(), "Account.onResume", e, getResources().getString(R.string.GenericError));
		}
		
	    // Sits outside the try, so it runs even if the code above threw; isMenuAvailable is false
	    // while a pick or upload is still running.
	    if(isMenuAvailable){
	    	registerForContextMenu(imageAccount);
	    }
	}

	@Override
	protected void onPause() {		
		super.onPause();
		Log.i("Account","onPause");		
		appState.setNotificatioVisible(true);
	}		
	
	@Override
	protected void onDestroy() {    
	    super.onDestroy();	           
		if ((bitmap != null)) {
			bitmap.recycle();
			bitmap = null;
	    }
		if ((resized != null)) {
			resized.recycle();
			resized = null;
	    }
		// Bitmaps from the gallery path are recycled here; the view reference is still valid after
		// super.onDestroy.
		unregisterForContextMenu(imageAccount);
	}	

	private void InitializeAccount()
	{	
		TextView txtPrefixProfile = (TextView) findViewById(R.id.txtPrefixProfile);
		txtPrefixProfile.setText(userInfo.getPrefixMobilePhone());
		
		TextView txtMobileProfile = (TextView) findViewById(R.id.txtMobileProfile);
		txtMobileProfile.setText(userInfo.getMobilePhone());
		
		TextView txtNameProfile = (TextView) findViewById(R.id.txtNameProfile);
		txtNameProfile.setText(userInfo.getFirstName());
		
		TextView txtLastNameProfile = (TextView) findViewById(R.id.txtLastNameProfile);
		txtLastNameProfile.setText(userInfo.getLastName());
		
		TextView txtEmailAccount = (TextView) findViewById(R.id.txtEmailProfile);
		txtEmailAccount.setText(userInfo.getEmail());
		
		TextView txtAddressProfile = (TextView) findViewById(R.id.txtAddressProfile);
		txtAddressProfile.setText(userInfo.getAddress());
		
		TextView txtContactName = (TextView) findViewById(R.id.txtContactName);                       
		txtContactName.setText(userInfo.getContactName());
		
		// The contact number is stored as one string: the first 3 characters are shown as the
		// prefix and the rest as the number, e.g. "3511234567" becomes "351" and "1234567". Only
		// an empty value skips the split.
		String contactPhone = userInfo.getContactNumber();
		if (contactPhone.length() > 0) {
			TextView txtContactPrefix = (TextView) findViewById(R.id.txtContactProfilePrefix);
			txtContactPrefix.setText(contactPhone.substring(0, 3));
			
			TextView editContactTelefono = (TextView) findViewById(R.id.txtContactProfileMobile);
			editContactTelefono.setText(contactPhone.substring(3, contactPhone.length()));
		}
		
		TextView txtDni = (TextView) findViewById(R.id.txtDniProfile);
		txtDni.setText(userInfo.getDni());
		

		if(imageAccount != null){
			imageAccount.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The hint toast is suppressed while a preview download is in progress.
					if(!pbAccountImgPreview.isShown())
						Utililities.SendToast(Account.this,getResources().getString(R.string.MsgPressToChange),Toast.LENGTH_LONG);
				}
			});
			// Long-pressing the image then opens the camera/gallery menu built in
			// onCreateContextMenu.
			registerForContextMenu(imageAccount);
		}
		
		
		// Checks run top to bottom; the first failing one shows its toast and nothing is sent, so
		// the order decides which message the user sees.
		btnUpdateProfile.setOnClickListener(new View.OnClickListener() {			
			
			public void onClick(View v) {
				// matches() must cover the whole string, and "*" also accepts an empty one.
				String reDigit = "[0-9]*";
				String reArgCellFullPhoneNumber = "[0-9]{7,18}";
				String reDni = "[0-9]{7,8}";
				// One character class: ASCII letters, accented vowels, ñ/Ñ and whitespace,
				// repeated any number of times.
				String regLetters = "[[a-zA-Záéíóúñ" + "ÁÉÍÓÚÑ" + "][\\s]]*";
				// Adds \w to the letter class, so digits and underscores are also allowed, and an
				// empty address passes.
				String regLettersAndDigits = "[[\\w]" + "[a-zA-Záéíóúñ" + "ÁÉÍÓÚÑ" + "][\\s]]*";
				String reArgCellPhoneNumber = "[0-9]{5,12}";
				String reArgCellPrefixPhoneNumber = "[0-9]{2,6}";
			
				TextView txtPrefixProfile = (TextView) findViewById(R.id.txtPrefixProfile);
				String prefix = txtPrefixProfile.getText().toString().trim();
				
				TextView txtMobileProfile = (TextView) findViewById(R.id.txtMobileProfile);
				String mobile = txtMobileProfile.getText().toString().trim();
				
				TextView txtNameProfile = (TextView) findViewById(R.id.txtNameProfile);
				String name = txtNameProfile.getText().toString().trim();
				
				TextView txtLastNameProfile = (TextView) findViewById(R.id.txtLastNameProfile);
				String lastName = txtLastNameProfile.getText().toString().trim();
				
				TextView txtEmailProfile = (TextView) findViewById(R.id.txtEmailProfile);
				String email = txtEmailProfile.getText().toString().trim();
				
				TextView txtAddressProfile = (TextView) findViewById(R.id.txtAddressProfile);
				String address = txtAddressProfile.getText().toString().trim();
				
				TextView txtContactName = (TextView) findViewById(R.id.txtContactName);
				String contactName = txtContactName.getText().toString().trim();
				
				TextView txtContactPrefix = (TextView) findViewById(R.id.txtContactProfilePrefix);
				String contactPrefix = txtContactPrefix.getText().toString().trim();
				
				TextView editContactTelefono = (TextView) findViewById(R.id.txtContactProfileMobile);
				String contactTelefono = editContactTelefono.getText().toString().trim();
				
				TextView txtDni = (TextView) findViewById(R.id.txtDniProfile);
				String userDni = txtDni.getText().toString().trim();			
				
				// Prefix: empty, then non-digits, then a length outside 2–6; "3" passes the digit
				// check but fails the 2–6 range.
				if (prefix.isEmpty()) {				
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgEmptyPrefix), Toast.LENGTH_SHORT);
				}
				else if (!prefix.isEmpty() && !prefix.matches(reDigit)) {
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidPrefix), Toast.LENGTH_SHORT);
				}
				else if (!prefix.matches(reArgCellPrefixPhoneNumber)) {
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidPrefixCellPhone), Toast.LENGTH_SHORT);
				}
				else if (mobile.isEmpty()) {				
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgEmptyMobile), Toast.LENGTH_SHORT);
				}
				else if (!mobile.isEmpty() && !mobile.matches(reDigit)) {
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidMobile), Toast.LENGTH_SHORT);
				}
				else if (!mobile.matches(reArgCellPhoneNumber)) {
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidMobileCellPhone), Toast.LENGTH_SHORT);
				}
				else if (name.isEmpty()) {				
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgEmptyName), Toast.LENGTH_SHORT);
				}
				else if (!name.isEmpty() && !name.matches(regLetters)) {
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidUserName), Toast.LENGTH_SHORT);
				}
				else if (lastName.isEmpty()) {				
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgEmptyLastName), Toast.LENGTH_SHORT);
				}
				else if (!lastName.isEmpty() && !lastName.matches(regLetters)) {
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidUserLastName), Toast.LENGTH_SHORT);
				}
				else if (email.length() > 250 || email.isEmpty()) {				
					Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidEmail), Toast.LENGTH_SHORT);
				}
				else
				{
					boolean emailMatches = Pattern.matches("(['\"]{1,}.+['\"]{1,}\\s+)?<?[\\w\\.\\-]+@[^\\.][\\w\\.\\-]+\\.[a-z]{2,}>?", email);
					if (!emailMatches) {						
						Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidEmail), Toast.LENGTH_SHORT);
					}  					
					else if (!address.matches(regLettersAndDigits)) {
						Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidUserAddress), Toast.LENGTH_SHORT);
					}
					else if(userDni.equals("")){
						Utililities.SendToast(Account.this, getResources().getString(R.string.MsgEmptyDni), Toast.LENGTH_SHORT);
					}
					else if (!userDni.matches(reDni)) {
						Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidDni), Toast.LENGTH_SHORT);
					}
					// contact name and contact phone must be given together
					else if ((contactName.length() != 0) && ((contactPrefix.length() == 0) || (contactTelefono.length() == 0)) 
						|| ((contactName.length() == 0) && ((contactPrefix.length() != 0) || (contactTelefono.length() != 0)))) {
						Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidContact), Toast.LENGTH_SHORT);					
					}				
					else if (contactName != "" && !contactName.matches(regLetters)) {
						Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidContactName), Toast.LENGTH_SHORT);						
					}		
					else if (!contactPrefix.equals("") && !contactPrefix.matches(reDigit)) {
						Utililities.SendToast(Account.this, getResources().getString(R.string.MsgWrongPhone), Toast.LENGTH_SHORT);						
					}					
					else if (!contactTelefono.equals("") && !contactTelefono.matches(reDigit)) {
						Utililities.SendToast(Account.this, getResources().getString(R.string.MsgWrongPhone), Toast.LENGTH_SHORT);						
					}
					else
					{
						// With no contact given, this is the empty string and is sent as is.
						final String fullContactCellPhone = contactPrefix + contactTelefono;	
						// When both parts are present, the joined number must be 7–18 digits;
						// "351" plus "12" gives 5 digits and is rejected.
						if (contactPrefix.length() != 0 && contactTelefono.length() != 0) {
							if (!fullContactCellPhone.matches(reArgCellFullPhoneNumber)) {
								Utililities.SendToast(Account.this, getResources().getString(R.string.MsgInvalidFullCellPhone), Toast.LENGTH_SHORT);
							}
							else {

								// Disabled before the request so it cannot be sent twice. The
								// failure paths in UpdateUser enable it again; on success the
								// screen navigates away.
								btnUpdateProfile.setEnabled(false);
								pbProfile.setVisibility(ProgressBar.VISIBLE);
								
								UpdateUser(prefix, 
											mobile, 
											name, 
											lastName, 
											email, 
											address, 
											contactName, 
											fullContactCellPhone,
											userDni);
							}
						}
						else {								

							btnUpdateProfile.setEnabled(false);
							pbProfile.setVisibility(ProgressBar.VISIBLE);
							UpdateUser(prefix, 
										mobile, 
										name, 
										lastName, 
										email, 
										address, 
										contactName, 
										fullContactCellPhone,
										userDni);
						}						
					}
				}
			}
		});
	}
	
	/**
	 * Names, address and contact name are URL-encoded as UTF-8 inside the JSON, while the other
	 * fields go raw. UserInfo keeps the unencoded values. imageName carries the last uploaded file
	 * name, or "0" if there is none.
	 */
	private void UpdateUser(final String prefix, final String mobile, final String FirstName, final String LastName, 
							final String Email, final String Address, final String contactName, 
							final String contactNumber, final String Dni){
		try{
			
			JSONObject jsonParams = new JSONObject();				
			jsonParams.put("prefix",prefix);
			jsonParams.put("mobile",mobile);
			jsonParams.put("firstName",URLEncoder.encode(FirstName,"UTF-8"));
			jsonParams.put("lastName",URLEncoder.encode(LastName,"UTF-8"));
			jsonParams.put("email",Email);
			jsonParams.put("address",URLEncoder.encode(Address,"UTF-8"));
			jsonParams.put("contactName",URLEncoder.encode(contactName,"UTF-8"));
			jsonParams.put("contactNumber",contactNumber);
			jsonParams.put("dni",Dni);
			jsonParams.put("imageName",fileName);
			
			WcfClient.post(getApplicationContext(), "/UpdateAppClientUser", jsonParams, userInfo, new JsonHttpResponseHandler(){
		          @Override
		          public void onSuccess(JSONObject timeline) {
		        	  try{                     
		        		  // The result code sits in a nested "status" object, beside its
		        		  // errorMessage.
		        		  int status = timeline.getJSONObject("status").getInt("status");
		        		  if (status == Utililities.Status.OK.GetID()){
		        			  Utililities.SendToast(Account.this, getApplicationContext().getResources().getString(R.string.MsgUpdateUser), Toast.LENGTH_SHORT);
		        			  
		        			  userInfo.setPrefixMobilePhone(prefix);
			    		      userInfo.setMobilePhone(mobile);
			    		      userInfo.setFirstName(FirstName);
			    		      userInfo.setLastName(LastName);
			    		      userInfo.setEmail(Email);           
			    		      userInfo.setAddress(Address);
			    		      userInfo.setContactName(contactName);
			    		      userInfo.setContactNumber(contactNumber);
			    		      userInfo.setDni(Dni);
			    		      
			    		      if(fileName!="0")
			    					getImagePreview(fileName);
			    		      
			    		      // Persists UserInfo only after all of its setters have run.
			    		      UserInfo.saveInstance(getApplicationContext());	

			    			  // Keeps the login prefix and mobile in preferences in step with the
			    			  // new profile values.
			    			  storeUserLogin(getApplicationContext(),prefix, mobile);
			    			  
			    			  Intent i = new Intent(Account.this, MainActivity.class);
			    			  i.putExtra("UpdateUser", true);
			    			  // CLEAR_TOP brings the existing MainActivity forward and drops the
			    			  // activities above it, this one included; the "UpdateUser" extra
			    			  // tells it a save just happened.
			    			  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    			  startActivity(i);
		        		  }
		        		  else
		        		  {		
		        			  // For validation errors the server's own message is shown to the
		        			  // user; any other status shows the generic account error.
		        			  if (status == Utililities.Status.ValidationError.GetID())
		        			  {
		        				  Utililities.handleError(Account.this , "NewAccount", timeline.getJSONObject("status").getString("errorMessage"), timeline.getJSONObject("status").getString("errorMessage"));}
		        			  else
		        				  Utililities.handleError(Account.this , "Account.UpdateUser", timeline.getJSONObject("status").getString("errorMessage"), getApplicationContext().getResources().getString(R.string.ErrorAccount));
		        			  
		        			  btnUpdateProfile.setEnabled(true);
		        			  pbProfile.setVisibility(ProgressBar.INVISIBLE);
		        		  }
		        	  }catch (JSONException e) {
		        		  Utililities.handleError(Account.this , "Account.UpdateUser", e, getApplicationContext().getResources().getString(R.string.ErrorAccount));
		        		  btnUpdateProfile.setEnabled(true);
		        		  pbProfile.setVisibility(ProgressBar.INVISIBLE);
		              }
		          }
		          @Override
		          public void onFailure(Throwable e, String response) {
		        	  // On a transport failure the raw response text is passed as the message.
		        	  Utililities.handleError(Account.this , "Account.UpdateUser", e,response);
		        	  btnUpdateProfile.setEnabled(true);
		        	  pbProfile.setVisibility(ProgressBar.INVISIBLE);
		          }
		    });
		}
		catch (Exception e) {
			
			// Catches JSON or encoding errors raised while the request is built, before anything
			// is sent.
			Utililities.handleError(this , "Account.UpdateUser", e, getApplicationContext().getResources().getString(R.string.ErrorAccount));
		}
	}

	private void storeUserLogin(Context context, String prefix,String mobile)
	{ 	 
		// commit() writes synchronously, so the values are stored before startActivity in the
		// caller.
		SharedPreferences prefs = context.getSharedPreferences(appState.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
	
		prefsEditor.putString(appState.LOGIN_PREFIX,prefix);
		prefsEditor.putString(appState.LOGIN_MOBILE,mobile);		
	
		prefsEditor.commit();
	}
	
	ProgressBar pbProfile;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(getResources().getString(R.string.choice_option));		
		// Both items share the view's id, so onContextItemSelected tells them apart by title text.
		menu.add(0, v.getId(), 0, getResources().getString(R.string.camera));
		menu.add(0, v.getId(), 0, getResources().getString(R.string.gallery));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rta = false;

		if(item.getTitle().equals(getResources().getString(R.string.camera))){			
			
			// isCamaraUse tells uploadPhoto which stream to send: camera bytes or the gallery
			// JPEG.
			isCamaraUse=true;	
			Intent intent = new Intent(this, CamaraActivity.class);		
	        startActivityForResult(intent, ACTION_TAKE_PHOTO);     
	        
	        // Blocks onResume from registering the menu again until the result or upload finishes.
	        isMenuAvailable = false;
	        
			return true;
		} else if(item.getTitle().equals(getResources().getString(R.string.gallery))){
			
			isCamaraUse=false;
			isMenuAvailable = false;
			
		    // Gallery pick limited to images; the result arrives with request code
		    // ACTION_SELECT_PICTURE.
		    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    intent.setType("image/*");
		    startActivityForResult(intent, ACTION_SELECT_PICTURE);
		    return true;
		}
		return rta;
	}
	
	/**
	 * Filesystem path of the picked gallery image, cleared after each upload attempt.
	 */
	private String mCurrentPhotoPath;
	/**
	 * JPEG bytes returned by CamaraActivity in the "sendBytes" extra.
	 */
	private byte[] photoBytes;
	InputStream imageStream;
	private InputStream input;
	/**
	 * Server-side name of the last uploaded picture; "0" means none and is reset on each upload or
	 * preview failure.
	 */
	private String fileName = "0";
	private Bitmap bitmap;
	private Bitmap resized;
	private boolean isImageSelected;
	private Bitmap Updatebmp;
	private static final int ACTION_TAKE_PHOTO = 1;
	private static final int ACTION_SELECT_PICTURE = 2;
	private boolean isCamaraUse;
	private boolean isMenuAvailable;	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {	
			if(data != null)
			{
			    // The camera extra is read whatever the request or result code, before those codes
			    // are checked.
			    if (data.hasExtra("sendBytes")){			    	
			    	Bundle b = data.getExtras();
				    photoBytes = b.getByteArray("sendBytes");			    	
			    }
			}    	

	        // A cancelled or failed pick only frees the menu flag; onResume then registers the
	        // menu again.
	        if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case ACTION_TAKE_PHOTO:	        	
					handleBigCameraPhoto();				
					break;
				case ACTION_SELECT_PICTURE:					
					// The content URI is resolved to a file path, decoded, and stretched to
					// exactly 640×480 whatever its aspect ratio, then re-encoded as JPEG at
					// quality 100 into memory.
					Uri selectedImageUri = data.getData();
					mCurrentPhotoPath = getPath(selectedImageUri);
					imageAccount.setClickable(false);
					
					bitmap = Utililities.decodeFile(mCurrentPhotoPath);
					resized = Bitmap.createScaledBitmap(bitmap,640,480,true);
					
					ByteArrayOutputStream blob = new ByteArrayOutputStream();
		        	resized.compress(Bitmap.CompressFormat.JPEG, 100, blob);
					
					input = new ByteArrayInputStream(blob.toByteArray());		        	
		        	blob.flush();
					blob.close();				
					// mCurrentPhotoPath is set here, so this call always uploads the gallery
					// image.
					handleBigCameraPhoto();
					break;
				}
			}
	        else{ isMenuAvailable=true; }	        
		} catch (Exception e) {
			// Any failure in decoding or resolving shows a retry toast, hides the spinner and
			// restores the menu.
			Log.d("onActivityResult",e.toString());
			Utililities.SendToast(this, "Por favor vuelva a intentar subir la foto", Toast.LENGTH_LONG);
			pbAccountImgPreview.setVisibility(ProgressBar.INVISIBLE);
			registerForContextMenu(imageAccount);
		}
	}

	/**
	 * Reads the DATA column of the first row through an activity-managed cursor; a provider
	 * without that column throws, which onActivityResult catches.
	 */
	private String getPath(Uri uri) {

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Uploads only when a gallery path or camera bytes exist. Both are then cleared so a later
	 * result cannot resend them. The menu is registered again either way.
	 */
	private void handleBigCameraPhoto() {		
		if (mCurrentPhotoPath != null || photoBytes != null) {
			uploadPhoto();
			mCurrentPhotoPath = null;
			photoBytes=null;
		}
		registerForContextMenu(imageAccount);
	}
	
	/**
	 * Builds a multipart body with the image under "myFile" as image.jpg and posts it; the
	 * response names the stored file.
	 */
	private void uploadPhoto() { 		
		imageStream=null;
		if(photoBytes!=null)
			imageStream = new ByteArrayInputStream(photoBytes);		
			
	    pbAccountImgPreview.setVisibility(ProgressBar.VISIBLE);
	    RequestParams params = new RequestParams();
	    if(isCamaraUse)
		    params.put("myFile", imageStream,"image.jpg","image/jpeg");
		 else
		    params.put("myFile", input,"image.jpg","image/jpeg");
		
	    // The save button stays unclickable during the upload, so a save cannot send a stale
	    // imageName; onFinish restores it.
	    btnUpdateProfile.setClickable(false);
	    
	    Log.i("PhotoIntentActivity", "post");
	    try {
	        // Closing a ByteArrayInputStream has no effect, so both streams can still be read when
	        // the request body is written.
	        if (imageStream!=null)
	        	imageStream.close();
	        if (input!=null)
	        	input.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	    
	    WcfClient.postImage(getApplicationContext(), params, new JsonHttpResponseHandler(){
	  	  @Override
	  	  public void onSuccess(JSONObject response) {	  		  
	  	    Log.i("uploadPhoto" , "onSuccess: " + response.toString()); 
	  	    try {
				 // The first entry of the "files" array names the stored image; that name fetches
				 // the preview now and is sent as imageName on save.
				 fileName = response.getJSONArray("files").getJSONObject(0).getString("Name");
			     getImagePreview(fileName);
				
			} catch (JSONException e) {				
				e.printStackTrace();
				// Reset so a later save does not refer to an upload that could not be read.
				fileName = "0";
				pbAccountImgPreview.setVisibility(ProgressBar.INVISIBLE);
			}	            
	  	  }
	  	  @Override
	  	  public void onFailure(Throwable e, String response) {
	  		fileName = "0";
	        Log.i("uploadPhoto", "onFailure: " + response); 
	        pbAccountImgPreview.setVisibility(ProgressBar.INVISIBLE);
	  	  }
	  	  
	  	  // Runs after success or failure, making the button and the context menu usable again.
	  	  public void onFinish() {
			  btnUpdateProfile.setClickable(true);
			  isMenuAvailable = true;
	          Log.i("uploadPhoto", "onFinish");              
	      }
	  });
	}	
	
	/**
	 * The preview is fetched by the server-side name; data that cannot be decoded gives a null
	 * bitmap, which clears the shown image.
	 */
	private void getImagePreview(String imageName) {
	    WcfClient.getImageByName(imageName, new BinaryHttpResponseHandler() {
	    
	    @Override

    	public void onSuccess(byte[] fileData) {
			try {		    	
				
				Log.i("getImagePreview", "onSuccess");              
				// Looks the view up again rather than using imageAccount; both refer to the same
				// id.
				imgAccountPicture = (ImageView) findViewById(R.id.imageAccount);
				Updatebmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
				imgAccountPicture.setImageBitmap(Updatebmp);	
				
				isImageSelected = false;
				
			} catch (Exception ex) {
				 Utililities.handleError(Account.this, "getImagePreview", ex, getResources().getString(R.string.ImgError));
			}
		}


		public void onFailure(Throwable e, String response) {
		    Log.i("getImagePreview", "onFailure: " + response); 
		    // Reset so the next save sends no image name.
		    fileName = "0";
		    Utililities.handleError(Account.this, "getImagePreview", e, getResources().getString(R.string.ImgError));
		}
		
		// Runs after either outcome: it hides the spinner, re-enables the save button and restores
		// the picture menu.
		public void onFinish() {
		     pbAccountImgPreview.setVisibility(ProgressBar.INVISIBLE);
		     btnUpdateProfile.setClickable(true);
		     isMenuAvailable = true;	
		     registerForContextMenu(imageAccount);
			 Log.i("getImagePreview", "onFinish");
		     Log.i("PhotoIntentActivity", "onFinish");              
		}
	  });
	}
	
	/**
	 * An empty URL skips the request. A failed download leaves the current image in place; data
	 * that cannot be decoded clears it.
	 */
	private void GetClientPicture(String urlImage){
		if(!urlImage.isEmpty()){

			// Unlike getImagePreview, this takes a full URL rather than a server file name.
			WcfClient.getImage(urlImage, new BinaryHttpResponseHandler(){
	        	@Override
	        	public void onSuccess(byte[] fileData) {	
	        		try{
		        		ImageView imgClient = (ImageView)findViewById(R.id.imageAccount);
		        		Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);			        		
		        		imgClient.setImageBitmap(bmp);
	        		}catch(Exception e){}
	        	}
				
	              public void onFailure(Throwable e, String response) {}
	         });
		}
	}
}
