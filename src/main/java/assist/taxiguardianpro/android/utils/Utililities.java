/*
 * Static helpers shared across the app's screens and services: error reporting through toasts and
 * a log4j file, unit conversion, sounds and vibration, image caching, session logout, push
 * registration, and SharedPreferences storage of login, company, trip and alarm values. Errors
 * flow from a Throwable overload of handleError to a String overload that picks a debug or
 * friendly toast, then into log, which writes to logcat in debug mode or to the file set up by
 * configureLog. The Context overloads cast the context to ApplicationState, so callers must pass
 * the application context. Server calls go through WcfClient with callbacks that compare the
 * status field against the Status enum. Push registration keeps the messaging instance and
 * registration ID in static fields shared between the handshake and the background task.
 */
package assist.taxiguardianpro.android.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import assist.taxiguardianpro.android.Alarms;
import assist.taxiguardianpro.android.ApplicationState;
import assist.taxiguardianpro.android.CheckTripStateService;
import assist.taxiguardianpro.android.GcmBroadcastReceiver;
import assist.taxiguardianpro.android.Login;
import assist.taxiguardianpro.android.MainActivity;
import assist.taxiguardianpro.android.Parameter;
import assist.taxiguardianpro.android.R;
import assist.taxiguardianpro.android.Server;
import assist.taxiguardianpro.android.UserInfo;
import assist.taxiguardianpro.android.Validation;
import assist.taxiguardianpro.android.VersionService;
import assist.taxiguardianpro.restclient.WcfClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.TimeZone;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Utililities
{
    /**
     * Class logger; its output reaches the file only after configureLog has pointed log4j at it,
     * and with the root level at ERROR only error entries are kept.
     */
    private final static Logger log = Logger.getLogger(Utililities.class);

    /**
     * Folder name reused in two places: under external storage for the log file and under the app
     * cache directory for cached images.
     */
    private final static String FOLDER_NAME = ".taxiguardianpro";

    /**
     * Creates the log folder on external storage if needed and points log4j at taxiguardianpro.log
     * inside it with root level ERROR; call it before relying on log to write to the file.
     */
    public static void configureLog()
    {
        File taxiguardianDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME + "/");
        if (!taxiguardianDirectory.exists()) taxiguardianDirectory.mkdirs();

        LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME + File.separator + "taxiguardianpro.log");
        logConfigurator.setRootLevel(Level.ERROR);
        logConfigurator.configure();
    }

    /**
     * Throwable entry point for error reporting: a ConnectException cause opens the Validation
     * screen instead of a toast, a SocketTimeoutException becomes the localized timed-out text,
     * and anything else passes its message to the String overload; in every case the detail built
     * by getErrorMessage is logged afterwards.
     */
    public static void handleError(Context context, String source, Throwable e, String friendlyMsg)
	{
        if (e.getCause() instanceof ConnectException)
        {
            Intent serverUnavailableIntent = new Intent(context, Validation.class);
            // NEW_TASK is required because the context may not be an Activity.
            serverUnavailableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(serverUnavailableIntent);
        }
		else if (e instanceof SocketTimeoutException)
			handleError(context, source, context.getResources().getString(R.string.ErrorTimedOut), friendlyMsg);
		else
			handleError(context, source, e.getMessage(), friendlyMsg);
        log(context, "handleError", getErrorMessage(e, source, friendlyMsg), ErrorLevel.Error);
    }

    /**
     * Shows a generic message with the source and raw error text in debug mode, or only the
     * friendly message otherwise. context must be the ApplicationState instance itself, since it
     * is cast directly; passing an Activity throws ClassCastException.
     */
    public static void handleError(Context context, String source, String e, String friendlyMsg)
    {
    	ApplicationState appState = (ApplicationState)context;
    	
    	if(appState.isDebugMode()) 
        {
    		// For source Logout and a null error the text is the GenericError string followed by
    		// Source: Logout, with the Error part left out.
    		Toast.makeText(context, context.getResources().getString(R.string.GenericError) + "Source: " + source + (e != null ? " (Error: " + e + ")" : ""), Toast.LENGTH_SHORT).show();
    	} 
        else
            Toast.makeText(context, friendlyMsg, Toast.LENGTH_SHORT ).show();
    }

    /**
     * Activity counterpart of the Throwable overload; it uses the activity's application context
     * for the Validation intent and for logging, and its toasts go through the custom SendToast
     * layout.
     */
    public static void handleError(Activity activity, String source, Throwable e, String friendlyMsg)
	{
    	if (e.getCause() instanceof ConnectException)
    	{
    		Intent serverUnavailableIntent = new Intent(activity.getApplicationContext(), Validation.class);
            serverUnavailableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(serverUnavailableIntent);
    	} 
		else if (e instanceof SocketTimeoutException)
			handleError(activity, source, activity.getResources().getString(R.string.ErrorTimedOut), friendlyMsg);
		else
			handleError(activity, source, e.getMessage(), friendlyMsg);
        log(activity.getApplicationContext(), "handleError", getErrorMessage(e, source, friendlyMsg), ErrorLevel.Error);
    }

    /**
     * Unlike the Context overload, this one gets ApplicationState from the activity's application
     * context, so any Activity can be passed.
     */
    public static void handleError(Activity activity, String source, String e, String friendlyMsg)
    {
    	ApplicationState appState = (ApplicationState)activity.getApplicationContext();
    	
    	if(appState.isDebugMode()) 
        {
    		SendToast(activity, activity.getResources().getString(R.string.GenericError) + "Source: " + source + (e != null ? " (Error: " + e + ")" : ""), Toast.LENGTH_SHORT);
    	}
    	else
    		SendToast(activity, friendlyMsg, Toast.LENGTH_SHORT);
    }
    
    /**
     * Shows msg in the custom toast layout with the launcher icon.
     */
    public static void SendToast(Activity act, String msg, int duration)
    {
    	showToast(act, msg, R.drawable.ic_launcher, duration);
    }
    
    /**
     * Inflates R.layout.toast, fills its image and text views and shows it centred vertically; the
     * layout must contain toast_image and toast_text, or the lookups return null and the setters
     * throw.
     */
    private static void showToast(Activity act, String msg, int imageRes, int duration)
    {
    	LayoutInflater inflater = act.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast, (ViewGroup)act.findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
		image.setImageResource(imageRes);

		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(msg);

		Toast toast = new Toast(act.getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
    	
    }
    
    /**
     * Replaces each character of original with the character at the same index in ascii, so the
     * two strings must stay the same length and aligned; for example Canción becomes Cancion.
     * Characters outside the table pass through unchanged.
     */
    public static String RemoveAccents(String str)
	{
	    String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
	    String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
	    String output = str;
	    
	    for (int i=0; i<original.length(); i++)
	        output = output.replace(original.charAt(i), ascii.charAt(i));
	    
	    return output;
	}
    
    /**
     * Deletes every character that is not an ASCII letter, digit, underscore, comma, period,
     * question mark or whitespace. Accented letters are dropped too: Árbol #1? becomes rbol 1?
     * alone, but Arbol 1? after RemoveAccents.
     */
    public static String RemoveSpecialCharacters(String str)
    {
    	String regExp = "[^a-zA-Z_0-9,.?\\s]";
    	return str.replaceAll(regExp, "");
    }

    // Verifica la conexion a la red.
    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline; a network that is still connecting counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    // Convertir de pixeles a DPI
    public static int ConverToDpi(Context cntx,int pixel)
    {
        final float scale = cntx.getResources().getDisplayMetrics().density;
        // Scales by the display density and adds 0.5 before the int cast to round to the nearest
        // value: with density 1.5, an input of 11 gives 16.5 + 0.5 = 17.
        return (int) (pixel * scale + 0.5f);
    }

    /**
     * Scales by densityDpi/160 and truncates instead of rounding: at 240 dpi, 10.5 gives 15.75,
     * returned as 15.
     */
    public static int convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }
    
    /**
     * Uses the session ID currently held by UserInfo.
     */
    public static void Logout(final Context actContext, final Context appContext, final boolean launchLogin, final boolean endSession) throws JSONException
    {
    	Logout(actContext, appContext, UserInfo.getInstance(appContext).getSessionID(), launchLogin, endSession);
    }

    /**
     * With endSession the server is told first, and local state is cleared only when it answers
     * OK; on a non-OK status, bad JSON or a network failure nothing is cleared and an error toast
     * is shown. Without endSession, local cleanup runs at once. appContext must be the
     * ApplicationState instance because it is cast here and in the Context handleError overloads.
     */
    public static void Logout(final Context actContext, final Context appContext, String sessionID, final boolean launchLogin, final boolean endSession) throws JSONException
    {
    	Log.i("Utilities", "Logout");
        
    	if(endSession)
    	{
    		JSONObject jsonParams = new JSONObject();
            WcfClient.post2(appContext, "/Logout", jsonParams, sessionID, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(JSONObject result)
                {
                    try
                    {
                    	int status = result.getJSONObject("status").getInt("status");
                    	if(status == Status.OK.GetID())
                    	{

                    		ApplicationState appState = ((ApplicationState)appContext);
                    		
                    		// City, user, server and parameters are cleared first, then the stored
                    		// trip and traveling flag are reset, then the alarms and trip polling
                    		// stop and the push receiver is disabled.
                    		cleanCurrentCity(actContext, appState);
                    		
                    		UserInfo.clearUserInfo(appContext);
                    		Server.clearServer(appContext);
                    		Parameter.clearParameters(appContext);
                    		appState.setLogged(false);
                    		
                    		// Stored and in-memory trip values are both reset, so getCurrentTrip
                    		// and ApplicationState agree on 0.
                    		storeCurrentTrip(appContext, 0, 0);
                    		appState.setCurrentTripID(0);
                    		appState.setCurrentTripStateID(0);
                    		storeTraveling(appContext, false);
                    		
                    		StopLocationService(actContext);
                    		StopGetTripService(actContext);
                    		EnableGcmBroadcastReceiver(appContext, false);
                    		
                    		if(launchLogin)
                			{
                				Intent loginIntent = new Intent(actContext, Login.class);
                				// CLEAR_TOP drops activities above an existing Login, and NEW_TASK
                				// is needed because actContext may not be an Activity.
                				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                				loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		            	actContext.startActivity(loginIntent);
                			}
                			else
                				WcfClient.cancelRequests(appContext);
                    	}
                    	else
                    		handleError(appContext, "Logout", result.getJSONObject("status").getString("errorMessage"), actContext.getResources().getString(R.string.ErrorCloseSesion));
                    }
                    catch (JSONException e) { handleError(appContext, "Logout", e.getMessage(), actContext.getResources().getString(R.string.ErrorCloseSesion)); }
                }
    
                @Override
                public void onFailure(Throwable e, String response)
                { 
                	// Network failures go to the Throwable handler, which opens the Validation
                	// screen when the cause is a connection error.
                	handleError(appContext, "Logout", e, actContext.getResources().getString(R.string.ErrorCloseSesion)); 
                }
            });
    	}
    	else
    	{
    		// Clears user, server and logged state, stops the location alarms and push receiver,
    		// then opens Login; launchLogin is not read on this path.
    		ApplicationState appState = ((ApplicationState)appContext);
    		UserInfo.clearUserInfo(appContext);
    		Server.clearServer(appContext);
    		appState.setLogged(false);
    		
    		StopLocationService(actContext);
    		EnableGcmBroadcastReceiver(appContext, false);
    		
    		Intent loginIntent = new Intent(actContext, Login.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            actContext.startActivity(loginIntent);
    	}
    }
    
    /**
     * Plays the default notification sound once; any failure, such as no ringtone being returned,
     * is reported with an empty friendly message.
     */
    public static void BeepSound(Activity appContext)
   	{
   		 try
   	     {
   			 Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
   	         Ringtone r = RingtoneManager.getRingtone(appContext, notification);
   	         r.play();

   		 } catch (Exception e) { handleError(appContext, "BeepSound", e, ""); }
   	}
    
    /**
     * Vibrates for duration milliseconds; errors such as a missing vibrate permission are reported
     * through handleError.
     */
    public static void Vibrate(Activity appContext, long duration)
	{
		 try 
		 {
			 Vibrator v = (Vibrator)appContext.getSystemService(Context.VIBRATOR_SERVICE);
			 v.vibrate(duration);
		 }
		 catch (Exception e) { handleError(appContext, "Vibrate", e, ""); }  
	 }
    
    /**
     * Returns a value in min..max inclusive: min 1, max 6 gives nextInt(6) in 0..5 plus 1. If max
     * is below min, the bound is zero or negative and nextInt throws IllegalArgumentException; a
     * new Random is made on each call.
     */
    public static int randInt(final int min, final int max)
    {
    	Random rand = new Random();
    
    	return rand.nextInt((max - min) + 1) + min;
    }
    
    /**
     * Plays the llegoeltaxi raw sound once; the player resets and releases itself on completion,
     * so each call creates a fresh player.
     */
    public static void PlayASound(Activity appContext)
	{
        MediaPlayer mp = MediaPlayer.create(appContext, R.raw.llegoeltaxi);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                mp.reset();
                mp.release();
            }
        });

        mp.start();  
	}
    
    /**
     * Same as PlayASound but with the taxi raw sound.
     */
    public static void PlayBSound(Activity appContext)
	{
        MediaPlayer mp = MediaPlayer.create(appContext, R.raw.taxi);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                mp.reset();
                mp.release();
            }
        });

        mp.start();  
	}

    /**
     * Builds a multi-line report of source, friendly message, message, localized message and full
     * stack trace; null message parts leave blank lines, and any exception while building returns
     * an empty string.
     */
    private static String getErrorMessage(Throwable e, String source, String friendlyMsg)
    {
        String s = "";
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            s = "Source: " + source + System.getProperty("line.separator") +
                "FriendlyMsg: " + friendlyMsg + System.getProperty("line.separator") +
                (e.getMessage() != null ? "Error: " + e.getMessage() : "") + System.getProperty("line.separator") +
                (e.getLocalizedMessage() != null ? "LocalizedMessage: " + e.getLocalizedMessage() : "") + System.getProperty("line.separator") +
                (e.getStackTrace() != null ? "StackTrace: " + sw.toString() : "");
        }
        catch (Exception et) {}

        return s;
    }

    /**
     * Severity passed to log; it picks the logcat or log4j method.
     */
    public static enum ErrorLevel
    {
        Info,
        Warning,
        Error
    }

    /**
     * Debug mode writes to logcat with tag; otherwise, if external storage is enabled, writes to
     * the log4j file without the tag; with neither, the entry is dropped. context must be the
     * ApplicationState instance. While configureLog's ERROR root level applies, Info and Warning
     * entries are filtered out of the file.
     */
    public static void log(Context context, String tag, String msg, ErrorLevel errLevel)
    {
        ApplicationState appState = (ApplicationState) context;

        if(appState.isDebugMode())
        {
            switch(errLevel)
            {
                case Info: Log.i(tag, msg); break;
                case Warning: Log.w(tag, msg); break;
                case Error: Log.e(tag, msg); break;
                default: Log.e(tag, msg); break;
            }
        }
        else if(appState.isExternalStorageEnabled())
        {
            switch(errLevel)
            {
                case Info: log.info(msg); break;
                case Warning: log.warn(msg); break;
                case Error: log.error(msg); break;
                default: log.error(msg); break;
            }
        }
    }

    /**
     * Reads filename from the cache folder and returns the decoded bitmap, or null when the file
     * is missing or cannot be decoded.
     */
    public static Bitmap getLocalImage(Context context, String filename, String url)
	{
        try 
        {
            Bitmap bitmap;
            File f = new File(getLocalCacheDir(context), filename);
            bitmap = BitmapFactory.decodeFile(f.getPath());
            if (bitmap != null) return bitmap;
        } 
        catch (Exception e) { e.printStackTrace(); }

        return null;
	}

    /**
     * Writes the bitmap as PNG into the cache folder under filename, replacing any file of that
     * name; PNG is lossless, so the quality value 80 does not change the output. Failures are only
     * printed, and the stream is closed in finally either way.
     */
    public static void saveLocalImage(Context context, Bitmap bitmap, String filename)
    {
    	FileOutputStream out = null;

        try
        {
            File f = new File(getLocalCacheDir(context), filename);
            out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
        } 
        catch (Exception e) { e.printStackTrace(); }
        finally 
        {
        	try
			{ 
				if (out != null)
					out.close(); 
			} 
        	catch (Exception e) {}
        }
    }
    
    /**
     * Deletes cached files whose name up to the first underscore equals userID, except
     * currentFile. For userID 12 with 12_a.png, 12_b.png and 123_c.png and currentFile 12_b.png,
     * only 12_a.png is removed; a name without an underscore is compared whole.
     */
    public static void removeOldLocalImage(Context context, String currentFile, int userID)
    {
    	File cacheDir = new File(context.getCacheDir(), FOLDER_NAME);
    	File[] file= cacheDir.listFiles();
    	// The cache folder may not exist yet
    	if (file == null) return;
    	
    	for (int i = 0; i < file.length; i++)
    	{
    		String [] prefix = file[i].getName().split("_");
    		if(prefix[0] != null && prefix[0].equals(Integer.toString(userID)))
    			if(!file[i].getName().equals(currentFile))
    				file[i].delete();
    	}
    }
    
    /**
     * Returns the cache subfolder, creating it on first use so writers can open files inside it.
     */
    private static File getLocalCacheDir(Context context)
    {
    	File cacheDir = new File(context.getCacheDir(), FOLDER_NAME);
        if (!cacheDir.exists()) cacheDir.mkdirs();
        return cacheDir;
    }
    
	// Google Cloud Messaging settings
	private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key for the versionCode saved at registration time, used to invalidate the ID after an app
     * update.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play services error dialog; the host activity receives it in
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Sender ID passed to gcm.register.
     */
    private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Returns the installed versionCode, turning NameNotFoundException into an unchecked
     * RuntimeException.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Private preference file named after MainActivity, shared by getRegistrationId and
     * storeRegistrationId.
     */
    private static SharedPreferences getGcmPreferences(Context context)
    {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string, meaning register again, when no ID is stored or the stored
     * versionCode differs from the current one; a missing version reads as Integer.MIN_VALUE and
     * so does not match a real versionCode. Stored 5 against installed 6 gives an empty string.
     */
    public static String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) return "";

        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) return "";

        return registrationId;
    }

    /**
     * Saves the ID with the current versionCode so getRegistrationId accepts it until the next
     * update; commit writes synchronously.
     */
    public static void storeRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    /**
     * Enables or disables the push broadcast receiver at runtime; the setting persists across
     * restarts, and DONT_KILL_APP keeps the process running through the change.
     */
    public static void EnableGcmBroadcastReceiver(Context context, boolean state)
    {
    	ComponentName receiver = new ComponentName(context, GcmBroadcastReceiver.class);
    	PackageManager pm = context.getPackageManager();

    	if(state)
    		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    	else
    		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);   	
    }
    
    /**
     * Returns the saved prefix, mobile and password as JSON; when all three are empty it returns
     * an empty object, not null, so check for keys rather than null. If any one is set, all three
     * keys are added, empty ones as empty strings.
     */
    public static JSONObject getUserLogin(Context context)
	{
    	SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		
    	String prefix = prefs.getString("assist.taxiguardianpro.android.LOGIN_PREFIX", "");
    	String mobile = prefs.getString("assist.taxiguardianpro.android.LOGIN_MOBILE", "");
    	String password = prefs.getString("assist.taxiguardianpro.android.LOGIN_PASSWORD", "");
		
		JSONObject userLogin = new JSONObject();
			
		if(!(prefix.equals("")&&(mobile.equals(""))&&(password.equals("")))) {
			try {
				userLogin.put("prefix", prefix);
				userLogin.put("mobile", mobile);
				userLogin.put("password", password);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		
		return userLogin;
	}
    
    /**
     * Saves company ID, name and phone in the preference file that getCurrentCompany reads.
     */
    public static void storeCurrentCompany(int companyID, String companyName, String phone, Context context, ApplicationState appState)
    {
    	// Dereferences appState, so a null argument fails here with NullPointerException.
    	appState.getClass();
    	
        SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        
        prefsEditor.putInt("assist.taxiguardianpro.android.COMPANY_ID", companyID);
        prefsEditor.putString("assist.taxiguardianpro.android.COMPANY_NAME", companyName);
        prefsEditor.putString("assist.taxiguardianpro.android.COMPANY_PHONE", phone);

        prefsEditor.commit();    	
    }
    
    /**
     * Returns null only when the ID is 0 and the name is empty; an ID of 0 with a name, or an ID
     * without a name, is still returned, with the phone defaulting to an empty string.
     */
    public static JSONObject getCurrentCompany(Context context)
	{
    	SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		
    	int companyID = prefs.getInt("assist.taxiguardianpro.android.COMPANY_ID", 0);
    	String companyName = prefs.getString("assist.taxiguardianpro.android.COMPANY_NAME", "");
    	String phone = prefs.getString("assist.taxiguardianpro.android.COMPANY_PHONE", "");
		
		JSONObject currentCompany = new JSONObject();
			
		if(companyID == 0&&(companyName.equals(""))) { currentCompany = null; }
		else {
			try {
				currentCompany.put("companyID", companyID);
				currentCompany.put("companyName", companyName);
				currentCompany.put("companyPhone", phone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return currentCompany;
	}
    
    /**
     * Resets the stored city to ID 0 and an empty name in the shared preference file.
     */
    public static void cleanCurrentCity(Context context, ApplicationState appState)
    {
    	appState.getClass();
    	
        SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("assist.taxiguardianpro.android.CITY_ID", 0);
        prefsEditor.putString("assist.taxiguardianpro.android.CITY_NAME", "");
        prefsEditor.commit(); 
    }
    
    /**
     * Calls the Alarms singleton to schedule both alarm sets and passes true to both boot methods;
     * StopLocationService reverses each step.
     */
    public static void StartLocationService(Context context)
	{
    	Log.i("Utilities", "StartLocationService");
        
    	Alarms.getAplicacion().programarVersionAlarmas(context);
    	Alarms.getAplicacion().programarVersionBoot(context, true);
    	Alarms.getAplicacion().programarAlarmas(context);
    	Alarms.getAplicacion().programarBoot(context, true);
	}
    
    /**
     * Stops VersionService directly, then cancels both alarm sets and passes false to both boot
     * methods.
     */
    public static void StopLocationService(Context context)
	{
    	Log.i("Utilities", "StopLocationService");
    	
    	Intent Versioni = new Intent(context, VersionService.class);
        context.stopService(Versioni);
        
        Alarms.getAplicacion().cancelarVersionAlarmas(context);
        Alarms.getAplicacion().programarVersionBoot(context, false);
        Alarms.getAplicacion().cancelarAlarmas(context);
        Alarms.getAplicacion().programarBoot(context, false);
	}
    
    /**
     * Schedules the trip-check alarm and passes true to its boot method; StopGetTripService
     * reverses it.
     */
    public static void StartGetTripService(Context context)
	{
    	Log.i("Utilities", "StartGetTripService");
        
    	Alarms.getAplicacion().programarAlarmaGetTripService(context);
    	Alarms.getAplicacion().programarGetTripBoot(context, true);
	}
    
    /**
     * Stops CheckTripStateService, cancels its alarm and passes false to its boot method.
     */
    public static void StopGetTripService(Context context)
    {
    	Log.i("Utilities", "StopGetTripService");

        Intent checkTripI = new Intent(context, CheckTripStateService.class);
        context.stopService(checkTripI);

        Alarms.getAplicacion().cancelarAlarmaGetTripService(context);
        Alarms.getAplicacion().programarGetTripBoot(context, false);
	}
    
    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable problem shows the
     * Play services fix dialog and returns false; anything else shows a toast, finishes act and
     * returns false, so callers can stop their setup on false.
     */
    public static boolean checkPlayServices(Context context, Activity act) 
	{
    	boolean flag = false;
    	
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
	        {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } 
	        else
	        {
	            Toast.makeText(context, "This device is not supported.", Toast.LENGTH_SHORT).show();
	            act.finish();
	        }
	    }
	    else
	    	flag = true;
	    return flag;
	}
    
    /**
     * Looks up a drawable resource ID by name; getIdentifier returns 0 when no such resource
     * exists. A null argument fails the JUnit asserts with AssertionFailedError.
     */
    public static int getDrawable(Context context, String name)
	{
	    Assert.assertNotNull(context);
	    Assert.assertNotNull(name);
	    return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
    
    /**
     * Same lookup for view IDs, also returning 0 when the name is unknown.
     */
    public static int getID(Context context, String name)
   	{
   	    Assert.assertNotNull(context);
   	    Assert.assertNotNull(name);
   	    return context.getResources().getIdentifier(name, "id", context.getPackageName());
   	}
    
    /**
     * Stores the early-alarm time in its own EarlyAlarmSettings file; getEarlyAlarm returns 0
     * until it is set.
     */
    public static void storeEarlyAlarm(Context context, long EarlyTime)
    {
        SharedPreferences prefs = context.getSharedPreferences("EarlyAlarmSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("FinalTimeEarlyAlarm", EarlyTime);
        editor.commit();
    }

    public static long getEarlyAlarm(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("EarlyAlarmSettings", Context.MODE_PRIVATE);
        return prefs.getLong("FinalTimeEarlyAlarm", 0);
    }

    /**
     * Messaging instance and registration ID shared between RegistrationIDHandShake and the
     * background registration task.
     */
    private static GoogleCloudMessaging gcm;
    private static String regid;

    /**
     * Registers with push messaging only when no valid ID is stored for the current app version;
     * otherwise it just loads the stored ID into regid.
     */
    public static void RegistrationIDHandShake(Context appContext, String SessionID)
    {
        gcm = GoogleCloudMessaging.getInstance(appContext);
        regid = getRegistrationId(appContext);

        if (regid.equals("")) registerInBackground(appContext, SessionID);
    }

    /**
     * Runs on an AsyncTask worker because gcm.register blocks on the network. On success it posts
     * the ID to the server and then stores it locally; the post is asynchronous, so the ID is
     * stored whatever the server replies, and a JSONException there is only printed. Any other
     * exception is turned into a report and sent to the failure endpoint.
     */
    private static void registerInBackground(final Context appContext, final String SessionID)
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                String msg = "";
                try
                {
                    // Gets the instance again if the static field is null.
                    if (gcm == null) gcm = GoogleCloudMessaging.getInstance(appContext);
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Send the registration ID to the server.
                    try
                    {
                        sendRegistrationIdToBackend(appContext, regid, SessionID);
                    }
                    catch (JSONException e) { e.printStackTrace(); }

                    // Persist the regID - no need to register again.
                    storeRegistrationId(appContext, regid);
                }
                catch (Exception e)
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);

                    // Same layout as getErrorMessage without the source and friendly message; null
                    // parts leave blank lines.
                    msg =
                        (e.getMessage() != null ? "Error: " + e.getMessage() : "") + System.getProperty("line.separator") +
                        (e.getLocalizedMessage() != null ? "LocalizedMessage: " + e.getLocalizedMessage() : "") + System.getProperty("line.separator") +
                        (e.getStackTrace() != null ? "StackTrace: " + sw.toString() : "");

                    try { sendRegistrationIdFailure(appContext, msg, SessionID); }
                    catch (JSONException ex) { ex.printStackTrace(); }
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg)
            {
                // Runs on the main thread with the success or failure text and only prints it to
                // standard output.
                System.out.println(msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Posts the ID as pushDeviceRegistrationID with the session ID; a non-OK status, bad JSON or a
     * failure shows the save error through the Context handleError, so appContext must be the
     * ApplicationState instance.
     */
    private static void sendRegistrationIdToBackend(final Context appContext, String regid, String sessionID) throws JSONException
    {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("pushDeviceRegistrationID", regid);

        WcfClient.post2(appContext, "/SavePushDeviceRegistrationID", jsonParams, sessionID, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject result)
            {
                try
                {
                    int status = result.getJSONObject("status").getInt("status");
                    if (status != Status.OK.GetID())
                        handleError(appContext, "SavePushDeviceRegistrationID", result.getJSONObject("status").getString("errorMessage"), appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
                }
                catch (JSONException e) { handleError(appContext, "SavePushDeviceRegistrationID", e, appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID)); }
            }

            @Override
            public void onFailure(Throwable e, String response)
            {
                handleError(appContext, "SavePushDeviceRegistrationID", e, appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
            }
        });
    }

    /**
     * Reports the registration failure text as failureMsg; errors from this call show the same
     * save-registration message.
     */
    private static void sendRegistrationIdFailure(final Context appContext, String msg, String sessionID) throws JSONException
    {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("failureMsg", msg);

        WcfClient.post2(appContext, "/SendRegistrationIdFailure", jsonParams, sessionID, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject result)
            {
                try
                {
                    int status = result.getJSONObject("status").getInt("status");
                    if (status != Status.OK.GetID())
                        handleError(appContext, "sendRegistrationIdFailure", result.getJSONObject("status").getString("errorMessage"), appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
                }
                catch (JSONException e) { handleError(appContext, "sendRegistrationIdFailure", e, appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID)); }
            }

            @Override
            public void onFailure(Throwable e, String response)
            {
                handleError(appContext, "sendRegistrationIdFailure", e, appContext.getResources().getString(R.string.ErrorSavePushDeviceRegistrationID));
            }
        });
    }

    /**
     * Sends msg, with accents removed, to contactNum through the server. OK shows the sent notice
     * and ValidationError shows the server's text; any other status shows nothing, and JSON or
     * network errors go to handleError.
     */
    public static void SendMessagesToContact(final Activity activity, final Context appContext, final String contactNum, final String msg, UserInfo userInfo) throws JSONException
    {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("contactNum", contactNum);
        jsonParams.put("msg", RemoveAccents(msg));

        WcfClient.post(appContext, "/SendMessagesToContact", jsonParams, userInfo, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject result)
            {
                try
                {
                    int status = result.getJSONObject("status").getInt("status");
                    if (status == Status.OK.GetID())
                    {
                        SendToast(activity, appContext.getResources().getString(R.string.notification_sent), Toast.LENGTH_SHORT);
                    }
                    else if (status == Status.ValidationError.GetID())
                    {
                        SendToast(activity, result.getJSONObject("status").getString("errorMessage"), Toast.LENGTH_SHORT);
                    }
                }
                catch (JSONException e) { handleError(appContext, "SendMessagesToContact", e, appContext.getResources().getString(R.string.ErrorSendMessage)); }
            }

            @Override
            public void onFailure(Throwable e, String response)
            {
                handleError(appContext, "SendMessagesToContact", e, appContext.getResources().getString(R.string.ErrorSendMessage));
            }
        });
    }

    /**
     * Reads trip and trip state from the assist.taxiguardian preference file, a different file
     * from the assist.taxiguardianpro one used for login and company; unset values come back as 0,
     * and the object is never null.
     */
    public static JSONObject getCurrentTrip(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        int _tripID = prefs.getInt("assist.taxiguardian.android.TRIP_ID", 0);
        int _tripStateID = prefs.getInt("assist.taxiguardian.android.TRIP_STATE", 0);

        JSONObject trip = new JSONObject();
        try
        {
            trip.put("tripID", _tripID);
            trip.put("tripStateID", _tripStateID);
        }
        catch (JSONException e) { e.printStackTrace(); }

        return trip;
    }

    /**
     * Writes both trip values in one commit so they stay in step; Logout passes 0, 0 to reset
     * them.
     */
    public static void storeCurrentTrip(Context context, int tripID, int tripStateID)
    {
        SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putInt("assist.taxiguardian.android.TRIP_ID", tripID);
        prefsEditor.putInt("assist.taxiguardian.android.TRIP_STATE", tripStateID);

        prefsEditor.commit();
    }
    
    /**
     * Decodes the image at the path, downscaled by a power of two: a bounds-only pass reads the
     * size, then scale doubles while halving both sides keeps them at least 70. For 1000x800 the
     * loop goes 500x400, 250x200, 125x100 and stops because 62 is below 70, so scale is 8. An
     * IOException, such as a missing file, returns null.
     */
    public static Bitmap decodeFile(String mCurrentPhotoPath2) 
	{
		Bitmap bitmap = null;
		
		try
		{
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
		    // Only fills outWidth and outHeight; no pixels are allocated.
		    o.inJustDecodeBounds = true;
		    FileInputStream in = new FileInputStream(mCurrentPhotoPath2);
		    BitmapFactory.decodeStream(in,null,o);
		    in.close();
		
		    final int REQUIRED_SIZE = 70;
		    
		    // Find the correct scale value. It should be the power of 2.
		    int width_tmp = o.outWidth, height_tmp = o.outHeight;
		    int scale = 1;
		    while(true)
		    {
		        // If the bounds pass failed, outWidth is -1, so the loop stops at once with scale
		        // 1.
		        if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE)
		            break;
		        width_tmp/=2;
		        height_tmp/=2;
		        scale*=2;
		    }
		
		    // Decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize=scale;
		    // A second stream is opened because the first one was consumed by the bounds pass;
		    // each stream is closed once read.
		    in = new FileInputStream(mCurrentPhotoPath2);
		    bitmap = BitmapFactory.decodeStream(in, null, o2);
		    in.close();
		}
		catch (IOException e) { }
		
	    return bitmap;
	}
    /**
     * Reads the traveling flag from the same file as the trip, false when unset.
     */
    public static boolean isTraveling(Context context)
   	{
       SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
       return prefs.getBoolean("assist.taxiguardian.android.TRAVELING", false);
   	}
    
    public static void storeTraveling(Context context, boolean traveling)
    {
        SharedPreferences prefs = context.getSharedPreferences("assist.taxiguardian.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putBoolean("assist.taxiguardian.android.TRAVELING", traveling);

        prefsEditor.commit();
    }
    
    /**
     * Status codes the server returns in status.status, compared through GetID; OK is 0.
     */
    public enum Status
    {
        OK(0),
        ValidationError(1),
        GeneralError(2),
        SessionExpired(3),
        SessionAlive(4);

        private int id;

        Status(int id)
        {
            this.id = id;
        }

        public int GetID()
        {
            return this.id;
        }
    }

	private static final String PREFS_NAME = "EarlyAlarmSettings";
    private static final String COMPANY_CODE = "companycode";
	/**
	 * Output format for ParseDate; SimpleDateFormat formats in the device's default time zone.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * Takes dd/MM/yyyy HH:mm:ss in the first 19 characters followed by a whole-hour offset such as
	 * +3 or -5, and returns that moment in the device's zone. The fields build a local Date, then
	 * the gap between the given offset and the device's raw offset is subtracted: 10:00:00 with +3
	 * on a device at -5 gives 3 - (-5) = 8 hours, so 02:00:00.
	 */
	public static String ParseDate(String date)
	{
		TimeZone tz = TimeZone.getDefault();

    	String [] DatePart = date.substring(0, 19).split(" ");
    	String [] LocalDate = DatePart[0].split("/");
    	String [] LocalTime = DatePart[1].split(":");
    	
    	// The deprecated Date constructor takes year minus 1900 and a zero-based month, and reads
    	// the fields in the default zone.
    	java.util.Date dateTime = new java.util.Date((Integer.parseInt(LocalDate[2])-1900),(Integer.parseInt(LocalDate[1])-1), Integer.parseInt(LocalDate[0]), Integer.parseInt(LocalTime[0]), Integer.parseInt(LocalTime[1]), Integer.parseInt(LocalTime[2]));
    	
		// getRawOffset excludes daylight saving, and integer division drops half hours, so a +5:30
		// device counts as 5; an offset with minutes, such as +03:00, makes parseInt throw
		// NumberFormatException.
		long timezone = ((Integer.parseInt(date.substring(19).replace("+", ""))) - (tz.getRawOffset()/3600000))*3600000;
		
    	java.util.Date dateTime1 = new java.util.Date(dateTime.getTime() -timezone);	
    	
    	return simpleDateFormat.format(dateTime1);
	}
	
	public static void enviarSMS(String phoneNumber, String message, Context context)
	{    
		PendingIntent.getActivity(context, 0,new Intent(context, MainActivity.class), 0);                
	    // Sends message through the default SmsManager with no sent or delivery intents, so no
	    // result reaches the app; the SEND_SMS permission is required.
	    SmsManager sms = SmsManager.getDefault();
	    sms.sendTextMessage(phoneNumber, null, message, null, null);
	}
}
