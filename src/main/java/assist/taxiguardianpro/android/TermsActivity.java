/*
 * Shows the service's terms text: onCreate sets the layout and then asks WcfClient for "/GetTerms"
 * with no parameters. The callback renders the returned HTML into txtTerms when the status matches
 * OK, and otherwise passes the server's message or the caught exception to
 * Utililities.handleError.
 */
package assist.taxiguardianpro.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class TermsActivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		try{
			// The layout must be set before GetTerms, because the success callback looks up
			// txtTerms in it.
			setContentView(R.layout.terms_activity);
			
			GetTerms(); //GET TERMS FROM SERVER
			
		} catch (Exception e) {
			Utililities.handleError(this, "TermsActivity.onCreate", e, getResources().getString(R.string.GenericError));
		}
       
	}
	
	/*
	 * GET TERMS FROM SERVER
	 */
	private void GetTerms(){
		
		RequestParams params = new RequestParams();
		
		// No user info is passed for this call (null), unlike the trip history request.
		WcfClient.get(getApplicationContext(), "/GetTerms", params, null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject result) {
				try{
					//Check service status.
					int status = result.getJSONObject("status").getInt("status");
					if(status == Utililities.Status.OK.GetID()) 
					{
						//Fill terms text.
						TextView txtTerms = (TextView) findViewById(R.id.txtTerms);
						// Html.fromHtml turns the markup in "text" into styled text, so tags are
						// rendered rather than shown.
						txtTerms.setText(Html.fromHtml(result.getString("text")));

					}
					else 
					{
						// The status is not OK, so the server's own errorMessage string is logged
						// along with the user-facing about-us error text.
						Utililities.handleError(TermsActivity.this, "TermsActivity.GetTerms", result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorAboutAs));
		        	}
				}
				catch (Exception e) {
					Utililities.handleError(TermsActivity.this, "TermsActivity.GetTerms", e, getResources().getString(R.string.ErrorAboutAs));
				}
			}
			
            @Override
            public void onFailure(Throwable e, String response){
                 // A transport failure shows the same user-facing message as a bad status.
                 Utililities.handleError(TermsActivity.this, "TermsActivity.GetTerms", e, getResources().getString(R.string.ErrorAboutAs));
            }
			
		});
	}
}
