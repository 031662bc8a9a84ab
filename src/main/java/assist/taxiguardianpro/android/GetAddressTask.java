package assist.taxiguardianpro.android;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

 /**
  * Reverse-geocodes one Location off the UI thread and passes the resulting text, or an error
  * message, to the Handler as Message.obj.
  */
 final class GetAddressTask extends AsyncTask<Location, Void, String> 
 {
    Context localContext;
    Handler localDelegate;

    public GetAddressTask(Context context, Handler delegate) 
    {
        super();
        localContext = context;
        localDelegate = delegate;
    }

    @Override
    protected String doInBackground(Location... params)
    {
        // The address text is in the device's default locale.
        Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());
        // Get the current location from the input parameter list
        Location loc = params[0];
        // Create a list to contain the result address
        List<Address> addresses = null;
        try 
        {
            /*
             * Return 1 address.
             */
            addresses = geocoder.getFromLocation(loc.getLatitude(),
                    loc.getLongitude(), 1);
        } catch (IOException e1) 
        {
            Log.e("GeoGuardian",localContext.getString(R.string.geocoder_limit_exceeded));
            e1.printStackTrace();
            // Geocoder throws IOException when the service is unreachable or busy; the error text
            // is returned as the result instead of null, so the delegate always gets a string.
            return localContext.getString(R.string.geocoder_limit_exceeded);

        } catch (IllegalArgumentException e2) 
        {
            // Error message to post in the log
            String errorString = localContext.getString(R.string.illegal_argument_exception,loc.getLatitude(),loc.getLongitude());
            Log.e("GeoGuardian", errorString);
            e2.printStackTrace();
            return errorString;
        }
        // If the reverse geocode returned an address
        if (addresses != null && addresses.size() > 0) 
        {
            // Get the first address
            Address address = addresses.get(0);
            /*
             * Format the first line of address (if available), city, and
             * country name.
             */
           
            return localContext.getString(R.string.address_output_string,
                    address.getMaxAddressLineIndex() >= 0 ? address
                            .getAddressLine(0) : "",
                    // Locality is usually a city
                    address.getLocality(),
                    // The country of the address
                    address.getCountryName());
        } else
        {
            // Returned when the geocoder finds nothing for this position.
            return localContext.getString(R.string.no_address_found);
        }
    }
    
    @Override
    protected void onPostExecute(String address) 
    {
        // Set delegate address string
    	try
    	{
	    	Log.i("GeoGuardian","onPostExecute");
	    	Message msg = Message.obtain();
	    	// Concatenating with "" turns a null result into the text "null" rather than passing
	    	// null.
	    	msg.obj = address + "";
	    	localDelegate.sendMessage(msg);	    	
    	}catch (Exception e) 
    	{
			e.printStackTrace();
		}
    }
}
