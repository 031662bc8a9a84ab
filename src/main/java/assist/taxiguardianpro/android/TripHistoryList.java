/*
 * Paged trip history list with infinite scroll. onCreate builds the list through initTripsHistory,
 * then requests the first page through AddElements and GetTripHistoryByUser. The scroll listener
 * asks for the next page when the last rows are visible, no request is in flight and lastPage is
 * false. Each answer appends TripHistoryItem rows to datos, advances startRowIndex, records
 * lastMessageID and notifies the adapter. The loading flag, shared by the listener and the
 * callbacks, keeps requests from overlapping. A tap opens TripHistoryDetails with the row's fields
 * as extras, and a failed request while offline swaps in a reload screen.
 */
package assist.taxiguardianpro.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TripHistoryList extends ActionBarActivity {
	
    ApplicationState appState; //Application
	UserInfo userInfo; //Datos de usuario
	
	/**
	 * Loading row, shown while a page request is in flight and removed by both response callbacks.
	 */
	private View footerView;
	public ListView lista;
	/**
	 * Largest total item count seen while loading; it is reset to 0 when the reload screen is
	 * shown.
	 */
	private int previousTotal = 0;
	/**
	 * Starts true so the first page requested in onCreate blocks scroll-triggered loads until
	 * its answer clears it.
	 */
	private boolean loading = true;
	/**
	 * Once true, the scroll listener stops requesting pages.
	 */
	private boolean lastPage = false;
	/**
	 * Backing rows of the adapter; answers only append to it, and the reload screen keeps it.
	 */
	ArrayList<TripHistoryItem> datos = new ArrayList<TripHistoryItem>();
	ListTripHistoryAdapter adapter = new ListTripHistoryAdapter(this, R.layout.trip_history_item, datos);
	/**
	 * A 1-based row offset sent to the server, advanced by the number of rows received: with
	 * pageSize 8 it goes 1, 9, 17.
	 */
	private int startRowIndex = 1;
	/**
	 * Id of the first trip in the latest non-empty page, sent with the next request; it is 0 for
	 * the first.
	 */
	private int lastMessageID = 0;
	private int pageSize = 8;
	private View emptyView;
	ImageView imgTaxiUser;
	ImageView selectedMessageItem;
	
    /*
     * Creates the trip history list and loads the first page
     */ 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
   	 	try{
              	//Carga los datos persistentes del usuario
   		   userInfo = UserInfo.getInstance(getApplicationContext());
   		   appState = (ApplicationState)getApplicationContext();
     
   		   // initTripsHistory must run first, because the response callback uses lista and
   		   // footerView.
   		   initTripsHistory();
   		   AddElements();
  			
		} catch (Exception e) {
			Utililities.handleError(this, "TripHistoryList.onCreate", e.getMessage(), getResources().getString(R.string.GenericError));
		}
    }
	
    /*
     * On Resume.
    */
    protected void onResume() {
   	 try{
   		Log.i("TripHistoryList", "onResume");
           super.onResume();
           
           if (appState.isClosing()){
           	Log.i("TripHistoryList", "onResume.finish");
           	//Close current Activity
           	finish();
           }
           
		} catch (Exception e) {
			Utililities.handleError(this, "TripHistoryList.onResume", e, getResources().getString(R.string.GenericError));
		}
   }
	
    private void initTripsHistory(){
    	setContentView(R.layout.trip_history_list);
    	
        lista = (ListView) findViewById(R.id.lvTripHistoryList);
     	// Both rows are inflated with no parent, so they take no layout params from the list.
     	footerView=((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_row,null,false);
     	emptyView=((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_trip_row,null,false);
             	
     	// The footer is added before setAdapter, which older Android releases require for footers.
     	lista.addFooterView(footerView);
     	lista.setAdapter(adapter);
     	
     	// Adding the Scroll event

     	lista.setOnScrollListener(new AbsListView.OnScrollListener()
         {
         	// This fires on every layout and scroll, so the guards below decide whether a request
         	// starts.
         	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
             {
         		Log.i("onScroll", "onScroll");
                 //If total exists
                 if (loading)
                 {
                 	//If elements is greater
                     if (totalItemCount > previousTotal)
                     {
                         previousTotal = totalItemCount;
                     }
                 }
                 
                 //If is not last page
                 if (!lastPage && !loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem))
                 { 
                 	//If exits more elements
     				loading=true;
     				//Add footer page
     				lista.addFooterView(footerView);
                 	Log.i("AddElements", "AddElements");
                 	//Add elements
     				AddElements();
                 }
             }
             
             public void onScrollStateChanged(AbsListView v, int scrollState) {
            	 Log.i("onScrollStateChanged", "scrollState: " + scrollState);
             }
         });
     	
		 lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	     public void onItemClick(AdapterView<?> pariente, View view, int posicion, long id) {  
	    	 
	    	// A footer row yields no item (null), so taps on the loading or empty row are skipped.
	    	TripHistoryItem selectedTrip = (TripHistoryItem)pariente.getItemAtPosition(posicion);
		    if (selectedTrip!=null) { 
		    	
		    	Log.i("onItemClick", "onItemClick");
	         		
		        //Put all items of Trip in Intent and launch new Activity
		        Intent intent = new Intent(getApplicationContext(), TripHistoryDetails.class);
		        intent.putExtra("tripID", selectedTrip.getTripID());
		        intent.putExtra("tripFromAddress", selectedTrip.getTripFromAddress());
		        intent.putExtra("tripToAddress", selectedTrip.getTripToAddress());
		        intent.putExtra("tripEndDate", selectedTrip.getTripEndDate());
		        intent.putExtra("taxiUserID", selectedTrip.getTaxiUserID());
		        intent.putExtra("taxiUserFullName", selectedTrip.getTaxiUserFullName());
		        intent.putExtra("taxiUserPhone", selectedTrip.getTaxiUserPhone());
		        // getCarTrade returns the brand, stored under the key TripHistoryDetails reads as
		        // carBrand.
		        intent.putExtra("carBrand", selectedTrip.getCarTrade());
		        intent.putExtra("carModel", selectedTrip.getCarModel());
		        intent.putExtra("carPlate", selectedTrip.getCarPlate());
		        startActivity(intent);
		        
		        }
		    	}
	     });
     	
		 //If long click
	     lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

	        @Override
	        public boolean onItemLongClick(AdapterView<?> pariente, View view, int posicion,long id) {
				// Returning true consumes the long press, so no click is fired after it.
				return true;
			}

	     });
	     
		 //Action Bar
	  	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
  	    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
  	    getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
        
        TextView title = (TextView) findViewById(R.id.txtTitleOption);
        if (title != null)
        	title.setText(getResources().getString(R.string.trip_history));
        
        //Back button closes this screen
        RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.rl_back_to_main);
        if (btnBack != null)
        	btnBack.setOnClickListener(new View.OnClickListener() {
           	 public void onClick(View v) {
           		 finish();
           	 }
           });
        
    }
	
    /*
     * On Stop.
     */
	protected void onStop() {   		
          try{
          	Log.i("TripHistoryList", "onStop");
              super.onStop();
              
           if (appState.isLogged()){
            	//Save user info
           	UserInfo.saveInstance(getApplicationContext());
           }
           
		} catch (Exception e) {
			Utililities.handleError(this, "TripHistoryList.onStop", e, getResources().getString(R.string.GenericError));
		}
	}
	
    /*
     * On Pause.
     */
	@Override
    protected void onPause() {  
        super.onPause();
        
        // The notification flag is set on each pause, before saving.
        appState.setNotificatioVisible(true);
        
        try {
			// User info is saved on every pause regardless of login state; onStop saves again only
			// when logged in.
			UserInfo.saveInstance(getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}

        Log.i("TripHistoryList", "onPause");
    }
    
 	/*
 	 * INFINITY SCROLL
 	 * Add more trips (next page)
 	 */
 	protected void AddElements(){
 		
 		try{		
 			//Get trips from server
 			GetTripHistoryByUser();
 			
 		} catch (Exception e) {
 			// Errors thrown while building or sending the request land here; errors in the answer
 			// are handled inside the callbacks.
 			Utililities.handleError(this, "TripHistoryList.AddElements", e, getResources().getString(R.string.ErrorGetMessagesByUser));
 		}
 	}
	
	/*
	 * Get trip history
	 */
	private void GetTripHistoryByUser() throws JSONException{
		
		//Parametros para enviar en el request
		RequestParams params = new RequestParams();
        // All paging values are sent as strings.
        params.put("lastMessageID", Integer.toString(lastMessageID));
        params.put("startRowIndex", Integer.toString(startRowIndex));
        params.put("pageSize", Integer.toString(pageSize)); 
        
		// userInfo is passed with this request, unlike the terms request, which passes null.
		WcfClient.get(getApplicationContext(), "/GetTripHistoryByUser", params, userInfo, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject timeline) {
				// The loading row and flag are cleared together with the rows of this answer (and
				// in onFailure).
				lista.removeFooterView(footerView);
				// Clearing the flag before parsing means a parse exception still leaves scrolling
				// able to request again.
				loading=false;
				try{
					//Check service status.
					int status = timeline.getJSONObject("status").getInt("status");
					if(status == Utililities.Status.OK.GetID()) 
					{
						//Get trip database size
						//Fewer elements than page size means last page
						int len = timeline.getJSONArray("trips").length();
						
						// A short page marks the end, e.g. 5 trips with pageSize 8. If the last
						// page holds exactly 8, one more request returns 0 trips and takes the
						// empty branch below.
						if(len < pageSize)
							lastPage = true;
						
						//Add elements recently added to index 
						startRowIndex = startRowIndex + timeline.getJSONArray("trips").length();

						//If any trips added
						for(int i=0;i<timeline.getJSONArray("trips").length();i++)
						{
							int tripID = timeline.getJSONArray("trips").getJSONObject(i).getInt("id");
							String tripFromAddress = timeline.getJSONArray("trips").getJSONObject(i).getString("tripFromAddress");
							String tripToAddress = timeline.getJSONArray("trips").getJSONObject(i).getString("tripToAddress");
							String tripEndDate = timeline.getJSONArray("trips").getJSONObject(i).getString("sTripEndDate");
							int taxiUserID = timeline.getJSONArray("trips").getJSONObject(i).getInt("taxiUserID");
							String taxiUserFullName = timeline.getJSONArray("trips").getJSONObject(i).getString("taxiUserFullName");
							String taxiUserPhone = timeline.getJSONArray("trips").getJSONObject(i).getString("taxiUserPhone");
							String carBrand = timeline.getJSONArray("trips").getJSONObject(i).getString("carBrand");
							String carModel = timeline.getJSONArray("trips").getJSONObject(i).getString("carModel");
							String carPlate = timeline.getJSONArray("trips").getJSONObject(i).getString("carPlate");
							
							//Add to list item
							datos.add(new TripHistoryItem(tripID, taxiUserID, taxiUserFullName, tripFromAddress, tripToAddress, tripEndDate,
									                      taxiUserPhone, carModel, carBrand, carPlate));
					    }
						
						//If data exits
						if(timeline.getJSONArray("trips").length() != 0)
							//Remeber last trip id added
							lastMessageID = timeline.getJSONArray("trips").getJSONObject(0).getInt("id");
						else {
							
							// empty adapter
							//Remove elements loading progress bar
							if (lista.getChildCount() == 1) {
								
								lista.removeFooterView(footerView);
								
								emptyView=((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_trip_row,null,false);
						     	lista.addFooterView(emptyView);
						     	//Replace onItemClickListener
						     	lista.setOnItemClickListener(null);
						     	
							}
							
							//Replace onScroll binder
					        lista.setOnScrollListener(null);
						}
				        
				        //Notify list.
						adapter.notifyDataSetChanged();
					}
 					else if(status == Utililities.Status.SessionExpired.GetID()){
						// An expired session logs the user out instead of showing an error.
						Utililities.Logout(TripHistoryList.this, getApplicationContext(), true, true);
					}
						  				
					else 
					{
						Utililities.handleError(TripHistoryList.this, "TripHistoryList.GetTripHistoryByUser", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorGetTripHistory));
		        	}
				}
				catch (Exception e) {
					Utililities.handleError(TripHistoryList.this, "TripHistoryList.GetTripHistoryByUser", e, getResources().getString(R.string.ErrorGetTripHistory));
				}
			}
			
	        @Override
	        public void onFailure(Throwable e, String response){
	        	lista.removeFooterView(footerView);
	        	loading=false;
	        	Utililities.handleError(TripHistoryList.this, "TripHistoryList.GetTripHistoryByUser", e, getResources().getString(R.string.ErrorGetTripHistory));
	           	// The user sees the error first, then the offline check may replace the whole
	           	// screen.
	           	ConnValidation();	 
	        }
	        
		});
	}
	
	/*
	 * Conn validation to force a reconnection
	 */
	private void ConnValidation(){
		//Returns true if the device is connected to the network
		if(!Utililities.isOnline(getApplicationContext())){ 
	    		 
			//Inflate Connection validation view
			setContentView(R.layout.validation);
			// The paging state is reset so that the rebuilt list can request again; startRowIndex,
			// lastMessageID and datos are kept.
			loading=false;
			previousTotal=0;
			
			//Reload button
			RelativeLayout imgReload = (RelativeLayout) findViewById(R.id.imgReload);
			imgReload.setOnClickListener(new View.OnClickListener() {
		       	 public void onClick(View v) {
		       		
		       		//Validation again. If is connected
		       		if(Utililities.isOnline(getApplicationContext()))
		       		{	
		           		 //Show progress bar
		       			 ProgressBar pbValidation = (ProgressBar) findViewById(R.id.pbValidation);
		       			 pbValidation.setVisibility(View.VISIBLE);
							
		               	 //Reload trip history
		           		 initTripsHistory();
		       		}
		       		else{
		    				 
		                   // Still offline: the reload screen stays and a short toast is shown.
		                   Utililities.SendToast(TripHistoryList.this, getResources().getString(R.string.MsgWithOutConnection), Toast.LENGTH_SHORT);
		               }
		           }
		    });
		}
	}
    
}
