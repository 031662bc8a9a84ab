/*
 * Runs the screen where a user confirms a pickup address, an optional destination, a reference and
 * a payment type, and then creates a trip on the server. The start coordinates, start text and
 * city come from the launching intent's extras. A location-service broadcast can replace the start
 * address when the user taps the locate icon. On request, the typed addresses are geocoded within
 * the selected city and the match nearest the current location is kept. The request then posts
 * /CreateTrip: success opens SearchTaxi, and an expired session triggers a re-login that retries
 * the same request. Favorite addresses live in a local list that the checkbox edits; it is copied
 * into UserInfo and posted to /SaveFavorites when the user requests, cancels or goes back.
 */
package assist.taxiguardianpro.android;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;
import assist.taxiguardianpro.statusbarnotification.StatusBarNotification;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnItemClickListener lets one handler serve both the partner-company dialog and the
 * favorites dialog; onItemClick tells them apart by the adapter type of the clicked list.
 */
public class RequestTaxi extends ActionBarActivity implements AdapterView.OnItemClickListener {

    private static final int ACTION_OPTION_SEARCH = 1;

    View mView;
    View mViewFav;
    /**
     * Partner-company dialog, kept in a field so onItemClick can cancel it once a company is
     * picked.
     */
    Dialog mDialog;
    /**
     * Favorites dialog, kept so onItemClick can cancel it after a favorite is chosen.
     */
    Dialog  mDialogFav;
	ListView mListView;
	ListView mListViewFav;
    RelativeLayout btnTaxiRequest;
    RelativeLayout btnTaxiCancelRequest;
	/**
	 * Shown while a request is in flight; every path that ends without opening SearchTaxi hides it
	 * again and re-enables both buttons.
	 */
	ProgressBar pbTaxiRequest;
	/**
	 * Position 0 is cash and position 1 is account; the account option requires a code in txtCode
	 * and loads partner companies.
	 */
	Spinner cmbPayment;
	ListPartnerCompanyAdapter mAdapter;
	ListFavoriteAdapter mAdapterFav;

    CheckBox chkFavorite;
    /**
     * Its checked state is sent as outOfCapital with every trip request.
     */
    CheckBox chkOutOfCapital;
    
    ImageView imgFavorite;
    TextView txtStartAddress;
    TextView txtEndAddress;

    /**
     * Set when the locate icon starts CurrentLocationService; the receiver acts only while it is
     * true and clears it, so location broadcasts this screen did not ask for leave the start
     * address alone.
     */
    private boolean currentLocationCallFromHere = false;

    ApplicationState appState;

    /**
     * Pickup coordinates sent to /CreateTrip; a latitude and longitude that are both 0 count as no
     * location yet and block the request.
     */
    Location startLocation = new Location("");
    /**
     * Reference point for choosing the nearest geocoder match, and the fallback start when the
     * typed start address cannot be resolved.
     */
    Location currentLocation;
    /**
     * Destination coordinates, reset before each request; TaxiRequest sends them only when both
     * latitude and longitude are non-zero.
     */
    Location endLocation = new Location("");
    
    /**
     * Filled from /GetRelatedPartnerCompanies and backs the company dialog, whose positions index
     * straight into this list.
     */
    ArrayList<PartnerCompany> companies = new ArrayList<PartnerCompany>();  
    
    /**
     * 0 means no partner company: TaxiRequest adds partnerCompanyID only when it is non-zero, and
     * choosing cash sets it back to 0.
     */
    int currentPartnerCompany = 0;
    String startAddress;
    String endAddress;
    /**
     * Appended after " - " to addresses for geocoding and for the addresses sent to the server,
     * and compared with the geocoder's locality.
     */
    String citySelected = "";

    /**
     * Working copy of the UserInfo favorites, edited by the favorite checkbox and written back
     * only by SaveListFavorites.
     */
    ArrayList<String> favorites = new ArrayList<String>();

    UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Any exception during setup, including missing intent extras, is caught and passed to
        // Utililities.handleError with the generic error text.
        try {
            userInfo = UserInfo.getInstance(getApplicationContext());

            appState = (ApplicationState) getApplicationContext();

            setContentView(R.layout.taxi_request);

            // lbm must be set here because onStart, which runs after onCreate, registers the
            // location receiver through it.
            lbm = LocalBroadcastManager.getInstance(getApplicationContext());

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));

            // Keeps the soft keyboard closed when the screen opens, even though it has text
            // fields.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            btnTaxiRequest = (RelativeLayout) findViewById(R.id.btnTaxiRequest);
            pbTaxiRequest = (ProgressBar)findViewById(R.id.pb_taxi_req);
            btnTaxiCancelRequest = (RelativeLayout) findViewById(R.id.btnCancelTaxi);
            chkFavorite = (CheckBox)findViewById(R.id.chk_favorite);
            chkOutOfCapital = (CheckBox)findViewById(R.id.chk_uot_of_range);
            imgFavorite = (ImageView)findViewById(R.id.img_favorite);

            TextView title = (TextView) findViewById(R.id.txtTitleOption);
            if (title!= null) {
                title.setText(getResources().getString(R.string.request_taxi_upp));
            }

            ImageView back_to_main = (ImageView) findViewById(R.id.back_to_main);
            back_to_main.setVisibility(View.INVISIBLE);

            // The entries are copied into this activity's own list, so checkbox edits do not reach
            // UserInfo until SaveListFavorites runs.
            for (String fav : userInfo.getFavorite())
                favorites.add(fav);

            currentLocation = userInfo.getCurrentLocation();
            // The launcher is expected to supply lat, lng, citySelected and startDir; a missing
            // coordinate reads as 0.0, which the request handler later treats as no location.
            startLocation.setLatitude(getIntent().getExtras().getDouble("lat"));
            startLocation.setLongitude(getIntent().getExtras().getDouble("lng"));
            citySelected = getIntent().getExtras().getString("citySelected");
            startAddress = getIntent().getExtras().getString("startDir");
            
            txtStartAddress = (TextView)findViewById(R.id.txtStartAddress);
            txtStartAddress.setText(startAddress);
            
            cmbPayment = (Spinner) findViewById(R.id.cmbPayment);
            ArrayList<String> payments = new ArrayList<String>();
            payments.add(getResources().getString(R.string.cash));
            payments.add(getResources().getString(R.string.cta_cte));
            // The order added here fixes the spinner positions that the rest of the class checks:
            // 0 for cash, 1 for account.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, R.id.txtOption, payments);        			
    	    cmbPayment.setAdapter(adapter);  
    	    
            cmbPayment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    float scale = getApplicationContext().getResources().getDisplayMetrics().density;
                    EditText txtCode = (EditText)findViewById(R.id.txtCode);

    		    	// Converts 50 dp to pixels with rounding; at density 2.0 this gives (int)(50 *
    		    	// 2.0 + 0.5) = 100 px.
    		    	int heightPixels = (int) (50 * scale + 0.5f);

    		    	// Cash: clears any partner company, hides and empties the code field, and
    		    	// anchors the request button directly below the spinner.
    		    	if (position == 0) {
    			    	currentPartnerCompany = 0;
    			    	txtCode.setVisibility(View.INVISIBLE);
                        txtCode.setText("");

    			    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                heightPixels);
    			    	params.addRule(RelativeLayout.BELOW, R.id.cmbPayment);		
    			    	params.addRule(RelativeLayout.ALIGN_LEFT, R.id.cmbPayment);		
                        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.cmbPayment);
                        // A 10 dp top margin, for example 20 px at density 2.0, separates the
                        // button from the view above it.
                        int marginPx = (int) (10 * scale + 0.5f);
                        params.setMargins(0,marginPx,0,0);
                        btnTaxiRequest.setLayoutParams(params);
    		    	}
    		    	// Account: shows the code field and moves the request button below it, so the
    		    	// button does not cover the field.
    		    	if (position == 1) {
    			    	txtCode.setVisibility(View.VISIBLE);
                        txtCode.setText("");
                        txtCode.requestFocus();

    			    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                heightPixels);
                        params.addRule(RelativeLayout.BELOW, R.id.txtCode);
                        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.cmbPayment);
                        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.cmbPayment);
                        int marginPx = (int) (10 * scale + 0.5f);
                        params.setMargins(0, marginPx, 0, 0);
                        btnTaxiRequest.setLayoutParams(params);

                        // The request button has no listener while companies load; the onFinish of
                        // that call runs InitializeRequestTaxi, which attaches it again.
                        btnTaxiRequest.setOnClickListener(null);
                        try {
                            getRelatedPartnerCompanies();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
    		    	}
    		    }

    		    @Override
    		    public void onNothingSelected(AdapterView<?> parent) {

    		    }
    		});

            InitializeRequestTaxi();	
        }
        catch(Exception ex)
        {
            Utililities.handleError(getApplicationContext(), "RequestTaxi.onCreate", ex, getResources().getString(R.string.GenericError));
        }
    }  
  
    protected void onResume() {

    	try {
            Log.i("RequestTaxi", "onResume");
		    super.onResume();

            // Marks this screen as being in front; onPause sets the flag back to true.
            appState.setNotificatioVisible(false);

            // Limpiaremos las notificaciones
            StatusBarNotification statusBarNotification = new StatusBarNotification();
            statusBarNotification.clearAllNotification(getApplicationContext());

            // If the application is shutting down, this screen ends itself as soon as it comes
            // back to the front.
            if (appState.isClosing()) {
                Log.i("RequestTaxi", "onResume.finish");

                finish();
            }
    	}
    	catch(Exception ex) {
            Utililities.handleError(getApplicationContext(), "RequestTaxi.onResume", ex, getResources().getString(R.string.GenericError));
    	}
	}

    @Override
    protected void onPause() {
        super.onPause();

        appState.setNotificatioVisible(true);
        Log.i("RequestTaxi", "onPause");
    }

    private LocalBroadcastManager lbm;
    BroadcastReceiver UpdateLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentLocationCallFromHere) {
                currentLocationCallFromHere = false;
                Log.i("RequestTaxi", "onReceive");


                Bundle extras = intent.getExtras();
                // The service sends the fix under the key "Location"; if it is missing,
                // currentLocation keeps its previous value and the address of that value is looked
                // up instead.
                Location loc = extras.getParcelable("Location");
                if (loc != null) {
                    currentLocation = loc;
                    startLocation.set(loc);

                    userInfo.setCurrentLocation(loc);
                }

                // LocationUtils.getAddress delivers the address text in the message's obj; setting
                // txtStartAddress also fires its TextWatcher, which unchecks the favorite box.
                LocationUtils.getAddress(RequestTaxi.this, currentLocation, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        // A result equal to the without_address text clears the start field
                        // instead of showing that text as an address.
                        if (((String) msg.obj).trim().equalsIgnoreCase(getResources().getString(R.string.without_address)))
                        {
                            startAddress = "";
                            txtStartAddress.setText("");
                        }
                        else {
                            startAddress = (String) msg.obj;
                            txtStartAddress.setText(startAddress);
                        }
                        return true;
                    }
                }));
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered here and unregistered in onStop, so location updates are
        // handled only while the screen is visible.
        IntentFilter filter = new IntentFilter("assist.taxiguardianpro.android.currentlocationservice");
        lbm.registerReceiver(UpdateLocation, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        lbm.unregisterReceiver(UpdateLocation);

        try {
            // Persisting in onStop keeps a new current location even when the screen is left
            // without the back button; favorites reach userInfo only through SaveListFavorites.
            UserInfo.saveInstance(getApplicationContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, but the rest of this method still runs, so
        // favorites are saved and posted as the screen closes.
        super.onBackPressed();

        SaveListFavorites();
        try {
            SaveFavoritesAddress();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the click, check and text listeners. It runs from onCreate and again from the
     * onFinish of the partner-company and trip calls, which restores the request button listener
     * cleared while companies load.
     */
    private void InitializeRequestTaxi(){
	    
		ImageView imgMyLocation = (ImageView)findViewById(R.id.imgGeo);
		imgMyLocation.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View arg0) {
                Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.locating), Toast.LENGTH_SHORT);
                // The flag is raised before the service starts, so that the broadcast answering
                // this tap is accepted by the receiver.
                currentLocationCallFromHere = true;

                Intent i = new Intent(getApplicationContext(), CurrentLocationService.class);
                startService(i);
			}
        });

        txtEndAddress = (TextView)findViewById(R.id.txtEndAddress);

        btnTaxiRequest.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                final TextView txtReference = (TextView) findViewById(R.id.txtReference);
                TextView txtCode = (TextView) findViewById(R.id.txtCode);

                // Both buttons are disabled to stop a second submission while this one is handled;
                // each exit that does not start a trip turns them back on.
                btnTaxiCancelRequest.setEnabled(false);
                btnTaxiRequest.setEnabled(false);
                pbTaxiRequest.setVisibility(View.VISIBLE);

                // Account payment with an empty code falls back to cash; the spinner's listener
                // then hides the code field and clears the partner company.
                if (cmbPayment.getSelectedItemPosition() == 1 && txtCode.getText().toString().trim().isEmpty()) {
                    cmbPayment.setSelection(0);
                    Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.MsgEnterAccountCode), Toast.LENGTH_SHORT);

                    btnTaxiCancelRequest.setEnabled(true);
                    btnTaxiRequest.setEnabled(true);
                    pbTaxiRequest.setVisibility(View.INVISIBLE);
                } else {

                    // Guardamos la lista de favoritos
                    SaveListFavorites();
                    try {
                        SaveFavoritesAddress();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    Address startLoc = null;
                    // Only a start text containing at least one digit, such as "Calle 5", is
                    // geocoded; text without digits leaves startLoc null and ends in the branch
                    // that asks for a valid address.
                    String reDigit = ".*\\d.*";

                    try {
                        // Validamos si la dirección es correcta
                        if (txtStartAddress.getText().toString().trim().isEmpty())
                        {
                            Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.MsgEnterAddress), Toast.LENGTH_SHORT);

                            btnTaxiCancelRequest.setEnabled(true);
                            btnTaxiRequest.setEnabled(true);
                            pbTaxiRequest.setVisibility(View.INVISIBLE);
                            return;
                        }
                        else {

                            if (txtStartAddress.getText().toString().trim().matches(reDigit))
                                startLoc = getLocationFromAddress(txtStartAddress.getText().toString().trim());
                        }
                    }
                    catch (IOException e) {
                        // If the geocoder fails with an IOException, the typed text and the
                        // coordinates already in startLocation are kept, so the request can still
                        // go ahead.
                        startLoc = new Address(null);
                        startLoc.setLatitude(startLocation.getLatitude());
                        startLoc.setLongitude(startLocation.getLongitude());
                        startLoc.setAddressLine(0, txtStartAddress.getText().toString().trim());
                        startLoc.setAddressLine(1, citySelected);
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (startLoc != null) {

                        // Shows the geocoded first address line; changing the text fires the
                        // TextWatcher, which unchecks the favorite box.
                        txtStartAddress.setText(startLoc.getAddressLine(0));
                        startLocation.setLatitude(startLoc.getLatitude());
                        startLocation.setLongitude(startLoc.getLongitude());

                        try {
                            // Reset zeroes the coordinates, so a destination from an earlier
                            // attempt is not sent when the end field is now empty.
                            endLocation.reset();
                            if (!txtEndAddress.getText().toString().trim().isEmpty()) {
                                // When this returns null, getLocationFromAddress has already shown
                                // its own alert, and the branch below clears the field and stops.
                                Address endLoc = getLocationFromAddress(txtEndAddress.getText().toString().trim());
                                if (endLoc != null) {
                                    txtEndAddress.setText(endLoc.getAddressLine(0));
                                    endLocation.setLatitude(endLoc.getLatitude());
                                    endLocation.setLongitude(endLoc.getLongitude());
                                } else {
                                    txtEndAddress.setText("");

                                    btnTaxiCancelRequest.setEnabled(true);
                                    btnTaxiRequest.setEnabled(true);
                                    pbTaxiRequest.setVisibility(View.INVISIBLE);

                                    Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.MsgEnterValidAddress), Toast.LENGTH_SHORT);
                                    return;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Realizaremos el proceso de solicitar la llamada al Taxi
                        if (startLocation.getLatitude() == 0 && startLocation.getLongitude() == 0) {

                            Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.MsgGettingLocation), Toast.LENGTH_SHORT);

                            btnTaxiCancelRequest.setEnabled(true);
                            btnTaxiRequest.setEnabled(true);
                            pbTaxiRequest.setVisibility(View.INVISIBLE);
                        } else if (startLocation != null) {

                            // Guardar la direccion seleccionada
                            appState.setStartDir(txtStartAddress.getText().toString());

                            // The city suffix is added only when there is a destination; for
                            // example "Av 10" becomes "Av 10 - " followed by citySelected, while
                            // an empty end stays empty. The start gets its suffix inside
                            // TaxiRequest.
                            String endFullAddress = txtEndAddress.getText().toString();
                            if (!endFullAddress.isEmpty())
                                endFullAddress += " - " + citySelected;

                            TaxiRequest(txtStartAddress.getText().toString(), endFullAddress, txtReference.getText().toString());
                        } else {

                            btnTaxiCancelRequest.setEnabled(true);
                            btnTaxiRequest.setEnabled(true);
                            pbTaxiRequest.setVisibility(View.INVISIBLE);

                            Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.MsgIncorrectAddress), Toast.LENGTH_SHORT);
                        }
                    } else {
                        // Cambiaremos a la ubicación actual
                        startLocation.set(currentLocation);
                        txtStartAddress.setText("");

                        btnTaxiCancelRequest.setEnabled(true);
                        btnTaxiRequest.setEnabled(true);
                        pbTaxiRequest.setVisibility(View.INVISIBLE);

                        Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.MsgEnterValidAddress), Toast.LENGTH_SHORT);
                    }
                }
            }
       });
	    
	    // Cancel saves and posts favorites before finishing; the toast is still shown because the
	    // activity context stays usable right after finish.
	    btnTaxiCancelRequest.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View arg0) {
                // Guardamos la lista de favoritos
                SaveListFavorites();
                try {
                    SaveFavoritesAddress();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                finish();
                Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.MsgRequestCanceled), Toast.LENGTH_SHORT);
		    }
		});

        imgFavorite.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // The favorites dialog opens only when at least one favorite exists; otherwise a
                // toast explains that there are none.
                if (favorites.size() > 0)
                    showDialogFavs();
                else
                    Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.MsgNoFavoritesAddress), Toast.LENGTH_SHORT);
            }
        });

        chkFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box with an empty start address is undone; that unchecking calls
                // this listener again with false, and SaveDeleteFavorite ignores an empty address
                // when adding.
                if (isChecked && txtStartAddress.getText().toString().trim().isEmpty())
                    ((CheckBox)buttonView).setChecked(false);

                SaveDeleteFavorite(isChecked, txtStartAddress.getText().toString().trim());
            }
        });

        txtStartAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change of the start text unchecks the favorite box, and the box's listener
                // then receives false together with the text as it now reads.
                if (chkFavorite.isChecked()) {
                    chkFavorite.setChecked(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

	}
	
	/**
	 * Sends a GET with no parameters; on success it fills companies and opens the picker, and
	 * onFinish restores the request button listener whatever the outcome.
	 */
	private void getRelatedPartnerCompanies() throws JSONException {

        final RequestParams params = new RequestParams();
		WcfClient.get(getApplicationContext(), "/GetRelatedPartnerCompanies", params, userInfo, new JsonHttpResponseHandler() {
	            
	        @Override
	        public void onSuccess(JSONObject result) {

	            try {
                    int resultStatus = result.getJSONObject("status").getInt("status");

                    // The server status sits at status.status; any value other than OK is passed
                    // on with the server's errorMessage.
                    if (resultStatus == Utililities.Status.OK.GetID())
	                {
	                	// Clearing first keeps repeated account selections from piling up
	                	// duplicate companies.
	                	companies.clear();
	                	
	                	int count = result.getJSONArray("companies").length();
	                	if (count > 0)
	                	{	                	
		                	for (int index = 0; index < count; index++)
		                	{	                		
		                		JSONObject company = result.getJSONArray("companies").getJSONObject(index);
		                		int id = company.getInt("partnerCompanyID");
		        	            String name = company.getString("name");
		        	            	        	        	
		        	            // Names are shown in upper case; only the ID and name of each
		        	            // entry are kept.
		        	            companies.add(new PartnerCompany(id, name.toUpperCase()));
		                	}
		                		                	
		                	// The picker opens only when at least one company came back.
		                	showDialog();
	                	}
	                	else
	                	{
                            Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.MsgNoAssociatedCompany), Toast.LENGTH_SHORT);

	                    	// With no associated company, the spinner returns to cash so the trip
	                    	// is not sent as an account trip.
	                    	cmbPayment.setSelection(0);
	                	}                		
	                }
	                else
	                {
                        Utililities.handleError(RequestTaxi.this, "RequestTaxi.GetRelatedPartnerCompanies", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetPartnerCompany));
	                }
	            }
	            catch (Exception ex)
	            {
                    Utililities.handleError(RequestTaxi.this, "RequestTaxi.GetRelatedPartnerCompanies", ex, getResources().getString(R.string.ErrorGetPartnerCompany));
	            }	            		         	           
	        }		         
		        
		    @Override
		    public void onFailure(Throwable error, String content) {
                Utililities.handleError(RequestTaxi.this, "RequestTaxi.GetRelatedPartnerCompanies", error, getResources().getString(R.string.ErrorGetPartnerCompany));
		    }
	
		    @Override
		    public void onFinish() {
	        	
	        	InitializeRequestTaxi();
	        }
		});	
	}
	
	/**
	 * Geocodes the address within citySelected and returns the match nearest currentLocation, or
	 * returns null after showing an alert when nothing is found or the match lies in another city.
	 * It may throw IOException from the geocoder.
	 */
	public Address getLocationFromAddress(String strAddress) throws IOException, JSONException{

        // The city is appended so the geocoder searches inside it; "Calle 5" becomes "Calle 5 - "
        // followed by citySelected.
        String address = strAddress + " - " + citySelected;
		Geocoder coder = new Geocoder(this);
		List<Address> addresses = new ArrayList<Address>();
		// Obtenemos hasta 5 coincidencias
		addresses = coder.getFromLocationName(address, 5);
        // Only matches closer than 10000 m can replace the default choice, index 0. With distances
        // 12000, 8000 and 3000 m the loop picks index 2; if every match is beyond 10000 m, index 0
        // stays.
        float nearestDistance = 10000;
        int nearestPos = 0;

        // No match at all: the invalid_address alert is shown and null is returned.
        if (addresses.size() == 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(R.string.app_name).
                    setMessage(getResources().getString(R.string.invalid_address)).
                    setCancelable(false).
                    setNegativeButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();

            return null;
        }
        else {
            //Obtenemos el más cercano a la ubicación actual
            for (int ix = 0; ix < addresses.size(); ix++) {
                Address add = addresses.get(ix);
                // Coordenadas encontradas
                Location coordinate = new Location("");
                coordinate.setLatitude(add.getLatitude());
                coordinate.setLongitude(add.getLongitude());

                // currentLocation must be non-null here; distanceTo returns meters.
                if (currentLocation.distanceTo(coordinate) < nearestDistance) {
                    nearestDistance = currentLocation.distanceTo(coordinate);
                    nearestPos = ix;
                }
            }

            //Validaremos si la dirección cae en la ciudad seleccionada del usuario
            if (addresses.get(nearestPos).getLocality() != null && addresses.get(nearestPos).getLocality().equalsIgnoreCase(citySelected))
                return addresses.get(nearestPos);
            else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setTitle(R.string.app_name).
                        setMessage(getResources().getString(R.string.MsgUnavailableService)).
                        setCancelable(false).
                        setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }

            return null;
        }
	}
	
	/**
	 * Builds the /CreateTrip body from startLocation, endLocation, the payment fields and the
	 * checkbox, and posts it. Success stores the trip and moves to SearchTaxi; an expired session
	 * re-logs in and calls this method again with the same arguments.
	 */
	private void TaxiRequest(final String startAddress, final String endAddress, final String reference)
	{
		try {
			final JSONObject jsonParams = new JSONObject();       
			jsonParams.put("tripFromLocationLat", startLocation.getLatitude());
			jsonParams.put("tripFromLocationLng", startLocation.getLongitude());
            // Destination coordinates are sent only when both are non-zero; after the reset in the
            // request handler, an empty destination sends none.
            if (endLocation.getLatitude() != 0 && endLocation.getLongitude() != 0) {
                jsonParams.put("tripToLocationLat", endLocation.getLatitude());
                jsonParams.put("tripToLocationLng", endLocation.getLongitude());
            }

			// The start gets the city suffix here and has its accents removed, whereas endAddress
			// arrives already suffixed by the caller.
			jsonParams.put("tripFromAddress", Utililities.RemoveAccents(startAddress + " - " + citySelected));
            jsonParams.put("tripToAddress", Utililities.RemoveAccents(endAddress));
			// The account code is sent only for account payment, trimmed and with accents removed.
			if (cmbPayment.getSelectedItemPosition() == 1)
				jsonParams.put("accountCode", Utililities.RemoveAccents(((TextView) findViewById(R.id.txtCode)).getText().toString().trim()));			
			if (currentPartnerCompany != 0)			
				jsonParams.put("partnerCompanyID", currentPartnerCompany);
            jsonParams.put("reference", Utililities.RemoveAccents(reference));
            jsonParams.put("outOfCapital", chkOutOfCapital.isChecked());

            WcfClient.post(getApplicationContext(), "/CreateTrip", jsonParams, userInfo, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject timelineResult) {
                    try {
                        int result = timelineResult.getJSONObject("status").getInt("status");

                        if (result == Utililities.Status.OK.GetID()) {

                            // Guardamos el viaje actual y activamos el servicio de seguimiento
                            Utililities.storeCurrentTrip(getApplicationContext(), timelineResult.getInt("tripID"), 1);
                            Utililities.StartGetTripService(getApplicationContext());

                            Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.searching_close_cars), Toast.LENGTH_SHORT);

                            // SearchTaxi receives the trip ID and start coordinates; finish
                            // follows so that Back does not return to this form.
                            Intent i = new Intent(RequestTaxi.this, SearchTaxi.class);
                            i.putExtra("tripID", timelineResult.getInt("tripID"));
                            i.putExtra("startLatitude", startLocation.getLatitude());
                            i.putExtra("startLongitude", startLocation.getLongitude());
                            startActivity(i);

                            finish();
                        } else {
                            // A validation error shows the server's message as a toast, while
                            // other unknown statuses go to handleError.
                            if (result == Utililities.Status.ValidationError.GetID()) {

                                Utililities.SendToast(RequestTaxi.this, timelineResult.getJSONObject("status").getString("errorMessage"), Toast.LENGTH_SHORT);
                            } else if (result == Utililities.Status.SessionExpired.GetID()) {

                                // The same start, end and reference are passed on so that a
                                // successful re-login can repeat the request.
                                ReintentLogin(startAddress, endAddress, reference);
                            } else {

                                Utililities.handleError(RequestTaxi.this, "RequestTaxi.TaxiRequest", timelineResult.getJSONObject("status").getString("errorMessage"), getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
                            }

                            btnTaxiCancelRequest.setEnabled(true);
                            btnTaxiRequest.setEnabled(true);
                            pbTaxiRequest.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        Utililities.handleError(RequestTaxi.this, "RequestTaxi.TaxiRequest", e, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));

                        btnTaxiCancelRequest.setEnabled(true);
                        btnTaxiRequest.setEnabled(true);
                        pbTaxiRequest.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {

                    Utililities.handleError(RequestTaxi.this, "RequestTaxi.TaxiRequest", error, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));

                    btnTaxiCancelRequest.setEnabled(true);
                    btnTaxiRequest.setEnabled(true);
                    pbTaxiRequest.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                    // Restores the listeners after the call, whether it succeeded or failed.
                    InitializeRequestTaxi();
                }
            });
        }
        catch (Exception e) {
            
        	Utililities.handleError(RequestTaxi.this, "RequestTaxi.TaxiRequest", e, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
        	
        	btnTaxiCancelRequest.setEnabled(true);
        	btnTaxiRequest.setEnabled(true);
        	pbTaxiRequest.setVisibility(View.INVISIBLE);
        }		
	}
	
	/**
	 * Inflates a fresh dialog on each call; clicks go to onItemClick, which identifies it by its
	 * ListPartnerCompanyAdapter.
	 */
	private void showDialog() {	  
	    mView = getLayoutInflater().inflate(R.layout.list_dialog, null);  
	    mDialog = new Dialog(this);  
	    mDialog.setTitle(getResources().getString(R.string.select_company)); 
	    mDialog.setContentView(mView);
	    mDialog.show();  
	    
	    mListView = (ListView) mView.findViewById(R.id.OptionList);
	    mAdapter = new ListPartnerCompanyAdapter(this, R.layout.item_list_dialog, companies);
	    mListView.setAdapter(mAdapter);
	    mListView.setOnItemClickListener(this);
	} 

	public void onItemClick(AdapterView<?> a, View v, int position, long id) {

        if(a.getAdapter() instanceof ListFavoriteAdapter)
        {
            // Setting the text fires the TextWatcher, which may uncheck the box; setChecked(true)
            // afterwards marks the chosen address as a favorite again.
            txtStartAddress.setText(favorites.get(position).toString());
            mDialogFav.cancel();

            chkFavorite.setChecked(true);
        }
        else {
            // The list position maps straight to companies, so the picked ID is sent with the next
            // trip request.
            currentPartnerCompany = companies.get(position).getPartnerCompanyID();

            Utililities.SendToast(RequestTaxi.this, getResources().getString(R.string.travel_by) + companies.get(position).getPartnerCompanyName(), Toast.LENGTH_SHORT);
            mDialog.cancel();
        }
	}
	
	/**
	 * Same layout as the company dialog, but backed by favorites through ListFavoriteAdapter so
	 * onItemClick can tell the two apart.
	 */
	private void showDialogFavs() {
	    mViewFav = getLayoutInflater().inflate(R.layout.list_dialog, null);
	    mDialogFav = new Dialog(this);
	    mDialogFav.setTitle(getResources().getString(R.string.select_favorite));
	    mDialogFav.setContentView(mViewFav);
	    mDialogFav.show();

	    mListViewFav = (ListView) mViewFav.findViewById(R.id.OptionList);
	    mAdapterFav = new ListFavoriteAdapter(this, R.layout.item_list_dialog, favorites);
        mListViewFav.setAdapter(mAdapterFav);
        mListViewFav.setOnItemClickListener(this);
	}
	
	/**
	 * Called when /CreateTrip reports an expired session. With a session ID it re-logs in using
	 * the stored login and repeats TaxiRequest; without one, or when the re-login fails, the user
	 * is logged out.
	 */
	private void ReintentLogin(final String startAddress, final String endAddress, final String reference)
	{
		try {
			if (userInfo.getSessionID() != null)
			{
				JSONObject jsonParams = new JSONObject();
				// Prefix, mobile and password come from the stored login, read once per field,
				// together with the push registration ID.
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
				jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
                jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));

                Log.i("RequestTaxi", "SessionExpiredValidationClient");

                WcfClient.post(getApplicationContext(), "/SessionExpiredValidationClient", jsonParams, userInfo, new JsonHttpResponseHandler() {

			        @Override
			        public void onSuccess(JSONObject timelineResult) {

			            try {
                            int status = timelineResult.getJSONObject("status").getInt("status");

                            // OK means a new session: the user info, parameters and servers in the
                            // response are refreshed before the trip is requested again.
                            if (status == Utililities.Status.OK.GetID()) {
			                    // Llenamos la informacion del usuario
			                    UserInfo.getInstance(getApplicationContext());
			                    UserInfo.fillUserInfo(getApplicationContext(), timelineResult);
			                    // LLenamos las configuraciones
			                    Parameter.getInstance(getApplicationContext());
			                    Parameter.fillParameters(getApplicationContext(), timelineResult.getJSONArray("parameters"));
			                    // LLenamos los servidores
			                    Server.getInstance(getApplicationContext());
			                    Server.fillServers(getApplicationContext(), timelineResult.getJSONArray("servers"));

                                TaxiRequest(startAddress, endAddress, reference);
							}
							else if(status == Utililities.Status.SessionAlive.GetID())
                            {
								TaxiRequest(startAddress, endAddress, reference);
							}
							else
							{
                                // Any other status logs the user out.
                                Utililities.Logout(getApplicationContext(), getApplicationContext(), true, false);
							}
						}
						catch (JSONException ex) {
							Utililities.handleError(RequestTaxi.this, "SessionExpiredValidationClient", ex.getMessage() ,getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
						}			            
			        }		         
			        
			        @Override
			        public void onFailure(Throwable error, String content) {

			        	try {
			        		// A transport failure during re-login also logs the user out.
			        		Utililities.Logout(RequestTaxi.this, getApplicationContext(), true, false);
			        	} catch (JSONException e) {
			        		e.printStackTrace();
			        	}
			        }
		        });
			}
			else
			{
				// With no session ID there is nothing to renew, so the user is logged out.
				Utililities.Logout(this, getApplicationContext(), true, false);
			}
		} 
		catch (JSONException ex) {
			Utililities.handleError(RequestTaxi.this, "SessionExpiredValidation", ex , getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
		}	
	}

    /**
     * Adds the address when checked, ignoring case when looking for an existing entry, and removes
     * matching entries when unchecked. An empty address is never added.
     */
    private void SaveDeleteFavorite(boolean isChecked, String address)
    {
        // Guardaremos el favorito
        if (isChecked) {
            if (!address.isEmpty()) {
                boolean exists = false;
                // The duplicate check ignores case, so "Calle 5" and "CALLE 5" count as one
                // favorite.
                for (String dir : favorites) {
                    if (dir.equalsIgnoreCase(address))
                        exists = true;
                }
                if (!exists)
                    favorites.add(address);
            }
        }
        // Si se quita el favorito
        else {
            for (int i=0; i< favorites.size(); i++) {
                // Eliminar el favorito
                if (favorites.get(i).toString().equalsIgnoreCase(address))
                    favorites.remove(i);
            }
        }
    }

    /**
     * Copies the working list into UserInfo; SaveFavoritesAddress reads from UserInfo, so every
     * caller runs this method first.
     */
    private void SaveListFavorites()
    {
        // Obtener el array
        String [] favs = new String[favorites.size()];
        favorites.toArray(favs);

        userInfo.setFavorite(favs);
    }

    /**
     * Posts the favorites held in UserInfo as a single comma-joined string; a reply with status OK
     * does nothing further.
     */
    private void SaveFavoritesAddress() throws JSONException {
        // Unimos los favoritos separados por comas
        String favs = "";
        // Each entry is followed by a comma, so ["A", "B"] becomes "A,B," and an empty list sends
        // "".
        for (String fav: userInfo.getFavorite())
            favs += fav + ",";

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("favorites", favs);

        WcfClient.post(getApplicationContext(), "/SaveFavorites", jsonParams, userInfo, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject timelineResult) {
                try {
                    int result = timelineResult.getJSONObject("status").getInt("status");

                    if (result == Utililities.Status.OK.GetID()) {

                    }
                } catch (JSONException e) {
                    // Only a malformed reply is passed to handleError; a transport failure is
                    // ignored.
                    Utililities.handleError(RequestTaxi.this, "RequestTaxi.SaveFavorites", e, getApplicationContext().getResources().getString(R.string.ErrorTaxiRequest));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Do nothing
            }

            @Override
            public void onFinish() {
                // Do nothing
            }
        });
    }

}
