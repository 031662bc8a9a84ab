/*
 * Gets one location fix, broadcasts it inside the app, then stops itself. Each start listens to
 * GPS first, with a timer that falls back to the network provider after appState.getTimeToGPSFix()
 * ms; the network attempt gets a fixed 10-second window. The first listener to receive a fix
 * cancels its timer, removes both listeners and passes the fix to GetLocation. The start path, the
 * timer tasks and the listeners all share mgr and the two timers, and onDestroy cancels any timer
 * still pending.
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
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class CurrentLocationService extends Service
{
	/**
	 * Set in onCreate, which Android runs before onStartCommand, so every later use can rely on it
	 * being present.
	 */
	private LocationManager mgr = null;
	/**
	 * Action of the local broadcast that carries the fix; receivers must filter on this exact
	 * string.
	 */
	public final static String ACTION_LOCATION ="assist.taxiguardianpro.android.currentlocationservice";
	private Timer timerToStopGPS;
	private Timer timerToStopService;
	private ApplicationState appState;
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Returning null means clients cannot bind; the service only works through startService.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		mgr = (LocationManager) getSystemService(LOCATION_SERVICE);	
		appState = (ApplicationState) getApplicationContext();	
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Provider order is GPS, then network, then none; with neither enabled the service stops
		// at once and broadcasts nothing.
		if(mgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Log.i("CurrentLocation", "locationListenerGps");
			mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			
			// Created on the thread that runs onStartCommand, so the fallback posted from the
			// Timer's own thread runs on that thread's Looper, where a new location listener can
			// be registered.
			final Handler handler = new Handler();
			// Cancelling the old timer keeps a repeated start from leaving an earlier fallback
			// pending.
			if(timerToStopGPS != null) timerToStopGPS.cancel();
			timerToStopGPS = new Timer();
			TimerTask StopGPS = new TimerTask() 
			{
				@Override
				public void run()
				{
					handler.post(new Runnable() {
						
						@Override
						public void run() 
						{
							mgr.removeUpdates(locationListenerGps);
			            	if(mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
							{
								LocationListenerNetwork();
							}else
							{
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.MsgCouldNotGetLocation), Toast.LENGTH_SHORT).show();
								stopSelf();
							}							
						}
					});
				}
			};
			timerToStopGPS.schedule(StopGPS, appState.getTimeToGPSFix());
		}else if(mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			LocationListenerNetwork();					
		}else
		{
			stopSelf();
		}
		
		return START_NOT_STICKY;
	}
	
	/**
	 * If no network fix arrives within 10000 ms, StopService ends the service with no broadcast.
	 */
	private void LocationListenerNetwork()
	{
		Log.i("CurrentLocation", "locationListenerNetwork");
		mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		if(timerToStopService != null) timerToStopService.cancel();
		timerToStopService = new Timer();
		timerToStopService.schedule(new StopService(), 10000);
	}
	
	/**
	 * Runs on the Timer's background thread, not through the handler.
	 */
	class StopService extends TimerTask 
	{
        public void run() 
        {           
        	mgr.removeUpdates(locationListenerNetwork);          
            stopSelf();
        }
    }    
	
	LocationListener locationListenerGps = new LocationListener() 
	{
        public void onLocationChanged(Location loc) 
        {     
        	// Cancelling the GPS timer keeps the network fallback from starting after a GPS fix
        	// has already arrived.
        	timerToStopGPS.cancel();        	
            mgr.removeUpdates(this);
            mgr.removeUpdates(locationListenerNetwork);           
            GetLocation(loc);            
        }

        public void onProviderDisabled(String provider) 
        {
        }

        public void onProviderEnabled(String provider) 
        {
        }

        public void onStatusChanged(String provider, int status,
            Bundle extras) 
        {
        }
    };   
    
    LocationListener locationListenerNetwork = new LocationListener() 
	{
        public void onLocationChanged(Location loc) 
        {     
        	// A network fix cancels the 10-second stop so it cannot fire after the result.
        	timerToStopService.cancel();
        	mgr.removeUpdates(this);
            mgr.removeUpdates(locationListenerGps);
            GetLocation(loc);
        }

        public void onProviderDisabled(String provider) 
        {
        }

        public void onProviderEnabled(String provider) 
        {
        }

        public void onStatusChanged(String provider, int status,
            Bundle extras) 
        {
        }
    };
	
    /**
     * Places the fix in the "Location" parcelable extra of an ACTION_LOCATION intent and sends it
     * only within this process; the service stops whether or not sending throws.
     */
    private void GetLocation(Location loc)
    {
    	// Logs the provider, fix time, latitude:longitude and the fix accuracy in meters.
    	Log.i(getClass().getSimpleName(), String.format("%s @ %d %f:%f (%f meters)", loc.getProvider(), loc.getTime(), loc.getLatitude(), loc.getLongitude(), loc.getAccuracy()));
        try
    	{
	        Intent intent = new Intent(ACTION_LOCATION);
	        Bundle bundle = new Bundle(); 
	
	        bundle.putParcelable("Location", loc);                    
	        intent.putExtras(bundle);            
	        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);           
	        stopSelf();
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    		stopSelf();
    	}
    }
    
    @Override
	public void onDestroy() 
    {
    	 Log.i("CurrentLocationService", "onDestroy");
    	 // Either timer may still be pending when the service is stopped early, so both are
    	 // cancelled to keep their tasks from running afterwards.
    	 if(timerToStopGPS != null) timerToStopGPS.cancel();
    	 if(timerToStopService != null) timerToStopService.cancel();
    	super.onDestroy();
    }
}
