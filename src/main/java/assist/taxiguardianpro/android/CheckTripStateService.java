package assist.taxiguardianpro.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.android.utils.Utililities.Status;
import assist.taxiguardianpro.database.DatabaseHelper;
import assist.taxiguardianpro.database.MessageModel;
import assist.taxiguardianpro.database.TripModel;
import assist.taxiguardianpro.restclient.WcfClient;
import assist.taxiguardianpro.statusbarnotification.StatusBarNotification;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that polls the current trip's state once per start command. It stores trip
 * details, updates global state and posts notifications when no screen is showing the trip.
 */
public class CheckTripStateService extends Service {
	private String TAG = getClass().getSimpleName();
	private ApplicationState appState; 
	Intent intent;
	
	DatabaseHelper db;
	TripModel tm;
	MessageModel mm;
	
	
	 @Override
	    public IBinder onBind(Intent intent) {
	        // Binding is not supported
	        return null;
	    }

	 @Override
	    public void onCreate() {        
	        super.onCreate();
	        Log.i(TAG, "onCreate");
	        appState = (ApplicationState) getApplicationContext();
	    }

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        // Under START_STICKY the system may restart the service with a null intent, and the
	        // field only stores whatever it receives.
	        this.intent = intent;	              
	        try {
		        Log.i(TAG, "onStartCommand");        
		        // A stored trip without "tripID" throws here and is only logged. The service keeps
		        // running.
		        CheckTrip();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        /**
	         * START_STICKY is used for services that are explicitly started and stopped as needed
	         */
	        return START_STICKY;
	    }

