/*
 * Shows a waiting screen while a taxi request is open. It draws a map with the user's pin, nearby
 * taxis from the server and a few randomly placed pins, spins a radar image, fills a countdown bar
 * and rotates wait messages. Four Handler loops drive all of this. The trip poll reads the stored
 * trip state every 10 seconds and moves to another screen or shows a dialog. The countdown ticks
 * each second and, when time runs out, offers a retry (ReintentTrip) or a cancellation
 * (CancelTrip, answered in onActivityResult). The countdown and message loops start in onCreate;
 * onResume adds the poll and radar through StartTimers, and onPause stops those through
 * StopTimers.
 */
package assist.taxiguardianpro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the intent extras tripID, startLatitude and startLongitude. Every Handler here is built
 * with the no-argument constructor in a main-thread callback, so its runnables run on the main
 * thread and can touch views and fields directly.
 */
public class SearchTaxi extends ActionBarActivity{
	
	public static final String TAG = "SearchTaxi";
	/**
	 * The trip-status poll; rnaTrip reschedules itself every 10 seconds and acts on stored trip
	 * states 2, 4, 5, 6 and 8.
	 */
	private Handler hndTrip;
	private Runnable rnaTrip;
	/**
	 * Radar loop: each tick turns imgRadar one step further and reposts after timeAnimation
	 * milliseconds.
	 */
	private Handler hndCircle;
	private Runnable rnaCircle;
	/**
	 * Countdown loop: one tick per second, growing rlCountBar until timeToSearchTaxi seconds have
	 * passed, then showing the busy-taxis dialog.
	 */
	private Handler hndCountDown;
	private Runnable rnaCountDown;
	private GoogleMap map;
	/**
	 * The user's own pin, kept so SetOwnMarker can remove the previous one before adding a new
	 * one.
	 */
	private Marker marker;
    /**
     * Message rotation loop; showRandomMessage replaces both fields each time it runs, so these
     * always refer to the latest chain.
     */
    private Handler msgHandler;
    private Runnable msgRna;
	ApplicationState appState;
	UserInfo userInfo;
	Parameter parameter;
	DatabaseHelper db;
	MessageModel mm;
	TripModel tm;
	RelativeLayout btnCancelTaxi;
	RelativeLayout rlCountBar;
	RelativeLayout rlBackCountBar;
	ImageView imgRadar;
	int DEFAULT_RADIUS = 50;
	/**
	 * Tick counter for the radar; the angle shown is degree times this value, so it only grows
	 * while the loop runs.
	 */
	int countRadius = 1;
	int countAnimation = 1;
	float degree = 1;
	/**
	 * Delay in milliseconds between radar ticks, so with degree 1 the image turns about one degree
	 * per millisecond of queue time.
	 */
	int timeAnimation = 1;
	int timeToReintent = 2000;
	/**
	 * Seconds elapsed in the current search. It goes one past timeToSearchTaxi on the tick that
	 * opens the dialog, and that overshoot is what stops the loop.
	 */
	int countDown = 0;
	int tripID;
	/**
	 * Bar-drawing state: filledWidth is the pixel width drawn so far, and stepWidth is the
	 * per-second step found when the remaining width divides evenly.
	 */
	private boolean evenStep;
	private int filledWidth;
	private int stepWidth;
	private int widthRemainder;
	int timeToSearchTaxi = 0;
	private static final int ACTION_CANCEL_TAXI = 1;
	/**
	 * Set before the cancel-reason request so later polls do not send it again; it is cleared only
	 * when that request fails or its JSON cannot be read.
	 */
	private boolean popUpOpen;
	/**
	 * Same guard as popUpOpen, for the state-8 request to /GetTripClient.
	 */
	private boolean popUpOpen_2 = false;
	Location startLocation;
	/**
	 * Last random pin added by checkLocation; SetOwnMarker declares a local of the same name,
	 * which does not touch this field.
	 */
	Marker mar = null;
	/**
	 * City names from the parameter list, split on commas; addRandomMarkers fills this before any
	 * city check.
	 */
	private String[] availableCities;
	
