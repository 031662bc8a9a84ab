/*
 * Runs the screen where a user cancels a trip whose ID arrives as the int extra "tripID". The user
 * picks a reason from a radio group, and the radio4 option needs typed text. A POST to
 * /CancelClientTrip then sends the trip ID, the reason and a forced flag. The server status
 * decides the outcome: success clears the stored trip and returns RESULT_OK, some validation
 * messages mark the trip finished or ask to confirm a forced retry, and an expired session runs a
 * re-login that repeats the cancel. While a request runs, the cancel button is disabled and a
 * progress bar is shown, and outcomes that keep the screen open restore both.
 */
package assist.taxiguardianpro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.android.utils.Utililities.Status;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * btnCancelTaxi and pbCancelTrip are shared by the click handler and the HTTP callbacks, which
 * re-enable the button and hide the bar on paths that keep the screen open. tripID is set once in
 * onCreate and reused on every retry.
 */
public class CancelTrip extends ActionBarActivity {
	ProgressBar pbCancelTrip;
	RelativeLayout btnCancelTaxi;
	private int tripID;
	UserInfo userInfo;
	ApplicationState appState;
	String TAG = "Cancel Trip";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup after super runs inside the try, so any exception is reported through
        // handleError. Setup then stops at that point, and later views may be left without
        // listeners.
        super.onCreate(savedInstanceState);	
        try {    	        	    	
        	userInfo = UserInfo.getInstance(getApplicationContext());
            appState = (ApplicationState) getApplicationContext();
        	
            // Set View to cancel_trip.xml
            setContentView(R.layout.cancel_trip);
            
            // Custom Action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);	
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
			TextView title = (TextView) findViewById(R.id.txtTitleOption);
			if (title!=null) title.setText(getResources().getString(R.string.cancel_trip_upp));
            
            // Get Data Trip Extra
            tripID = getIntent().getExtras().getInt("tripID");
			
			// Listening to back button
			ImageView btnBack = (ImageView) findViewById(R.id.back_to_main);
			if (btnBack!=null){
			btnBack.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {			
    				finish();
    			}
    		});
			}
			
            // These lookups must happen before InitializeCancelTrip, because its click handler and
            // the HTTP callbacks use both fields.
            btnCancelTaxi = (RelativeLayout) findViewById(R.id.btnCancelOptionTrip);
            pbCancelTrip = (ProgressBar) findViewById(R.id.pbCancelTrip);
    	          
            // Hide keyboard
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        	
            // Initialize button functions        
            InitializeCancelTrip();
         
        } catch (Exception e) {
        	Utililities.handleError(getApplicationContext(),"CancelTrip.onCreate",e,getResources().getString(R.string.GenericError));
		}
	}
	
	/** Resume the Current Activity */
	@Override
	protected void onResume() {
		try {
			Log.i("CancelTrip", "onResume");
			super.onResume();
			// If the application state reports closing, this screen finishes as soon as it comes
			// back to the foreground.
			if (appState.isClosing()){
				Log.i("CancelTrip", "onResume.finish");
				finish();
			}
		} catch (Exception e) {
			Utililities.handleError(getApplicationContext(),"CancelTrip.onResume",e,getResources().getString(R.string.GenericError));
		}
	}	
	
	/** Called when Activity pauses */
	@Override
	protected void onPause(){
		super.onPause();
		Log.i("Account", "onPause");
		// Setting this flag on pause lets CheckTripStateService post status-bar notifications,
		// since it only shows them while the flag is true.
		appState.setNotificatioVisible(true);
	}

	private void InitializeCancelTrip(){	
		
		// Ties the reason text field to radio4: it is editable only while radio4 is checked, and
		// choosing any other option clears it so old text is not kept.
		RadioGroup rb = (RadioGroup) findViewById(R.id.radioOption);
    	rb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	        public void onCheckedChanged(RadioGroup group, int checkedId) {	        	
	        	EditText txtReason = (EditText) findViewById(R.id.txtCancelReason);
	            // Compares the ID of the radio4 view with the checked ID, which amounts to
	            // comparing against R.id.radio4.
	            if (findViewById(R.id.radio4).getId() == checkedId) {	            	
	            	txtReason.setEnabled(true);
	            } else {
	            	txtReason.setText("");
		            txtReason.setEnabled(false);
	            }
	        }
    	});
    	
    	
    	RelativeLayout btnNoCancelTaxi = (RelativeLayout) findViewById(R.id.btnNoCancelTaxi);
    	if (btnNoCancelTaxi!=null){
			// clicking on don't cancel
    		btnNoCancelTaxi.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {			
    				// Returns RESULT_CANCELED with an empty intent, so the caller can tell that no
    				// cancel was sent.
    				Intent returnIntent = new Intent();
    				setResult(RESULT_CANCELED, returnIntent);
    				finish();
    			}
    		}); 
    	}
    	
    	if (btnCancelTaxi!=null){
    		// clicking on cancel
	    	btnCancelTaxi.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {			
	            		// The button is disabled before validation to block repeated taps, so
	            		// every early return below must re-enable it and hide the progress bar.
	            		btnCancelTaxi.setEnabled(false);
	            		pbCancelTrip.setVisibility(View.VISIBLE);
	            		
	            		RadioGroup rb = (RadioGroup) findViewById(R.id.radioOption);
	            		// getCheckedRadioButtonId returns -1 when no option is checked.
	            		// findViewById(-1) then gives null, which the next check catches.
	            		RadioButton radiobutton = (RadioButton) findViewById(rb.getCheckedRadioButtonId());
	            		
	            		// Validate if option selected
	            		if (radiobutton==null){	
	            			Utililities.SendToast(CancelTrip.this, getResources().getString(R.string.must_select_option), Toast.LENGTH_SHORT);
	            			btnCancelTaxi.setEnabled(true);
	                		pbCancelTrip.setVisibility(View.INVISIBLE);
	            			return;
	            		}
	            		String cancelMessage;
	            		// Validate if move to cancel reason is OTHER
	            		if (radiobutton.getId() == findViewById(R.id.radio4).getId()) {	            	
	            			EditText txtCancel = (EditText) findViewById(R.id.txtCancelReason);
	            			cancelMessage = txtCancel.getText().toString(); 
	            			
	            			// Validate if the reason doesnt have text
	            			if (cancelMessage.isEmpty()){
	            				Utililities.SendToast(CancelTrip.this, getResources().getString(R.string.must_enter_cancel_reason), Toast.LENGTH_SHORT);
	            				btnCancelTaxi.setEnabled(true);
	                    		pbCancelTrip.setVisibility(View.INVISIBLE);
	                    		return;
	            			} 
	            		}else{
	            			// For every other option, the button's own label text is sent as the
	            			// reason.
	            			cancelMessage = radiobutton.getText().toString();
	            			
	            		}
	            		
	            		try {
	            			// Cancel current trip	            		
	            			CancelClientTrip(Utililities.RemoveAccents(cancelMessage),0);
						} catch (JSONException e) {
							// A JSONException here is only printed, and the button stays disabled
							// with the progress bar showing.
							e.printStackTrace();	
						}		
	            	}
	     	});
    	}  	
    }

	/** 
	 * Function to Cancel Trip after taxi is called
	 * */
	private void CancelClientTrip(final String reason, final int forced) throws JSONException {
	     			
		// The body looks like {"tripID": 57, "cancelReason": "...", "forced": 0}. forced is 1 only
		// after the user confirms in the dialog below.
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("tripID", tripID);
		jsonParams.put("cancelReason", reason);
		jsonParams.put("forced", forced);
		
		// Make Http call to cancel the trip
		WcfClient.post(getApplicationContext(), "/CancelClientTrip", jsonParams, userInfo, new JsonHttpResponseHandler() {
			@Override
            public void onSuccess(JSONObject json) {
				try {
					// Validate the RC and do the action
					int status = json.getJSONObject("status").getInt("status");
					// On success, trip polling is stopped, the stored trip is reset to ID 0 with
					// state 0, and the app state is cleared before returning RESULT_OK.
					if (status == Status.OK.GetID()) {						
						// Stop trip refresh	
						Utililities.StopGetTripService(getApplicationContext());
						// delete from users data   
 		                Utililities.storeCurrentTrip(getApplicationContext(),0,0);
 		                appState.setCurrentTripStateID(0);
						Utililities.SendToast(CancelTrip.this, getResources().getString(R.string.canceled_trip),Toast.LENGTH_SHORT);
						Intent data = new Intent();
						setResult(RESULT_OK, data);
						finish();
					} else if(status == Status.ValidationError.GetID()){
						// The branches below compare the server's errorMessage with localized
						// string resources, ignoring case. Any message that differs in wording
						// falls through to the generic error branch.
						final String cancelMessage = json.getJSONObject("status").getString("errorMessage");		
						// Set trip state to finished and route to account details
						if (cancelMessage.equalsIgnoreCase(getResources().getString(R.string.MsgFinishedTrip))){
							Log.i(TAG, "TripStatus Finished");
							// State 4 is the same value the trip-state service treats as a
							// finished trip. Returning RESULT_OK lets the caller move on from the
							// active trip.
							appState.setCurrentTripStateID(4);
							//Set result and disable trip tracking
							Utililities.handleError(getApplicationContext(),"CancelTrip",cancelMessage,getResources().getString(R.string.MsgFinishedTrip));
							Intent data = new Intent();
							setResult(RESULT_OK, data);
							finish();
						}
						// ask user to confirm cancelling the assigned, held or external trip
						else if (cancelMessage.equalsIgnoreCase(getResources().getString(R.string.MsgAssignedToExternalTrip))
                			|| cancelMessage.equalsIgnoreCase(getResources().getString(R.string.MsgHoldingTrip))
                			|| cancelMessage.equalsIgnoreCase(getResources().getString(R.string.MsgAssignedTrip)))
						{
							Log.i(TAG, "TripStatus AssignedToExternal");
							// The prompt is the server message followed by the "sure to cancel"
							// text. setCancelable(false) forces the user to pick yes or no.
							AlertDialog.Builder builder = new AlertDialog.Builder(CancelTrip.this);
							builder.setTitle(R.string.app_name)
								.setMessage(cancelMessage + getResources().getString(R.string.sure_to_cancel))
								.setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.yes_upp),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {										
												// Reintent Cancel
												try {
													// Resends the same reason with forced = 1. The
													// button stays disabled because the success path
													// finishes the screen.
													CancelClientTrip(reason,1);
												} catch (JSONException e) {
													e.printStackTrace();
												}									
		                					}
		                				})
		                			.setNegativeButton(getResources().getString(R.string.no_upp),
		                				new DialogInterface.OnClickListener() {
		                					public void onClick(DialogInterface dialog, int id) {
		                						// move to previous step or detail depending on state
		                						if (cancelMessage.equalsIgnoreCase(getResources().getString(R.string.MsgAssignedToExternalTrip))){
		                							appState.setCurrentTripStateID(8);
		                						}else if (cancelMessage.equalsIgnoreCase(getResources().getString(R.string.MsgHoldingTrip))){
		                							appState.setCurrentTripStateID(2);
		                						}
		                						else{
		                							appState.setCurrentTripStateID(1);
		                						}                						
		                						Intent data = new Intent();
		                						setResult(RESULT_CANCELED, data);
		                						finish();
		                					}
		                				});
								AlertDialog alert = builder.create();
								alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
           			                @Override
		                    	    public void onCancel(DialogInterface dialog) {
		                           }
		                       });
								alert.show();
                		}   		                
						else {
							// Any other validation message is reported and the button is restored,
							// so the user can try again.
							Utililities.handleError(getApplicationContext(),"CancelTrip",cancelMessage,getResources().getString(R.string.ErrorCancelTrip));
							btnCancelTaxi.setEnabled(true);
							pbCancelTrip.setVisibility(View.INVISIBLE);
						}
	                } else {
	                	if (status == Status.SessionExpired.GetID()){            	
		                	// Re-login runs in place of the error report below. On success it
		                	// retries the cancel with forced = 0.
		                	ReintentLogin(reason);
	                	}	                
	                	// After a session expiry no error is reported; the button is enabled
	                	// again while the retry runs in the background.
	                	else
	                		Utililities.handleError(getApplicationContext(),"CancelTrip",json.getJSONObject("status").getString("errorMessage"),getResources().getString(R.string.ErrorCancelTrip));
	                	btnCancelTaxi.setEnabled(true);
                		pbCancelTrip.setVisibility(View.INVISIBLE);
	                }	
				} catch (JSONException e) {
					// A reply missing the expected keys is reported as a cancel error, and the
					// button is restored.
					Utililities.handleError(getApplicationContext(),"CancelTrip",e,getResources().getString(R.string.ErrorCancelTrip));
					btnCancelTaxi.setEnabled(true);
            		pbCancelTrip.setVisibility(View.INVISIBLE);
				}            
            }           
			@Override
            public void onFailure(Throwable e, String response) {
				// show error message
            	Utililities.handleError(getApplicationContext(),"CancelTrip",e,getResources().getString(R.string.ErrorCancelTrip));
        		btnCancelTaxi.setEnabled(true);
        		pbCancelTrip.setVisibility(View.INVISIBLE);
            }
			@Override
			public void onFinish() {}
		});		
	}
	
    /**
	 * Function that reintents login and if ok it does previous action.
	 * */
	private void ReintentLogin(final String reason) {	
		try {
			// Re-login is tried only when a session ID is stored. Otherwise the user is logged out
			// at once.
			if (userInfo.getSessionID()!=null){
				
				JSONObject jsonParams = new JSONObject();
				// Stored login credentials and the push registration ID are sent so the server can
				// open a new session.
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
				
				Log.i("CancelTrip", "SessionExpiredValidationClient");
				
				// Make Http call to do login again
				WcfClient.post(getApplicationContext(), "/SessionExpiredValidationClient", jsonParams, userInfo, new JsonHttpResponseHandler() {
					@Override
		            public void onSuccess(JSONObject json) {
						try {
							// Validate the RC and do the action
							int status = json.getJSONObject("status").getInt("status");
							// OK refreshes the stored user info, parameters and server list before
							// retrying. SessionAlive retries straight away. Any other status logs
							// the user out.
							if (status == Status.OK.GetID()) {
								// Store User info in Shared Preferences
				    			UserInfo.getInstance(getApplicationContext());
								UserInfo.fillUserInfo(getApplicationContext(), json);
								// Store parameters in Shared Preferences
								Parameter.getInstance(getApplicationContext());
								Parameter.fillParameters(getApplicationContext(), json.getJSONArray("parameters"));
								// Store Hosts in Shared Preferences
								Server.getInstance(getApplicationContext());
								Server.fillServers(getApplicationContext(), json.getJSONArray("servers"));								
								
								// Reintent Cancel
								CancelClientTrip(reason,0);
							} else if(status == Status.SessionAlive.GetID()){
	                			// Reintent Cancel
	                			CancelClientTrip(reason,0);
	                		}else{
								// Logout
								Utililities.Logout(getApplicationContext(), getApplicationContext(),true,false);
							}
						} catch (JSONException e) {
							// A malformed re-login reply is only reported. The cancel is not
							// retried, and the user stays logged in.
							Utililities.handleError(CancelTrip.this,"SessionExpiredValidationClient",e.getMessage(),getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
						}	
		            }           
					@Override
		            public void onFailure(Throwable e, String response) {
						// Logout
						try {
							// If the re-login request itself fails, the user is logged out.
							Utililities.Logout(CancelTrip.this, getApplicationContext(),true,false);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}				
		            }
				});	
			} else{
				Utililities.Logout(this, getApplicationContext(),true,false);
			}
		} catch (JSONException e) {
			Utililities.handleError(this,"SessionExpiredValidation",e,getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
		}
	}
}