	    /** 
		 * Function to Check for last trip information 
	     * @throws JSONException 
		 * */
		private void CheckTrip() throws JSONException{
			
			RequestParams params = new RequestParams();
			// The trip ID comes from stored preferences, not from the starting intent.
			params.put("tripID", String.valueOf(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID")));
			
			Log.i(TAG, "GetTripClient");
			
			// GetTripClient
			WcfClient.get(getApplicationContext(),"/GetTripClient" , params, UserInfo.getInstance(getApplicationContext()), new JsonHttpResponseHandler() {			
				@Override
	            public void onSuccess(JSONObject json) {				
					try {
						// Validate the RC and do the action
						int status = json.getJSONObject("status").getInt("status");
						if (status == Status.OK.GetID()) {
							
							// ** Once the trip is recieved it will pass to trip state location **
							
							Log.i(TAG, "Trip Recieved: " + json.getInt("tripID"));		
							// Validate there is a trip for the user
							if (json.getInt("tripID")>0){     
								// Assign trip information according to the status
								// Taxi on the way
								if (json.getInt("tripStateID")==2){
									// Store on database if the trip is not there yet
							        db = new DatabaseHelper(getApplicationContext());
									// The row is inserted only when the lookup does not return
									// this trip's ID, so repeated polls do not add duplicate rows.
									if (db.getTripByID(json.getInt("tripID")) != json.getInt("tripID")){ 
								        tm = new TripModel();
										tm.setTripID(json.getInt("tripID"));
										tm.setTaxiName(json.getString("taxiName"));
										tm.setTaxiCar(json.getString("taxiCar"));
										// The doubles are narrowed to float, so coordinates lose
										// precision past about seven significant digits.
										tm.setTaxilat((float)json.getDouble("taxiLat"));
										tm.setTaxilng((float)json.getDouble("taxiLng"));
										tm.setTripStateID(json.getInt("tripStateID"));
										
										db.addTrip(tm);									
									}
								}
								// Finished
								else if (json.getInt("tripStateID")==4){ 
									// set the finished trip and read the tripID to send feedback
									appState.setCurrentTripID(json.getInt("tripID"));
								}
								// Assigned to external taxi
								else if (json.getInt("tripStateID") == 8){
									appState.setExternalTaxiInfo(json.getString("externalTaxiInfo"));
									// Stop trip tracking
									Utililities.StopGetTripService(getApplicationContext());										
								}
								
								// A locally stored state of 3 is never overwritten by a poll.
								// Every other state takes the server's trip ID and state.
								if (Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") != 3){
										// Store data in global data
									Utililities.storeCurrentTrip(getApplicationContext(),
											json.getInt("tripID"),
											json.getInt("tripStateID"));
								}
										
								// Notification
								if (appState.isNotificatioVisible()){
									Log.i(TAG, "CheckNewTrip.StatusBarNotification");
									StatusBarNotification statusBarNotification = new StatusBarNotification();
									if (json.getInt("tripStateID")==2){										
										statusBarNotification.showNotification(CheckTripStateService.this, "TaxiGuardianPro", getResources().getString(R.string.taxi_way_upp) + json.getString("taxiName"), json.getInt("tripID"),2);
									}
									if (json.getInt("tripStateID")==4){										
										statusBarNotification.showNotification(CheckTripStateService.this, "TaxiGuardianPro", getResources().getString(R.string.finished_trip_upp), json.getInt("tripID"),1);
									}
									if (json.getInt("tripStateID")==5){										
										statusBarNotification.showNotification(CheckTripStateService.this, "TaxiGuardianPro", getResources().getString(R.string.canceled_trip_upp) + json.getString("taxiName"), json.getInt("tripID"),2);
									}									
								}
								// A finished or cancelled trip stops polling, whether or not a screen
								// shows it. So does state 8, in the branch above.
								if (json.getInt("tripStateID")==4 || json.getInt("tripStateID")==5)
									Utililities.StopGetTripService(getApplicationContext());
							}
						} else {		            	
		                	// Only a session expiry is handled. Other error statuses, JSON errors
		                	// and network failures are ignored silently, and the next poll tries
		                	// again.
		                	if (status == Status.SessionExpired.GetID()){
								// Reintent login
		                		ReintentLogin();
	                		}
		                }	
					} catch (JSONException e) {						
					}            
	            }          
				@Override
	            public void onFailure(Throwable e, String response) {}
			});		
		}
		
		/**
	     * Function to reintent login when Session is Expired
		 * @throws JSONException 
	     * */
	    private void ReintentLogin() throws JSONException {		
	    	
	    	UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
			// Without a session there is nothing to renew, so the user is logged out.
			if (userInfo==null || userInfo.getSessionID()==null){
				Utililities.Logout(getApplicationContext(), getApplicationContext(),true,false);					
			} else {				
				JSONObject jsonParams = new JSONObject();
	    		jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
	    		jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
	    		jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
	    		jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
	    		
	    		Log.i(TAG, "SessionExpiredValidationClient");
	    		
	    		// Make Http call to validate user and do the update based on RC
	    		WcfClient.post(getApplicationContext(), "/SessionExpiredValidationClient", jsonParams, userInfo, new JsonHttpResponseHandler() {
			            @Override
			            public void onSuccess(JSONObject json) {
			            	try {
								// Validate the RC and do the action
			            		int status = json.getJSONObject("status").getInt("status");
			            		if (status == Status.OK.GetID()) {
			            			// Store User info in Shared Preferences
			            			UserInfo.fillUserInfo(getApplicationContext(), json);
			    					// Store parameters in Shared Preferences
			    					Parameter.fillParameters(getApplicationContext(), json.getJSONArray("parameters"));
			    					// Store Hosts in Shared Preferences
			    					Server.fillServers(getApplicationContext(), json.getJSONArray("servers"));								
			    					
			            			// Check the trip again
			            			CheckTrip();
			            		} else if(status == Status.SessionAlive.GetID()){
			                		// Check the trip again
			            			CheckTrip();
			                	}else{
									// Logout
									Utililities.Logout(getApplicationContext(), getApplicationContext(),true,true);                    					
								}
			            	} catch (JSONException e) {
								Utililities.handleError(getApplicationContext(),TAG + ".ReintentLogin",e,getResources().getString(R.string.ErrorUpdateLastPosition));
							}
			            }          
			            @Override
			            public void onFailure(Throwable e, String response) {
			            	// Log to logcat
			    			Utililities.handleError(getApplicationContext(),TAG + ".ReintentLogin",e,getResources().getString(R.string.ErrorUpdateLastPosition));
			            }
	    		});
	    	}
		}

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }
}
