/*
 * Lets the user schedule a taxi trip for a later date and time, or edit one already scheduled.
 * onCreate reads the start point, start address and city from the intent extras, fills the payment
 * and trip-type spinners and wires every listener through InitializeRequestTaxi; when the app
 * state marks a scheduled trip, getScheduledTrip loads it from the server into the same fields. On
 * submit the start and end addresses are geocoded against the selected city, then the form goes to
 * the create or the update endpoint depending on whether a trip ID was loaded. An expired session
 * is renewed by ReintentLogin, which sends the same form again. Favorite addresses are edited in a
 * local list, copied into UserInfo and posted to the server on submit, cancel and back.
 */
package assist.taxiguardianpro.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;
import assist.taxiguardianpro.statusbarnotification.StatusBarNotification;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves as the item-click listener for both pop-up lists, the partner-company list
 * and the favorites list; onItemClick tells them apart by the type of adapter attached to the
 * clicked list.
 */
public class ScheduledTrip extends ActionBarActivity implements AdapterView.OnItemClickListener{

	/**
	 * Views of the company pop-up; showDialog builds all four again on every call over the shared
	 * companies list.
	 */
	View mView;
	Dialog mDialog;
	ListView mListView;
	ListPartnerCompanyAdapter mAdapter;
	
	/**
	 * Views of the favorites pop-up; showDialogFavs builds them again on every call over the
	 * favorites list.
	 */
	View mViewFav;
	Dialog mDialogFav;
	ListView mListViewFav;
	ListFavoriteAdapter mAdapterFav;
	
	/**
	 * Set when the locate icon is tapped; UpdateLocation ignores location broadcasts unless this
	 * is true, and clears it on the first one it handles.
	 */
	private boolean currentLocationCallFromHere = false;
	
	private static final int ACTION_OPTION_SEARCH = 1;
	
	/**
	 * Coordinates of 0,0 mean "no point" for both: the end point is sent only when both of its
	 * coordinates are nonzero, and a start point at 0,0 blocks the submit.
	 */
	Location startLocation = new Location(""),endLocation = new Location("");
	String startAddress;
	String endAddress;
	
	UserInfo userInfo;
	ApplicationState appState;
	
	EditText txtDate,txtTime,txtReference;
	CheckBox chkFavorite;
	ImageView imgFavorite;
	Spinner cmbPayment,cmbTripType;
	TextView txtStartAddress,txtEndAddress;
	ProgressBar pbTaxiRequest;
	RelativeLayout btnScheduledTrip, btnCancelScheduledTrip;
	
	/**
	 * Reference point for picking the nearest geocoder match, and the value startLocation falls
	 * back to when the start address can't be resolved; replaced by each location broadcast
	 * handled.
	 */
	Location currentLocation;
	private LocalBroadcastManager lbm;
	
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");	
	/**
	 * Filled from the partner-company request; cleared before each refill and shown by showDialog.
	 */
	ArrayList<PartnerCompany> companies = new ArrayList<PartnerCompany>();
	/**
	 * Partner company ID; 0 means none. Set by a pick in the company list or by a loaded trip,
	 * reset to 0 only when cash is selected; a nonzero value is sent as partnerCompanyID.
	 */
	int currentPartnerCompany = 0;
	String citySelected = "";
	/**
	 * When true, a successful company-list response doesn't open the company pop-up.
	 * getScheduledTrip sets it for a loaded trip with a company, and touching the payment spinner
	 * clears it, so only a selection the user makes opens the list.
	 */
	boolean isFirstUpdate = false;
	
	/**
	 * 0 for a new trip; otherwise the ID loaded by getScheduledTrip, which makes the submit call
	 * the update endpoint and is passed to the cancel screen.
	 */
	int  currentScheduledTrip = 0;
	/**
	 * Working copy of the saved favorites; changes reach UserInfo only through SaveListFavorites.
	 */
	ArrayList<String> favorites = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{			
			userInfo = UserInfo.getInstance(getApplicationContext());
			// The application object holds the shared flags read here: whether a trip is
			// scheduled, whether the app is closing, and whether notifications may show.
			appState = (ApplicationState)getApplicationContext();
			setContentView(R.layout.scheduled_trip);
			lbm = LocalBroadcastManager.getInstance(getApplicationContext());
			
			// The action bar shows only a custom view; its title text is set below, once the
			// layout is inflated.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	        getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
	        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
	        
			// Keeps the soft keyboard closed when the screen opens, even though the layout holds
			// edit fields.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						
			btnScheduledTrip = (RelativeLayout)findViewById(R.id.btnTaxiRequest);
			pbTaxiRequest = (ProgressBar)findViewById(R.id.pb_taxi_req);
			btnCancelScheduledTrip = (RelativeLayout)findViewById(R.id.btnCancelTaxi);
			
			chkFavorite = (CheckBox)findViewById(R.id.chk_favorite);
			imgFavorite = (ImageView)findViewById(R.id.img_favorite);
			
			TextView title = (TextView) findViewById(R.id.txtTitleOption);
		    if(title != null) 
		       title.setText(getResources().getString(R.string.request_taxi_upp));
		    
		    ImageView back = (ImageView)findViewById(R.id.back_to_main);
	        back.setVisibility(View.INVISIBLE);
			
			// Copying the strings into a separate list keeps favorite edits out of UserInfo until
			// one of the save paths runs.
			for(String fav :userInfo.getFavorite()){
				favorites.add(fav);
			}
			
			currentLocation = userInfo.getCurrentLocation();
			// The lat and lng extras default to 0 when missing, which the submit later treats as
			// having no start location; missing extras altogether make getExtras return null and
			// the whole setup ends in the catch below.
			startLocation.setLatitude(getIntent().getExtras().getDouble("lat"));
			startLocation.setLongitude(getIntent().getExtras().getDouble("lng"));
			citySelected = getIntent().getExtras().getString("citySelected");
			
			startAddress = getIntent().getExtras().getString("startDir"); 
			txtStartAddress = (TextView)findViewById(R.id.txtStartAddress);
			txtStartAddress.setText(startAddress);
			txtEndAddress = (TextView)findViewById(R.id.txtEndAddress);
			txtReference = (EditText)findViewById(R.id.txtReference);
			txtDate = (EditText)findViewById(R.id.txtDate);
			txtTime = (EditText)findViewById(R.id.txtTime);
			final TextView txtDateTime = (TextView)findViewById(R.id.txtDateTime);
			cmbPayment = (Spinner)findViewById(R.id.cmbPayment);

			// The order of these three options matters: the rest of the code tests the spinner by
			// position, 0 for cash, 1 for the partner-company option and 2 for the account-code
			// option.
			ArrayList<String> payments = new ArrayList<String>();
			payments.add(getResources().getString(R.string.cash));
			payments.add(getResources().getString(R.string.cta_cte));
			payments.add(getResources().getString(R.string.account_code));
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, R.id.txtOption, payments);
			cmbPayment.setAdapter(adapter);
			
