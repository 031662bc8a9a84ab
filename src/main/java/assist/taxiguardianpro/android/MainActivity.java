/*
 * Runs the main screen of a taxi-request client: a map with a centre pin, a side drawer, and
 * buttons to request a taxi now or book one for later. onCreate builds the drawer and map, binds
 * the buttons, and checks the session again using the stored login. onResume starts a repeating
 * handler loop (rnaDoActions) that shows queued database messages and reacts to the stored current
 * trip's state; onPause and onStop stop it. Positions come from a local broadcast and from camera
 * moves, and both are reverse-geocoded through LocationUtils. The buttons, the loop and the server
 * callbacks all read and write currentLocation, the trip stored through
 * Utililities.storeCurrentTrip, and the flags in appState.
 */
package assist.taxiguardianpro.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.database.DatabaseHelper;
import assist.taxiguardianpro.database.MessageModel;
import assist.taxiguardianpro.database.TripModel;
import assist.taxiguardianpro.restclient.WcfClient;
import assist.taxiguardianpro.statusbarnotification.StatusBarNotification;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the support-library ActionBarActivity, so getSupportActionBar and
 * getSupportFragmentManager are available for the drawer toggle, the custom title bar and the map
 * fragment.
 */
public class MainActivity extends ActionBarActivity  {

	private DrawerLayout mDrawerLayout; 
	private ActionBarDrawerToggle mDrawerToggle; 
	private CharSequence mTitle; 
	private CharSequence mDrawerTitle; 
	ImageView btnGeoLoc;
	private ApplicationState appState;
	TextView txtUser;
	TextView  txtEmail;
	private Handler hndDoActions;
	private Runnable rnaDoActions;
	private LocationManager locationManager;
	private LocalBroadcastManager lbm; 
	private Parameter parameter;
	private UserInfo userInfo;
	int currentTripID = 0;
	private ImageView imgScheduledTrip;
	ProgressBar pbGetTaxi;
	ProgressBar pbScreen;
	int countClick = 0;
	/**
	 * Set while a showTripDialog message is open. The alerts loop skips GetFromDB while it is
	 * true, so queued messages appear one at a time.
	 */
	boolean isPopUpOpen = false;
	/**
	 * Stops the enjoy-trip dialog for stored state 3 from reappearing on every loop tick. It is
	 * set when that dialog is shown and cleared when state 4 opens the rating screen.
	 */
	boolean showPopUpStartTrip = false;
	boolean outOfZone = false;
	String currentStartDir;
		
	private String currentAddress;
	private String fullAddress;
	/**
	 * The position a trip request uses. It is set by location broadcasts, by camera moves and by
	 * SetOwnMarker's fallbacks. It becomes null when the camera centre falls outside the available
	 * cities, and the taxi button then only shows the invalid-address toast.
	 */
	private Location currentLocation;
	
	private Marker marker;
	private GoogleMap map;
	
	ImageView imgUser;
	
	Dialog mDialog; 
	
	View mView;
	
	/**
	 * The comma-separated city list from Parameter, split once in onCreate. Entries are not
	 * trimmed, so with "CityA, CityB" the second entry is " CityB".
	 */
	String[] availableCities;
	
	/**
	 * The last city matched in ValidateAvailableCities, passed to RequestTaxi or ScheduledTrip. It
	 * starts empty and is not cleared when a later check fails, so it can still hold a city from
	 * an earlier centre.
	 */
	String citySelected = "";	
	
	RelativeLayout btnTaxi;

	/**
	 * Guards the state-8 lookup so that only one request and one dialog are open at a time. It is
	 * cleared by either dialog button, by a failed lookup or by onResume.
	 */
	private boolean popUpOpen_1;
	private boolean popUpOpen_2;
	/**
	 * A copy of the stored trip id, refreshed on each onResume. The state-8 branch of the alerts
	 * loop uses this copy instead of reading storage again.
	 */
	private int tripID = 0;
	
	double currentLat;
	double currentLng;
	
	/**
	 * Order matters here. The drawer and map are built and the buttons bound before the session
	 * check, so the screen works while the request is in flight. A user without a session ID is
	 * logged out at once. Any exception during setup, including a JSON error reading the stored
	 * login, goes to handleError with the generic message.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		try{
			setContentView(R.layout.activity_main);
			appState = (ApplicationState) getApplicationContext();
			userInfo = UserInfo.getInstance(getApplicationContext());
			parameter = Parameter.getInstance(getApplicationContext());
			lbm = LocalBroadcastManager.getInstance(getApplicationContext());
			LoadActionBarAndDrawer();
			
			// Seeds the stored location from the device's last cached fix when none is stored.
			// getLastKnownLocation falls back to the city location, so LoadMap has a point to
			// centre on unless that is null too.
			if(userInfo.getCurrentLocation() == null)
				userInfo.setCurrentLocation(getLastKnownLocation());

			LoadMap();
			InitializeMainActivity();	
			// ValidateAvailableCities reads this array from the camera-change callbacks.
			availableCities = parameter.getAvailableCities().split(",");
			
			if(userInfo.hasSessionID())
			{				
				// Rebuilds the login request from stored credentials and the push registration id,
				// so the server can renew the session without the user typing anything.
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
				
				Log.i("MainActivity", "SessionExpiredValidationClient");
				WcfClient.post(getApplicationContext(), "/SessionExpiredValidationClient", jsonParams, userInfo, new JsonHttpResponseHandler(){

	                @Override 
	                public void onSuccess(JSONObject timeline) {
	                	Log.i("MainActivity", "SessionExpiredValidationClient.onSuccess");
	        			try {
	        				// Status OK means a fresh login: user info, parameters and servers are
	        				// replaced, and InitializeMainActivity runs again to show the new
	        				// name, email and picture. SessionAlive only marks the app as logged
	        				// in. Any other status, or a reply missing these keys, goes to
	        				// handleError with the close-session message.
	        				int status = timeline.getJSONObject("status").getInt("status");
	        				if(status == Utililities.Status.OK.GetID()){					
								UserInfo.fillUserInfo(getApplicationContext(), timeline);									
								Parameter.fillParameters(getApplicationContext(), timeline.getJSONArray("parameters"));									
								Server.fillServers(getApplicationContext(), timeline.getJSONArray("servers"));									
								appState.setLogged(true);
								InitializeMainActivity();
							}				        				
				        	else if(status == Utililities.Status.SessionAlive.GetID())
				        		appState.setLogged(true);
							else
								Utililities.handleError(MainActivity.this, "SessionExpiredValidationClient", timeline.getJSONObject("status").getString("errorMessage").toString(), getResources().getString(R.string.ErrorCloseSesion));
	        			}
	        			catch (JSONException e) {
	        				Utililities.handleError(MainActivity.this, "SessionExpiredValidationClient", e.getMessage(), getResources().getString(R.string.ErrorCloseSesion));
	        			}									
	                }				                
		            // A network failure on the session check logs the user out instead of carrying
		            // on with the stored session.
		            public void onFailure(Throwable e, String response) {	            	
		            	Log.i("MainActivity", "SessionExpiredValidationClient.onFailure");
		            	try {
			            	Utililities.Logout(MainActivity.this, getApplicationContext(), true, true);
						}catch (JSONException e1) {e1.printStackTrace();}
		            }				        				             
				});
			}
			else
				Utililities.Logout(MainActivity.this, getApplicationContext(), true, true);			
		}
		catch(Exception e){
			Utililities.handleError(MainActivity.this,"MainActivity.onCreate", e, getResources().getString(R.string.GenericError));
		}				
	}
	

	
	/**
	 * Registers for location broadcasts with this action. onStop unregisters, so the map and
	 * stored location only follow the device between onStart and onStop.
	 */
	public void onStart() {
		super.onStart();	
		IntentFilter filter = new IntentFilter("assist.taxiguardianpro.android.currentlocationservice");       
        lbm.registerReceiver(UpdateLocation, filter);     
    }
	
