package assist.taxiguardianpro.android;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * End of trip screen where the user must rate the trip, the driver and the vehicle before it
 * closes.
 */
public class CalificationTrip extends ActionBarActivity {
	
	RelativeLayout btnCalificarTaxi;
	ProgressBar pbCalificarTaxi;
	UserInfo userInfo;
	private int tripID;
	ApplicationState appState;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try{
        	userInfo = UserInfo.getInstance(getApplicationContext());
        	appState = (ApplicationState)getApplicationContext();
        	
            //Ubicará el renderizado de las vistas a través de la vista -> calification_trip.xml
            setContentView(R.layout.calification_trip);
            
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
            //Colocando el color del actionBar
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
            
            TextView title = (TextView)findViewById(R.id.txtTitleOption);
        	if(title != null){
        		title.setText(getResources().getString(R.string.finished_trip_upp));
        	}
            
            //Obtener los parámetros tripID
    		 tripID = getIntent().getExtras().getInt("tripID");
    		 
    		//Ocultar el ícono del back_to_main
    		ImageView back = (ImageView)findViewById(R.id.back_to_main);
    		// Hides the back arrow, since leaving without rating is blocked (see onBackPressed).
    		back.setVisibility(View.INVISIBLE);
			 
			//Definiendo el botón para la calificación del Taxi
			btnCalificarTaxi = (RelativeLayout)findViewById(R.id.btnCalificationTrip);
			pbCalificarTaxi = (ProgressBar)findViewById(R.id.pbCalificarTrip);
            		 
			InitializeCalificationTrip();
        }catch(Exception e){
    		//Capturar el error con el nuevo handleError
    		Utililities.handleError(getApplicationContext(), "CancelTrip.onCreate", e,getResources().getString(R.string.GenericError));
    	}
	}
	
	@Override
	protected void onResume() {
		try{
			Log.i("CancelTrip","onResume");
			super.onResume();
			// Closes this screen when the app is shutting down, even though back is disabled.
			if(appState.isClosing()){
				Log.i("CancelTrip","onResume.finish");
				finish();
			}
		}catch(Exception e){
    		Utililities.handleError(getApplicationContext(), "CancelTrip.onResume", e,getResources().getString(R.string.GenericError));
    	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("Account","onPause");
		//Se marca la notificación como visible
		appState.setNotificatioVisible(true);
	}
	
	@Override
	public void onBackPressed() {
		//no se debe permitir salir hacia atrás desde esta pantalla, no debe hacer nada
		//para que no salga
	}
	
	//Inicializar el botón de calificar taxista para enviar el servicio de calificación al backend
	private void InitializeCalificationTrip(){
		//Cuando se le hace clic al botón de calificar
		if(btnCalificarTaxi != null){
			btnCalificarTaxi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Cada una de las calificaciones
					RatingBar rBarTrip = (RatingBar)findViewById(R.id.rBarTrip);
					RatingBar rBarConductor = (RatingBar)findViewById(R.id.rBarConductor);
					RatingBar rBarVehiculo = (RatingBar)findViewById(R.id.rBarVehiculo);
					
					//Validando que se haya seleccionado una calificación para el viaje
					if(rBarTrip.getRating() == 0){
						//Mostrar el toast de despliegue
						Utililities.SendToast(CalificationTrip.this, getResources().getString(R.string.MsgSelectRateToTrip),Toast.LENGTH_SHORT);
					}
					//Validando que se haya seleccionado una calificación para el conductor
					else if(rBarConductor.getRating()==0){
						//Mostrar el toast de despliegue
						Utililities.SendToast(CalificationTrip.this, getResources().getString(R.string.MsgSelectRateToDriver),Toast.LENGTH_SHORT);
					}
					//Validando que se haya seleccionado una calificación para el vehículo
					else if(rBarVehiculo.getRating()==0){
						//Mostrar el toast de despliegue
						Utililities.SendToast(CalificationTrip.this, getResources().getString(R.string.MsgSelectRateToCar),Toast.LENGTH_SHORT);
					}
					else{
						/*JSON QUE ENVIAREMOS A LA FUNCIÓN
					    	{
					    	    "calificationCar": 10,
					    	    "calificationTaxiUser": 9,
					    	    "calificationTripID": 10,
					    	    "tripID": 1
					    	}
						 */
					    
					    try {
					    	//objetos para bloquear el botón de calificar y desbloquearlo cuando
					    	//se haya terminado de enviar la solicitud
							btnCalificarTaxi.setEnabled(false);
							// The button stays disabled until onFinish, which stops a second
							// submission while a request is in flight.
							pbCalificarTaxi.setVisibility(View.VISIBLE); 

							//Llamando al WS que envía la información relacionada con la calificación del viaje
							SendCalification((int)rBarTrip.getRating(),(int)rBarVehiculo.getRating(),(int)rBarConductor.getRating());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});		
		}
	}
	
	//Llamada al Servicio Web de CalificationTrip
	private void SendCalification(final int calificationTripID, final int calificationCarID,final int calificationTaxiUserID) throws JSONException {
		  JSONObject jsonParams = new JSONObject();
		  
		  jsonParams.put("tripID", tripID);
		  jsonParams.put("calificationTripID", calificationTripID);
		  jsonParams.put("calificationCar", calificationCarID);
		  jsonParams.put("calificationTaxiUser", calificationTaxiUserID);
		  
		  WcfClient.post(getApplicationContext(),"/SetCalificationTrip",jsonParams,userInfo, new JsonHttpResponseHandler() {
				 @Override
			     public void onSuccess(JSONObject timeline) {
					 try {
						 int status = timeline.getJSONObject("status").getInt("status");

						 if(status == Utililities.Status.OK.GetID()){
							//Si la calificación es correcta procedemos a mostrar el toast de calificación enviada
							Utililities.SendToast(CalificationTrip.this,getResources().getString(R.string.qualification_sent), Toast.LENGTH_SHORT);
							//Luego se limpia el viaje actual
							Utililities.storeCurrentTrip(getApplicationContext(), 0, 0);
							appState.setCurrentTripID(0);
							appState.setCurrentTripStateID(0);
							//Y cerramos la actividad
							finish();
						 }
						 else{
							 //Si la sesión expiró, se hace un relogueo
							 if(status == Utililities.Status.SessionExpired.GetID()){
								 // The same ratings are resent after re-login, so the user does
								 // not have to rate again.
								 ReintentLogin(calificationTripID, calificationCarID, calificationTaxiUserID);
							 }
							 else
								 Utililities.handleError(getApplicationContext(), "SetCalificationTrip", timeline.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorSetCalificationTrip));
						 }
					 } catch (JSONException e) {
						 Utililities.handleError(getApplicationContext(), "SetCalificationTrip", e,getResources().getString(R.string.ErrorSetCalificationTrip));
					}	
			     }
				 
				 @Override
			     public void onFailure(Throwable e, String response) {
					Utililities.handleError(getApplicationContext(), "SetCalificationTrip", e,getResources().getString(R.string.ErrorSetCalificationTrip));
				 }
				 
				 @Override
				 public void onFinish(){
					 //Desbloquear el botón
					btnCalificarTaxi.setEnabled(true);
					// Runs after both success and failure, so the button always becomes usable
					// again.
					pbCalificarTaxi.setVisibility(View.INVISIBLE);
				 }
			});	
	}
	
	//Se hace el reintento para el login cuando la sesión del usuario ha expirado
	private void ReintentLogin(final int calificationTripID, final int calificationCarID,final int calificationTaxiUserID){
		try{
			//Validando que el usuario tenga un SessionID
			if(userInfo.getSessionID() != null){
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
				jsonParams.put("mobile",Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
			  	jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));
			  	jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
			  	Log.i("CalificationTrip","SessionExpiredValidationClient");
			  	WcfClient.post(getApplicationContext(),"/SessionExpiredValidationClient",jsonParams, userInfo, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject timeline) {
						try {
							int status = timeline.getJSONObject("status").getInt("status");
							
							// The new session's user info, parameters and servers are stored
							// before the rating is resent, so the retry uses them.
							if(status == Utililities.Status.OK.GetID()){								
								//Almacenando UserInfo
								assist.taxiguardianpro.android.UserInfo.getInstance(getApplicationContext());
								assist.taxiguardianpro.android.UserInfo.fillUserInfo(getApplicationContext(), timeline);
								
								//Almacenando Parametros
								Parameter.getInstance(getApplicationContext());
								assist.taxiguardianpro.android.Parameter.fillParameters(getApplicationContext(), timeline.getJSONArray("parameters"));
								
								//Almacenando Servidores
								Server.getInstance(getApplicationContext());			
								assist.taxiguardianpro.android.Server.fillServers(getApplicationContext(), timeline.getJSONArray("servers"));
								
								//Llamar al WS de calificación otra vez con los parámetros recibidos
								//Poner el botón CalificarTrip en no presionable
								btnCalificarTaxi.setEnabled(false);
								pbCalificarTaxi.setVisibility(View.VISIBLE); 							
								
								//Llamando al WS de CalificationTrip nuevamente con los parámetros recibidos por parámetros
								SendCalification(calificationTripID,calificationCarID,calificationTaxiUserID);
							}
							else if(status == Utililities.Status.SessionAlive.GetID()){
								//Poner el botón CalificarTrip en no presionable
								btnCalificarTaxi.setEnabled(false);
								pbCalificarTaxi.setVisibility(View.VISIBLE); 							
								
								//Llamando al WS de CalificationTrip nuevamente con los parámetros recibidos por parámetros
								SendCalification(calificationTripID,calificationCarID,calificationTaxiUserID);
							}							
							//Se hace el logout...
							else{
								// Any other status ends the session.
								Utililities.Logout(getApplicationContext(),getApplicationContext(),true,false);
							}
						} catch (JSONException e) {
							Utililities.handleError(CalificationTrip.this, "SessionExpiredValidationClient", e.getMessage(),getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
						}        	
					}			
					@Override
			    	public void onFailure(Throwable e, String response) {
						//Se hace el logout...
						try {
							Utililities.Logout(CalificationTrip.this,getApplicationContext(),true,false);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
			    	}
				});
			}
			//Se hace el logout...
			else{
				Utililities.Logout(CalificationTrip.this,getApplicationContext(),true,false);
			}
		}catch(JSONException e){
			//Capturar el error con el nuevo handleError
			Utililities.handleError(CalificationTrip.this, "SessionExpiredValidation", e, getApplicationContext().getResources().getString(R.string.ErrorCloseSesion));
		}
	}
	
	//ENUMERADO PARA LAS CALIFICACIONES
	public enum Calification{
		MuyMalo(1),
		Malo(2),
		Regular(3),
		Bueno(4),
		MuyBueno(5);
		
		private int id;
		
		private Calification(int id){
			this.id=id;
		}
		
		public int GetID(){
			return id;
		}
	}	
}