	private TextView txtMsg; 		 
	private RelativeLayout rtvMsg;
	private RelativeLayout rtvClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.search_taxi);

		// Only a 60-second delayed post happens here, so the message views and the map are in
		// place by the time msgRna first runs.
		showRandomMessage();
		
		try {
			userInfo = UserInfo.getInstance(getApplicationContext());
			appState = ((ApplicationState)getApplicationContext());
			parameter = Parameter.getInstance(getApplicationContext());
			
			txtMsg = (TextView) findViewById(R.id.txtMsg);         
			rtvMsg = (RelativeLayout) findViewById(R.id.rtvMsg);
			rtvClose = (RelativeLayout) findViewById(R.id.rtvClose);	
			
			txtMsg.setVisibility(View.INVISIBLE);
			rtvMsg.setVisibility(View.INVISIBLE);
			
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setCustomView(R.layout.custom_title_bar_option); 
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
			TextView title = (TextView)findViewById(R.id.txtTitleOption);
	        if (title != null) title.setText(getResources().getString(R.string.searching_taxi_upp));
	        // getInt returns 0 when the extra is missing, which the check below treats as no trip;
	        // a missing extras bundle throws and lands in the outer catch.
	        tripID = getIntent().getExtras().getInt("tripID");
	        // Marks the app-wide trip as being in state 1 for this trip ID before any polling
	        // starts.
	        appState.setCurrentTripStateID(1); 
	        appState.setCurrentTripID(tripID);
	                        
	        startLocation = new Location("");
	        startLocation.setLatitude(getIntent().getExtras().getDouble("startLatitude"));
	        startLocation.setLongitude(getIntent().getExtras().getDouble("startLongitude"));
	        
	        // A start point of exactly 0,0 is treated as no location. The trip is force-cancelled
	        // on the server, and that request's callbacks finish the screen. The request is
	        // asynchronous, so setup below still runs in the meantime.
	        if((startLocation.getLatitude()==0) && (startLocation.getLongitude()==0)){
	        	CancelClientTrip(getResources().getString(R.string.cancel_by_system));
	        }
	        
	        if (this.tripID == 0){
	        	// finish() does not return early, so the rest of onCreate still runs for a zero
	        	// trip ID.
	        	finish();
	        }
	        evenStep = false;
	        // This must come after startLocation is set, because the camera is moved to that
	        // point.
	        InitializeMap();	        	    
		    	       
	        rlCountBar = (RelativeLayout) findViewById(R.id.rlCountBar);
	        rlBackCountBar = (RelativeLayout) findViewById(R.id.rlBackCountBar);	        	       
	        // This value is converted to whole seconds because the countdown runnable ticks once
	        // per second. If the parameter is below 1000 the result is 0, and the first tick goes
	        // straight to the busy-taxis dialog.
	        timeToSearchTaxi = parameter.getTimeToSearchTaxi()/1000;    

			imgRadar = (ImageView) findViewById(R.id.imgRadar);
			
			((ImageView)findViewById(R.id.back_to_main)).setVisibility(View.INVISIBLE);
			
	        btnCancelTaxi = (RelativeLayout) findViewById(R.id.btnCancelTaxi);	        	        
	        // Cancelling stops the poll, radar and message loops but not the countdown. The result
	        // comes back through onActivityResult with ACTION_CANCEL_TAXI.
	        if (this.btnCancelTaxi != null) {
	        	btnCancelTaxi.setOnClickListener(new View.OnClickListener() {
				
	        		public void onClick(View v) {					
						StopTimers();						
						Intent i = new Intent(SearchTaxi.this,CancelTrip.class);
						i.putExtra("tripID", tripID);
						startActivityForResult(i, ACTION_CANCEL_TAXI);
						
					}				
	        	});
	        }
	        ((ImageView)findViewById(R.id.back_to_main)).setVisibility(ImageView.INVISIBLE);
	        
	        hndTrip = new Handler();
	    	rnaTrip = new Runnable() {
	    	    public void run() {
	    	    	// The repost sits inside this check, so once the user is logged out the poll
	    	    	// stops for good until StartTimers posts it again.
	    	    	if(appState.isLogged()){
	    	    		try {
	    	    			// Each state check reads the stored trip again, so an earlier branch
	    	    			// that stores a new state can change what a later branch in the same
	    	    			// tick sees.
	    	    			if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID")==2){
    	    					// State 2 stores the trip under this ID, opens TaxiWay centred on
    	    					// the start point and closes this screen.
    	    					Utililities.storeCurrentTrip(getApplicationContext(),tripID,2);
    	    					Intent i = new Intent(SearchTaxi.this,TaxiWay.class);
    	    					i.putExtra("lat",startLocation.getLatitude());
    	    					i.putExtra("lng",startLocation.getLongitude());
    	    					startActivity(i);
    	    					finish();          	    					
    	    				}
	    	    			if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID")==5){
	    	    				// Clearing the stored trip to 0,0 before the dialog means the next
	    	    				// poll no longer matches state 5, so the dialog appears once.
	    	    				Utililities.storeCurrentTrip(getApplicationContext(),0,0);
    	    					Utililities.StopGetTripService(getApplicationContext());
    	    					new AlertDialog.Builder(SearchTaxi.this)
    	    						    .setTitle(R.string.app_name)
    	    						    .setMessage(getResources().getString(R.string.MsgTripCanceledByTaxi))
    	    						    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    	    						    {
		    	    						public void onClick(DialogInterface arg0, int arg1) {
		 										finish();														
											}
    	    						    })
    	    						    
    	    						    .create()
    	    						    .show();
       	        					
    	    				}
	    	    			// State 6 stops the trip service and asks the server for the cancel
	    	    			// reason, at most once while popUpOpen stays set.
	    	    			if((Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID")==6) && (!popUpOpen)){
    	    					Utililities.storeCurrentTrip(getApplicationContext(),tripID,6);
    	    					Utililities.StopGetTripService(getApplicationContext());
	    	    					RequestParams params = new RequestParams();
	
		        	    			params.put("tripID", String.valueOf(tripID));
		        	    			Log.i(TAG, "GetCancelReasonClient"); 
		        	    			popUpOpen = true;
		        	    			WcfClient.get(getApplicationContext(),"/GetCancelReasonClient",params, UserInfo.getInstance(getApplicationContext()),new JsonHttpResponseHandler(){
		        	    				@Override
		        	    				public void onSuccess(JSONObject timeline) {
		        	    					
		        	    					try {
		        	    						int status = timeline.getJSONObject("status").getInt("status");
		    	    							if (status == Utililities.Status.OK.GetID()){
		    	    								String msgReason;  	    						
    	    	        	    					// The server may send an empty reason or the literal
    	    	        	    					// text "null". Either one falls back to a system
    	    	        	    					// message followed by the quoted canceledReq text.
    	    	        	    					if((!timeline.getString("cancelReason").isEmpty()) && (!timeline.getString("cancelReason").equals("null"))){    	    	        	    						
    	    	        	    						msgReason = timeline.getString("cancelReason");
    	    	        	    					} else{
    	    	        	    						msgReason = getResources().getString(R.string.MsgTripCanceledBySystemWithReasons) +"\"" + getResources().getString(R.string.canceledReq) + "\"";	    	    	        	    						
    	    	        	    					}  
    	    	        	    					
		    	    								// The stored trip is cleared before the dialog
		    	    								// appears. The dialog cannot be dismissed, so OK is
		    	    								// the only way out, and it clears again and then
		    	    								// finishes.
		    	    								Utililities.storeCurrentTrip(getApplicationContext(),0,0);
		        	    							final AlertDialog dlg = new AlertDialog.Builder(SearchTaxi.this)
			        	    						    .setTitle(R.string.app_name)			            					    
			        	    						    .setMessage(msgReason)
			        	    						    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			        	    						    {   @Override
			        	    						        public void onClick(DialogInterface arg0, int arg1)
			        	    						        {	
			        	    						        	Utililities.storeCurrentTrip(getApplicationContext(),0,0);
			        	    						        	finish();
			        	    						         }
			        	    						     })			    						
			        	    						    .setCancelable(false)
			        	    						    .create();
			        	    						dlg.show();		   								
	    	    								}       	    								
        	    							} catch (JSONException e1) {popUpOpen = false;}  
		        	    				}
		    							@Override
		        	    				public void onFailure(Throwable e, String response){popUpOpen = false;}
		        	    			});
    	    				}   
	    	    			
   	    			
	    	    			// State 8 fetches the full trip once, guarded by popUpOpen_2, and then
	    	    			// asks the user to confirm.
	    	    			if((Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID")==8) && (!popUpOpen_2)){
    	    					Utililities.storeCurrentTrip(getApplicationContext(),tripID,8);
    	    					Utililities.StopGetTripService(getApplicationContext());
    	    					    	    					
	    	    					RequestParams params = new RequestParams();
	
		        	    			params.put("tripID", String.valueOf(tripID));
		        	    			
		        	    			popUpOpen_2 = true;
		        	    			WcfClient.get(getApplicationContext(),"/GetTripClient",params, UserInfo.getInstance(getApplicationContext()),new JsonHttpResponseHandler() {
		        	    				@Override
		        	    				public void onSuccess(JSONObject timeline) {
		        	    					
		        	    					try {
		        	    						int status = timeline.getJSONObject("status").getInt("status");
		    	    							if (status == Utililities.Status.OK.GetID()){
		    	    								// externalTaxiInfo is copied into the application
		    	    								// state only when the server still reports state 8.
		    	    								if(timeline.getInt("tripStateID")==8){
		    	    									appState.setExternalTaxiInfo(timeline.getString("externalTaxiInfo"));
		    	    								}
		    	    								// This value is not used, but a missing tripID
		    	    								// throws here and the catch resets popUpOpen_2, so a
		    	    								// later poll retries the request.
		    	    								timeline.getInt("tripID");
		   										// This stores the trip with this screen's own trip
		   										// ID, not the one in the response.
		   										Utililities.storeCurrentTrip(getApplicationContext(),SearchTaxi.this.tripID,8);
		    
		        	    							final AlertDialog dlg = new AlertDialog.Builder(SearchTaxi.this)
			        	    						    .setTitle(R.string.app_name)			            					    
			        	    						    .setMessage(getResources().getString(R.string.TaxiRequest))
			        	    						    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			        	    						    {   @Override
			        	    						        public void onClick(DialogInterface arg0, int arg1)
			        	    						        {
			        	    						        	arg0.dismiss();
			        	    						        	finish();
			        	    						         }
			        	    						     })
			        	    						     .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			        	    						        public void onClick(DialogInterface dialog, int which) { 
			        	    						            try {			        	    										
																Intent i = new Intent(SearchTaxi.this,CancelTrip.class);
			        	    						            	// The cancel screen gets the trip ID read back from
			        	    						            	// storage. It is started without a result, so
			        	    						            	// onActivityResult is not involved, and a read
			        	    						            	// failure only shows a toast.
			        	    						            	i.putExtra("tripID", Utililities.getCurrentTrip(getApplicationContext()).getInt("tripID")); 
			        	    						            	startActivity(i);			        	    	        				
			        	    									   
			        	    							} catch (JSONException e) {
			    		        	    					Utililities.SendToast(SearchTaxi.this,getResources().getString(R.string.ErrorTaxiRequest), Toast.LENGTH_SHORT);
			    		        	    				} 
			        	    						        }
			        	    						     })
			        	    						    .create();
			        	    						dlg.show();
		    	    								
		    	    						} else if (status == Utililities.Status.SessionExpired.GetID()){
		    	    						}
        	    							} catch (JSONException e1) {popUpOpen_2 = false;}  
		        	    				}
		        	    				@Override
		        	    				public void onFailure(Throwable e, String response){popUpOpen_2 = false;}
		        	    			});
		        	    		
    	    				} 
	    	    			
	    	    			
	    	    			
	    	    			// State 4 stores the trip, stops the trip service and returns to
	    	    			// MainActivity.
	    	    			if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID")==4){
    	    					Utililities.storeCurrentTrip(getApplicationContext(),tripID,4);
    	    					Utililities.StopGetTripService(getApplicationContext());
    	    					Intent i = new Intent(SearchTaxi.this, MainActivity.class);
    	    					startActivity(i);
    	    					finish();
    	    				}
	    	    			
	    	    			
	    	    		} catch (JSONException e) {
	    	    			
	    	    			e.printStackTrace();
	    	    		} 				
	    	    		// A JSONException from reading the stored trip is only printed, and the
	    	    		// poll still reposts here.
	    	    		hndTrip.postDelayed(this, 10000);//consulta el estado del viaje cada 10 segundos
	    	    	}
	    	    }
	    	};
	    	
		    hndCircle = new Handler();
	    	rnaCircle = new Runnable() {
	    	    public void run() {
	    	    	if(appState.isLogged()){
	    	    		imgRadar.setVisibility(View.VISIBLE);
		    	    	// rotate takes the end angle first. For example, countAnimation 90
		    	    	// animates from 91 to 90 with zero duration, and fill-after leaves the
		    	    	// image at 90 degrees.
		    	    	rotate(degree*countAnimation, degree*(countAnimation+1));
		    	    	countAnimation++;
	    	    	}
	    	    	// Unlike the trip poll, this reposts even while logged out, so the loop keeps
	    	    	// running and only the drawing is skipped.
	    	    	hndCircle.postDelayed(this, timeAnimation);//animate radar
	    	    }
	    	};
	    				
	    	evenStep = false;
	    	hndCountDown = new Handler();
	    	rnaCountDown = new Runnable() {
	    	    public void run() {
	    	    	if(appState.isLogged()){
	    	    		ViewGroup.LayoutParams params = rlCountBar.getLayoutParams();
	    	    		// evenStep is reset on every tick. Because of that, the even-step branch
	    	    		// only applies on ticks where the remainder is zero. On other ticks the
	    	    		// width comes from the proportional formula below.
	    	    		evenStep = false;
    	    			// While seconds remain, the bar grows; once countDown has reached
    	    			// timeToSearchTaxi, the else branch shows the busy-taxis dialog.
    	    			if (countDown < timeToSearchTaxi){		     	    			
        	    			countDown ++;   	 
	    	    			int width = rlBackCountBar.getWidth();
	    	    			// On the last second the remaining count is zero, so the modulo and
	    	    			// division are skipped rather than dividing by zero.
	    	    			if((timeToSearchTaxi - countDown)!=0){
	        	    			// The bar grows by whole pixels. On a tick where the remaining width
	        	    			// (width - filledWidth) divides evenly by the remaining seconds, that
	        	    			// per-second step (stepWidth) is used. Example: width 300, filledWidth
	        	    			// 120, 6 seconds left gives a remainder of 0 and a step of 30.
	        	    			widthRemainder=((width-filledWidth)%(timeToSearchTaxi - countDown));	        	
	        	    			if((!evenStep)&&(widthRemainder==0)){    	    				
	        	    				evenStep = true;       	    				    	    				
	        	    				stepWidth=((width-filledWidth)/(timeToSearchTaxi - countDown));       	
	        	    			}
	    	    			}
		   	    			if(evenStep){
		   	    				filledWidth=filledWidth+stepWidth;    	    				
	    	    				// The drawn width is filledWidth, which already includes this tick's step.
	    	    				params.width=filledWidth;       	    				
		   	    			}else{    	    				
		    	    			// The proportional width uses integer division. For example, width
		    	    			// 305 over 10 seconds at countDown 3 gives 30 * 3 = 90, which
		    	    			// loses the 5 leftover pixels.
		    	    			filledWidth = (width/timeToSearchTaxi)*countDown;
		    	    			// On the final second the even-step branch can never be chosen, so
		    	    			// this path always runs and sets the width to the full width,
		    	    			// covering pixels lost to rounding.
		    	    			if((timeToSearchTaxi - countDown)==0){            		    					    							    						
		    	    				params.width += (width-params.width);
		    	    			}else{
		    	    				params.width =filledWidth ;
		    	    			}
		    	    		}		   	    			
		        			rlCountBar.setLayoutParams(params);
       	    		}else{         	        			
       	    			// This pushes countDown past timeToSearchTaxi, so the check below stops
       	    			// the loop after the dialog is shown.
       	    			countDown ++;
       	    			// The flag is true while the screen is paused or after Back is pressed.
       	    			// The countdown keeps running then, so the retry notification can show in
       	    			// the background.
       	    			if(appState.isNotificatioVisible()){
	         	        	StatusBarNotification statusBarNotification = new StatusBarNotification();
	         	        	statusBarNotification.showSearchNotification(getApplicationContext(), "TaxiGuardianPro", getResources().getString(R.string.retry),tripID, startLocation.getLatitude(),startLocation.getLongitude());
        	    		}
	         	     	AlertDialog.Builder builder = new AlertDialog.Builder(SearchTaxi.this);
	         	     	builder.setTitle(R.string.app_name).setMessage(getResources().getString(R.string.MsgBusyTaxis))
    	    				  .setCancelable(false)
    	    				  .setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
    	    					  public void onClick(DialogInterface dialog, int id) {
    	    						 // The retry posts /ReintentTrip, and on success ReintentTrip
    	    						 // restarts this countdown.
    	    						 ReintentTrip();
    	    						  }
    	    					  })
    	    				 .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
    	    					 public void onClick(DialogInterface dialog, int id) {
    	    						 // This path stops the other loops; the countdown is already
    	    						 // stopped, since this tick goes past the limit.
    	    						 StopTimers();    	    					
    	    						 Intent i = new Intent(SearchTaxi.this,CancelTrip.class);
    	    						 i.putExtra("tripID", tripID);
    	    						 startActivityForResult(i, ACTION_CANCEL_TAXI);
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
           			
    			}
	    	    // For example, with 30 seconds, ticks 1 to 30 grow the bar. Tick 31 opens the
	    	    // dialog and sets countDown to 31, which fails this check and stops the countdown
	    	    // and the message loop.
	    	    if (countDown <= timeToSearchTaxi){ 
	    	    	hndCountDown.postDelayed(this, 1000); 
	    	    }else{
        	    	hndCountDown.removeCallbacks(rnaCountDown);
        	    	msgHandler.removeCallbacks(msgRna);        	    	
        	    }	    	    
	    	}
	    	};
	    	// The countdown starts right away in onCreate, where showRandomMessage has already
	    	// posted the message rotation. The trip poll and radar only start in onResume through
	    	// StartTimers.
	    	hndCountDown.postDelayed(rnaCountDown, 0);
	    					   
		}catch(Exception e){
			// Any exception in setup is reported here and onCreate goes on, so addRandomMarkers
			// below still runs.
			Utililities.handleError(getApplicationContext(), "SearchTaxi.onCreate", e, getResources().getString(R.string.GenericError));			
		}				
		
		// This runs outside the try, and it is what first fills availableCities before any
		// geocoder reply can check a city.
		addRandomMarkers(startLocation);
		
		
		
	}
	
	
	/**
	 * Every 40 seconds after a first 60-second delay, the handler shows a new wait message and
	 * redraws the map. That means near taxis, the user pin and the random pins. Both StartTimers
	 * and this method post msgRna, so two chains can run at once; a later call removes the pending
	 * ones before it builds the new chain.
	 */
	private void showRandomMessage(){
		// This removes the pending posts of the previous chain. Without it, a ReintentTrip retry
		// would add a second message loop.
		if (msgHandler != null) msgHandler.removeCallbacks(msgRna);
        msgHandler = new Handler();
        msgRna = new Runnable() {
            @Override
            public void run() {
            	// Reposting first keeps a fixed 40-second rhythm whatever the work below does.
            	msgHandler.postDelayed(this, 40000);
            	getRandomMessage();

        		// clear() removes every marker, including the user's pin, so the pin, nearby taxis
        		// and random pins are all added again with fresh positions.
        		map.clear();
        		GetNearTaxi();
        		SetOwnMarker(startLocation);
        		addRandomMarkers(startLocation);
        		
            }
        };
        msgHandler.postDelayed(msgRna,60000);
    }
	
	private void getRandomMessage(){
		
		 Random r = new Random( );
         // nextInt(3)+1 gives 1, 2 or 3, one for each case below, so txt never stays empty.
         int messageID = r.nextInt(3)+1;
         
         String txt = "";

		switch (messageID){
		
			case 1:
				txt = getResources().getString(R.string.MsgWait1);
				break;
			case 2:
				txt = getResources().getString(R.string.MsgWait2);
				break;
			case 3:
				txt = getResources().getString(R.string.MsgWait3);
				break;				
		}
		
		txtMsg.setText(txt);
		txtMsg.setVisibility(View.VISIBLE);
		rtvMsg.setVisibility(View.VISIBLE);
		// The close button only hides the message. The next rotation shows a new one, and the
		// listener is set again on each call.
		rtvClose.setOnClickListener(new View.OnClickListener() {
			@Override
	          public void onClick(View v) {
				txtMsg.setVisibility(View.INVISIBLE);
				rtvMsg.setVisibility(View.INVISIBLE);
	     	}
	     });	
	}
	
	
	private void rotate(float degree, float startDegree) {		
        RotateAnimation rotateAnim = new RotateAnimation(startDegree, degree, 
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Zero duration with fill-after makes the rotation a jump to the end angle, not a visible
        // sweep.
        rotateAnim.setDuration(0);
        rotateAnim.setFillAfter(true);
        imgRadar.startAnimation(rotateAnim);
    }
	
	/**
	 * This is called from onResume while there is a current trip; StopTimers in onPause removes
	 * these callbacks. On the first resume msgRna is still pending from showRandomMessage, so it
	 * is posted a second time.
	 */
	private void StartTimers(){
		hndTrip.postDelayed(rnaTrip,10000);
		hndCircle.postDelayed(rnaCircle,1000);
		msgHandler.postDelayed(msgRna,60000);
	}
	
	private void StopTimers(){
		// The countdown is not stopped here, so it keeps ticking while the screen is paused.
		hndTrip.removeCallbacks(rnaTrip);
		hndCircle.removeCallbacks(rnaCircle);
		msgHandler.removeCallbacks(msgRna);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// onActivityResult runs before onResume, so the poll and radar loops stopped before
    	// CancelTrip opened are restarted by StartTimers right after this.
    	switch (requestCode){
			case ACTION_CANCEL_TAXI:
				// A confirmed cancellation closes this screen.
				if (resultCode==RESULT_OK){
					finish();
				}
				if (resultCode==RESULT_CANCELED){ 
					// no se canceló el viaje: reiniciar la búsqueda
					countDown = 0;
					// Pending countdown posts are removed first, so only one countdown chain runs
					// after the restart.
					hndCountDown.removeCallbacks(rnaCountDown);
					hndCountDown.postDelayed(rnaCountDown, 0);
				}
				break;
    	}
    }	

	@Override
	protected void onResume() {	
		
		try{
			Log.i(TAG, "onResume");
			super.onResume();
			// Stored state 0 means no current trip, so the screen closes rather than restart its
			// loops; a read failure is reported by the catch.
			if(Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID")==0){ 
				finish();
			}else{
				StartTimers();
				// The notification flag is cleared and any notifications are removed, since the
				// screen is now in front.
				appState.setNotificatioVisible(false);
				StatusBarNotification statusBarNotification = new StatusBarNotification();
	        	statusBarNotification.clearAllNotification(getApplicationContext());
				// The closing flag is checked after the loops have restarted; finish() then ends
				// the screen and its onPause stops them again.
				if (appState.isClosing()){finish();}				
				
			}
		} catch (Exception ex){
			Utililities.handleError(getApplicationContext(), "SearchTaxi.onResume", ex, getResources().getString(R.string.GenericError));
				
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // The radar callback is not removed here; StopTimers in onPause removes it.
        hndCountDown.removeCallbacks(rnaCountDown);
        msgHandler.removeCallbacks(msgRna);
        hndTrip.removeCallbacks(rnaTrip);
    }
	
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("Account", "onPause");
		// While this flag is true, the countdown and ReintentTrip post status bar notifications
		// instead of relying only on dialogs.
		appState.setNotificatioVisible(true);
		StopTimers();
		msgHandler.removeCallbacks(msgRna);
	}
	
	@Override
	public void onBackPressed() {		
		// super is not called, so Back does not close the screen; it only marks notifications as
		// visible.
		appState.setNotificatioVisible(true);				
	}       
	
	
	
	private void InitializeMap() {
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.mapSearch)).getMap();
				
			// All gestures are off, so the map stays fixed on the start point at zoom 14.
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setZoomGesturesEnabled(false);
			map.getUiSettings().setScrollGesturesEnabled(false);
			map.getUiSettings().setAllGesturesEnabled(false);
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition position) {
					// The listener removes itself on the first camera change, so it fires once and
					// does nothing else.
					map.setOnCameraChangeListener(null);
					
				}
			});
			
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
				@Override
				public boolean onMarkerClick(Marker marker) {
					
					// Returning true marks the click as handled, so the map does not centre on the
					// tapped pin or open its info window.
					return true;	

				}
			});
						
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {			
				@Override
				public void onMapLoaded() {
					// Once the map has loaded, the user's pin and the nearby taxis from the server
					// are added.
					SetOwnMarker(startLocation);
					GetNearTaxi(); 
					
				}
			});			
			
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng point) {
					
						
				}
				
			});
			
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startLocation.getLatitude(), startLocation.getLongitude()),14f));
	}
	
	private void SetOwnMarker(Location currentLocation){
		try {
			Marker mat = getMarker();
			// The previous user pin is removed first, so repeated calls leave only one.
			if (mat != null){
				mat.remove();
			}
			Marker mar = map.addMarker(new MarkerOptions()
			.position(
					new LatLng(currentLocation.getLatitude(), 
							currentLocation.getLongitude()))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_pin_user_position))
							.draggable(false).visible(true));
			
			setMarker(mar);
			
		} catch (Exception e) {
			Utililities.handleError(this, "CurrentTrip.SetOwnMarker", e, getResources().getString(R.string.GenericError));
		}		
	}

	
	
	/**
	 * Cities are compared without regard to case and must match exactly. The caller trims the
	 * city, but the allowed entries keep the leading spaces left by splitting on commas. Calling
	 * this before addRandomMarkers fills availableCities throws a null pointer exception.
	 */
	boolean ValidateAvailableCities(String city){		
		
		boolean inside = false;
		
		// This is a linear scan that stops at the first match; an empty list gives false.
		for(int i = 0 ; i < availableCities.length;i++){
			
			String av_city = availableCities[i];
			if(city.equalsIgnoreCase(av_city)){
				
				inside = true;
				break;
				
			}			
		}
		return inside;		
	}
	
	private int checkLocation(final double Latitud, final double Longitud, final int nroMarkers){
		
		// A one-element array lets the geocoder callback write the count. The method returns
		// whatever it holds when getAddress returns.
		final int[] result = {nroMarkers};
		
		final Location loc = new Location("");
		loc.setLatitude(Latitud);
		loc.setLongitude(Longitud);
    	
    	
    	// The address lookup replies through this Handler with the address text in msg.obj.
    	LocationUtils.getAddress(this, loc, new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				
				
				String fullAddress = (String) msg.obj;
				
				
				// A reply equal to the geocoder-limit message adds no pin and leaves the count
				// unchanged.
				if(!fullAddress.equals(getString(R.string.geocoder_limit_exceeded))){
				
					// The second comma-separated part is taken as the city. For example, "A, B, C"
					// gives "B" after trimming, which must match an available city for the pin to
					// be added.
					String[] fullAddressArray = fullAddress.split(",");
					fullAddressArray[0].toString();
					
					if(fullAddressArray.length>1 && ValidateAvailableCities(fullAddressArray[1].trim()) && loc!=null){							
						
						mar = map.addMarker(new MarkerOptions()
						.position(
								new LatLng(Latitud, Longitud))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_pin_taxi_off))
										.draggable(false).visible(true));

					} else {						
						// If the point falls outside the listed cities, or the address has no
						// comma, no pin is added and the count drops by one.
						result[0]=nroMarkers-1;						
					}
				}
				
				return true;
			}
		}));
		
		return result[0];
	}
	
	private void addRandomMarkers(Location currentLocation){
		// This refreshes availableCities from the parameters on each call, before any geocoder
		// callback for the new points can check it.
		this.availableCities = this.parameter.getAvailableCities().split(",");
		
		Random r = new Random();
		// This draws 2 to 5 pins, one for each index 0 to 4 of the switch.
		int numberOfMarkers = r.nextInt(4)+2;
		double Latitud = 0;
		double Longitud = 0;
		for (int i = 0; i < numberOfMarkers; i++){  
		    
			// offSet is in [4, 7) and divisor in [400, 1200). In each case below, one coordinate
			// moves by (random - offSet) / divisor.
			double offSet = 4 + 3 * r.nextDouble();

		    // For example, random 0.5, offSet 5 and divisor 500 give (0.5 - 5) / 500 = -0.009
		    // degrees. Each case uses its own sign pattern to spread the pins to different sides
		    // of the start point.
		    int divisor=r.nextInt(800)+400;
		    
		    switch (i) {
		    case 0:
		    	// Case 0 shifts north by at most 1/divisor and east by (offSet - random)/divisor.
		    	Latitud = currentLocation.getLatitude() + Math.random() / divisor;
				Longitud = currentLocation.getLongitude() - ((Math.random()) - offSet) / divisor;
				break;
		    case 1:
		    	Latitud = currentLocation.getLatitude() + ((Math.random()) - offSet) / divisor;
		    	Longitud = currentLocation.getLongitude() + ((Math.random()) - offSet) / divisor;
		    	break;
		    case 2:
		    	Latitud = currentLocation.getLatitude() - ((Math.random()) - offSet) / divisor;
		    	Longitud = currentLocation.getLongitude() + ((Math.random()) - offSet) / divisor;
		    	break;
		    case 3:
		    	Latitud = currentLocation.getLatitude() + ((Math.random()) - offSet) / divisor;
		    	Longitud = currentLocation.getLongitude() - ((Math.random()) - offSet) / divisor;
		    	break;
		    case 4:
		    	Latitud = currentLocation.getLatitude() - ((Math.random()) - offSet) / divisor;
		    	Longitud = currentLocation.getLongitude() - ((Math.random()) - offSet) / divisor;
		    	break;
			default:
				break;
		    }
		    
		    
		    // The loop bound is read again after each call, so a lowered count from checkLocation
		    // would end the loop sooner.
		    numberOfMarkers = checkLocation(Latitud, Longitud, numberOfMarkers);
	           		    	
		}    	
		   		
		
	}
	
	
	private Marker getMarker() {
		return marker;
	}

	private void setMarker(Marker marker) {
		this.marker = marker;
	}
	
	private void GetNearTaxi() {
    	RequestParams params = new RequestParams();
    	
    	// The server chooses taxis for this trip ID; each returned location becomes one pin.
    	params.put("tripID", String.valueOf(this.tripID));
    	Log.i(TAG, "GetNearTaxi");
    	WcfClient.get(getApplicationContext(),"/GetNearTaxis",params, userInfo,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {				
				try {

					int status = result.getJSONObject("status").getInt("status");
					// On a non-OK status, the server's errorMessage is logged, and the user sees
					// the generic nearby-taxi error.
					if (status == Utililities.Status.OK.GetID()){
						
						int length = result.getJSONArray("taxiLocation").length();
						
						for (int i=0; i<length; i++) {
							
							JSONObject item = result.getJSONArray("taxiLocation").getJSONObject(i);
							// Pins are added on top of whatever the map already shows. The message
							// loop clears the map first, so each cycle draws a fresh set.
							map.addMarker(new MarkerOptions()
							.position(
									new LatLng(item.getDouble("latitude"), item.getDouble("longitude")))
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.ic_pin_taxi_ubica))
											.draggable(false).visible(true));
										
						}
	
					} else {
						Utililities.handleError(SearchTaxi.this, "SearchTaxi.GetNearTaxi", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorNearTaxi));
					}
				} catch (Exception e) {
					Utililities.handleError(SearchTaxi.this, "SearchTaxi.GetNearTaxi", e, getResources().getString(R.string.ErrorNearTaxi));
				}  				
			}
			@Override
			public void onFailure(Throwable e, String response) {
				Utililities.handleError(SearchTaxi.this, "SearchTaxi.GetNearTaxi", e, getResources().getString(R.string.ErrorNearTaxi));
			}
			@Override
			public void onFinish() {}
    	});

	 }
	
	private void CancelClientTrip(final String reason) throws JSONException {
	
			JSONObject jsonParams = new JSONObject();
			// forced is 1 here, and the reason comes from the caller. onCreate passes the
			// cancel-by-system text.
			jsonParams.put("tripID", tripID);
			jsonParams.put("cancelReason", reason);
			jsonParams.put("forced", 1);
	
			WcfClient.post(getApplicationContext(),"/CancelClientTrip",jsonParams, userInfo, new JsonHttpResponseHandler() {
				@Override
			public void onSuccess(JSONObject timeline) {
		    		try {
		
		    			int status = timeline.getJSONObject("status").getInt("status");
		
		    			if (status == Utililities.Status.OK.GetID()){
	   						// On success the stored trip keeps this ID with state 0, which makes
	   						// onResume close the screen.
	   						Utililities.storeCurrentTrip(getApplicationContext(),SearchTaxi.this.tripID,0);
	   						Utililities.SendToast(SearchTaxi.this, getResources().getString(R.string.MsgNoLocationTryAgain), Toast.LENGTH_SHORT);
	   						Utililities.StopGetTripService(getApplicationContext());
	   						finish();
	    						
		        	    	} else {
		        	    		// An expired session triggers a re-login, which then retries this
		        	    		// cancel with the same reason; only other errors are reported.
		        	    		if(status==Utililities.Status.SessionExpired.GetID()){
		        	    			// The session-expired path retries this cancel with the same
		        	    			// reason through ReintentLogin.
		        	    			ReintentLogin(reason);
		        	    		}
		        	    		else
	   							Utililities.handleError(getApplicationContext(), "CancelTrip", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorCancelTrip));
		        	    	}
		        	
		    			} catch (JSONException e) {
		    				Utililities.handleError(getApplicationContext(), "CancelTrip", e, getResources().getString(R.string.ErrorCancelTrip));		    	
		    			}
		    		}
					@Override
					public void onFailure(Throwable e, String response) {
						Utililities.handleError(getApplicationContext(), "CancelTrip", e, getResources().getString(R.string.ErrorCancelTrip));
					}
					@Override
					public void onFinish() {
						// onFinish runs after success or failure, so the screen closes whatever
						// the outcome. That includes while a session-expired retry is still in
						// flight.
						finish();			
					}
		});

	}
	
	private void ReintentLogin(final String param){

		 try {
			// Re-login is attempted only when a session ID exists; otherwise the user is logged
			// out straight away.
			if (userInfo.getSessionID()!=null){
		    
				JSONObject jsonParams = new JSONObject();
				// The stored login supplies prefix, mobile and password, along with the push
				// registration ID, for the session check.
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
				jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
				Log.i(TAG, "SessionExpiredValidationClient");
				WcfClient.post(getApplicationContext(),"/SessionExpiredValidationClient",jsonParams, userInfo, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject timeline) {
						try {
							
							int status = timeline.getJSONObject("status").getInt("status");
							
							// A fresh session refills user info, parameters and servers from the
							// response before retrying the cancel. A live session retries at once,
							// and any other status logs out.
							if (status == Utililities.Status.OK.GetID()){
								UserInfo.getInstance(getApplicationContext()); 
				    			UserInfo.fillUserInfo(getApplicationContext(), timeline);
				    			Parameter.getInstance(getApplicationContext());
				    			Parameter.fillParameters(getApplicationContext(), timeline.getJSONArray("parameters"));
				    			Server.getInstance(getApplicationContext());
				    			Server.fillServers(getApplicationContext(), timeline.getJSONArray("servers"));
				    			CancelClientTrip(param);
				    					    			
							} else if (status == Utililities.Status.SessionAlive.GetID()){
								CancelClientTrip(param);
							} else {
				    			Utililities.Logout(getApplicationContext(), getApplicationContext(), true, false);
							}
				    		} catch (JSONException e) {
				    			Utililities.handleError(SearchTaxi.this, "SessionExpiredValidationClient", e.getMessage(), getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
				    		}
				    	} 
						@Override
						public void onFailure(Throwable e, String response) {
							try {
								// A network failure during the session check also logs the user
								// out.
								Utililities.Logout(SearchTaxi.this, getApplicationContext(), true, false);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}	
				});
			} else {
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		 } catch (JSONException e) {
    			Utililities.handleError(this, "SessionExpiredValidation", e, getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
    		}		
	}
	
	private void ReintentTrip(){
		 try {
  			JSONObject jsonParams = new JSONObject();
  				// Only the trip ID is sent; the server answers with the trip it now holds.
  				jsonParams.put("tripID", tripID);
  							
  				WcfClient.post(getApplicationContext(),"/ReintentTrip",jsonParams, userInfo, new JsonHttpResponseHandler() {
  					@Override
					public void onSuccess(JSONObject timeline) {
			    		try {
			    			int status = timeline.getJSONObject("status").getInt("status");

		        	    	if (status == Utililities.Status.OK.GetID()){
		        	    		Utililities.SendToast(SearchTaxi.this, getResources().getString(R.string.retrying), Toast.LENGTH_SHORT);		        	    		
		        	    		// The countdown chain has already stopped itself, since retry is
		        	    		// only offered after time runs out. Resetting countDown and the
		        	    		// bar and then posting starts exactly one new chain.
		        	    		countDown = 0;
		        	    		ViewGroup.LayoutParams params = rlCountBar.getLayoutParams();		        	    		
    	    	        		params.width = 0;		        	    		
    	    	        		rlCountBar.setLayoutParams(params);
    	    	        		evenStep = false;
		        	    		hndCountDown.postDelayed(rnaCountDown, 0);
	    						JSONObject trip = timeline;
	    						// This local tripID hides the field of the same name. The stored
	    						// trip and the notifications use the response's value, while the
	    						// field keeps the original.
	    						int tripID = trip.getInt("tripID");	    						
	        					// A positive trip ID means the server already has a trip in a
	        					// known state, so its details are stored instead of starting a new
	        					// search display.
	        					if(tripID>0){ 
	    							if (trip.getInt("tripStateID")==2){        								
	    								// State 2 saves the taxi's name, car and position to the
	    								// local database as a new trip row.
	    								db = new DatabaseHelper(getApplicationContext());
								        tm = new TripModel();
								        tm.setTripID(tripID); 
								        
									    tm.setTaxiName(trip.getString("taxiName"));
								        tm.setTaxiCar(trip.getString("taxiCar"));
								        tm.setTaxilat((float) trip.getDouble("lat"));
								        tm.setTaxilng((float) trip.getDouble("lng"));
								        tm.setTripStateID(trip.getInt("tripStateID"));
								        db.addTrip(tm);
	    							} else if (trip.getInt("tripStateID")==4){        
		                	    		Utililities.storeCurrentTrip(getApplicationContext(),trip.getInt("tripID"),trip.getInt("tripStateID")); 
		                	    		appState.setCurrentTripID(trip.getInt("tripID"));	
		                	    	}        					
	
		    	        			// The stored trip and the application state take the
		    	        			// response's ID and state in every positive-ID case.
		    	        			Utililities.storeCurrentTrip(getApplicationContext(),trip.getInt("tripID"),trip.getInt("tripStateID"));	
		    	        			appState.setCurrentTripStateID(trip.getInt("tripStateID"));
		            	        	
		    	            		// Notifications are posted only while the screen is hidden,
		    	            		// and only for states 2, 4 and 5.
		    	            		if (appState.isNotificatioVisible()){
		    	            			StatusBarNotification statusBarNotification = new StatusBarNotification();
		    	            			if(trip.getInt("tripStateID")==2){ 
		    	            				
			    	            			statusBarNotification.showNotification(SearchTaxi.this, "TaxiGuardianPro", getResources().getString(R.string.accepted_trip_upp) + trip.getString("taxiName"),trip.getInt("tripID"),2);
		    	            			}
		    	            			if(trip.getInt("tripStateID")==4){ 
		    	            				
			    	            			statusBarNotification.showNotification(SearchTaxi.this, "TaxiGuardianPro", getResources().getString(R.string.finished_trip_upp),trip.getInt("tripID"),1);
		    	            			}  
		    	            			if(trip.getInt("tripStateID")==5){ 
		    	            				
			    	            			statusBarNotification.showNotification(SearchTaxi.this, "TaxiGuardianPro", getResources().getString(R.string.canceled_trip_upp) + trip.getString("taxiName"),trip.getInt("tripID"),2);
		    	            			}  

									}
	        					}else{	 

		        					// No trip yet means the map is redrawn and the message
		        					// rotation is restarted in place of the existing chain.
		        					showRandomMessage();
		        					
		        	        		// The map is redrawn so the new search shows fresh nearby
		        	        		// taxis and random pins.
		        	        		map.clear();
		        	        		GetNearTaxi();
		        	        		SetOwnMarker(startLocation);
		        	        		addRandomMarkers(startLocation);
	        					}

			        	    	} else if(status == Utililities.Status.ValidationError.GetID()){
			        	    		// A validation error shows the server's own message to the
			        	    		// user; other statuses show the generic taxi-request error.
			        	    		Utililities.handleError(SearchTaxi.this, "SearchTaxi.ReintentTrip", timeline.getJSONObject("status").getString("errorMessage"), timeline.getJSONObject("status").getString("errorMessage"));
			        	    	} else{
			        	    		Utililities.handleError(SearchTaxi.this, "SearchTaxi.ReintentTrip", timeline.getJSONObject("status").getString("errorMessage"), getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
			        	    	}
			    			} catch (JSONException e) {
			    				Utililities.handleError(SearchTaxi.this, "SearchTaxi.ReintentTrip", e, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
			    			}
					    } 
						@Override
						public void onFailure(Throwable e, String response) {
							// When the device is offline, the Validation screen is opened;
							// otherwise the raw response text is passed as the user message.
							if (!Utililities.isOnline(getApplicationContext())){
								
								Intent intent = new Intent(getApplicationContext(), Validation.class);
						        startActivity(intent);
							}else{
								Utililities.handleError(SearchTaxi.this, "SearchTaxi.ReintentTrip", e, response);
							}
						}
			});
		}catch(Exception e){
			Utililities.handleError(this, "SearchTaxi.ReintentTrip", e, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
		}
	}
	
	
}