			// Returns false so the touch is still handled by the spinner; it only clears
			// isFirstUpdate so that a selection the user makes opens the company list.
			cmbPayment.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) 
				{
					isFirstUpdate = false;
					return false;
				}
			});
			cmbPayment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long rowId) 
				{
					// Converts a 10 dp top margin to pixels with rounding; with a density of 1.5,
					// 10 * 1.5 + 0.5 = 15.5 gives 15 px.
					float scale = getApplicationContext().getResources().getDisplayMetrics().density;
					final EditText txtCode = (EditText)findViewById(R.id.txtCode);
					int pixels = (int) (50 * scale + 0.5f);
					int margin = (int)(10 * scale + 0.5f);
					
					// Ocultar txt de codigo
					if (position == 0)
					{
						// Choosing cash drops any chosen company so partnerCompanyID isn't sent.
						currentPartnerCompany = 0;
						txtCode.setVisibility(View.INVISIBLE);
						txtCode.setText("");
						// Margen de fecha y hora
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)txtDateTime.getLayoutParams();	
						p.addRule(RelativeLayout.BELOW, R.id.cmbPayment);
						p.addRule(RelativeLayout.ALIGN_LEFT, R.id.cmbPayment);
						p.addRule(RelativeLayout.ALIGN_RIGHT, R.id.cmbPayment);
						p.setMargins(0, margin,0,0);
						txtDateTime.setLayoutParams(p);
					}
					if (position == 1)
					{
						txtCode.setVisibility(View.INVISIBLE);
						txtCode.setText("");
						// Margen de fecha y hora
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)txtDateTime.getLayoutParams();	
						p.addRule(RelativeLayout.BELOW, R.id.cmbPayment);
						p.addRule(RelativeLayout.ALIGN_LEFT, R.id.cmbPayment);
						p.addRule(RelativeLayout.ALIGN_RIGHT, R.id.cmbPayment);
						p.setMargins(0, margin,0,0);
						txtDateTime.setLayoutParams(p);
						
						// The submit listener is removed here; the InitializeRequestTaxi call below
						// attaches it again, and onFinish of the company request once more.
						btnScheduledTrip.setOnClickListener(null);
						try {
							// The list arrives asynchronously; its response opens the company
							// pop-up unless isFirstUpdate is set.
							getRelatedPartnerCompanies();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if (position == 2)
					{
						txtCode.setVisibility(View.VISIBLE);
						txtCode.setText("");
						txtCode.requestFocus();
						// Margen de fecha y hora
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)txtDateTime.getLayoutParams();
						p.addRule(RelativeLayout.BELOW, R.id.txtCode);
						p.addRule(RelativeLayout.ALIGN_LEFT, R.id.cmbPayment);
						p.addRule(RelativeLayout.ALIGN_RIGHT, R.id.cmbPayment);
						p.setMargins(0, margin,0,0);
						txtDateTime.setLayoutParams(p);
					}
					// Runs for every selection, including the initial one the spinner reports and
					// the ones made by setSelection in code, so each of them rewires the screen's
					// listeners.
					InitializeRequestTaxi();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}
				
			});	
			
			// The selected trip-type text is sent as tripType with each create or update request.
			cmbTripType = (Spinner)findViewById(R.id.cmbTripType);

			ArrayList<String> tripTypes = new ArrayList<String>();
			tripTypes.add(getResources().getString(R.string.normal));
			tripTypes.add(getResources().getString(R.string.messaging));
			tripTypes.add(getResources().getString(R.string.special_messaging));
			tripTypes.add(getResources().getString(R.string.agreed));
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item_1, R.id.txtOption_1, tripTypes);
			cmbTripType.setAdapter(adapter1);
		    
			// Wires the listeners before a loaded trip starts filling the fields.
			InitializeRequestTaxi();
			
			// Loading is asynchronous; the form stays editable with its initial values until the
			// response arrives.
			if (appState.isScheduledTrip())
				getScheduledTrip();
			else
				isFirstUpdate = false;
		} 
		catch (Exception ex) 
		{
			// Any failure during setup is reported with the generic message and the activity stays
			// open, possibly with some listeners not yet attached.
			Utililities.handleError(getApplicationContext(), "RequestTaxi.onCreate", ex, getResources().getString(R.string.GenericError));
		}
	}
	
	@Override
	protected void onResume() 
	{
		try {
			Log.i("ScheduledTrip", "onResume");
			super.onResume();
			// While this screen is in front the notification flag is off; onPause turns it back
			// on.
			appState.setNotificatioVisible(false);
			StatusBarNotification statusBarNotification = new StatusBarNotification();
			statusBarNotification.clearAllNotification(getApplicationContext());
			// When the app state says the app is closing, each screen that resumes finishes
			// itself.
			if (appState.isClosing()){
				Log.i("ScheduledTrip", "onResume.finish");
				finish();
			}
		} catch (Exception e) {
			Utililities.handleError(getApplicationContext(), "ScheduledTrip.onResume", e, getResources().getString(R.string.GenericError));	
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		appState.setNotificatioVisible(true);
		Log.i("ScheduledTrip", "onPause");
	}
	@Override
	public void onStart(){
		super.onStart();
		// Registered in onStart and unregistered in onStop, so location broadcasts reach this
		// screen only while it is visible; the two calls must stay paired.
		IntentFilter i = new IntentFilter("assist.taxiguardianpro.android.currentlocationservice");
		lbm.registerReceiver(UpdateLocation, i);
		
	}
	
	@Override
	public void onStop(){
		super.onStop();
		lbm.unregisterReceiver(UpdateLocation);
		try {
			// Persists UserInfo, including the favorites set by SaveListFavorites and the location
			// stored by UpdateLocation.
			UserInfo.saveInstance(getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving with back still copies the favorites into UserInfo and posts them to the server.
		SaveListFavorites();
		try {
			SaveFavoritesAddress();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Turns milliseconds into "mm : ss", keeping only minutes within the hour; 125000 ms is 125 s,
	 * which gives "02 : 05", and 3725000 ms is 62 min 5 s, which also gives "02 : 05".
	 */
	public String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;
        
        String sec = String.valueOf(seconds);
        String min = String.valueOf(minutes);
        if (seconds < 10) {
        	sec = "0" + seconds;
        }
        if (minutes < 10) {
        	min = "0" + minutes;
        }
        return min + " : " + sec;
}
	/**
	 * Runs from onCreate, from each payment selection and from onFinish of every server request.
	 * Click and checked-change listeners are replaced on each call, but addTextChangedListener
	 * adds one more watcher to the start field each time.
	 */
	private void InitializeRequestTaxi()
	{
		// Captured once per call, so the date picker opens at the date of the last rewiring, not
		// of the click.
		final Calendar c = Calendar.getInstance();
		final EditText txtDate = (EditText)findViewById(R.id.txtDate);
		txtDate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				DatePickerDialog dtBday = new DatePickerDialog(ScheduledTrip.this,
					new DatePickerDialog.OnDateSetListener() {

			              @Override
			              public void onDateSet(DatePicker view, int year, 
			            		  int monthOfYear, int dayOfMonth) {
			            	  // The listener receives a zero-based month; the text written to
			            	  // txtDate shows it one-based with a leading zero, for example 5
			            	  // March 2025 becomes "5/03/2025", and the day is never padded. The
			            	  // chosen day is refused once it has ended, so today still passes.
			            	  Calendar userAge = new GregorianCalendar(year,monthOfYear,dayOfMonth + 1);
			            	  Calendar today = new GregorianCalendar();

			            	  if ( today.compareTo( userAge ) == 1 )
			            		  Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgWrongDate), Toast.LENGTH_SHORT);
			            	  else
			            		  txtDate.setText(dayOfMonth 
					      			            + "/" + (monthOfYear + 1<10?"0" + (monthOfYear + 1):(monthOfYear + 1)) 
					      			            + "/" + year);
			              }
			            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				
				dtBday.setTitle(getResources().getString(R.string.date));
				dtBday.show();
			}
		});
		
		final EditText txtTime = (EditText)findViewById(R.id.txtTime);
		txtTime.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{		
				// The picker opens at the current time in 12-hour mode, but the field gets the
				// 24-hour hour without padding and a padded minute, so 2:05 PM becomes "14:05" and
				// 9:07 AM becomes "9:07".
				final Calendar c = Calendar.getInstance();
				int mHour = c.get(Calendar.HOUR_OF_DAY);
				int mMinute = c.get(Calendar.MINUTE);

				TimePickerDialog tpd = new TimePickerDialog(ScheduledTrip.this,
		                new TimePickerDialog.OnTimeSetListener() {
		                    @Override
		                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		                        // Display Selected time in textbox
		                        txtTime.setText(hourOfDay + ":" + (minute<10 ? "0" + minute:minute));
		                    }
		                }, mHour, mMinute, false);
		        tpd.show();
					
			}
		});
		
		ImageView imgMyLocation = (ImageView)findViewById(R.id.imgGeo);
		imgMyLocation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The location itself comes back later through the UpdateLocation broadcast, which
				// acts only because the flag below is set first.
				Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.locating), Toast.LENGTH_SHORT);
				currentLocationCallFromHere = true;
				Intent i = new Intent(getApplicationContext(), CurrentLocationService.class);
				startService(i); 
			}});			
		
		
		btnScheduledTrip.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				// Both buttons stay disabled and the progress bar visible until a check fails or
				// the request ends; every early exit below restores all three.
				btnCancelScheduledTrip.setEnabled(false);
				btnScheduledTrip.setEnabled(false);
				pbTaxiRequest.setVisibility(View.VISIBLE);
								
				// Verificar que haya seleccionado alguna compania
				if (cmbPayment.getSelectedItemPosition() == 1 && currentPartnerCompany == 0)
				{
					cmbPayment.setSelection(0);
					Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgSelectCompany), Toast.LENGTH_SHORT);
					btnCancelScheduledTrip.setEnabled(true);
					btnScheduledTrip.setEnabled(true);
					pbTaxiRequest.setVisibility(View.INVISIBLE);
				}
				else
				{
					// Favorites are saved before any check, so they are stored even when the
					// submit is refused.
					SaveListFavorites();
					try {
						SaveFavoritesAddress();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					Address startLoc = null;
					// The start address is geocoded only when it contains a digit, so "Main 123"
					// is looked up, while "Main" leaves startLoc null and ends in the branch that
					// clears the field.
					String reDigit = ".*\\d.*";
					try {
						if (txtStartAddress.getText().toString().trim().isEmpty()){
							Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgEnterAddress), Toast.LENGTH_SHORT);
							btnCancelScheduledTrip.setEnabled(true);
							btnScheduledTrip.setEnabled(true);
							pbTaxiRequest.setVisibility(View.INVISIBLE);
							return;
						}
							
						if(txtStartAddress.getText().toString().trim().matches(reDigit))
							startLoc = ScheduledTrip.this.getLocationFromAddress(txtStartAddress.getText().toString().trim());
					} catch (IOException e) {
						// When the geocoder throws an I/O error, the typed text is kept with the
						// coordinates already held in startLocation and the selected city as the
						// second address line.
						startLoc = new Address(null);
						startLoc.setLatitude(startLocation.getLatitude());
						startLoc.setLongitude(startLocation.getLongitude());
						startLoc.setAddressLine(0, txtStartAddress.getText().toString().trim());
						startLoc.setAddressLine(1, citySelected);
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (startLoc != null){
						// A resolved start replaces the typed text with the match's first address
						// line and moves startLocation to it.
						txtStartAddress.setText(startLoc.getAddressLine(0));						
						startLocation.setLatitude(startLoc.getLatitude());
						startLocation.setLongitude(startLoc.getLongitude());
						try {
							// Reset zeroes the end point each time, so an empty end field sends no
							// end coordinates and an earlier end point never lingers.
							endLocation.reset();
							if (!txtEndAddress.getText().toString().trim().isEmpty()){
								Address endLoc = ScheduledTrip.this.getLocationFromAddress(txtEndAddress.getText().toString().trim());
								// Null means no match or a nearest match outside the selected
								// city; getLocationFromAddress has already shown the matching
								// dialog.
								if (endLoc == null){
									txtEndAddress.setText("");
									btnCancelScheduledTrip.setEnabled(true);
									btnScheduledTrip.setEnabled(true);
									pbTaxiRequest.setVisibility(View.INVISIBLE);
									Utililities.SendToast(ScheduledTrip.this, getResources().getString(
											R.string.MsgEnterValidAddress), Toast.LENGTH_SHORT);
									return;
								}
								else{
									txtEndAddress.setText(endLoc.getAddressLine(0));
									endLocation.setLatitude(endLoc.getLatitude());
									endLocation.setLongitude(endLoc.getLongitude());
								}
							}
						} catch (IOException e) {
							// An I/O failure on the end address is only logged; the submit goes on
							// without end coordinates.
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (startLocation.getLatitude() == 0 && startLocation.getLongitude() == 0)
						{
							Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgGettingLocation), Toast.LENGTH_SHORT);
							btnCancelScheduledTrip.setEnabled(true);
							btnScheduledTrip.setEnabled(true);
							pbTaxiRequest.setVisibility(View.INVISIBLE);
						}
						else
						{			
							// Option 2 needs a non-empty account code before anything is sent.
							if (cmbPayment.getSelectedItemPosition() == 2)
							{
								TextView txtCode = (TextView)findViewById(R.id.txtCode);
								if (txtCode.getText().length() < 1)
								{
		 							Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgEnterAccountCode), Toast.LENGTH_SHORT);
		 							btnCancelScheduledTrip.setEnabled(true);
									btnScheduledTrip.setEnabled(true);
									pbTaxiRequest.setVisibility(View.INVISIBLE);
		 							return;
								}
							}
							
							EditText txtDate = (EditText)findViewById(R.id.txtDate);
							final String date = txtDate.getText().toString().trim();
							final EditText txtTime = (EditText)findViewById(R.id.txtTime);
							final String time = txtTime.getText().toString().trim();
							
							// Date and time are checked only for being present; their format is
							// whatever the pickers or the loaded trip wrote.
							if (date.isEmpty())
							{
								Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgEnterDate), Toast.LENGTH_SHORT);
								btnCancelScheduledTrip.setEnabled(true);
								btnScheduledTrip.setEnabled(true);
								pbTaxiRequest.setVisibility(View.INVISIBLE);
							}
							else if (txtTime.getText().toString().trim().isEmpty())
							{
								Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgEnterTime), Toast.LENGTH_SHORT);
		 						btnCancelScheduledTrip.setEnabled(true);
								btnScheduledTrip.setEnabled(true);
								pbTaxiRequest.setVisibility(View.INVISIBLE);
							}
							else if (startLocation != null)
							{
								// The start text is kept in the app state, then a loaded trip ID
								// picks the update call over the create call.
								appState.setStartDir(txtStartAddress.getText().toString());
								if (currentScheduledTrip != 0){
									UpdateScheduledTrip(txtStartAddress.getText().toString(),
											txtEndAddress.getText().toString(),
											txtReference.getText().toString(),
											date,time);
								}
								else{
									ScheduledTrip(txtStartAddress.getText().toString(),
											txtEndAddress.getText().toString(),
											txtReference.getText().toString(),
											date,time);
								}
							}
							else
							{
								btnCancelScheduledTrip.setEnabled(true);
								btnScheduledTrip.setEnabled(true);
								pbTaxiRequest.setVisibility(View.INVISIBLE);
								Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgIncorrectAddress), Toast.LENGTH_SHORT);
							}
						}
					}
					else{
						// The start point falls back to the last known location and the field is
						// cleared, so the user must enter or locate the start again.
						startLocation.set(currentLocation);
						txtStartAddress.setText("");	
						btnCancelScheduledTrip.setEnabled(true);
						btnScheduledTrip.setEnabled(true);
						pbTaxiRequest.setVisibility(View.INVISIBLE);
						Utililities.SendToast(ScheduledTrip.this, getResources().getString(
								R.string.MsgEnterValidAddress), Toast.LENGTH_SHORT);
					}						
				}
			}
		});	
		
		btnCancelScheduledTrip.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				SaveListFavorites();
				try {
					SaveFavoritesAddress();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// For a loaded trip the cancel screen receives the trip ID and this screen closes;
				// otherwise it only closes with a toast.
				if (appState.isScheduledTrip()){
					Intent i = new Intent(ScheduledTrip.this, CancelTrip.class);
					i.putExtra("tripID", currentScheduledTrip);
					startActivity(i);
					finish();
				}else{
					finish();
					Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgRequestCanceled), Toast.LENGTH_SHORT);
				}	
			}
		});
		
		imgFavorite.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The favorites pop-up opens only when there is at least one saved address.
				if (favorites.size()>0)
					showDialogFavs();
				else
					Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgNoFavoritesAddress), Toast.LENGTH_SHORT);					
			}});
		
		chkFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking the box with an empty start field unchecks it at once; that nested call
				// removes nothing and the outer save ignores the empty address.
				if (isChecked && txtStartAddress.getText().toString().trim().isEmpty())
					((CheckBox)buttonView).setChecked(false);
				SaveDeleteFavorite(isChecked, txtStartAddress.getText().toString().trim());				
			}});
		
		txtStartAddress.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Unchecking runs the checkbox listener with the new text, so a favorite equal to
				// the new text is removed; onItemClick checks the box again after setting a
				// favorite, which adds it back.
				if (chkFavorite.isChecked())
					chkFavorite.setChecked(false);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Fetches the user's partner companies with no parameters. An OK status rebuilds the companies
	 * list with names upper-cased and may open the pop-up; an empty list shows a toast and moves
	 * the payment back to cash; any other status or a parse failure is reported as an error.
	 */
	private void getRelatedPartnerCompanies() throws JSONException
	{
		RequestParams params = new RequestParams();
				
	    WcfClient.get(getApplicationContext(), "/GetRelatedPartnerCompanies", params, userInfo, new JsonHttpResponseHandler() 
	    {
	    	@Override
		    public void onSuccess(JSONObject result) 
	    	{
	    		try 
	    		{
	    			int status = result.getJSONObject("status").getInt("status");
					if (status == Utililities.Status.OK.GetID())
					{
						companies.clear();
						int length = (result.getJSONArray("companies").length());
						
						if (length > 0)
						{
							for (int i = 0; i < length; i++) 
							{
								JSONObject item = result.getJSONArray("companies").getJSONObject(i);
								companies.add(new PartnerCompany(item.getInt("partnerCompanyID"),item.getString("name").toUpperCase()));
							}
							if (isFirstUpdate == false)
								showDialog();
						}
						else
						{
							Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgNoAssociatedCompany), Toast.LENGTH_SHORT);
							cmbPayment.setSelection(0);
						}	
					}
					else
					{
						Utililities.handleError(ScheduledTrip.this, "ScheduledTrip.GetRelatedPartnerCompanies", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetPartnerCompany));
					}
				} 
	    		catch (Exception e) 
	    		{
	    			Utililities.handleError(ScheduledTrip.this, "ScheduledTrip.GetRelatedPartnerCompanies", e, getResources().getString(R.string.ErrorGetPartnerCompany));
				}
		    }
		    @Override
	    	public void onFailure(Throwable error, String content)
	    	{
	    		Utililities.handleError(ScheduledTrip.this, "ScheduledTrip.GetRelatedPartnerCompanies", error, getResources().getString(R.string.ErrorGetPartnerCompany));
	    	} 	    	
		    @Override
	    	public void onFinish()
	    	{
	    		// Attaches the screen's listeners again once the company request ends.
	    		InitializeRequestTaxi();
	    	} 
	    });
	}
	
	/**
	 * Geocodes the address within the selected city, for example "Main 123" in city "X" becomes
	 * the query "Main 123 - X", and asks for up to 5 matches. It keeps the match closest to
	 * currentLocation, then accepts it only if its locality equals the city ignoring case;
	 * otherwise, or with no matches, it shows a dialog and returns null. It runs on the calling
	 * thread, here the click handler, and needs currentLocation to be set.
	 */
	public Address getLocationFromAddress(String strAddress) throws IOException, JSONException {
		String query = strAddress + " - " + citySelected;
		Geocoder coder = new Geocoder(this);
		List<Address> address;
		Address location = null;
		Location point;
		// Distances are in metres; if no match lies within 10000 m of currentLocation, n stays 0
		// and the first match is tested.
		float min = 10000;
		int n = 0;
		address = coder.getFromLocationName(query, 5);

		if (address.size() == 0) 
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder.setTitle(R.string.app_name)
					.setMessage(getResources().getString(R.string.invalid_address))
					.setCancelable(false)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
					});
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
			location = null;
		} 
		else 
		{
			// Quedarse con el resultado mas cercano a la ubicacion actual
			for (int i = 0; i < address.size(); i++) 
			{
				location = address.get(i);
				point = new Location("");
				point.setLatitude(location.getLatitude());
				point.setLongitude(location.getLongitude());
				if (currentLocation.distanceTo(point) < min) 
				{
					min = currentLocation.distanceTo(point);
					n = i;
				}
			}
			if (address.get(n).getLocality() != null
					&& address.get(n).getLocality()
							.equalsIgnoreCase(citySelected))
				location = address.get(n);
			else 
			{
				location = null;
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.app_name).setMessage(getResources().getString(R.string.MsgUnavailableService)).setCancelable(false).setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}});
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
			}
		}
		return location;
	}
	
	/**
	 * Sends a new scheduled trip. End coordinates go only when both are nonzero, accountCode only
	 * for option 2 and partnerCompanyID only when nonzero; accents are stripped from the address,
	 * code and reference texts. An OK reply closes the screen, a validation error shows the
	 * server's message, an expired session goes through ReintentLogin, and any other status is
	 * reported as an error.
	 */
	private void ScheduledTrip(final String startAddress, final String endAddress, final String reference, final String date, final String time)
	{
		// ReintentLogin resends through here: a loaded trip is updated again, not created.
		if (currentScheduledTrip != 0) { UpdateScheduledTrip(startAddress, endAddress, reference, date, time); return; }
		try 
		{
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("tripFromLocationLat", startLocation.getLatitude());
			jsonParams.put("tripFromLocationLng", startLocation.getLongitude());
			if (endLocation.getLatitude() != 0 && endLocation.getLongitude() != 0)
			{
				jsonParams.put("tripToLocationLat", endLocation.getLatitude());
				jsonParams.put("tripToLocationLng", endLocation.getLongitude());
			}
			jsonParams.put("tripFromAddress", Utililities.RemoveAccents(startAddress));
			jsonParams.put("tripToAddress", Utililities.RemoveAccents(endAddress));
			 
			if (cmbPayment.getSelectedItemPosition() == 2){
				jsonParams.put("accountCode", Utililities.RemoveAccents(((TextView)findViewById(R.id.txtCode)).getText().toString().trim()));
			}
			if (currentPartnerCompany != 0){
				jsonParams.put("partnerCompanyID", currentPartnerCompany);
			}
			jsonParams.put("reference",Utililities.RemoveAccents(reference));
			jsonParams.put("date", date);
			jsonParams.put("time", time);
			// The trip type text is URL-encoded as UTF-8 before it goes into the JSON, so for
			// example a space becomes "+".
			jsonParams.put("tripType", URLEncoder.encode(cmbTripType.getSelectedItem().toString(), "UTF-8"));
			
			WcfClient.post(getApplicationContext(), "/CreateSheduledTrip", jsonParams, userInfo,  new JsonHttpResponseHandler() 
			{
				@Override
			    public void onSuccess(JSONObject timeline) 
			    {
					try 
					{
						int status = timeline.getJSONObject("status").getInt("status");
						if (status == Utililities.Status.OK.GetID())
						{
							Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgProgrammedTrip), Toast.LENGTH_SHORT);
							// The buttons stay disabled here because the screen closes.
							finish();
						}
						else
						{
							if (status == Utililities.Status.ValidationError.GetID())
								Utililities.SendToast(ScheduledTrip.this,  timeline.getJSONObject("status").getString("errorMessage"), Toast.LENGTH_SHORT);
							else if (status == Utililities.Status.SessionExpired.GetID())
								ReintentLogin(startAddress, endAddress, reference, date, time);
							else
								Utililities.handleError(ScheduledTrip.this, "RequestTaxi.TaxiRequest", timeline.getJSONObject("status").getString("errorMessage"), getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
							// Every non-OK status restores the buttons, including the
							// session-expired case, whose resend runs asynchronously.
							btnCancelScheduledTrip.setEnabled(true);
						    btnScheduledTrip.setEnabled(true);
						    pbTaxiRequest.setVisibility(View.INVISIBLE);
						}
					} 
					catch (JSONException e) 
					{
						Utililities.handleError(ScheduledTrip.this, "RequestTaxi.TaxiRequest", e, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
						btnCancelScheduledTrip.setEnabled(true);
					    btnScheduledTrip.setEnabled(true);
					    pbTaxiRequest.setVisibility(View.INVISIBLE);
					}
			    }
				@Override
		    	public void onFailure(Throwable error, String content)
		    	{
		    		Utililities.handleError(ScheduledTrip.this, "RequestTaxi.TaxiRequest", error, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
		    		btnCancelScheduledTrip.setEnabled(true);
					btnScheduledTrip.setEnabled(true);
					pbTaxiRequest.setVisibility(View.INVISIBLE);
		    	}
				@Override
				public void onFinish()
		    	{
		    		super.onFinish();
					InitializeRequestTaxi();
		    	}
			});
		} 
		catch (Exception ex) 
		{
			// Covers failures while building the body, such as a JSON error or an unsupported
			// encoding.
			Utililities.handleError(ScheduledTrip.this, "RequestTaxi.TaxiRequest", ex, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
			btnCancelScheduledTrip.setEnabled(true);
			btnScheduledTrip.setEnabled(true);
			pbTaxiRequest.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Same body and reply handling as ScheduledTrip, with the loaded tripID added and the update
	 * endpoint used; here tripType is put as the selected spinner item itself, without URL
	 * encoding.
	 */
	private void UpdateScheduledTrip(final String startAddress, final String endAddress, final String reference, final String date, final String time)
	{
		try 
		{
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("tripID", currentScheduledTrip);
			jsonParams.put("tripFromLocationLat", startLocation.getLatitude());
			jsonParams.put("tripFromLocationLng", startLocation.getLongitude());
			if (endLocation.getLatitude() != 0 && endLocation.getLongitude() != 0)
			{
				jsonParams.put("tripToLocationLat", endLocation.getLatitude());
				jsonParams.put("tripToLocationLng", endLocation.getLongitude());
			}
			jsonParams.put("tripFromAddress", Utililities.RemoveAccents(startAddress));
			jsonParams.put("tripToAddress", Utililities.RemoveAccents(endAddress));
			 
			if (cmbPayment.getSelectedItemPosition() == 2){
				jsonParams.put("accountCode", Utililities.RemoveAccents(((TextView)findViewById(R.id.txtCode)).getText().toString().trim()));
			}
			if (currentPartnerCompany != 0){
				jsonParams.put("partnerCompanyID", currentPartnerCompany);
			}
			jsonParams.put("reference",Utililities.RemoveAccents(reference));
			jsonParams.put("date", date);
			jsonParams.put("time", time);
			jsonParams.put("tripType", cmbTripType.getSelectedItem());
			
			WcfClient.post(getApplicationContext(), "/UpdateSheduledTrip", jsonParams, userInfo,  new JsonHttpResponseHandler() 
			{
				@Override
			    public void onSuccess(JSONObject timeline) 
			    {
					try 
					{
						int status = timeline.getJSONObject("status").getInt("status");
						if (status == Utililities.Status.OK.GetID())
						{
							Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.MsgUpdatedTrip), Toast.LENGTH_SHORT);
							finish();
						}
						else
						{
							if (status == Utililities.Status.ValidationError.GetID())
								Utililities.SendToast(ScheduledTrip.this,  timeline.getJSONObject("status").getString("errorMessage"), Toast.LENGTH_SHORT);
							else if (status == Utililities.Status.SessionExpired.GetID())
								ReintentLogin(startAddress, endAddress, reference, date,time);
							else
								Utililities.handleError(ScheduledTrip.this, "RequestTaxi.TaxiRequest", timeline.getJSONObject("status").getString("errorMessage"), getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
							btnCancelScheduledTrip.setEnabled(true);
						    btnScheduledTrip.setEnabled(true);
						    pbTaxiRequest.setVisibility(View.INVISIBLE);
						}
					} 
					catch (JSONException e) 
					{
						Utililities.handleError(ScheduledTrip.this, "RequestTaxi.TaxiRequest", e, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
						btnCancelScheduledTrip.setEnabled(true);
					    btnScheduledTrip.setEnabled(true);
					    pbTaxiRequest.setVisibility(View.INVISIBLE);
					}
			    }
				@Override
		    	public void onFailure(Throwable error, String content)
		    	{
		    		Utililities.handleError(ScheduledTrip.this, "RequestTaxi.TaxiRequest", error, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
		    		btnCancelScheduledTrip.setEnabled(true);
					btnScheduledTrip.setEnabled(true);
					pbTaxiRequest.setVisibility(View.INVISIBLE);
		    	}
				@Override
				public void onFinish()
		    	{
		    		super.onFinish();
					InitializeRequestTaxi();
		    	}
			});
		} 
		catch (Exception ex) 
		{
			Utililities.handleError(ScheduledTrip.this, "RequestTaxi.TaxiRequest", ex, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
			btnCancelScheduledTrip.setEnabled(true);
			btnScheduledTrip.setEnabled(true);
			pbTaxiRequest.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Acts only after the locate icon was tapped. A Location in the "Location" extra becomes the
	 * current location, the start point and the stored user location; the address is then looked
	 * up for currentLocation, so with no Location in the extra the previous point is resolved
	 * again.
	 */
	BroadcastReceiver UpdateLocation = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (currentLocationCallFromHere)
	    	{
	    		currentLocationCallFromHere = false;
	    		Log.i("RequestTaxi", "onReceive");
	    	    //get extra Location's latitude and longitude from intent
	    	    final Location loc = (Location) intent.getExtras().getParcelable("Location");
	    	    if (loc != null)
	    	    {
	    	    	currentLocation = loc;
	    	    	// startLocation takes a copy, so a later start address leaves currentLocation alone.
	    	    	startLocation.set(loc);
	    	    	userInfo.setCurrentLocation(loc);
	    	    }
	    	    LocationUtils.getAddress(ScheduledTrip.this,currentLocation,new Handler(new Handler.Callback() {
	 				
	 				@Override
	 				public boolean handleMessage(Message msg) {
	 					// A reply equal to the without_address text clears the start field rather
	 					// than showing that text.
	 					if (((String) msg.obj).trim().equalsIgnoreCase(getResources().getString(R.string.without_address))){
	 						startAddress = "";
	 						txtStartAddress.setText("");
	 					}
	 					else{
	 						startAddress = (String) msg.obj;
	 						txtStartAddress.setText(startAddress);
	 					}
	 					return true;
	 				}
	 			}));
	    	}
	    }
	};
	
	/**
	 * Builds a new company pop-up on each call; picks are handled by onItemClick, which cancels
	 * this dialog.
	 */
	@SuppressLint("InflateParams")
	private void  showDialog()
	{
		mView=getLayoutInflater().inflate(R.layout.list_dialog, null);
        mDialog=new Dialog(ScheduledTrip.this);
        mDialog.setTitle(getResources().getString(R.string.select_company));
        mDialog.setContentView(mView);
        mDialog.show();

        mListView=(ListView) mView.findViewById(R.id.OptionList);	
        mAdapter=new ListPartnerCompanyAdapter(ScheduledTrip.this, R.layout.item_list_dialog, companies);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(ScheduledTrip.this);	
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The adapter type decides which list was clicked; any other adapter is taken as the
		// company list.
		if(parent.getAdapter() instanceof ListFavoriteAdapter)
		{
			// Setting the text runs the start-field watcher, which unchecks the box; checking it
			// again then adds this address back as a favorite.
			txtStartAddress.setText(favorites.get(position).toString());
			mDialogFav.cancel();
			chkFavorite.setChecked(true);
		}
		else
		{
			// The position indexes the shared companies list, which must not change while the
			// pop-up is open.
			currentPartnerCompany = companies.get(position).getPartnerCompanyID();
			Utililities.SendToast(ScheduledTrip.this, getResources().getString(R.string.travel_by) + companies.get(position).getPartnerCompanyName(), Toast.LENGTH_SHORT);
			mDialog.cancel();
		}
	}
	
	/**
	 * Builds a new favorites pop-up on each call over the live favorites list.
	 */
	@SuppressLint("InflateParams")
	private void showDialogFavs()
	{
		mViewFav=getLayoutInflater().inflate(R.layout.list_dialog, null);
		mDialogFav=new Dialog(ScheduledTrip.this);
		mDialogFav.setTitle(getResources().getString(R.string.select_favorite));
		mDialogFav.setContentView(mViewFav);
		mDialogFav.show();
		
		mListViewFav=(ListView) mViewFav.findViewById(R.id.OptionList);
		mAdapterFav=new ListFavoriteAdapter(ScheduledTrip.this, R.layout.item_list_dialog, favorites);
		mListViewFav.setAdapter(mAdapterFav);
		mListViewFav.setOnItemClickListener(ScheduledTrip.this);
	}
	
	/**
	 * Renews an expired session and resends the trip. With a session ID it posts the stored login
	 * data and push registration ID; OK refills UserInfo, Parameter and Server from the reply
	 * before resending, SessionAlive resends directly, and any other status, a failed request or a
	 * missing session ID logs the user out.
	 */
	private void ReintentLogin(final String trStartAddress, final String trEndAddress, final String tripReference, final String tripDate,final String tripTime) {
		try 
		{
			if (userInfo.getSessionID() != null) 
			{
				JSONObject jsonParams = new JSONObject();
				
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
				
				jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
				
				Log.i("RequestTaxi", "SessionExpiredValidationClient");
				WcfClient.post(getApplicationContext(),
						"/SessionExpiredValidationClient", jsonParams, userInfo,
						new JsonHttpResponseHandler() 
						{
							@Override
							public void onSuccess(JSONObject timeline) 
							{
								try 
								{
									int status = timeline.getJSONObject("status").getInt("status");
									if (status == Utililities.Status.OK.GetID()) {
										UserInfo.getInstance(ScheduledTrip.this.getApplicationContext());
										UserInfo.fillUserInfo(
														ScheduledTrip.this.getApplicationContext(),
														timeline);
										Parameter.getInstance(ScheduledTrip.this.getApplicationContext());
										Parameter.fillParameters(ScheduledTrip.this.getApplicationContext(),
												timeline.getJSONArray("parameters"));
										Server.getInstance(ScheduledTrip.this
												.getApplicationContext());
										Server.fillServers(ScheduledTrip.this
												.getApplicationContext(),
												timeline.getJSONArray("servers"));
										// The resend always goes through ScheduledTrip, which
										// routes a loaded trip to the update call.
										ScheduledTrip.this.ScheduledTrip(trStartAddress,
												trEndAddress, tripReference, tripDate,tripTime);
									} 
									else if (status == Utililities.Status.SessionAlive.GetID()) 
									{
										ScheduledTrip.this.ScheduledTrip(trStartAddress,
												trEndAddress, tripReference, tripDate,tripTime);
									} 
									else
										Utililities.Logout(ScheduledTrip.this.getApplicationContext(),
												ScheduledTrip.this.getApplicationContext(), true,
												false);

								} 
								catch (JSONException e) 
								{
									Utililities.handleError(
													ScheduledTrip.this,
													"SessionExpiredValidationClient",
													e.getMessage(),
													ScheduledTrip.this
															.getApplicationContext()
															.getResources()
															.getString(
																	R.string.ErrorCloseSesion));
								}
							}

							@Override
							public void onFailure(Throwable error, String content) 
							{
								try 
								{										
										Utililities.Logout(ScheduledTrip.this, ScheduledTrip.this.getApplicationContext(), true, false);
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
								}
							}
						});
			} 
			else
				Utililities.Logout(ScheduledTrip.this, ScheduledTrip.this.getApplicationContext(), true, false);
		} 
		catch (JSONException e1) 
		{
			Utililities.handleError(ScheduledTrip.this,	"SessionExpiredValidation",	e1,	ScheduledTrip.this.getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
		}
	}
	
	/**
	 * Adds or removes one address, comparing ignoring case. Saving ignores an empty address and
	 * any address already present, so with ["Main 1"] saving "main 1" adds nothing; removing
	 * deletes the entries equal to the address.
	 */
	private void SaveDeleteFavorite(boolean save, String address){
		if (save){
			if (!address.isEmpty()){
				boolean exist = false;
				for (String dir : favorites){
					if (dir.equalsIgnoreCase(address))
						exist = true;
				}
				if (!exist)
					favorites.add(address);
			}
		}
		else
		{
			for (int i = 0; i < favorites.size(); i++){
				if (favorites.get(i).toString().equalsIgnoreCase(address))
					favorites.remove(i);
			}
		}
	}
	
	/**
	 * Replaces the favorites in UserInfo with a copy of the working list; UserInfo is written to
	 * storage in onStop.
	 */
	private void SaveListFavorites(){
		String[] favs = new String[favorites.size()];
		favorites.toArray(favs);
		userInfo.setFavorite(favs);
	}
	
	/**
	 * Reads UserInfo rather than the working list, so SaveListFavorites must run first, as each
	 * caller does. The addresses are joined with a trailing comma, ["A", "B"] gives "A,B," and an
	 * empty list gives "". The reply is not acted on, and a failed request is ignored.
	 */
	private void SaveFavoritesAddress() throws JSONException{
		
		String favs = "";
		for(String fav :userInfo.getFavorite()){
			favs += fav + ",";
		}
		
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("favorites", favs);
		
		WcfClient.post(getApplicationContext(), "/SaveFavorites", jsonParams, userInfo,  new JsonHttpResponseHandler() 
		{
			@Override
		    public void onSuccess(JSONObject timeline) 
		    {
				try 
				{
					int status = timeline.getJSONObject("status").getInt("status");
					if (status == Utililities.Status.OK.GetID())
					{
						
					}
				} 
				catch (JSONException e) 
				{
					Utililities.handleError(ScheduledTrip.this, "RequestTaxi.SaveFavorites", e, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
				}
				
		    }
			@Override
	    	public void onFailure(Throwable error, String content)
	    	{				
	    	}
			@Override
			public void onFinish()
	    	{
	    	}
		});
	}
	
	/**
	 * Loads the user's scheduled trip and fills the form with it. The trip ID switches the submit
	 * to the update call; endLocation is left as it is, so the end address is geocoded again on
	 * submit.
	 */
	private void getScheduledTrip() throws JSONException
	{
		RequestParams params = new RequestParams();
				
	    WcfClient.get(getApplicationContext(), "/GetScheduleTrips", params, userInfo, new JsonHttpResponseHandler() 
	    {
	    	@Override
		    public void onSuccess(JSONObject result) 
	    	{
	    		try 
	    		{
	    			int status = result.getJSONObject("status").getInt("status");
					if (status == Utililities.Status.OK.GetID())
					{
						currentScheduledTrip = result.getInt("tripID");
						startLocation.setLatitude(result.getDouble("lat"));
						startLocation.setLongitude(result.getDouble("lng"));
						startAddress = result.getString("startDir");
						txtStartAddress.setText(startAddress);
						endAddress = result.getString("endDir");
						txtEndAddress.setText(endAddress);
						txtReference.setText(result.getString("reference"));
						txtDate.setText(result.getString("date"));
						txtTime.setText(result.getString("time"));
						// A loaded company selects option 1 and sets isFirstUpdate, so the company
						// list fetched for that selection doesn't open the pop-up.
						if (result.getInt("partnerCompanyID") != 0){
							cmbPayment.setSelection(1);
							currentPartnerCompany = result.getInt("partnerCompanyID");
							isFirstUpdate = true;
						}
					}
				} 
	    		catch (Exception e) 
	    		{
					Utililities.handleError(ScheduledTrip.this, "ScheduledTrip.getScheduledTrip", e, getResources().getString(R.string.ErrorGetTrip));
				}
		    }
		    @Override
	    	public void onFailure(Throwable error, String content)
	    	{
	    		Utililities.handleError(ScheduledTrip.this, "ScheduledTrip.getScheduledTrip", error, getResources().getString(R.string.ErrorGetTrip));
	    	} 	    	
		    @Override
	    	public void onFinish()
	    	{
	    		
	    	} 
	    });
	}
}
