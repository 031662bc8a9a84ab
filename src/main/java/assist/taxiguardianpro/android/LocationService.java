/*
 * Gets one location fix per start, stores it in SQLite, and uploads recent stored fixes to a
 * server once enough have built up. onStartCommand listens on GPS for 2 seconds, then falls back
 * to the network provider for 10 seconds. Whichever listener gets a fix first unregisters both
 * listeners and passes the fix to GetLocation. GetLocation saves the fix and, when the static
 * counter passes the configured threshold and the device is online, builds a JSON array and hands
 * it to DoActions for an asynchronous post. Most paths end in stopSelf, and onDestroy releases the
 * wake lock and cancels the timers.
 */
package assist.taxiguardianpro.android;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.database.DatabaseHelper;
import assist.taxiguardianpro.database.LocationModel;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service {
	private LocationManager mgr = null;
	private Timer timerToStopGPS;
	private Timer timerToStopService;
	private DatabaseHelper db;
	private LocationModel pm;
	private ApplicationState appState;
	/**
	 * Static, so the count is shared across service instances while the process lives. It is reset
	 * to 0 only after an upload replies with status 0.
	 */
	private static int countLocations = 0;
	private Parameter parameter;
	/**
	 * The intent that last started the service, kept so its wake lock can be released.
	 */
	Intent intent;
	private String TAG = this.getClass().getSimpleName();
	/**
	 * No time zone is set, so times are formatted in the device default zone, and the offset
	 * suffix is added separately.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * On the first GPS fix, the fallback timer is cancelled so the network step never runs, and
	 * both listeners are removed so only this one fix is processed.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location loc) {
			timerToStopGPS.cancel();
			mgr.removeUpdates(this);
			mgr.removeUpdates(locationListenerNetwork);
			GetLocation(loc);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status,
				Bundle extras) {}
	};

	/**
	 * Cancels the 10-second stop timer so the service is not stopped while GetLocation is still
	 * handling this fix.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location loc) {
			timerToStopService.cancel();
			mgr.removeUpdates(this);
			mgr.removeUpdates(locationListenerGps);
			GetLocation(loc);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status,Bundle extras) {}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service only runs through start commands.
		return (null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG,"onCreate");
		// This cast requires the application class to be ApplicationState.
		appState=(ApplicationState)getApplicationContext();
		mgr =(LocationManager)getSystemService(LOCATION_SERVICE);
		parameter = Parameter.getInstance(getApplicationContext());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// The wake lock of an earlier start still running is released before its intent is
		// replaced.
		if (this.intent != null)
			BroadcastReceiverAlarma.completeWakefulIntent(this.intent);
		this.intent=intent;
		if(mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) { //Get GPS  
			Log.i(TAG,"locationListenerGps");
			// A zero interval and zero distance ask for updates as fast as possible; the listener
			// removes itself after the first one.
			mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			// The Handler is tied to the thread running onStartCommand, so the timer task posts
			// the removal and fallback back to that thread instead of running them on the Timer
			// thread.
			final Handler handler = new Handler();
		    // Cancels a pending timeout from an earlier start so repeated starts do not stack
		    // fallbacks.
		    if(timerToStopGPS != null) timerToStopGPS.cancel();
		    timerToStopGPS = new Timer();
		    TimerTask StopGPS = new TimerTask() {
		        @Override
		        public void run() {
		            handler.post(new Runnable() {
		                public void run() {
		                	mgr.removeUpdates(locationListenerGps);
		        			if(mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		        				LocationListenerNetwork();
		        			else 
		        				stopSelf();   
		                }
		            });
		        }
		    };
		    timerToStopGPS.schedule(StopGPS, 2000); 
		}
		else if(mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { //Get provider by Network
			LocationListenerNetwork();
		}
		// If neither provider is enabled, no listener is registered and the service stops itself.
		else
			stopSelf();
		// START_STICKY lets the system restart the service with a null intent, which is why the
		// intent is null-checked elsewhere.
		return (START_STICKY);
	}

	private void LocationListenerNetwork() { 
		Log.i(TAG,"locationListenerNetwork");
		mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork); //Get provider by Network
		timerToStopService = new Timer();
		timerToStopService.schedule(new StopService(), 10000);
	}
	
	/**
	 * Runs on the Timer thread when the 10-second network window ends without a fix.
	 */
	class StopService extends TimerTask {
		public void run(){
			mgr.removeUpdates(locationListenerNetwork);
			stopSelf();
		}
	}
	
	private void GetLocation(Location loc){
		Log.i(TAG,"onLocationChanged");
		// Without a session, the fix is dropped and the service stops itself.
		if (UserInfo.getInstance(getApplicationContext()).hasSessionID()){ //User has a session
			Log.i(TAG,"hasSessionID");
			// Logs the provider, fix time, latitude:longitude and the fix accuracy in meters.
			Log.i(this.getClass().getSimpleName(),String.format("%s @ %d %f:%f (%f meters)", loc.getProvider(), loc.getTime(), loc.getLatitude(), loc.getLongitude(), loc.getAccuracy()));
			try{
				UserInfo.getInstance(getApplicationContext()).setCurrentLocation(loc);
				// The saved time is the system clock at save time, not the fix's own time.
				Date sDateTime = new Date(System.currentTimeMillis());
				//Save Location by SQLite
				db = new DatabaseHelper(getApplicationContext());
				pm = new LocationModel();
				pm.setLocationDateTime(sDateTime.getTime());
				pm.setLocationLatitude(loc.getLatitude());
				pm.setLocationLongitude(loc.getLongitude());
				pm.setLocationSpeed(loc.getSpeed());
				pm.setUserID(UserInfo.getInstance(getApplicationContext()).getUserID());
				
				db.addLocation(pm);
				countLocations++;
				Log.i(TAG,"countLocations: "+countLocations);
				// The check is strictly greater: with a threshold of 5, the first upload attempt
				// comes on the 6th saved fix. If the upload fails, the counter keeps rising, so
				// every later fix tries again.
				if(countLocations > parameter.getCountToSendLocations()){
					if (Utililities.isOnline(getApplicationContext())){ 					
						Log.i(TAG,"Online");
						db = new DatabaseHelper(getApplicationContext());
						// For example, a maximum of 30 minutes gives a cutoff of now minus
						// 1,800,000 ms, which both the query and the later removal use.
						long cutoffTime = new Date(System.currentTimeMillis()).getTime() - (parameter.getMaxMinutesToSendLocations() * 60000);
						ArrayList<LocationModel> locations = db.getLocations(cutoffTime, UserInfo.getInstance(getApplicationContext()).getUserID()); 
						if (!locations.isEmpty()){
							TimeZone tz = TimeZone.getDefault(); 
							// Whole hours only, from the current offset with daylight saving
							// included. UTC-3 gives "-3" and UTC+5:30 gives "+5".
							int timezone = tz.getOffset(System.currentTimeMillis())/3600000;
							String GMT = "";
							if(timezone >= 0)
								GMT = "+"+Integer.toString(timezone); 	
							else
								GMT = Integer.toString(timezone); 
							
							JSONArray arrayJson = new JSONArray();
							for(final LocationModel location:locations){   
								JSONObject objectJson=new JSONObject();   
						        objectJson.put("latitude", location.getLocationLatitude());   
						        objectJson.put("longitude", location.getLocationLongitude()); 
						        objectJson.put("speed", location.getLocationSpeed()); 
						        // The offset is appended right after the seconds with no
						        // separator, so a time ends like ":45-3".
						        objectJson.put("datetime", simpleDateFormat.format(location.getLocationDateTime())+ GMT); 
						        arrayJson.put(objectJson);
							}

							// DoActions only queues the post, so removeOldLocations runs before
							// any reply arrives.
							DoActions(arrayJson); 	
							db.removeOldLocations(cutoffTime,UserInfo.getInstance(getApplicationContext()).getUserID());	
						}
						else{		
							stopSelf();
						}
					} 
					else{	
						stopSelf();
					}
				}
				else{
					stopSelf();
				}
			}catch (Exception e) {	
				e.printStackTrace();	
				stopSelf();
			}
		}
		else
			stopSelf();
	}
	
	/**
	 * Builds the request from the location array, the stored login's prefix, mobile and password,
	 * and the push registration ID. Each branch of the reply handler is followed by onFinish,
	 * which stops the service.
	 */
	private void DoActions(JSONArray location) throws JSONException
	{		
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("locations",location); 
		jsonParams.put("prefix",Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
		jsonParams.put("mobile",Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
		jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
		jsonParams.put("pushDeviceRegistrationID",Utililities.getRegistrationId(getApplicationContext()));	
		Log.i("LocationService","getSessionID");
		WcfClient.post(getApplicationContext(),"/DoActionsClient", jsonParams,UserInfo.getInstance(getApplicationContext()), new JsonHttpResponseHandler(){   
    			@Override   
	    		public void onSuccess(JSONObject result) {   
	    			Log.i(TAG,"DoActionsClient.onSuccess");
	    			try {   
	    				// The result code is nested as status.status; only 0 counts as success.
	    				int status = result.getJSONObject("status").getInt("status");
	    				switch(status){
	    					case 0:
	    						// On success, all stored locations for the user are deleted by
	    						// user ID alone and the counter is reset. The user info,
	    						// parameters and server list are then refreshed from the response.
	    						db.removeLocation(UserInfo.getInstance(getApplicationContext()).getUserID());	
	    						countLocations = 0;
	    						UserInfo.getInstance(getApplicationContext());
	        					UserInfo.fillUserInfo(getApplicationContext(),result);
	        					Parameter.getInstance(getApplicationContext());
	    						Parameter.fillParameters(getApplicationContext(),result.getJSONArray("parameters"));
	    						Server.getInstance(getApplicationContext());
	    						Server.fillServers(getApplicationContext(),result.getJSONArray("servers"));   	    
	    						break;
	    					default: 
	    						// Errors are only reported in debug mode. Otherwise stored rows
	    						// and the counter are left as they were.
	    						if(appState.isDebugMode())   				
									Utililities.handleError(getApplicationContext(),"DoActionsClient",result.getJSONObject("status").getString("errorMessage"),getResources().getString(R.string.ErrorDoActions)); 
	    						break;
	    				}
	    			} catch (JSONException e) {
	    				if(appState.isDebugMode()) 
	    					Utililities.handleError(getApplicationContext(),"DoActionsClient",e,getResources().getString(R.string.ErrorDoActions));
	    			}
	    		}

	    		@Override
	    		public void onFailure(Throwable e, String response) {
	    			Log.i(TAG,"DoActions.onFailure"); 
					if(appState.isDebugMode()) 
    					Utililities.handleError(getApplicationContext(),"DoActionsClient",e,getResources().getString(R.string.ErrorDoActions));					
				}
	    		
	    		@Override
	    		public void onFinish(){
	    			Log.i(TAG,"DoActionsClient.onFinish");
	    			// Runs after success or failure, so every post ends the service.
	    			stopSelf();
	    		}  
	        });	
	}

	@Override
	public void onDestroy() {
		// This releases the wake lock held by the broadcast receiver that started the service, for
		// whatever intent last started it; a sticky restart's null intent holds none.
		if (intent != null)
			BroadcastReceiverAlarma.completeWakefulIntent(intent);
		// Cancelling both timers keeps a pending fallback or stop task from firing after the
		// service is destroyed.
		if(timerToStopGPS != null) timerToStopGPS.cancel();
		if(timerToStopService != null) timerToStopService.cancel();
		super.onDestroy();   	
	}
}
