/*
 * Handles GCM pushes delivered through a wakeful broadcast. For a regular message it reads the
 * optional "message" and "trip" JSON extras, saves messages and accepted trips to the local
 * database, stores the current trip and shows status-bar notifications when appState allows it. It
 * then reports the push event to the server through SetPushEventsAsReceived and waits up to 10
 * seconds on a CountDownLatch. The response handler's onFinish releases that latch and the wake
 * lock. Send-error, deleted and empty pushes only release the wake lock.
 */
package assist.taxiguardianpro.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.database.DatabaseHelper;
import assist.taxiguardianpro.database.MessageModel;
import assist.taxiguardianpro.database.TripModel;
import assist.taxiguardianpro.restclient.WcfClient;
import assist.taxiguardianpro.statusbarnotification.StatusBarNotification;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService 
{
	public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    public static final String TAG = "GCM Demo";  
    MessageModel mm;
    DatabaseHelper db;
    TripModel tm;
    private ApplicationState appState;
    private UserInfo userInfo; 
    /**
     * Intent of the call in progress; IntentService handles intents one at a time on its worker
     * thread, so while onHandleIntent runs this is the intent whose wake lock must be released.
     */
    Intent i;

    public GcmIntentService() 
    {
        super("GcmIntentService");
        
        Log.i(TAG, "GcmIntentService()");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
       i = intent;
       Log.i(TAG, "onHandleIntent()");
       
       // The application object holds the flags read here, such as whether notifications are
       // visible and whether debug mode is on.
       appState = (ApplicationState)getApplicationContext();
    	
       userInfo = UserInfo.getInstance(getApplicationContext());
               
       Bundle extras = intent.getExtras();
       
       GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
       // The getMessageType() intent parameter must be the intent you received
       // in your BroadcastReceiver.
       String messageType = gcm.getMessageType(intent);

       if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
           if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
           {
        	   GcmBroadcastReceiver.completeWakefulIntent(i);
           } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
           {
        	   GcmBroadcastReceiver.completeWakefulIntent(i);
           // If it's a regular GCM message, do some work.
           } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        	   try
               {
                    
                   Log.i(TAG, "Received: " + extras.toString());
                   // Stays 0 when the push has no "trip" extra, so a message-only push reports
                   // event 0 to the server.
                   long pushEventID = 0;
                   if(extras.containsKey("message"))
                   {               	                  	   
                	   JSONObject Message = new JSONObject(extras.getString("message")); 
                	   // A messageID of 0 or less skips the database insert, but the notification
                	   // below is still shown.
                	   if(Message.getInt("messageID")>0)
                	   {
	                	   db = new DatabaseHelper(getApplicationContext());
	                	   mm = new MessageModel();
	                	   mm.setBody(Message.getString("message"));
	                	   mm.setMessageID(Message.getInt("messageID"));
	                	   db.addMessage(mm);
                	   }//end if
                       if(this.appState.isNotificatioVisible())
                       {
                    	   Log.i(TAG, "CheckNewMessage.StatusBarNotification");                	
	                	   StatusBarNotification statusBarNotification = new StatusBarNotification();
                    	   statusBarNotification.showNotification(this, "TaxiGuardianPro", this.getResources().getString(R.string.new_message), Message.getInt("messageID"), 1);	
                       }                   		           		       	
                   }
                   
                   if(extras.containsKey("trip"))
                   {               	                  	   
                	   JSONObject Trip = new JSONObject(extras.getString("trip"));
                	   // The event ID arrives as a JSON string and is parsed to long, e.g. "42"
                	   // becomes 42.
                	   pushEventID = Long.parseLong(Trip.getString("pushEventID"));
                	   Log.i(TAG, "Trip Recieved: " + Trip.getInt("tripID"));
                	   if(Trip.getInt("tripID")>0)
                	   {
                		   // Only trips in state 2 get a database row, and the taxi coordinates
                		   // are narrowed from double to float.
                		   if(Trip.getInt("tripStateID")==2)
                		   {
		                	   db = new DatabaseHelper(getApplicationContext());
		                	   tm = new TripModel();
		                	   tm.setTripID(Trip.getInt("tripID"));
		                	   tm.setTaxiName(Trip.getString("taxiName"));
		                	   tm.setTaxiCar(Trip.getString("taxiCar"));
		                	   tm.setTaxilat(((float)Trip.getDouble("taxilat")));
		                	   tm.setTaxilng(((float)Trip.getDouble("taxilng")));
		                	   tm.setTripStateID(Trip.getInt("tripStateID"));
		                	   db.addTrip(tm);                			   
                		   }
	                	   // Stored for every positive tripID, whatever its state.
	                	   Utililities.storeCurrentTrip(getApplicationContext(), Trip.getInt("tripID"), Trip.getInt("tripStateID"));
	                	   if(this.appState.isNotificatioVisible())
	                       {
	                    	   Log.i(TAG, "CheckNewTrip.StatusBarNotification");                	
		                	   StatusBarNotification statusBarNotification = new StatusBarNotification();
		                	   // State 2 shows the accepted-trip text followed by the taxi name;
		                	   // states 8 and 6 show a search notification at the user's current
		                	   // location; any other state shows nothing.
		                	   if(Trip.getInt("tripStateID")==2)
		                	   {
		                		   statusBarNotification.showNotification(this, "TaxiGuardianPro", this.getResources().getString(R.string.accepted_trip_upp)+Trip.getString("taxiName"), Trip.getInt("tripID"), 2);	                		   
		                	   }		                	   
		                	   if(Trip.getInt("tripStateID")==8)
		                	   {
		                		   Log.i(TAG, "CheckNewMessage.StatusBarNotification");                	
		                		   statusBarNotification.showSearchNotification(getApplicationContext(), "TaxiGuardianPro", this.getResources().getString(R.string.TaxiRequest), Trip.getInt("tripID"), userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude());
		                	   }
		                	   if(Trip.getInt("tripStateID")==6)
		                	   {
		                		   statusBarNotification.showSearchNotification(getApplicationContext(), "TaxiGuardianPro", "Mensaje de la central", Trip.getInt("tripID"), userInfo.getCurrentLocation().getLatitude(), userInfo.getCurrentLocation().getLongitude());
		                	   }		                	   
	                       }     
                	   }	               		           		       	
                   }
                   
                   // onHandleIntent must not return before the asynchronous request finishes, so
                   // it blocks here. If the 10000 ms wait times out, the false result is ignored
                   // and the method returns anyway.
                   CountDownLatch signal = new CountDownLatch(1);
                   this.SetPushEventsAsReceived(pushEventID, signal);
                   signal.await(10000, TimeUnit.MILLISECONDS);
                    
       
              } catch (JSONException e)
              {
            	  // A JSONException is thrown before the request is posted, so onFinish will not
            	  // run and the wake lock is released here instead.
            	  e.printStackTrace();
            	  GcmBroadcastReceiver.completeWakefulIntent(i);
              } catch (InterruptedException e) 
              {				
				e.printStackTrace();
				// The wait was interrupted, so the wake lock is released here without waiting for
				// onFinish.
				GcmBroadcastReceiver.completeWakefulIntent(i);
              }                 
           }
       }else
       {
    	   GcmBroadcastReceiver.completeWakefulIntent(i);
       }
       
    }
    
    
    /**
     * Posts {"pushEventID": id} to "/SetPushEventsAsReceived" with the current user's credentials.
     * The handler decodes the response status and always counts the latch down in onFinish.
     */
    private void SetPushEventsAsReceived(long pushEventID, final CountDownLatch signal) throws JSONException
	{		
		JSONObject jsonParams = new JSONObject();		
		jsonParams.put("pushEventID",pushEventID);
		
		// Read before posting so that a status 3 response can log out the same session.
		final String sessionID = UserInfo.getInstance(this.getApplicationContext()).getSessionID();
		final Intent wakefulIntent = i;
		
		WcfClient.post(getApplicationContext(), "/SetPushEventsAsReceived",jsonParams, UserInfo.getInstance(this.getApplicationContext()) ,new JsonHttpResponseHandler()
		{
			@Override
		    public void onSuccess(JSONObject jsonObject)
		    {
		    	Log.i(TAG, "DoActions.onSuccess");
		    	try 
		    	{
					
					// Status 0 needs no action, 3 logs the user out with the captured session, and
					// any other value is reported only in debug mode.
					int status = jsonObject.getJSONObject("status").getInt("status");							
					switch(status)
					{
					case 0:					
						
						break;
					case 3:
						Log.i(TAG, "DoActions.Logout");	
						Utililities.Logout(GcmIntentService.this,GcmIntentService.this.getApplicationContext(), sessionID, false, false);	
						break;
			        default:
						//REVISAR SI SE DEBE HACER ALGO EN CASO DE ERROR
						if(GcmIntentService.this.appState.isDebugMode())
						{
							Utililities.handleError(getApplicationContext(), "SetPushEventsAsReceived", jsonObject.getJSONObject("status").getString("errorMessage"), GcmIntentService.this.getResources().getString(R.string.ErrorSetAlertAsRead));
						}
			        	break;
					}
				}catch (JSONException e) 
		    	{
					// A response without the expected status object is likewise reported only in
					// debug mode.
					if(GcmIntentService.this.appState.isDebugMode())
					{
						Utililities.handleError(getApplicationContext(), "SetPushEventsAsReceived", e, GcmIntentService.this.getResources().getString(R.string.ErrorSetAlertAsRead));
					}
				}				
		    }
			@Override
			public void onFailure(Throwable error, String content) 
			{
				// Network or server failures are only surfaced in debug mode; onFinish still runs
				// afterwards.
				if(GcmIntentService.this.appState.isDebugMode())
				{
					Utililities.handleError(getApplicationContext(), "GcmIntentService.SetPushEventsAsReceived", error, GcmIntentService.this.getResources().getString(R.string.ErrorSetAlertAsRead));
				}
			}
			
			@Override
			public void onFinish()
			{
				Log.i(TAG, "SetPushEventsAsReceived.onFinish");
				// Releases the wake lock of the intent this call was made for, kept in
				// wakefulIntent because field i is overwritten by the next onHandleIntent call.
				GcmBroadcastReceiver.completeWakefulIntent(wakefulIntent);				
				// This releases the await in onHandleIntent; onFinish follows both success and
				// failure, so the worker thread is released either way.
				signal.countDown();			
			}			 
		});
	}
}
