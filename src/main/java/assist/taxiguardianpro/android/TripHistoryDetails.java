/*
 * Detail screen for one past trip, filled only from intent extras that TripHistoryList puts in on
 * an item click. onCreate loads the user, application and parameter singletons, and
 * initTripDetails then sets the layout, copies the extras into fields, sets up the custom action
 * bar, starts an asynchronous thumbnail download and fills the text views. The download callback
 * writes into the same layout later, so the layout must already be set. onResume finishes the
 * screen when the application is closing, and onStop saves user info while logged in.
 */
package assist.taxiguardianpro.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.BinaryHttpResponseHandler;

public class TripHistoryDetails extends ActionBarActivity {

    ApplicationState appState; //Application
	Parameter parameter;
	UserInfo userInfo; //Datos de usuario
	
    /**
     * These fields are copied from the intent extras under the same keys TripHistoryList writes;
     * Bundle.getInt gives 0 for a missing key, and getString gives null.
     */
    int tripID;
	String tripFromAddress;
	String tripToAddress;
	String tripEndDate;
	int taxiUserID;
	String taxiUserFullName;
	String taxiUserPhone;
	String carBrand;
	String carModel;
	String carPlate;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
  	   try{
             	//Carga los datos persistentes del usuario
  		   userInfo = UserInfo.getInstance(getApplicationContext());
  		   // The application object is cast to ApplicationState; onResume and onStop read its
  		   // closing and logged-in flags.
  		   appState = (ApplicationState)getApplicationContext();
  		   parameter = Parameter.getInstance(getApplicationContext());
             	
  		   // It runs after parameter is set, because the picture URL is built from it.
  		   initTripDetails();
             	
		} catch (Exception e) {
	    // Unlike the other handlers, only the exception message is passed here, not the exception
	    // itself.
	    Utililities.handleError(this, "TripHistoryDetails.onCreate", e.getMessage(), getResources().getString(R.string.GenericError));
		}
    }

    /*
     * Fill the views with the trip data passed in the intent
    */
	private void initTripDetails() {
		// The layout is set first so that every findViewById below, and the later image callback,
		// can resolve its view.
		setContentView(R.layout.trip_history_detail);

		//Strings data initialization
		tripID = getIntent().getExtras().getInt("tripID");
		tripFromAddress = getIntent().getExtras().getString("tripFromAddress");
		tripToAddress = getIntent().getExtras().getString("tripToAddress");
		tripEndDate = getIntent().getExtras().getString("tripEndDate");
		taxiUserID = getIntent().getExtras().getInt("taxiUserID");
		taxiUserFullName = getIntent().getExtras().getString("taxiUserFullName");
		taxiUserPhone = getIntent().getExtras().getString("taxiUserPhone");
		carBrand = getIntent().getExtras().getString("carBrand");
		carModel = getIntent().getExtras().getString("carModel");
		carPlate = getIntent().getExtras().getString("carPlate");
		
		//Action Bar
	  	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
  	    // setDisplayOptions replaces the whole option set, so after this call only the custom view
  	    // flag is on.
  	    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
  	    getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
        
        TextView title = (TextView) findViewById(R.id.txtTitleOption);
        // The title view comes from the custom action bar layout, so it is checked for null before
        // use.
        if (title != null)
        	title.setText(getResources().getString(R.string.trip_detail_upp));
        
        //Back button closes this screen
        RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.rl_back_to_main);
        if (btnBack != null)
        	btnBack.setOnClickListener(new View.OnClickListener() {
           	 public void onClick(View v) {
           		 finish();
           	 }
           });
        
        //String to full URL
		String UrlImage = parameter.getPublicURLUserProfilePicture()+taxiUserID+"&thumb=1";
		
		//Get profile picture
		GetTaxiPicture(UrlImage);
        
    	TextView txtTaxiUserFullName = (TextView) findViewById(R.id.txtTaxiUserNameDetail);
    	txtTaxiUserFullName.setText(taxiUserFullName);
    	
    	TextView txtCarInfo = (TextView) findViewById(R.id.txtCarInfoDetail);
    	// The car is shown model first, e.g. "Corolla - Toyota".
    	txtCarInfo.setText(carModel + " - " + carBrand);
    	
    	TextView txtCarPlate = (TextView) findViewById(R.id.txtCarPlateDetail);
    	txtCarPlate.setText(carPlate);
    	
    	TextView txtTripEndDate = (TextView) findViewById(R.id.txtTripEndDateDetail);
    	txtTripEndDate.setText(tripEndDate);
    	
    	TextView txtTripFromAddress = (TextView) findViewById(R.id.txtTripFromAddressDetail);
    	txtTripFromAddress.setText(tripFromAddress);
    	
    	TextView txtTripToAddress = (TextView) findViewById(R.id.txtTripToAddressDetail);
    	txtTripToAddress.setText(tripToAddress);
	}
	
    /*
     * On Resume.
    */
    protected void onResume() {
   	 try{
   		Log.i("TripHistoryDetails", "onResume");
           super.onResume();
           
           // When the application is marked as closing, each screen finishes as it resumes, which
           // unwinds the back stack.
           if (appState.isClosing()){
           	Log.i("TripHistoryDetails", "onResume.finish");
           	//Close current Activity
           	finish();
           }
           
		} catch (Exception e) {
	    Utililities.handleError(this, "TripHistoryDetails.onResume", e, getResources().getString(R.string.GenericError));
		}
   }
	
    /*
     * On Stop.
     */
	protected void onStop() {   		
          try{
          	Log.i("TripHistoryDetails", "onStop");
              super.onStop();
              
           // User info is saved only while logged in; TripHistoryList saves on every pause as
           // well.
           if (appState.isLogged()){
            	//Save user info
           	UserInfo.saveInstance(getApplicationContext());
           }
           
		} catch (Exception e) {
	    Utililities.handleError(this, "TripHistoryDetails.onStop", e, getResources().getString(R.string.GenericError));
		}
	}
	
    /*
     * On Pause.
     */
	@Override
    protected void onPause() {  
        super.onPause();

        Log.i("TripHistoryDetails", "onPause");
    }
	
	/*
	 * Get taxi user picture
	 */
	private void GetTaxiPicture(final String UrlImage){
		
		//Check is the string is not empty
		if(!UrlImage.isEmpty())
		{
			//Loads the image and displays it on the required ImageView
			WcfClient.getImage(UrlImage, new BinaryHttpResponseHandler(){
				@Override
		        public void onSuccess(byte[] fileData) {
					try{
				        ImageView imgTaxi = (ImageView) findViewById(R.id.imgTaxiUserDetail);
				        // decodeByteArray returns null for bytes that are not an image, and
				        // setImageBitmap(null) then clears the view; any exception here is
				        // dropped, so the layout's default image stays.
				        Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
				        imgTaxi.setImageBitmap(bmp);
					}
					catch (Exception e) {}
				}
				// A download failure is ignored, so the picture keeps its layout default.
				@Override
		        public void onFailure(Throwable e, String response) {
		        }
			});
		}
	}
    
}
