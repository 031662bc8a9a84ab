/*
 * Shows an About screen: it lays out the page, styles the action bar with a custom title and a
 * back control that closes the activity, and asks the server's /GetAboutUs endpoint for text. When
 * the reply reports OK, the server's HTML text is shown followed by the device's Android release
 * and the app's version name. Any other status, a parse error or a network failure goes to
 * Utililities.handleError with the ErrorAboutUs message. The request is asynchronous, so the page
 * finishes setting up while the reply is pending.
 */
package assist.taxiguardianpro.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import assist.taxiguardianpro.android.utils.Constants;
import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUs extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		try {
			setContentView(R.layout.about_us);		
			
			// Runs before the action bar setup, so anything it throws skips the title and
			// back-button wiring and lands in the catch below.
			GetAboutUs();
			
			//Logo Toolbar
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
			
			TextView title = (TextView)findViewById(R.id.txtTitleOption);
			if(title != null){
				title.setText("ACERCA DE");
			}
			
			//Boton de regreso
			RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.rl_back_to_main);
			if(btnBack!=null)
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//Cerrar la actividad
						finish();
					}
				});
		} catch (Exception e) {
			Utililities.handleError(this, "AboutUs.onCreate", e,getResources().getString(R.string.GenericError));
		}
	}
	
	private void GetAboutUs() throws JSONException {
		RequestParams params = new RequestParams();	
        params.put("companyCode", ""); /*CODIGO DE LA EMPRESA CUANDO EL SERVIDOR CORRA PARA UNA EMPRESA ESPECIFICA*/
        //Obtengo la versión de Android
        String androidVersion =Build.VERSION.RELEASE;
        
        //Obtengo la versión de la aplicación
        PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        String appVersion = pInfo.versionName;
		
		// The labels are built here and kept final because the anonymous handler runs later and
		// can only read final locals.
		final String textAndroidVersion = getResources().getString(R.string.text_android_version)+androidVersion;
		final String textAppVersion = getResources().getString(R.string.text_app_version)+appVersion;
        
        WcfClient.get(getApplicationContext(),"/GetAboutUs", params,null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
						// The status code sits inside a nested status object; a missing key throws
						// and is reported by the catch below.
						int status = result.getJSONObject("status").getInt("status");
						if(status == Constants.ServerStatus.OK.GetID()){
							TextView txtAboutAs = (TextView)findViewById(R.id.txtAboutAs);
							// Renders as HTML: the server text, then the Android label with the
							// release, a line break, then the app label with the version name.
							txtAboutAs.setText(Html.fromHtml(result.getString("text")+textAndroidVersion+"<br>"+textAppVersion));
						}
						else
							Utililities.handleError(AboutUs.this, "AboutUs.GetAboutUs",  result.getJSONObject("status").getString("errorMessage"),getResources().getString(R.string.ErrorAboutUs));
                    
                } catch (Exception e) {
                	Utililities.handleError(AboutUs.this, "AboutUs.GetAboutUs", e,getResources().getString(R.string.ErrorAboutUs));
                }
			}
			@Override
	    	public void onFailure(Throwable e, String response) {
	    		// Network or HTTP failures arrive here instead of onSuccess and get the same
	    		// ErrorAboutUs message.
	    		Utililities.handleError(AboutUs.this, "AboutUs.GetAboutUs", e,getResources().getString(R.string.ErrorAboutUs));
			}
		});
	}
}