	/**
	 * Saves UserInfo and Parameter so that values filled from server replies, including the stored
	 * location, outlast this screen. The loop is stopped here too, because onPause only stops it
	 * when logged in.
	 */
	@Override
	public void onStop() {
		super.onStop();
		StopTimers();
		try {
			UserInfo.saveInstance(getApplicationContext());
			Parameter.saveInstance(getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		lbm.unregisterReceiver(UpdateLocation);
	}
	
	/**
	 * Stops the alerts loop and lets status-bar notifications show while the screen is hidden.
	 * This is skipped when not logged in; onResume only starts the loop for a logged-in user.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(appState.isLogged()){
			StopTimers();
			appState.setNotificatioVisible(true);
		}				
	}
	
	/**
	 * Clears the state-8 guards and re-enables the scheduled-trip icon, which its own click
	 * handler disables. If closing was requested, the activity finishes. Otherwise, for a
	 * logged-in user, it restarts the loop, refreshes the scheduled-trip icon, reloads tripID,
	 * clears notifications, checks push registration again and resets the request controls.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		popUpOpen_1 = false;
		popUpOpen_2 = false;
		imgScheduledTrip.setEnabled(true);
		imgScheduledTrip.setClickable(true);
		if(appState.isClosing()){
			Log.i("MainActivity", "onResume.finish");
			finish();	
		}			
		else if(appState.isLogged())
        {
        	StartTimers();
        	try {
				getScheduledTrip();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        	try {
				// Loading tripID here means the state-8 lookup in the loop targets the trip stored
				// at resume time, even if storage changes before that lookup runs.
				tripID = Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			appState.setNotificatioVisible(false);
			statusBarNotification = new StatusBarNotification();
			statusBarNotification.clearAllNotification(getApplicationContext());		
						
			// Check device for Play Services APK. Register if needed.
			if (Utililities.checkPlayServices(getApplicationContext(), MainActivity.this))	
				Utililities.RegistrationIDHandShake(getApplicationContext(), userInfo.getSessionID());
			else			
				Utililities.SendToast(MainActivity.this, "No valid Google Play Services APK found.", Toast.LENGTH_SHORT);
			
			checkOldVersion();
			try {
				// With state 2 stored and the travelling flag set, the taxi button's listener is
				// removed and a single delayed GetTrip check is scheduled. The button is bound
				// again only when that check calls InitializeButtons.
				if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 2 && Utililities.isTraveling(getApplicationContext()))
				{
					btnTaxi.setOnClickListener(null);
					InitializeRunnable();
				}
				// A stored state 5 stops the GetTrip service and shows the request-new dialog.
				// Pressing OK stores trip id 0 with state 0, so the dialog does not come back on
				// the next resume.
				if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 5)
				{
					Utililities.StopGetTripService(getApplicationContext());	
					AlertDialog  newDialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(getResources().getString(R.string.trip_canceled_request_new))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                               Utililities.storeCurrentTrip(getApplicationContext(), 0, 0);
                               appState.setCurrentTripStateID(0);
                               arg0.cancel();
                        }
           }).create(); 
           newDialog.show();    
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}					
			// Puts the request controls back to their idle state, in case an earlier request left
			// the button disabled and the spinner visible.
			btnTaxi.setEnabled(true);
			pbGetTaxi.setVisibility(ProgressBar.INVISIBLE);
			pbScreen.setVisibility(ProgressBar.INVISIBLE);	
        }					
	}
	
	/**
	 * Schedules a single check, not a repeating one, after parameter.getTimeToSearchTaxi
	 * milliseconds. It asks /GetTrip about the stored trip and copies states 2, 3, 4 and 5 into
	 * appState, binding the buttons again each time. State 4 also sends the arrival message and
	 * opens the rating screen; state 5 clears the stored trip. If the stored state is no longer 2
	 * when the check runs, it only binds the buttons.
	 */
	private void InitializeRunnable() {
		// Uses a fresh Handler on the calling thread's looper, the main thread when called from
		// onResume. StopTimers only removes rnaDoActions, so this posted check still runs after
		// onPause.
		Handler hnd = new Handler();
		Runnable rna = new Runnable() {
			@Override
			public void run() {
				if (appState.isLogged())
		         {			        					        	
					try {		        		
		        		if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 2 )
		        		{	
		        			RequestParams params = new RequestParams();
		 					params.put("TripID", String.valueOf(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID")) );
		 					WcfClient.get(getApplicationContext(), "/GetTrip", params, userInfo, new JsonHttpResponseHandler() {
		 		                @Override
		 		                public void onSuccess (JSONObject result) {
		 		                	try {
		 								int status = result.getJSONObject("status").getInt("status");
		 								
		 								if(status == Utililities.Status.OK.GetID()) {
		 									if (result.getInt("tripStateID") == 2) 
		 									{		 										
		 										appState.setCurrentTripStateID(result.getInt("tripStateID"));
		 										InitializeButtons();
		 									}
		 									
		 									if (result.getInt("tripStateID") == 3) 
		 									{		 										
		 										appState.setCurrentTripStateID(result.getInt("tripStateID"));
		 										InitializeButtons();		 										
		 									}
		 									
		 									if (result.getInt("tripStateID") == 4) 
		 									{		 										
		 										appState.setCurrentTripStateID(result.getInt("tripStateID"));
		 										InitializeButtons();
		 										// isNotificationOn limits the contact message to one
		 										// send; it is switched off right after the message
		 										// goes out, and the stored start address is cleared
		 										// with it.
		 										if(appState.isNotificationOn())
		 										{			 											
		 								        	// Joins three resource strings around the contact
		 								        	// name and the user's first name. With contact name
		 								        	// C and first name F the text is arrived_text_1 +
		 								        	// "C, F" + arrived_text_2 + arrived_text_3.
		 								        	String message = getResources().getString(R.string.arrived_text_1) + userInfo.getContactName() + 
		 								        			", " + userInfo.getFirstName() + getResources().getString(R.string.arrived_text_2) + 
		 								        			getResources().getString(R.string.arrived_text_3);	
		 											try { 
		 				 								Utililities.SendMessagesToContact(MainActivity.this, getApplicationContext(), userInfo.getContactNumber(), message, userInfo);
		 				 							} catch (JSONException e) {
		 				 								e.printStackTrace();
		 				 							}	
		 											appState.setStartDir("");
		 											appState.setNotificationOn(false);		 											
		 										}										
		 										showPopUpStartTrip = false;
		 										Intent i = new Intent(MainActivity.this, CalificationTrip.class);
		 										i.putExtra("tripID", Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID"));
		 										MainActivity.this.startActivity(i);    										 		 										
		 										Utililities.storeTraveling(getApplicationContext(), false); 	
		 									}	
		 									
		 									if (result.getInt("tripStateID") == 5) 
		 									{		 										
		 										Utililities.StopGetTripService(getApplicationContext());
		 										Utililities.storeCurrentTrip(getApplicationContext(), 0, 0);
		 				                        appState.setCurrentTripStateID(0);
		 				                        Utililities.storeTraveling(getApplicationContext(), false);

		 	                                	new AlertDialog.Builder(MainActivity.this)
		 			                                	  		.setTitle(R.string.app_name)
		 			                                	  		.setMessage(getResources().getString(R.string.trip_canceled_request_new))
		 			                                	  		.setPositiveButton(android.R.string.ok, null)
		 			                                	  		.create()
		 			                                	  		.show();
		 				                        InitializeButtons();
		 									}
		 								}
		 								else if(status == Utililities.Status.SessionExpired.GetID()) {
		 									// A session-expired reply logs out. Other statuses,
		 									// network failures and parse errors are dropped
		 									// without a message, and in those cases
		 									// InitializeButtons is not called.
		 									Utililities.Logout(getApplicationContext(), getApplicationContext(), true, true);
		 								}			
		 							}					
		 		                	catch (Exception e) {
		 		                	}
		 		                }
		 		               
		 		                @Override 
		 		                public void onFailure(Throwable e, String response) {
		 		                }
		 		                
		 		                @Override 
		 		                public void onFinish() {	
		 		                }
		 		            });	
		        		}else InitializeButtons();
		        	} catch (JSONException e) {
						e.printStackTrace();
		        		}
		        } 			
			} 
		};
				
		hnd.postDelayed(rna, parameter.getTimeToSearchTaxi());
	}
	
	/**
	 * Clears the closing flag so that a later launch is not finished at once by onResume. When the
	 * user is no longer logged in, the location service and its notification are stopped. A
	 * logged-in user keeps them running after this screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		try{
			Log.i("MainActivity", "onDestroy"); 
			super.onDestroy();
			appState.setClosing(false);
			if(!appState.isLogged())
			{
				Utililities.StopLocationService(this);
				statusBarNotification = new StatusBarNotification();
				statusBarNotification.clearNotificationService(getApplicationContext());
			}		
		}	        
		catch(Exception e){
			Utililities.handleError(MainActivity.this,"MainActivity.onDestroy", e, getResources().getString(R.string.GenericError));
		}	
	}
	
	/**
	 * May run twice, from onCreate and again after the session check succeeds. Each run rebinds
	 * every button listener; the alerts runnable is built once, so a running loop stays the one
	 * StopTimers removes.
	 */
	private void InitializeMainActivity()
	{
		InitializeButtons();
		
		Utililities.EnableGcmBroadcastReceiver(getApplicationContext(), true);
		
		txtUser = (TextView) findViewById(R.id.txtUser);
        txtUser.setText(userInfo.getFirstName() + " " + userInfo.getLastName() );
        
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtEmail.setText(userInfo.getEmail() );
        
        // The user id is appended directly to the public profile-picture URL, followed by
        // "&thumb=1". With base B and user id 42 the request goes to B + "42&thumb=1".
        GetClientPicture(parameter.getPublicURLUserProfilePicture() + userInfo.getUserID() + "&thumb=1");
        
		//====== Handler/Runnable for Get DB Information(Alerts) 
		if (rnaDoActions != null) return;
		hndDoActions = new Handler();
		// The loop body. On each tick, if logged in, it shows the next queued message unless one
		// is already open, then acts on the stored trip state, then posts itself again after
		// getIntervalShowAlerts milliseconds. A tick that finds the user logged out does not post
		// again, so the loop stays stopped until StartTimers runs.
		rnaDoActions = new Runnable() {
			@Override
			public void run() {
				if (appState.isLogged())
			         {
			        	if(!isPopUpOpen) 
			        		GetFromDB();
			        	
			        	try {		        		
			        		// State 2: each tick asks /GetTripClient about the trip. An OK reply
			        		// saves the taxi details to the local database, opens TaxiWay with the
			        		// trip's coordinates, starts the GetTrip service and stores the
			        		// returned id and state. Once the stored state is no longer 2, later
			        		// ticks stop polling here and fall to the branches below.
			        		if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 2 )
			        		{
			        			RequestParams params = new RequestParams();
			 					params.put("TripID", String.valueOf(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID")) );
			 					WcfClient.get(getApplicationContext(), "/GetTripClient", params, userInfo, new JsonHttpResponseHandler() {
			 		                @Override
			 		                public void onSuccess (JSONObject result) {
			 		                	try {
			 								int status = result.getJSONObject("status").getInt("status");
			 								
			 								if(status == Utililities.Status.OK.GetID()) {	
			 									DatabaseHelper db = new DatabaseHelper(getApplicationContext());
			 									TripModel tm = new TripModel();
			 									tm.setTripID(result.getInt("tripID"));
			 									tm.setTaxiName(result.getString("taxiName"));
			 									tm.setTaxiCar(result.getString("taxiCar"));
			 									// The taxi coordinates are narrowed to float for
			 									// TripModel. A float keeps about seven significant
			 									// digits, so -34.603722 is stored as roughly
			 									// -34.60372.
			 									tm.setTaxilat((float)result.getDouble("taxiLat"));
			 									tm.setTaxilng((float)result.getDouble("taxiLng"));
			 									tm.setTripStateID(result.getInt("tripStateID"));
			 									db.addTrip(tm);
			 									
				        						Intent i = new Intent(MainActivity.this, TaxiWay.class);
				        						i.putExtra("tripID", result.getInt("tripID"));
				        						i.putExtra("lat", result.getDouble("lat"));
				        						i.putExtra("lng", result.getDouble("lng"));
				        						MainActivity.this.startActivity(i);
				        						
				        						// Travelling is cleared and the trip service started
				        						// before the new trip id and state are stored.
				        						// InitializeButtons then binds the buttons again; the taxi
				        						// button reads that stored state when it is pressed.
				        						Utililities.storeTraveling(getApplicationContext(), false);		                            			
				        			            Utililities.StartGetTripService(getApplicationContext());
				                    			Utililities.storeCurrentTrip(getApplicationContext(), result.getInt("tripID"), result.getInt("tripStateID"));
				                    			InitializeButtons();			 									
			 								}
			 								else if(status == Utililities.Status.SessionExpired.GetID()) {
			 									Utililities.Logout(getApplicationContext(), getApplicationContext(), true, true);
			 								}			
			 							}					
			 		                	catch (Exception e) {	
			 		                	}
			 		                }		
			 		                @Override 
			 		                public void onFailure(Throwable e, String response) {	
			 		                }
			 		                @Override 
			 		                public void onFinish() {	
			 		                }
			 		            });	
			        		}	
			        		
			        		// State 3 marks the user as travelling and shows the enjoy-trip dialog
			        		// once. The guard flag stays set until state 4 clears it, so later
			        		// state-3 ticks do nothing here.
			        		if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 3 && !showPopUpStartTrip)
		                    {
		                    	showPopUpStartTrip = true;
		                    	Utililities.storeTraveling(getApplicationContext(), true); 
		                    	AlertDialog  newDialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name) 
		                                .setMessage(getResources().getString(R.string.enjoy_trip))
		                                .setPositiveButton(android.R.string.ok, null)
		                                .create(); 
		                    	newDialog.show();    		                    			               
		                    }
			        		
			        		// This branch does not change the stored state. Starting
			        		// CalificationTrip pauses this activity, and onPause then stops the
			        		// loop, so the rating screen is not opened again on the next tick.
			        		if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 4)
		                    {		                    	    
		                        if(appState.isNotificationOn())
		                        {		                         	
		                        	String message = getResources().getString(R.string.arrived_text_1) + userInfo.getContactName() + 
		                        			", " + userInfo.getFirstName() + getResources().getString(R.string.arrived_text_2) + 
		                        			getResources().getString(R.string.arrived_text_3);
		                			try { 
		   								Utililities.SendMessagesToContact(MainActivity.this, getApplicationContext(), userInfo.getContactNumber(), message, userInfo);
		   							} catch (JSONException e) {
		   								e.printStackTrace();
		   							}
		                			appState.setStartDir("");
		                			appState.setNotificationOn(false);
		                        }	   
		                        
		                        showPopUpStartTrip = false;
					        	Intent i = new Intent(MainActivity.this, CalificationTrip.class);
	        					i.putExtra("tripID", Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID"));
	        					MainActivity.this.startActivity(i);
	        					Utililities.storeTraveling(getApplicationContext(), false);
		                    }

			        		// States 5 and 6 are handled the same way and differ only in their
			        		// message: stop the GetTrip service, store id 0 with state 0, clear
			        		// travelling, show a dialog and bind the buttons again. With state 0
			        		// stored, the next tick matches no branch.
			        		if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 5)
		                    {		                    	
		                    	Utililities.StopGetTripService(getApplicationContext());	                   
		                    	Utililities.storeCurrentTrip(getApplicationContext(), 0, 0);
		                        appState.setCurrentTripStateID(0);
		                        Utililities.storeTraveling(getApplicationContext(), false);

                            	AlertDialog  newDialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name) 
		                                .setMessage(getResources().getString(R.string.trip_canceled_request_new))
		                                .setPositiveButton(android.R.string.ok, null)
		                                .create(); 
                            	newDialog.show();    		                      
                            	InitializeButtons();
		                    }	
			        		
			        		if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 6)
		                    {		                    	
			        			Utililities.StopGetTripService(getApplicationContext());	                   
		                    	Utililities.storeCurrentTrip(getApplicationContext(), 0, 0);
		                        appState.setCurrentTripStateID(0);
		                        Utililities.storeTraveling(getApplicationContext(), false);

                            	AlertDialog  newDialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name) 
		                                .setMessage(getResources().getString(R.string.trip_canceled_system))
		                                .setPositiveButton(android.R.string.ok, null)
		                                .create(); 
                            	newDialog.show();    		                      
                            	InitializeButtons();
		                    }	
			        		
			        		// State 8 runs once per guard. popUpOpen_1 is set before the lookup,
			        		// so ticks during the request or while the dialog is open skip this
			        		// branch. The trip is stored again using the tripID field with state
			        		// 8, and the GetTrip service is stopped.
			        		if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 8 && !popUpOpen_1) 		
		                    { 		                    		                    	
			        			Utililities.storeCurrentTrip(getApplicationContext(), tripID, 8);    
		                    	Utililities.StopGetTripService(getApplicationContext());
		                    	RequestParams params = new RequestParams();
		                		params.put("tripID", String.valueOf(tripID));
		                		popUpOpen_1 = true;
		                		WcfClient.get(getApplicationContext(), "/GetTripClient", params, UserInfo.getInstance(getApplicationContext()) , new JsonHttpResponseHandler() {
		        	                  @Override
		        	                  public void onSuccess (JSONObject timeline) {
		        	                	  try {
				        					int status = timeline.getJSONObject("status").getInt("status");
			        					      if(status == Utililities.Status.OK.GetID()){
			        					    	  if(timeline.getInt("tripStateID") == 8)
			        					    		  appState.setExternalTaxiInfo(timeline.getString("externalTaxiInfo"));
			        					    	  
			        					    	  timeline.getInt("tripID");
			        					    	  
			        					    	  // An empty or literal "null" externalTaxiInfo
			        					    	  // returns without a dialog and without clearing
			        					    	  // popUpOpen_1. Later ticks then skip state 8 until
			        					    	  // onResume clears the flag.
			        					    	  if(timeline.getString("externalTaxiInfo").isEmpty() || timeline.getString("externalTaxiInfo").equals("null"))
			        					    		  return;
			        					    	  
			        					    	  // Reads the copy kept in appState, which is only
			        					    	  // refreshed when the reply's state is 8. It is
			        					    	  // trimmed and split on single spaces. With parts P0
			        					    	  // to P4 the message is taxi_way_1 + P1 + " " + P2 +
			        					    	  // " " + P3 + sign_patent + P4 + taxi_way_2 +
			        					    	  // taxi_way_3 + P0 + minutes + " " + taxi_way_4. With
			        					    	  // fewer than two parts the message is empty.
			        					    	  String[] taxiInfo= appState.getExternalTaxiInfo().trim().split(" ");
				        					      String msg = "";
				        					      if(taxiInfo.length >= 2)
		                               				msg = getResources().getString(R.string.taxi_way_1) + taxiInfo[1];
		                               							                                   
		                               			  if(taxiInfo.length >= 3)
		                               				msg = msg + " " + taxiInfo[2];
		                               			  if(taxiInfo.length >= 4)
		              		                			msg = msg + " " + taxiInfo[3];   
		                               			  if(taxiInfo.length >= 5)
		                               				msg = msg + getResources().getString(R.string.sign_patent) + taxiInfo[4];
		                               				
		                               			  if(taxiInfo.length >= 2)
		                               				msg = msg + getResources().getString(R.string.taxi_way_2) + getResources().getString(R.string.taxi_way_3) + taxiInfo[0] + getResources().getString(R.string.minutes) + " " + getResources().getString(R.string.taxi_way_4);
				        					        					        				             
				        						AlertDialog   newDialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name) 
														   .setMessage(msg)
														   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
														// OK stores trip 0 with state 0, which ends the
														// state-8 branch for later ticks. Cancel opens
														// CancelTrip for the stored trip and leaves the
														// stored state at 8. Both buttons clear the guard.
														public void onClick(DialogInterface arg0, int arg1) {
														      Utililities.storeCurrentTrip(getApplicationContext(), 0, 0);
														      popUpOpen_1 = false;
														}
														}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															popUpOpen_1 = false;
															try {
						        								Intent i = new Intent(MainActivity.this, CancelTrip.class);				        								
						        								i.putExtra("tripID", Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID"));
						        								MainActivity.this.startActivity(i);
															}
								    	        		    catch (JSONException e) {	
								    	        		    	Utililities.SendToast(MainActivity.this, getResources().getString(R.string.ErrorTaxiRequest), Toast.LENGTH_SHORT);
								    	        		    }
													    } 
				        								}).create(); 
				        						newDialog.show();
				        						// Cleared once the dialog is showing, so this copy
				        						// only ever feeds one dialog.
				        						appState.setExternalTaxiInfo("");
			        					    	}
			        					    	else if(status == Utililities.Status.SessionExpired.GetID()) {
			        					    	}
			        	                    } catch (JSONException e) {
			        	                    	popUpOpen_1 = false;
			        	                    }			        	                 
		        	                  }
		        	                   
		        	                   @Override 
		        	                   public void onFailure(Throwable e, String response) {	            	            	            	
		        	                   	popUpOpen_1 = false;
		        	                   }		        	                    		        	                    		        
		        	            });	
		                    }		       			       		
			        	} catch (JSONException e) {
							e.printStackTrace();
			        		}
			        	// The interval is read from Parameter again on every tick, so a new value
			        	// from a fresh login takes effect on the next post. The post sits inside
			        	// the logged-in check.
			        	hndDoActions.postDelayed(this, Parameter.getInstance(getApplicationContext()).getIntervalShowAlerts());
			         } 
			} 
		};
	}
	
	StatusBarNotification statusBarNotification;
	/**
	 * Finds the controls and binds every click listener again. It is called at creation, on
	 * trip-state changes and after cancellations, and each call also leaves the taxi button
	 * enabled with its spinner hidden. Drawer rows are only bound when they exist in the layout.
	 */
	private void InitializeButtons(){
		pbGetTaxi = (ProgressBar) findViewById(R.id.pb_get_taxi);
		pbScreen = (ProgressBar) findViewById(R.id.pbScreen); 
		
		ImageView imgMyLocation = (ImageView) findViewById(R.id.imgActionDefault);
		imgMyLocation.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	        	   // Clearing the map removes every marker, including the user pin; SetOwnMarker
	        	   // adds it back when the next location broadcast arrives. The value 5000 goes
	        	   // into appState before CurrentLocationService is started.
	        	   MainActivity.this.map.clear();
	        	   appState.setTimeToGPSFix(5000);
	        	   Utililities.SendToast(MainActivity.this, getResources().getString(R.string.locating), Toast.LENGTH_SHORT);
	        	   Intent i = new Intent(getApplicationContext(), CurrentLocationService.class);
	        	   MainActivity.this.startService(i);
	           }
		});
		 
		 
		imgScheduledTrip = (ImageView) findViewById(R.id.imgActionSchedledTrip);
		pbScreen.setVisibility(ProgressBar.INVISIBLE);	
		// The icon disables itself and shows the screen spinner. It is re-enabled by onResume, or
		// by getAddress when there is no location, so a double tap cannot open two ScheduledTrip
		// screens.
		imgScheduledTrip.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	        	   appState.setNotificatioVisible(false);
	        	   pbScreen.setVisibility(ProgressBar.VISIBLE);	   
	        	   imgScheduledTrip.setEnabled(false);
		           imgScheduledTrip.setClickable(false);
	        	   appState.setNotificatioVisible(false);
	        	   getAddress(true);
	           }
		});
		 
		RelativeLayout rlAccount = (RelativeLayout) findViewById(R.id.rlAccount);
        if(rlAccount != null)
        	rlAccount.setOnClickListener(new View.OnClickListener() {
              @Override
            public void onClick(View v) {
              	appState.setNotificatioVisible(false);
        		Intent i=new Intent(MainActivity.this, Account.class);  
        		startActivity(i);
            }
        });
        
        RelativeLayout rlAboutAs = (RelativeLayout) findViewById(R.id.rlAboutAs);
        if(rlAboutAs != null)
        	rlAboutAs.setOnClickListener(new View.OnClickListener() {
              @Override
            public void onClick(View v) {
              	appState.setNotificatioVisible(false);
            	Intent i= new Intent(MainActivity.this, AboutUs.class); 
	    		startActivity(i);
            }
        });
        
        RelativeLayout rlTripHistory = (RelativeLayout) findViewById(R.id.rlTripHistory);
        if(rlTripHistory != null)
        	rlTripHistory.setOnClickListener(new View.OnClickListener() {
              @Override
            public void onClick(View v) {
              	appState.setNotificatioVisible(false);
              	Intent i= new Intent(MainActivity.this, TripHistoryList.class); 
        		startActivity(i);
            }
        });
		
		RelativeLayout rlLogout = (RelativeLayout) findViewById(R.id.rlLogout);
        if(rlLogout != null)
        rlLogout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
            	  // Closing is set before Logout, so if this activity is resumed, onResume
            	  // finishes it instead of showing the map again.
            	  new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
					.setMessage(R.string.ask_logout).setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface arg0, int arg1) {			       
			            	  try {
			            		  appState.setClosing(true);
			            		  Utililities.Logout(MainActivity.this, getApplicationContext(), true, true);                          			            	  
			            	  }
			            	  catch (JSONException e) {
			            		  e.printStackTrace();
			            	  }
				        }
					}).create().show();
              }
        	});       
        
        RelativeLayout rlSalir = (RelativeLayout) findViewById(R.id.rlClose);
        if(rlSalir != null)
	        rlSalir.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View v) {
	            	new AlertDialog.Builder(MainActivity.this).setTitle(R.string.app_name)
										.setMessage(R.string.ask_exit_app).setNegativeButton(android.R.string.no, null)
				        						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        							public void onClick(DialogInterface arg0, int arg1) {
				        								appState.setClosing(true);
				        								// Calls the base class's onBackPressed directly,
				        								// bypassing this class's override and its own
				        								// confirmation dialog.
				        								MainActivity.super.onBackPressed();
				        							}
				        						}).create().show();
	              }
	        	}); 
        
       
      
        btnTaxi = (RelativeLayout) findViewById(R.id.btnTaxi);
		btnTaxi.setEnabled(true);
	  	pbGetTaxi.setVisibility(ProgressBar.INVISIBLE);
        if(btnTaxi != null)
        	btnTaxi.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
            	 // The button is disabled and the spinner shown before anything else. With no
            	 // current location it only shows a toast. With the travelling flag it asks
            	 // /GetTrip: state 2 or 3 offers to cancel, and any other state is stored. Without
            	 // the flag, a stored state 2 offers the same cancel; otherwise getAddress opens
            	 // RequestTaxi.
            	 btnTaxi.setEnabled(false);
     		     pbGetTaxi.setVisibility(ProgressBar.VISIBLE);
     		     
            	  if(currentLocation != null)
            	  {	   
            		  if(Utililities.isTraveling(getApplicationContext())) { 
            			  
     					// If the stored trip cannot be read, TripID is left unset and the request
     					// is still sent.
     					RequestParams params = new RequestParams();
     					try {
							params.put("TripID", String.valueOf(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID")) );
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
     					WcfClient.get(getApplicationContext(), "/GetTrip", params, userInfo, new JsonHttpResponseHandler() {
     		                @Override
     		                public void onSuccess (JSONObject result) {
     		                	try {
     								int status = result.getJSONObject("status").getInt("status");
     								if(status == Utililities.Status.OK.GetID()) {
     									if (result.getInt("tripStateID") == 3) 
     									{
     										AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        			                      	    builder.setTitle(R.string.app_name)
        			                      	    		.setMessage(getResources().getString(R.string.MsgCancelTripInProgress))
        			                      	    		.setCancelable(false)
        			                      	    		.setPositiveButton(getResources().getString(R.string.yes_upp), new DialogInterface.OnClickListener() {
        			                      	    			public void onClick(DialogInterface dialog, int id) {
        			                      	    				try {
	        			                      	    				// Yes sends a forced cancel through CancelTrip. When
	        			                      	    				// that succeeds, CancelTrip opens the request screen
	        			                      	    				// itself, so cancelling and requesting again happen
	        			                      	    				// in one step.
	        			                      	    				MainActivity.this.CancelTrip(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID"));
        			                      	    				} catch (JSONException e) {
																	e.printStackTrace();
																}
        			                      	    			}
        			                      	    		})
        			                      	    		.setNegativeButton(getResources().getString(R.string.no_upp), new DialogInterface.OnClickListener() {
        			                      	    			public void onClick(DialogInterface dialog, int id) {
        			                      	    		
        			                      	    			}
        			                      	    		});
        			                      	    AlertDialog alert = builder.create();
        			                      	    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
        										public void onCancel(DialogInterface dialog) {
        										}
        			                      	    });
        			                      	    alert.show(); 
     									}
     									else if (result.getInt("tripStateID") == 2) 
     									{
     										AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        			                      	    builder.setTitle(R.string.app_name)
        			                      	    		.setMessage(getResources().getString(R.string.MsgCancelTripInProgress))
        			                      	    		.setCancelable(false)
        			                      	    		.setPositiveButton(getResources().getString(R.string.yes_upp), new DialogInterface.OnClickListener() {
        			                      	    			public void onClick(DialogInterface dialog, int id) {
        			                      	    				try {
	        			                      	    				MainActivity.this.CancelTrip(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID"));
        			                      	    				} catch (JSONException e) {
																	e.printStackTrace();
																}
        			                      	    			}
        			                      	    		})
        			                      	    		.setNegativeButton(getResources().getString(R.string.no_upp), new DialogInterface.OnClickListener() {
        			                      	    			public void onClick(DialogInterface dialog, int id) {
        			                      	    		
        			                      	    			}
        			                      	    		});
        			                      	    AlertDialog alert = builder.create();
        			                      	    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
        										public void onCancel(DialogInterface dialog) {
        										}
        			                      	    });
        			                      	    alert.show(); 
     									}	
     									else {
     										// For other states, the server's id and state replace
     										// the stored ones and travelling is cleared, so the
     										// next press takes the non-travelling path.
     										Utililities.storeCurrentTrip(getApplicationContext(), result.getInt("tripID"), result.getInt("tripStateID"));
     										appState.setCurrentTripStateID(result.getInt("tripStateID"));
     										Utililities.storeTraveling(getApplicationContext(), false);
     									}
     								}
     	                		} catch (Exception e) {
     	                			Utililities.handleError(MainActivity.this, "MainActivity.GetTripState", e, getResources().getString(R.string.ErrorGetTrip));
     	                		}
     		                }		
     		                @Override 
     		                public void onFailure(Throwable e, String response) {
     		                	Utililities.handleError(MainActivity.this, "MainActivity.GetTripState", e, getResources().getString(R.string.ErrorGetTrip));
     		                }
     		                @Override 
     		                public void onFinish() {	
     		                    // onFinish runs after both success and failure, so the button
     		                    // comes back even while a cancel dialog is still open.
     		                    btnTaxi.setEnabled(true);
     		     		        pbGetTaxi.setVisibility(ProgressBar.INVISIBLE);
     		                }
     		            });		
     				}		
            		  else 
     				  {     					
     					try {
     						// Not travelling, but state 2 is still stored: the same cancel offer,
     						// decided from storage without asking the server. Here No re-enables
     						// the button itself, because no request's onFinish does it.
     						if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 2)
     	                    {
     							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	        			          	    builder.setTitle(R.string.app_name)
	        			          	    		.setMessage(getResources().getString(R.string.MsgCancelTripInProgress))
	        			          	    		.setCancelable(false)
	        			          	    		.setPositiveButton(getResources().getString(R.string.yes_upp), new DialogInterface.OnClickListener() {
	        			          	    			public void onClick(DialogInterface dialog, int id) {
	        			          	    				try {
		        			          	    				MainActivity.this.CancelTrip(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID"));
	        			          	    				} catch (JSONException e) {
															e.printStackTrace();
														}
	        			          	    			}
	        			          	    		})
	        			          	    		.setNegativeButton(getResources().getString(R.string.no_upp), new DialogInterface.OnClickListener() {
	        			          	    			public void onClick(DialogInterface dialog, int id) {
	        			          	    				btnTaxi.setEnabled(true);
	        		     		     					pbGetTaxi.setVisibility(ProgressBar.INVISIBLE); 
	        			          	    			}
	        			          	    		});
	        			          	    AlertDialog alert = builder.create();
	        			          	    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        								public void onCancel(DialogInterface dialog) {
	        								}
	        			          	    });
	        			          	    alert.show(); 
	        							
     	                    }
     						else {
     					
     							// Notifications are hidden before getAddress. Its geocoder
     							// callback enables the button again and opens RequestTaxi.
     							appState.setNotificatioVisible(false);
				  				getAddress(false);
     						}
     						} catch (JSONException e) {
     							e.printStackTrace();
     						} 
     				 } 
     				  			  	
     		    }
     			else
     			{
     				Utililities.SendToast(MainActivity.this, getResources().getString(R.string.invalid_address), Toast.LENGTH_SHORT);
     				btnTaxi.setEnabled(true);
     		     	pbGetTaxi.setVisibility(ProgressBar.INVISIBLE);
     		     	 
     			}
              }
        });
	}

	    /**
	     * Picks ScheduledTrip or RequestTaxi and passes it the current coordinates and a start
	     * address. With a location and a geocoder, or below API 9, the address comes
	     * asynchronously from LocationUtils. With no location, the controls are restored and an
	     * invalid-address dialog is shown. The last branch sends only coordinates.
	     */
	    private void getAddress(boolean scheduledTrip)
        {
        	final Intent i; 
        	if(scheduledTrip)
        		i = new Intent(MainActivity.this, ScheduledTrip.class);
        	else
        		i = new Intent(MainActivity.this, RequestTaxi.class);
        	
        	boolean servicePresent;
        	// Geocoder.isPresent exists only from API 9 (GINGERBREAD); below that the geocoder is
        	// treated as present.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
        		servicePresent = Geocoder.isPresent();
            else 
            	servicePresent = true;
            
            // For example, API 21 with no geocoder and a known location falls to the final else.
            // API 21 with a geocoder, or with no location at all, stays in this branch.
            if(currentLocation == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && servicePresent) || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        	{		        		
        		if(currentLocation != null)
        		{
	        		LocationUtils.getAddress(this, currentLocation, new Handler(new Handler.Callback(){
						@Override
						public boolean handleMessage(Message msg) {	
		            		// The callback restores the taxi button first, whatever the lookup
		            		// returned. The scheduled-trip icon and the screen spinner are left
		            		// for onResume.
		            		btnTaxi.setEnabled(true);
			     		    pbGetTaxi.setVisibility(ProgressBar.INVISIBLE);
							fullAddress = (String) msg.obj;
				        	// Only the first comma part becomes the start address: "Street 1,
				        	// CityA, Country" gives "Street 1". The limit-exceeded and
				        	// without-address replies send an empty startDir instead, and the
				        	// limit branch also leaves out citySelected.
				        	String[] fullAddressArray = fullAddress.split(",");
		            		if(fullAddress.equals(getString(R.string.geocoder_limit_exceeded)) && currentLocation != null)
		            		{
		            			i.putExtra("lat", currentLocation.getLatitude());
				            	i.putExtra("lng", currentLocation.getLongitude());
				            	i.putExtra("startDir", "");
				            	MainActivity.this.startActivity(i);
		            		}
		            		else
		            		{
				            	if(currentLocation != null){
				            		i.putExtra("lat", currentLocation.getLatitude());
					            	i.putExtra("lng", currentLocation.getLongitude());
					            	i.putExtra("citySelected", citySelected);
					            	if(((String) msg.obj).trim().equalsIgnoreCase(getResources().getString(R.string.without_address)))
					            		i.putExtra("startDir", "");
					            	else					            		
					            		i.putExtra("startDir", fullAddressArray[0].toString());
					            	MainActivity.this.startActivity(i);
					            }				            		
			     				else
			     					Utililities.SendToast(MainActivity.this, getResources().getString(R.string.invalid_address), Toast.LENGTH_SHORT);			     				
		            		}
		            		return true;
		            	}
		            }));
        		}
        		else
				{
        			// No screen opens, so the buttons and progress bars are restored here.
        			btnTaxi.setEnabled(true);
        			pbGetTaxi.setVisibility(ProgressBar.INVISIBLE);
        			pbScreen.setVisibility(ProgressBar.INVISIBLE);
        			imgScheduledTrip.setEnabled(true);
        			imgScheduledTrip.setClickable(true);
        			new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.invalid_address)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {											    						        							  
				    	}
					}).create().show();
				}
        								        		
        	}else
        	{
        		// Reached only on API 9+ with no geocoder and a known position. Coordinates are sent
        		// without an address.
        		i.putExtra("startDir", "");
            	i.putExtra("lat", currentLocation.getLatitude());
            	i.putExtra("lng", currentLocation.getLongitude());
            	startActivity(i);
        	}
        }
	    
	/**
	 * The first tick comes one interval after resume, not at once. StopTimers drops every pending
	 * post of this same runnable, which is why InitializeMainActivity builds it only once.
	 */
	private void StartTimers(){
		hndDoActions.postDelayed(rnaDoActions, Parameter.getInstance(getApplicationContext()).getIntervalShowAlerts());
	}	 
	    
	/**
	 * removeCallbacks takes out all queued posts of rnaDoActions, so the loop stays stopped until
	 * StartTimers posts it again.
	 */
	private void StopTimers(){
		hndDoActions.removeCallbacks(rnaDoActions);
	}
	 
	/**
	 * Puts a custom title view on the support action bar with the Amarillo background and attaches
	 * a drawer toggle. The menu icon set up here and the hardware menu key in onKeyDown both
	 * toggle the left drawer.
	 */
	private void LoadActionBarAndDrawer() { 
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout); 
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START); 
		// enable ActionBar app icon to behave as action to toggle nav drawer 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		getSupportActionBar().setHomeButtonEnabled(true); 
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 
		getSupportActionBar().setCustomView(R.layout.custom_title_bar);		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
		// The toggle listens for drawer open and close events, switches the bar title between
		// mDrawerTitle and mTitle, and invalidates the options menu each time.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) { 
			public void onDrawerClosed(View view) { 
				getSupportActionBar().setTitle(mTitle); 
				supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu() 
			} 
			public void onDrawerOpened(View drawerView) { 
				getSupportActionBar().setTitle(mDrawerTitle);
				supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu() 
			} 
		}; 
		
		mDrawerLayout.setDrawerListener(mDrawerToggle); 
		ImageView imgActionMenu = (ImageView) findViewById(R.id.imgActionMenu);
		imgActionMenu.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	        	   if(mDrawerLayout.isDrawerOpen(Gravity.LEFT))
	   				mDrawerLayout.closeDrawer(Gravity.LEFT);
	   			else
	   				mDrawerLayout.openDrawer(Gravity.LEFT);
	           }
		});
   }
	
    /**
     * Only updates fullAddress and currentAddress (the first comma part), which the user marker's
     * info window shows. It does not touch currentLocation or the label under the centre pin.
     */
    private void getAddressByLoc(Location loc)
	{				    		
		LocationUtils.getAddress(this, loc, new Handler(new Handler.Callback(){
           	@Override
           	public boolean handleMessage(Message msg) {	
           		fullAddress = (String) msg.obj;
           		String[] fullAddressArray = fullAddress.split(",");
            	currentAddress = fullAddressArray[0].toString();
           		return true;
           	}
        }));
	}
	
	/**
	 * Sets up the pin, the map and its listeners. Tapping the centre pin toggles the address
	 * window. Camera moves drive reverse geocoding and the zone check. The map-loaded callback
	 * places the marker, starts location updates when geolocation is enabled, and warns when GPS
	 * is off. The first camera target is currentLocation, then the stored location, then the city
	 * location.
	 */
	private void LoadMap()
    {
		final RelativeLayout infoWindow = (RelativeLayout) findViewById(R.id.rlInfoWindowUser);
        final TextView txtUserAdress = (TextView) findViewById(R.id.txtUserAddress);
        final ImageView marker = (ImageView) findViewById(R.id.imgPinMapCenter);
        
        marker.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	        	   if(infoWindow.getVisibility() == View.INVISIBLE && txtUserAdress.getText() != "")
	        		   infoWindow.setVisibility(View.VISIBLE);	
	        	   else
	        		   infoWindow.setVisibility(View.INVISIBLE);
	           }
	       });
        		
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();      
        // The later calls setAllGesturesEnabled(true) and setZoomControlsEnabled(true) override
        // the two earlier false settings, so the map ends up with zoom controls and all gestures
        // on.
        map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setZoomGesturesEnabled(false);
		map.getUiSettings().setScrollGesturesEnabled(true);
		map.getUiSettings().setAllGesturesEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(true);
		        
        map.setOnMapLoadedCallback( new OnMapLoadedCallback() {
             @Override
             public void onMapLoaded()
             {         	            	 
            	 // Uses the same order as the initial camera below: current location, then the
            	 // stored location, then the city location.
            	 if (currentLocation != null)
         		 	getAddressByLoc(currentLocation);
         	     else if(userInfo.getCurrentLocation() != null)
         	    	getAddressByLoc(userInfo.getCurrentLocation());
         	     else
        		 	getAddressByLoc(userInfo.getCityLocation());
            	 
            	 SetOwnMarker();
            	 
            	 if(appState.isGeolocationEnabled())
            	 {
				   	Intent i = new Intent(getApplicationContext(), CurrentLocationService.class);
		           MainActivity.this.startService(i);
            	}	     
            	 
            	if(!appState.isGPSEnabled())            			
  				  showGPSDisabledAlertToUser(); 
             }
         });
       
       map.setOnCameraChangeListener(new OnCameraChangeListener() {
    	   
		    // Each camera change makes the map centre the pickup candidate. The map is cleared,
		    // the label shows the getting-address text, and the centre is geocoded. The second
		    // comma part of the result is taken as the city. A match sets the label; anything else
		    // nulls currentLocation, so the taxi button refuses to request.
		    public void onCameraChange(CameraPosition position)
		    {
		    	map.clear();
		    	txtUserAdress.setText(getResources().getString(R.string.getting_address));          
	            Location loc = new Location("");
	           	loc.setLatitude(map.getCameraPosition().target.latitude);
	            loc.setLongitude(map.getCameraPosition().target.longitude);
	            currentLocation = loc;       	
	
           		LocationUtils.getAddress(MainActivity.this, currentLocation, new Handler(new Handler.Callback(){
		            	@Override
		            	public boolean handleMessage(Message msg) {	
		            		fullAddress = (String) msg.obj;
		            		// A limit-exceeded reply keeps the new currentLocation and leaves the
		            		// label showing the getting-address text.
		            		if(!fullAddress.equals(getString(R.string.geocoder_limit_exceeded))){			            			
				            	String[] fullAddressArray = fullAddress.split(",");
		            			currentAddress = fullAddressArray[0].toString();
				            	// Example: "Street 1, CityA, Country" checks "CityA" against
				            	// availableCities. An address with no comma fails the length test
				            	// and is treated as out of zone.
				            	if(fullAddressArray.length > 1 && ValidateAvailableCities(fullAddressArray[1].trim()) && currentLocation != null)				            		
					        		txtUserAdress.setText(currentAddress);						           
						        else{	
						        	currentLocation = null; 
						            txtUserAdress.setText("");
						            infoWindow.setVisibility(View.INVISIBLE);
						            if(!outOfZone){
						    			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						  	      	    builder.setTitle(R.string.app_name)
						  	      	    	   .setMessage(R.string.out_of_zone)
						  	      	    	   .setPositiveButton(getResources().getString(R.string.accept),OutOfZoneAcceptListener());					  	      	    		
					  	      	    	   AlertDialog alert = builder.create();
								   		   alert.show(); 	
							   		   	   // Set after the first out-of-zone alert so that further
							   		   	   // moves stay silent. OutOfZoneAcceptListener clears
							   		   	   // it.
							   		   	   outOfZone = true;
						            }
						        }	
		            		}
		            		return true;
		            	}
		        }));
		    }
		});                               

        // Every centring in this class uses zoom 17.
        if (currentLocation != null)
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 17));
        else if(userInfo.getCurrentLocation() != null)
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(userInfo.getCurrentLocation().getLatitude(),userInfo.getCurrentLocation().getLongitude()), 17));
        else 
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userInfo.getCityLocation().getLatitude(), userInfo.getCityLocation().getLongitude()), 17));
                
    }

	private DialogInterface.OnClickListener OutOfZoneAcceptListener() 
	{
	    return new DialogInterface.OnClickListener() {
	        public void onClick (DialogInterface dialog, int id) {
	        	outOfZone = false;
	        }
	    };
	}
	
	/**
	 * Compares the geocoded city with each list entry, ignoring case, and stores the matching
	 * entry in the list's own casing. With list "CityA,CityB", input "cityb" returns true and
	 * citySelected becomes "CityB". With "CityA, CityB" the entry is " CityB", and a trimmed
	 * "CityB" does not match it.
	 */
	boolean ValidateAvailableCities(String city)
	{		
		for(int i = 0; i < availableCities.length; i++)
		{
			if(city.equalsIgnoreCase(availableCities[i]))
			{
				citySelected = availableCities[i];
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The menu key toggles the drawer and consumes the event. If toggling throws, the error is
	 * reported and the key goes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			try
			{
				if(!mDrawerLayout.isDrawerOpen(Gravity.LEFT))
					mDrawerLayout.openDrawer(Gravity.LEFT);
				else
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				return true; 
			}
			catch(Exception e){
				Utililities.handleError(MainActivity.this,"MainActivity.onKeyDown", e, getResources().getString(R.string.GenericError));
			}
		}
		return super.onKeyDown(keyCode, event);
		
	}
	
	/**
	 * With the drawer open, back only closes it. Otherwise a dialog asks for confirmation; yes
	 * sets closing and calls the base onBackPressed. Notifications are made visible in both cases,
	 * before the user answers.
	 */
	@Override 
	public void onBackPressed() { 
		try{
			if(!mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
				new AlertDialog.Builder(this).setTitle(R.string.app_name)
											 .setMessage(R.string.ask_exit_app).setNegativeButton(android.R.string.no, null)
	                                         .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                                              public void onClick(DialogInterface arg0, int arg1) {
	                                            	  appState.setClosing(true);
	                                                  MainActivity.super.onBackPressed();
	                                              }
	                                          }).create().show();
			}
			else
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			
			appState.setNotificatioVisible(true);
		}
		catch(Exception e){
			Utililities.handleError(MainActivity.this,"MainActivity.onBackPressed", e, getResources().getString(R.string.GenericError));
		}
	}
		
	/**
	 * Handles fixes broadcast on the action registered in onStart. A non-null fix becomes
	 * currentLocation and the stored location and is posted to the server. The address lookup and
	 * the marker refresh run even when the extra is null, using whatever currentLocation already
	 * holds.
	 */
	BroadcastReceiver UpdateLocation = new BroadcastReceiver() {
	 	@Override
	 	public void onReceive(Context context, Intent intent) {
	 		Log.i("MainActivity", "onReceive");  
	 		Location loc = (Location) intent.getExtras().getParcelable("Location");
            if(loc != null){
            	currentLocation = loc;
            	userInfo.setCurrentLocation(loc);
            	try {
					UpdateLastPosition(loc.getLatitude(), loc.getLongitude(), loc.getSpeed());
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }

	 		LocationUtils.getAddress(MainActivity.this, currentLocation, new Handler(new Handler.Callback(){
            	@Override
            	public boolean handleMessage(Message msg) {	
            		fullAddress = (String) msg.obj;
	            	String[] fullAddressArray = fullAddress.split(",");
            		currentAddress = fullAddressArray[0].toString();
            		return true;
            	}
            }));
	 		SetOwnMarker();
	 	}
	 };
	    
	 /**
	  * Posts lat, lng and speed, which comes from Location.getSpeed in metres per second. A
	  * session-expired reply triggers ReintentLogin, which posts the position again after the
	  * session check. Other errors are only reported in debug mode.
	  */
	 private void UpdateLastPosition(double lat, double lng, double speed) throws JSONException {
			 
	     JSONObject jsonParams = new JSONObject();
		 jsonParams.put("lat", lat);
		 jsonParams.put("lng", lng);	
		 jsonParams.put("speed", speed);
			
		 WcfClient.post(getApplicationContext(), "/UpdateLastPosition", jsonParams, userInfo, new JsonHttpResponseHandler(){
	         @Override 
	         public void onSuccess(JSONObject timeline) {
	             try {
	            	 int status = timeline.getJSONObject("status").getInt("status");
	            	 if(status != Utililities.Status.OK.GetID()){		            		
	            		 if(status == Utililities.Status.SessionExpired.GetID()){
	            			 try{
	            				 ReintentLogin();
	            			 }catch(Exception e){}
	            		 }
	            		 else if(appState.isDebugMode())
	            			 Utililities.handleError(getApplicationContext(), "UpdateLastPosition", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorUpdateLastPosition));
	     			}				            	 
	             } 
	             catch (JSONException e) {
	            	 if(appState.isDebugMode())
	            		 Utililities.handleError(getApplicationContext(), "UpdateLastPosition", e, getResources().getString(R.string.ErrorUpdateLastPosition));
	             }			              	 			            	            	
	         }						
	         public void onFailure(Throwable e, String response) {
	        	 if(appState.isDebugMode())
	        		 Utililities.handleError(getApplicationContext(), "UpdateLastPosition", e, getResources().getString(R.string.ErrorUpdateLastPosition));
	         }
		 });
	}
    
	/**
	 * With no session id the user is logged out, with the last Logout argument false instead of
	 * true as elsewhere. Otherwise it repeats the session check from onCreate. OK or SessionAlive
	 * posts the stored location again; any other status logs out.
	 */
	private void ReintentLogin() throws JSONException{
		if(userInfo == null || userInfo.getSessionID() == null )
			Utililities.Logout(getApplicationContext(), getApplicationContext(), true, false);
				
		else{
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
			jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
			jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
			jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));								
			Log.i("MainActivity", "SessionExpiredValidationClient");
			WcfClient.post(getApplicationContext(), "/SessionExpiredValidationClient", jsonParams, userInfo, new JsonHttpResponseHandler(){
	
                @Override 
                public void onSuccess(JSONObject timeline) {
                	try{
                		int status = timeline.getJSONObject("status").getInt("status");
                		if(status == Utililities.Status.OK.GetID()){					
							UserInfo.fillUserInfo(getApplicationContext(), timeline);									
							Parameter.fillParameters(getApplicationContext(), timeline.getJSONArray("parameters"));									
							Server.fillServers(getApplicationContext(), timeline.getJSONArray("servers"));									
							UpdateLastPosition(userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude(), userInfo.getCurrentLocation().getSpeed());
                		}				        				
                		else if(status == Utililities.Status.SessionAlive.GetID())		        					
    						UpdateLastPosition(userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude(), userInfo.getCurrentLocation().getSpeed());            						        				
    					else
    						Utililities.Logout(getApplicationContext(), getApplicationContext(), true, true);
					}
                	catch (JSONException e) {
                		 Utililities.handleError(getApplicationContext(), "MainActivity.ReintentLogin", e, getResources().getString(R.string.ErrorUpdateLastPosition));
					 }
                }				                
	            public void onFailure(Throwable e, String response) {
	           		Utililities.handleError(getApplicationContext(), "MainActivity.ReintentLogin", e, getResources().getString(R.string.ErrorUpdateLastPosition));           		
	            }
			});		
		}
	}
	
	/**
	 * Replaces the single user marker and centres the camera on it. The position comes from
	 * currentLocation, else the stored location, else the city location, and the fallbacks also
	 * copy that position into currentLocation. The info window adapter shows currentAddress as it
	 * is when the window is drawn.
	 */
	private void SetOwnMarker()
	{
		try
		{
			Marker mat = getMarker(); 
			if(mat != null)
				mat.remove();
    	
	    	if(currentLocation != null){
	    		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 17));
	    		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 17));
	    		Marker mar = map.addMarker(new MarkerOptions().position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
    								  .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_user_position)).draggable(false).visible(true));	
	    		setMarker(mar);
	    	}
	    	else if(userInfo.getCurrentLocation() != null)
	    	{	    		
				currentLocation = userInfo.getCurrentLocation();
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
	                    new LatLng(userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude()), 17));				
				Marker mar = map.addMarker(new MarkerOptions().position(new LatLng(userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude()))
									  .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_user_position)).draggable(false));	
				setMarker(mar);
	    	}
	    	else
	    	{    			
				currentLocation = userInfo.getCityLocation();
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
	                    new LatLng(userInfo.getCityLocation().getLatitude(), userInfo.getCityLocation().getLongitude()), 17));				
				Marker mar = map.addMarker(new MarkerOptions().position(new LatLng(userInfo.getCityLocation().getLatitude(), userInfo.getCityLocation().getLongitude()))
									  .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_user_position)).draggable(false));
				setMarker(mar);
				// In the city-location fallback, this listener replaces LoadMap's camera listener
				// and removes itself on the first move. After that, camera moves no longer geocode
				// or check the zone.
				map.setOnCameraChangeListener(new OnCameraChangeListener() {						
					public void onCameraChange(CameraPosition position)
					{
						map.setOnCameraChangeListener(null);
					}
				});
	    	}
		   
    		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
   			 
			            // One inflated view is reused for every info window; only its address text
			            // changes.
			            private final View window = getLayoutInflater().inflate(R.layout.custom_infowindow_layout, null);
			            @Override
			            public View getInfoWindow(final Marker marker) {
			            	if(marker != null)
					    	{
					    		TextView txtInfoAddress = (TextView)window.findViewById(R.id.txtUserAddress);						    		
					    		txtInfoAddress.setText(currentAddress);						    		
					    	}
					    	return window;
			            }						 
			            @Override
			            public View getInfoContents(final Marker marker) {
			            	return null;
			            }
	            });
		}
		catch(Exception e){
			Utililities.handleError(MainActivity.this,"MainActivity.SetOwnMarker", e, getResources().getString(R.string.GenericError));
		}
	}
	
    private Marker getMarker() {
        return this.marker;
    }
    
    private void setMarker(Marker marker) {
        this.marker = marker;
    }
    
    /**
     * Reads the next queued message; an id above 0 means one exists. The row is deleted right
     * after its dialog is shown, so each message appears once. If an exception comes before the
     * delete, the message stays queued and is tried again on the next tick.
     */
    private void GetFromDB() {
		try {
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());	
			MessageModel message = db.getNextMessage();

			if(message.getMessageID() > 0) {
				Log.i("MainActivity", "message Processed: " + message.getMessageID());
				showTripDialog(message.getBody());
				db.removeMessage(message.getMessageID());
			}
		} 
		catch (Exception e) {
			if(appState.isDebugMode())
				Utililities.handleError(this, "MainActivity.GetNextAlertFromDB", e, getResources().getString(R.string.ErrorDoActions));
		}						
    }    
    
    /**
     * Takes the GPS provider's cached fix first, then the network provider's, using only enabled
     * providers; no new fix is requested. If neither has one, it returns the city location, so the
     * result is null only when that is null too.
     */
    private Location getLastKnownLocation() {
    	Location loc = null;  	
    	try{
    		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    		{
    			loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		}
    		if(loc == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    		{
    			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    		}
    	}catch(Exception e) 
    	{ 
    		e.printStackTrace();
    	}
    	
    	if(loc == null){
    		Log.i("Login", "getLastKnownLocation fail");
    		loc = userInfo.getCityLocation();
    	}else{ 
    		Log.i("Login", "getLastKnownLocation success");
    	}
     
    	return loc;
    }
    
    /**
     * Each call creates a new Dialog and view and stores them in mDialog and mView. GetFromDB only
     * calls this while isPopUpOpen is false, so the loop never stacks two of these dialogs.
     */
    private void showTripDialog(String body){
    	mView = getLayoutInflater().inflate(R.layout.message_dialog, null);	
    	mDialog = new Dialog(this);
		mDialog.setTitle(getResources().getString(R.string.special_notice));
		mDialog.setContentView(mView);
		
		TextView txtBody = (TextView) mView.findViewById(R.id.txtBody);
		txtBody.setText(body);
		
		RelativeLayout btnAceptar = (RelativeLayout) mView.findViewById(R.id.btnAcceptMessage);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			       @Override
			       public void onClick(View v) {
			    	   mDialog.cancel();
				       isPopUpOpen = false;
			       }
			});
		
		// Set before show. It is cleared by the accept button, or when the dialog is cancelled
		// with back or a tap outside it.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isPopUpOpen = false;
			}
		});
		isPopUpOpen = true;
		mDialog.show();	
	}
    
    /**
     * Sends a forced cancel with a fixed reason. On OK it stops the GetTrip service, zeroes the
     * stored trip and appState, and calls getAddress(false) to open the request screen for a new
     * taxi. Other statuses and network failures re-enable the button; a parse error only reports.
     */
    private void CancelTrip(int tripID) throws JSONException {		 
        JSONObject jsonParams = new JSONObject();
   		jsonParams.put("tripID", tripID);
   		jsonParams.put("cancelReason", "Cancelado por nuevo pedido de taxi.");
   		jsonParams.put("forced", 1);		
	
   		WcfClient.post(getApplicationContext(), "/CancelClientTrip", jsonParams, userInfo, new JsonHttpResponseHandler() {
               @Override 
               public void onSuccess(JSONObject timeline) {
                   try {          		
                       int status = timeline.getJSONObject("status").getInt("status");
                       if(status == Utililities.Status.OK.GetID())
                       {
                    	   Utililities.StopGetTripService(getApplicationContext());	                   
                    	   Utililities.storeCurrentTrip(getApplicationContext(), 0, 0);
                           Utililities.storeTraveling(getApplicationContext(), false);
                           appState.setCurrentTripID(0);
                           appState.setCurrentTripStateID(0);
                           appState.setNotificatioVisible(false);  
                           getAddress(false);
                       }
                       else
                       {                    	   
	                       btnTaxi.setEnabled(true);
	         		       pbGetTaxi.setVisibility(ProgressBar.INVISIBLE);
	                       Utililities.handleError(getApplicationContext(), "AcceptTrip", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorCancelTrip));
                       }
                               
                   } catch (JSONException e) {
                	   Utililities.handleError(getApplicationContext(), "AcceptTrip", e, getResources().getString(R.string.ErrorCancelTrip));
                   }
                    
                  }
   				            
   		         public void onFailure(Throwable e, String response) {
   		        	 btnTaxi.setEnabled(true);
         		     pbGetTaxi.setVisibility(ProgressBar.INVISIBLE);
                     Utililities.handleError(getApplicationContext(), "AcceptTrip", e, getResources().getString(R.string.ErrorCancelTrip));
   		         }
   		     });  
	} 
    
	/**
	 * A non-cancellable dialog. The settings button opens the system location settings, and this
	 * activity goes through onResume again when the user comes back.
	 */
	private void showGPSDisabledAlertToUser(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.app_name)
						  .setMessage(R.string.MsgWithOutGPS)
						  .setCancelable(false)
						  .setPositiveButton(getResources().getString(R.string.go_to_settings),
										 new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int id){
												Intent callGPSSettingIntent = new Intent(
														android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
												startActivity(callGPSSettingIntent);
											}
									});
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no_upp),
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id){
										dialog.cancel();
									}
								});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}   
    
    /**
     * Downloads the picture bytes and decodes them with BitmapFactory into the drawer's user
     * image. Decode exceptions and download failures are swallowed without a message.
     */
    private void GetClientPicture(String urlImage) {	                                              	
		if(!urlImage.isEmpty())
		{
			WcfClient.getImage(urlImage, new BinaryHttpResponseHandler() {
				@Override
  		        public void onSuccess(byte[] fileData) { 	
                   	try {
                   		ImageView imgClient = (ImageView) findViewById(R.id.imgUser);	
	                    Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
	                    imgClient.setImageBitmap(bmp);
                   	}
                   	catch (Exception e) {} 
  		        }					
  		   
  		        @Override
  		        public void onFailure(Throwable e, String response) {}
  		    });	
		}
	}
    
    /**
     * Shown on each resume while appState reports an old version. Only the store button clears the
     * flag, so cancelling shows the dialog again on the next resume. The market: scheme opens the
     * store app, and the web page is used when no activity handles it.
     */
    private void checkOldVersion() {
  		if (appState.isOldVersion()) {
  			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
  			alertDialogBuilder.setMessage(getResources().getString(R.string.MsgNewVersion))
  							  .setCancelable(false)
  							  .setPositiveButton(
  										getResources().getString(R.string.go_to_playstore),
  										new DialogInterface.OnClickListener() {
  											public void onClick(DialogInterface dialog,
  													int id) {
					  						
					  						final String appPackageName = getPackageName();
					  						try {
					  						    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					  						} catch (ActivityNotFoundException anfe) {
					  						    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
					  						}
  							appState.setOldVersion(false);
  						}
  					});
  			alertDialogBuilder.setNegativeButton(
  					getResources().getString(R.string.cancel),
  					new DialogInterface.OnClickListener() {
  						public void onClick(DialogInterface dialog, int id) {
  							dialog.cancel();
  						}
  					});
  			AlertDialog alert = alertDialogBuilder.create();
  			alert.show();			
  		}
  	}
    
    /**
     * A non-zero tripID in the reply means a scheduled trip exists: appState is flagged and the
     * icon is tinted red. Zero clears the flag, and LightingColorFilter(WHITE, BLACK) multiplies
     * by one and adds zero, so the icon shows its own colours. Errors and failures leave the icon
     * unchanged.
     */
    private void getScheduledTrip() throws JSONException
	{	
    	RequestParams params = new RequestParams();      	
		WcfClient.get(getApplicationContext(), "/GetScheduleTrips", params, userInfo, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess (JSONObject result) {
	            try {
					int status = result.getJSONObject("status").getInt("status");
					if(status == Utililities.Status.OK.GetID())
					{
						ImageView img =  (ImageView) findViewById(R.id.imgActionSchedledTrip);  
									
						if(result.getInt("tripID") != 0){
							appState.setScheduledTrip(true);
							@SuppressWarnings("deprecation")
							ColorFilter color = new LightingColorFilter(Color.RED, Color.RED);
							img.setColorFilter(color);
						}
						else{
							appState.setScheduledTrip(false);
							@SuppressWarnings("deprecation")
							ColorFilter color = new LightingColorFilter(Color.WHITE, Color.BLACK);
							img.setColorFilter(color);
						}
					}
				}
	            catch(Exception e) {	                	
	            }	                	
	        }
	        @Override 
	        public void onFailure(Throwable e, String response) {	                	                	
	        }
	        @Override 
	        public void onFinish() {	
	        }
	    });	
	}
}
