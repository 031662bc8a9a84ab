/*
 * Shows the rider a map and the details of the taxi assigned to their trip while it drives to the
 * pickup point. It moves on to MainActivity when the rider confirms the approach or the trip state
 * turns in progress, and it closes when the trip is cancelled. On creation, the pickup point comes
 * from the intent extras and the next trip row is read from the local database. The driver,
 * ratings, photo and server-side pickup point are then fetched by trip ID. While the activity is
 * resumed and the user is logged in, a Handler reruns a poll every 10 seconds: each pass reads the
 * stored trip state and either reloads, leaves, or asks the server for the taxi's position to
 * redraw its marker and arrival estimate. The isPopUpOpen flag is shared by the poll, the position
 * callback and the dialogs, so neither the poll nor the position callback opens a second arrival
 * dialog over an open one.
 */
package assist.taxiguardianpro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.database.DatabaseHelper;
import assist.taxiguardianpro.database.TripModel;
import assist.taxiguardianpro.restclient.WcfClient;
import assist.taxiguardianpro.statusbarnotification.StatusBarNotification;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxiWay extends ActionBarActivity {

	/**
	 * Request code for CancelTrip; onActivityResult matches on it to learn whether the trip was
	 * really cancelled.
	 */
	private static final int ACTION_CANCEL_TAXI = 1;
	private GoogleMap map;
	/**
	 * Rider's pickup marker, kept so SetOwnMarker can remove the old one before drawing a new one.
	 */
	private Marker marker;
	/**
	 * Taxi marker, replaced on every successful position response.
	 */
	private Marker markerTaxi;
	private UserInfo userInfo;
	private Handler hndTrip;
	/**
	 * Poll body; it reschedules itself only while the user is logged in and the taxi has not
	 * cancelled the trip.
	 */
	private Runnable rnaTrip;
	private Parameter parameter;
	private ApplicationState appState;

	/**
	 * Set from the local trip row by GetFromDB and sent both to the server and to CancelTrip.
	 */
	int tripID;
	/**
	 * Stays 0 until GetTaxiUser succeeds, and GetTaxiLocation does nothing while it is 0, so the
	 * taxi marker cannot appear before the driver is known.
	 */
	int taxiUserID = 0;
	/**
	 * True from when the arrival or notification dialog is shown until it is cancelled by back or
	 * an outside tap; pressing one of its buttons dismisses it without clearing the flag.
	 */
	private boolean isPopUpOpen = false;
	/**
	 * Pickup point, filled first from the lat and lng intent extras and later overwritten with the
	 * coordinates GetTaxiUser receives.
	 */
	Location startLocation = new Location("");
	TextView txtTaxiName;
	TextView txtTaxiInfo;
	TextView txtTaxiLicence;
	RatingBar rbTaxiUser;
	RatingBar rbCar;
	TextView txtCompany;

	/**
	 * Every setup step sits in one try, so a failure skips the remaining steps, including creating
	 * hndTrip and rnaTrip, and is reported through handleError.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			userInfo = UserInfo.getInstance(getApplicationContext());
			appState = (ApplicationState) getApplicationContext();
			parameter = Parameter.getInstance(getApplicationContext());	
			setContentView(R.layout.taxi_way);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));				
			TextView title = (TextView) findViewById(R.id.txtTitleOption);
			if (title!=null)  title.setText(getResources().getString(R.string.taxi_way_title_upp));		
			
			// Pickup coordinates must be set before InitializeMap, which centres the camera on
			// them.
			startLocation.setLatitude(getIntent().getExtras().getDouble("lat"));
			startLocation.setLongitude(getIntent().getExtras().getDouble("lng"));
			InitializeMap();
					
			// Opens CancelTrip with the current trip ID; its result comes back through
			// onActivityResult.
			RelativeLayout btnCancelTaxi = (RelativeLayout) findViewById(R.id.btnCancelTaxi);
			if (btnCancelTaxi!=null) {
		   		btnCancelTaxi.setOnClickListener(new View.OnClickListener() {
		   	           public void onClick(View v) {
			   				Intent intent = new Intent(TaxiWay.this,CancelTrip.class);
			   				intent.putExtra("tripID", tripID);
			    			startActivityForResult(intent, ACTION_CANCEL_TAXI);		   	        	
		   	           }
		   	    });
			}
			
			ImageView img = (ImageView) this.findViewById(R.id.back_to_main);
			// The back_to_main image is hidden; together with the empty onBackPressed this keeps
			// the rider from leaving a pending trip by going back.
			img.setVisibility(View.INVISIBLE);
			
			this.GetFromDB();
			
			// Created here but first posted by StartTimers in onResume, which runs after onCreate.
			hndTrip = new Handler();
			rnaTrip = new Runnable() {
				@Override
				public void run() {
					// Polling stops for good once the user is not logged in, because the
					// reschedule at the end sits inside this check. Each pass reads the stored
					// trip state afresh: 2 reloads the trip from the database, 5 means the taxi
					// cancelled, 3 opens the arrival dialog unless one is open, and 4 leaves for
					// MainActivity. Every state other than 4 or 5, including 2 and 3, also fetches
					// the taxi position.
					if (appState.isLogged()) {
						try {
							//En caso que este aprobado
							if (Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 2) GetFromDB();								
							
							//En caso que el taxi haya cancelado
							if (Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 5) {
								// The early return below skips the reschedule, so this is the last
								// pass until onResume posts the poll again.
								Utililities.StopGetTripService(getApplicationContext());
								new AlertDialog.Builder(TaxiWay.this)
								.setTitle(R.string.app_name)
								.setMessage(getResources().getString(R.string.MsgTripCanceledByTaxi))
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(DialogInterface arg0, int arg1) {
										// Clears the stored current trip (ID 0, state 0) and the
										// in-memory state before closing.
										Utililities.storeCurrentTrip(getApplicationContext(), 0, 0);
										appState.setCurrentTripStateID(0);
										finish();		
								    }
								}).create().show();
								// One dialog is enough: the poll and the taxi's position stop here.
								return;
							}
							
							//En caso que haya arribado
							else if (Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 3 && !isPopUpOpen) {
								showAlertToStartTrip();
								
							} 
							
							//En caso que en curso
							if (Utililities.getCurrentTrip(getApplicationContext()).getInt("tripStateID") == 4) {
								Utililities.StopGetTripService(getApplicationContext());
								Intent intent = new Intent(TaxiWay.this,MainActivity.class);
								startActivity(intent);
								finish();
							}
							else GetTaxiLocation();

						} catch (JSONException e) {
							// A missing tripStateID aborts the rest of this pass, but the poll is
							// still rescheduled.
							e.printStackTrace();
						}																	
			
						//Vuelvo a programar la consulta
						hndTrip.postDelayed(this, 10000);
					}
			   }
			};			
		}
		catch (Exception ex) {
			Utililities.handleError(getApplicationContext(), "TaxiWay.onCreate", ex, getResources().getString(R.string.GenericError));
		}		
	}
	
	/**
	 * Posts the first poll 10 seconds out; called from onResume, and onPause removes it, so each
	 * resume starts a fresh chain.
	 */
	private void StartTimers() {
		hndTrip.postDelayed(rnaTrip, 10000);
	}
	/**
	 * The null check covers onPause after an onCreate that failed before hndTrip was created.
	 */
	private void StopTimers() {
		if (hndTrip != null) hndTrip.removeCallbacks(rnaTrip);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from CancelTrip means the trip was cancelled, so this screen closes.
		if (requestCode == ACTION_CANCEL_TAXI) {
			if (resultCode == RESULT_OK) {
				finish();
			}
			// Returning from CancelTrip without cancelling shows the arrival dialog again when it
			// was the one that opened CancelTrip.
			if (resultCode == RESULT_CANCELED && isPopUpOpen) {
				Log.i("TaxiWay","onResume.finish");
				showAlertToStartTrip();
			}
		}
	}
	
	/**
	 * Also runs after onActivityResult, so the poll restarts on return from CancelTrip. The
	 * notification-visible flag is false while this screen is in front and is set back to true in
	 * onPause.
	 */
	@Override
    protected void onResume() {
		try {
			Log.i("TaxiWay","onResume");
		    super.onResume();
		    StartTimers();
		    appState.setNotificatioVisible(false);
		    StatusBarNotification statusBarNotification = new StatusBarNotification();
		    statusBarNotification.clearAllNotification(getApplicationContext());  
		    
			// If the app is shutting down, this screen closes as soon as it is resumed.
			if (appState.isClosing()) {
				Log.i("TaxiWay","onResume.finish");
				finish();
			}				
		} catch (Exception e) {
			Utililities.handleError(getApplicationContext(), "TaxiWay.onResume", e, getResources().getString(R.string.GenericError));			
		}	 		    
	}
	
	//Funcion para el paso a espera
	@Override
    protected void onPause() {
		super.onPause();
		StopTimers();
		appState.setNotificatioVisible(true);
	    Log.i("TaxiWay","onPause");		
	}		

	/**
	 * Back is swallowed, so a pending trip can only be left through the cancel button or the
	 * dialogs' actions.
	 */
	@Override
	public void onBackPressed() {
	    //NO HACER NADA
	}	
	
	//Funcion para obtener los datos de la base de datos
	private void GetFromDB() {
		// Reads the next pending trip row, where a trip ID above 0 means one exists. It shows the
		// ID, taxi name and car, requests the taxi's details, then deletes the row, so each row is
		// shown once and later calls see the next row or none. Errors reach the user only in debug
		// mode.
		try {
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());			
	        // Si existe una solicitud de viaje
	        TripModel trip = db.getNextTrip();
	        if (trip.getTripID() > 0) {
	        	Log.i("MainActivity", "Trip Processed: " + trip.getTripID());
				tripID = trip.getTripID();
				txtTaxiName = (TextView) findViewById(R.id.txtTaxiName);
				if (txtTaxiName!=null)  txtTaxiName.setText(trip.getTaxiName());
				txtTaxiInfo = (TextView) findViewById(R.id.txtTaxiInfo);
				if (txtTaxiInfo!=null)  txtTaxiInfo.setText(trip.getTaxiCar().toUpperCase());
				GetTaxiUser();
				db.removeTrip(trip.getTripID());
	        }   
		}
		catch (Exception ex) {
			if (appState.isDebugMode()) Utililities.handleError(this, "TaxiWay.GetNextFromDB", ex, getResources().getString(R.string.ErrorDoActions));
		}		
	}	

	/**
	 * Fetches the taxi's current position and, on an OK status, redraws its marker, fits the
	 * camera, updates the arrival estimate and opens the arrival dialog when the taxi is close.
	 * Network failures and parse errors are ignored, so the previous marker and estimate stay on
	 * screen until the next poll.
	 */
	private void GetTaxiLocation() {
		
		if (taxiUserID==0) return;
		RequestParams params = new RequestParams();
		params.put("taxiUserID", Integer.toString(taxiUserID));
		WcfClient.get(getApplicationContext(), "/GetTaxiPosition", params, userInfo, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject result) {
		        try {
		        	int status = result.getJSONObject("status").getInt("status");
		            if (status == Utililities.Status.OK.GetID()) {
		            	Marker mar;
		            	mar = getMarkerTaxi();
		            	if (mar!=null) mar.remove();
		            	// Only the first entry of taxiLocation is used.
		            	JSONObject item = result.getJSONArray("taxiLocation").getJSONObject(0);
	    	            mar = map.addMarker(new MarkerOptions()
	  	                  .position(new LatLng(item.getDouble("latitude"), item.getDouble("longitude")))
	    	              .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_taxi_ubica))
	  	                  .draggable(false)
	  	                  .visible(true));
	    	            setMarkerTaxi(mar);
	    	            
	    	            // The bounds cover both the pickup point and the taxi, so both stay in
	    	            // view whatever their distance.
	    	            LatLngBounds.Builder builder = new LatLngBounds.Builder();
						 builder.include(new LatLng(startLocation.getLatitude(),startLocation.getLongitude()));
						 builder.include(mar.getPosition());
						 LatLngBounds bounds = builder.build();
						 int padding = 30; // offset from edges of the map in pixels
						 CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
						 map.animateCamera(cu);	
						 
						  Location taxiLoc = new Location("");
						  taxiLoc.setLatitude(item.getDouble("latitude"));
						  taxiLoc.setLongitude(item.getDouble("longitude"));
						  // distanceTo returns metres, so this is kilometres; the next line then
						  // treats getTaxiSpeed as kilometres per hour. Example: 3 km at 30 gives
						  // 3 / 30 * 60 = 6 minutes.
						  float kms = taxiLoc.distanceTo(startLocation)/1000;	        		
						  float minutes = (kms / parameter.getTaxiSpeed()) * 60; 
						  
						  // The shown range is two minutes either side, truncated to whole
						  // minutes: 6.7 gives 4 to 8. When minutes is 2 or less, the start skips
						  // the subtraction, so 1.5 gives 1 to 3 instead of a negative start.
						  int minutesStart; 
						  int minutesEnd; 
						  if (minutes - 2 > 0 ) minutesStart = (int) minutes - 2;
						  else minutesStart = (int) minutes;
						  minutesEnd = (int) minutes + 2;
						  TextView txtTaxiTime = (TextView) findViewById(R.id.txtTaxiTime);
						  if (txtTaxiTime!=null)  txtTaxiTime.setText(getResources().getString(R.string.between)+ minutesStart + getResources().getString(R.string.and) + minutesEnd + getResources().getString(R.string.minutes));
	    	            
						  //Verifico si el taxi ya está cerca
						  Location loc = new Location("");
						  loc.setLatitude(item.getDouble("latitude"));
						  loc.setLongitude(item.getDouble("longitude"));	        		        		
						  // Both distances are in metres; the dialog opens only if none is already
						  // up, the same check the poll makes for state 3.
						  if (startLocation.distanceTo(loc) < parameter.getDistanceNearToTaxi()) {
							  if (!isPopUpOpen) showAlertToStartTrip();
						  }
		            } 
		        }   
		        catch (Exception ex) {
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
	
	/**
	 * Alerts with a vibration and one of two sounds picked at random, then offers three actions.
	 * Approach stores the trip as state 3 and travelling and returns to MainActivity, notify moves
	 * to the contact dialog, and cancel opens CancelTrip. Because the flag stays true after notify
	 * or cancel, onActivityResult can show this dialog again when CancelTrip returns without
	 * cancelling.
	 */
	private void showAlertToStartTrip() {
        //Vibración de aviso
        Utililities.Vibrate(this,150);
        
        //Obtengo un sonido a reproducir
        if (Utililities.randInt(0, 1) == 1) Utililities.PlayASound(this);
        else Utililities.PlayBSound(this);
        
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(getResources().getString(R.string.MsgApproach));
        alertDialog.setButton(getResources().getString(R.string.approach), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
        	  Utililities.storeCurrentTrip(getApplicationContext(),tripID,3);
        	  Utililities.storeTraveling(getApplicationContext(), true);
        	  Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		      // CLEAR_TOP clears any activities above an existing MainActivity in the task instead
		      // of stacking a new one.
		      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		      startActivity(intent);
		      finish();
          }
        });
        alertDialog.setButton2(getResources().getString(R.string.notify), new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   showAlertNotification();
		   }
		});        
        alertDialog.setButton3(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
		   		Intent intent = new Intent(TaxiWay.this, CancelTrip.class);
				intent.putExtra("tripID", tripID);
    			startActivityForResult(intent, ACTION_CANCEL_TAXI);			    	
		   }
		});      
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {    			
    		@Override
    		public void onCancel(DialogInterface arg0) {
    			isPopUpOpen = false;
    		}
    	});
        isPopUpOpen = true;
        alertDialog.show();	        
	}
	
	/**
	 * Offers to message the rider's stored contact. Accept sends the message when a contact number
	 * is stored, or shows a toast when it is empty, and in both cases stores the trip as state 3
	 * and travelling before returning to MainActivity. Cancel also returns to MainActivity but
	 * stores state 2.
	 */
	private void showAlertNotification() {

    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(getResources().getString(R.string.MsgNotifyContact));
        alertDialog.setButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface arg0, int arg1) {
          	
          	//Armado del mensaje
          	if (!userInfo.getContactNumber().isEmpty()) {
				
          		// The message uses the rider's names, the start address from the app state, and
          		// the taxi car and driver name as currently shown on screen, so it depends on
          		// GetFromDB having filled those views.
          		String message = getResources().getString(R.string.message_for_contact_1) + userInfo.getContactName() + ", " + userInfo.getFirstName() + getResources().getString(R.string.message_for_contact_2) + "\n" +
				    			getResources().getString(R.string.message_for_contact_3) + appState.getStartDir() + "\n" + 
				    			getResources().getString(R.string.message_for_contact_4) + ((TextView) findViewById(R.id.txtTaxiInfo)).getText() + "\n" +
				    			getResources().getString(R.string.message_for_contact_5) + ((TextView) findViewById(R.id.txtTaxiName)).getText() + "\n\n" +
	      						getResources().getString(R.string.message_for_contact_6) + "\n" +
	      						getResources().getString(R.string.message_for_contact_7);
				// A JSONException from sending is only printed, leaving the notification flag
				// unset, and the trip still moves on below.
				try {
					Utililities.SendMessagesToContact(TaxiWay.this,getApplicationContext(),userInfo.getContactNumber(), message, userInfo);
	  		  		appState.setNotificationOn (true);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
          	}
			else {
				Utililities.SendToast(TaxiWay.this, getResources().getString(R.string.MsgNoContact),Toast.LENGTH_SHORT);
			}				          	  
  	  		Utililities.storeCurrentTrip(getApplicationContext(),tripID,3);
  	  		Utililities.storeTraveling(getApplicationContext(), true);
  	  		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
  	  		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
  	  		startActivity(intent);
  	  		finish();
          }
        });
        alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
        	  Utililities.storeCurrentTrip(getApplicationContext(),tripID,2);
   	  		  Utililities.storeTraveling(getApplicationContext(), true);
    		  Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    		  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
    		  startActivity(intent);
    		  finish();
		   }
		});     
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {    			
    		@Override
    		public void onCancel(DialogInterface arg0) {
    			isPopUpOpen = false;
    		}
    	});
        isPopUpOpen = true;
        alertDialog.show();   
    }    
	
	/**
	 * Requests the driver behind tripID. On success it sets taxiUserID, which unlocks
	 * GetTaxiLocation, and fills the licence, company and both ratings. It then replaces the
	 * pickup point with the server's coordinates, loads the driver photo and redraws the pickup
	 * marker there. A non-OK status, a parse error and a network failure are each reported through
	 * handleError.
	 */
	private void GetTaxiUser () {
		RequestParams params = new RequestParams();
		params.put("tripID", Integer.toString(tripID));
		WcfClient.get(getApplicationContext(), "/GetTaxiUserID", params, userInfo, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject result) {
		        try {
		        	int status = result.getJSONObject("status").getInt("status");
		            if (status == Utililities.Status.OK.GetID()) {		  
		            	taxiUserID = result.getInt("userID");
		            	txtTaxiLicence = (TextView) findViewById(R.id.txt_taxi_licence);
		            	txtTaxiLicence.setText(result.getString("licenceTaxi"));
		            	txtCompany = (TextView) findViewById(R.id.txt_taxi_company);
		            	txtCompany.setText(result.getString("companyName"));
		            	rbTaxiUser =  (RatingBar) findViewById(R.id.rb_conductor);
		            	rbCar = (RatingBar) findViewById(R.id.rb_vehiculo);
		            	rbTaxiUser.setRating((float)result.getDouble("calificationUser"));
		            	rbCar.setRating((float)result.getDouble("calificationCar"));
		            	startLocation.setLatitude(result.getDouble("lat"));
		            	startLocation.setLongitude(result.getDouble("lng"));
		            	// The photo URL is the public profile picture base followed by the user ID
		            	// and a thumbnail flag.
		            	GetTaxiPicture(parameter.getPublicURLUserProfilePicture()+ taxiUserID + "&thumb=1");
		            	SetOwnMarker(startLocation);
		            }	
		            else { 
		            	Utililities.handleError(TaxiWay.this, "TaxiWay.GetTaxiImage", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorImgTaxi));						
		            }
		        }    
		        catch (Exception ex) {
		        	Utililities.handleError(TaxiWay.this, "TaxiWay.GetTaxiPicture", ex, getResources().getString(R.string.ErrorImgTaxi));					
				}
			}
			@Override
		    public void onFailure(Throwable e, String response) {
				Utililities.handleError(TaxiWay.this, "TaxiWay.GetTaxiPicture", e, getResources().getString(R.string.ErrorImgTaxi));						
			}
			@Override
			public void onFinish() {
			}			
		});				
	}	
	
	/**
	 * Downloads the image as raw bytes and decodes it into imgTaxi; an empty URL skips the
	 * request, and any failure leaves the previous image.
	 */
	private void GetTaxiPicture(String urlImage) {
        //Llamando a la imagen
		if (!urlImage.isEmpty()) {
	        WcfClient.getImage(urlImage, new BinaryHttpResponseHandler() {
				@Override
				public void onSuccess(byte[] fileData){	
			        try {
			        	ImageView imgTaxi = (ImageView) findViewById(R.id.imgTaxi);
				        Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
				        imgTaxi.setImageBitmap(bmp);
	                } catch (Exception e) {
	                }
				}
				
				@Override
				public void onFailure(Throwable e, String response) {					
				}
			});
		}		
	}	
	
	/**
	 * Takes the map from the mapTaxiWay fragment and centres it on the pickup point at zoom 17.
	 * The pickup marker is added once the map has loaded, and SetOwnMarker zooms out to 15 at that
	 * point.
	 */
	private void InitializeMap() {
		FragmentManager manager = getSupportFragmentManager();
		SupportMapFragment frag = (SupportMapFragment) manager.findFragmentById(R.id.mapTaxiWay);
		map = frag.getMap();
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setZoomGesturesEnabled(false);
		map.getUiSettings().setScrollGesturesEnabled(true);
		map.getUiSettings().setAllGesturesEnabled(true);
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				SetOwnMarker(startLocation);
			}
		});
		
		// An empty listener, so map taps do nothing.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
			}
		});

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startLocation.getLatitude(), startLocation.getLongitude()), 17));			
	}

	/**
	 * Replaces the pickup marker, removing the stored one first so repeated calls from onMapLoaded
	 * and GetTaxiUser leave a single marker. The camera then jumps to the point at zoom 15, and
	 * the new marker is stored for the next call.
	 */
	private void SetOwnMarker(Location currentLocation){
		try {
			
		  // Create a new marker  
		  Marker mat = getMarker();
		  if (mat!=null) {
			  mat.remove();
		  }		  
		  map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15));	  
	      Marker mar = map.addMarker(new MarkerOptions()
	                  .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
	                  .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_user_position))
	                  .draggable(false)
	                  .visible(true));
	      setMarker(mar);

	      // Remove the listener after the first camera change
	      map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				map.setOnCameraChangeListener(null);
			}	    	  
	      });
	      // Clears any marker click listener, so marker taps fall back to the map's default
	      // handling.
	      map.setOnMarkerClickListener(null);

		} catch (Exception ex) {
			Utililities.handleError(this, "TaxiWay.SetOwnMarker", ex, getResources().getString(R.string.GenericError));		
		}		
	}

	/**
	 * Accessors for the two markers; the taxi pair is used only by GetTaxiLocation.
	 */
	private Marker getMarker() {
		return marker;
	}

	private void setMarker(Marker marker) {
		this.marker = marker;
	}	
	private Marker getMarkerTaxi() {
		return markerTaxi;
	}

	private void setMarkerTaxi(Marker markerTaxi) {
		this.markerTaxi = markerTaxi;
	}	
}
