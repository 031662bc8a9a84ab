/*
 * Static helpers send the app's HTTP requests through one shared AsyncHttpClient and build their
 * addresses from a server base chosen at request time. Each request method first calls
 * configureConnection, which applies the timeout, socket factory and user agent on the first call
 * in the process and does nothing after that. The get and post variants attach a session ID, taken
 * from a UserInfo or passed in directly, as a query parameter or a JSON field. They then resolve
 * the endpoint through getAbsoluteUrl, which reruns LoadUrls so the three static URL fields follow
 * the current server.
 */
package assist.taxiguardianpro.restclient;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import assist.taxiguardianpro.android.Server;
import assist.taxiguardianpro.android.UserInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class WcfClient extends Activity {

	private static final String URL_BASE_COMMON = "http://ws.example/";
	private static final String URL_BASE_DEMO_COMMON = "http://demo.example/";
	/**
	 * Fallback bases for LoadUrls when no current server is stored; the demo one is picked only
	 * when the marker file exists.
	 */
	private static final String URL_BASE = "https://ws.example/";
	private static final String URL_BASE_DEMO = "https://demo.example/";
	
	/**
	 * Null until LoadUrls first runs, then overwritten together with the two fields below on every
	 * call to it.
	 */
	private static String HTTPS_URL_SERVER;
	private static String HTTPS_URL_UPLOAD; // get Upload image URL
	private static String HTTPS_PUBLIC_URL_TMP_IMAGES; // get Image URL

	/**
	 * Set once by configureConnection, and the static client keeps those settings for the rest of
	 * the process.
	 */
	private static boolean IsClientInitialized = false; 
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static final int TIMEOUT = 40000; 

    public static void get(Context activity, String url, RequestParams params, 
                                UserInfo userInfo, AsyncHttpResponseHandler responseHandler) {

    	configureConnection(client); 

        // The stored ID is URL-decoded before it is added, because RequestParams encodes values
        // again when it builds the query string. params must be non-null whenever a session is
        // present.
        if(userInfo != null && userInfo.hasSessionID()) {
    		try {
    			params.put("sessionID", URLDecoder.decode(userInfo.getSessionID(), "UTF-8"));
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
        }
        
        client.get(getAbsoluteUrl(url, activity), params, responseHandler);
    }

    public static void get2(Context activity, String url, RequestParams params, 
            String sessionID, AsyncHttpResponseHandler responseHandler) {

		configureConnection(client); 

        // Same as get, except that any non-null sessionID is sent, even an empty one.
        if(sessionID != null) {
    		try {
    			params.put("sessionID", URLDecoder.decode(sessionID, "UTF-8"));
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
        }
        
        client.get(getAbsoluteUrl(url, activity), params, responseHandler);
    }


    public static void post(Context activity, String url, JSONObject params, UserInfo userInfo, AsyncHttpResponseHandler responseHandler) {
    	
    	configureConnection(client); 

        if (userInfo != null && userInfo.hasSessionID()) {
	        try {
	            // Unlike get, the ID goes into the JSON body as stored, with no URL decoding, and
	            // the caller's JSONObject is changed in place.
	            params.put("sessionID", userInfo.getSessionID());
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
        }

        StringEntity entity = null;
    	try {
			entity = new StringEntity(params.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 

        // Passing the Context ties this request to it, and cancelRequests matches on that Context
        // later.
        client.post(activity, getAbsoluteUrl(url, activity), entity, "application/json", responseHandler);
    }

    public static void post2(Context activity, String url, JSONObject params, 
            String sessionID, AsyncHttpResponseHandler responseHandler) {
    	
    	configureConnection(client); 

        if (sessionID != null) {
	        try {
	            params.put("sessionID", sessionID);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
        }

        StringEntity entity = null;
    	try {
			entity = new StringEntity(params.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 

        client.post(activity, getAbsoluteUrl(url, activity), entity, "application/json", responseHandler);
    }
    
    /**
     * Only post and post2 register their requests under a Context, so requests from the get and
     * image methods are not cancelled here. Running requests may be interrupted, and any exception
     * is ignored.
     */
    public static void cancelRequests(Context activity) {
        try {
			client.cancelRequests(activity, true); 
		} catch (Exception e) {}
    }
    
    public static void getImage(String path, BinaryHttpResponseHandler responseHandler) {
    	
    	configureConnection(client); 

        // path must be a full URL, and it is used as given, without LoadUrls.
        client.get(path, responseHandler);
    }
    
    public static void getImageByName(String imageName, BinaryHttpResponseHandler responseHandler) {

		configureConnection(client); 

		// The prefix comes from the last LoadUrls run, triggered by getAbsoluteUrl or postImage,
		// so one of those must have run before this call.
		client.get(HTTPS_PUBLIC_URL_TMP_IMAGES + imageName, responseHandler);
    }
    
    public static void postImage(Context activity, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	
    	configureConnection(client); 
    	
    	LoadUrls(activity); 
    	
        client.post(HTTPS_URL_UPLOAD, params, responseHandler);
    }

    /**
     * LoadUrls runs on every call, so a change of current server applies to the next request.
     * relativeUrl is appended with no separator: a current server S gives S +
     * "swcfondaverde/services/mobile.svc" + relativeUrl.
     */
    private static String getAbsoluteUrl(String relativeUrl, Context activity) {
    	LoadUrls(activity); 

    	Log.i("URL SERVER", HTTPS_URL_SERVER);
        
        return HTTPS_URL_SERVER + relativeUrl; 
    }
    
    private static void LoadUrls(Context activity) {
        Server server = Server.getInstance(activity);
    	// A marker file on external storage switches the default to the demo server
    	File filee = new File(Environment.getExternalStorageDirectory() + File.separator + "D3m04ss1st.txt");
    	if (!filee.exists())
    	{
    	   	// A stored current server wins in both branches, so the marker file matters only when
    	   	// the server is empty. The server must be non-null and end with a slash, because the
    	   	// paths are appended directly.
    	   	if(!server.getCurrentServer().isEmpty())
    	   	{
    	   		HTTPS_URL_SERVER = server.getCurrentServer() + "swcfondaverde/services/mobile.svc"; 
    	   		HTTPS_URL_UPLOAD = server.getCurrentServer() + "WebReceiverTaxiGuardian/UploadHelper.ashx"; // get Upload image URL
    	   		HTTPS_PUBLIC_URL_TMP_IMAGES = server.getCurrentServer() + "WebReceiverTaxiGuardian/ImagesTmp/"; // get Image URL
    	   	}
    	   	else
    	   	{
				HTTPS_URL_SERVER = URL_BASE + "swcfondaverde/services/mobile.svc"; 
				HTTPS_URL_UPLOAD = URL_BASE + "WebReceiverTaxiGuardian/UploadHelper.ashx"; // get Upload image URL
				HTTPS_PUBLIC_URL_TMP_IMAGES = URL_BASE + "WebReceiverTaxiGuardian/ImagesTmp/"; // get Image URL
    	   	}
    	}
    	else
    	{
    		if(!server.getCurrentServer().isEmpty())
        	{
        		HTTPS_URL_SERVER = server.getCurrentServer() + "swcfondaverde/services/mobile.svc"; 
        		HTTPS_URL_UPLOAD = server.getCurrentServer() + "WebReceiverTaxiGuardian/UploadHelper.ashx"; // get Upload image URL
        		HTTPS_PUBLIC_URL_TMP_IMAGES = server.getCurrentServer() + "WebReceiverTaxiGuardian/ImagesTmp/"; // get Image URL
        	}
        	else
        	{	
        		HTTPS_URL_SERVER = URL_BASE_DEMO + "swcfondaverde/services/mobile.svc"; 
        		HTTPS_URL_UPLOAD = URL_BASE_DEMO + "WebReceiverTaxiGuardian/UploadHelper.ashx"; // get Upload image URL
        		HTTPS_PUBLIC_URL_TMP_IMAGES = URL_BASE_DEMO + "WebReceiverTaxiGuardian/ImagesTmp/"; // get Image URL
        	}
    	}
    }

    private static void configureConnection(AsyncHttpClient client) {
		// The flag is set before the client is configured, so later calls skip setup even if
		// configureSSLConnection failed.
		if(!IsClientInitialized) {
			IsClientInitialized = true; 
			configureConnectionTimeout(client); 
			configureSSLConnection(client);
        }
    }

    private static void configureConnectionTimeout(AsyncHttpClient client) {
    	client.setTimeout(TIMEOUT); // set both connection timeout and socket timeout
    }
    
    @SuppressWarnings("deprecation")
	private static void configureSSLConnection(AsyncHttpClient client) {
    	try {
			// Uses Apache's default socket factory with its standard certificate and host name
			// checks. If this throws, the user agent line below is skipped as well.
			client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
			client.setUserAgent("4ss1stm0b1l3");
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
}
