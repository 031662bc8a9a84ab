/*
 * Holds one process-wide set of numeric and text settings, filled either from a server array of
 * Key/Value pairs or from a JSON copy cached in SharedPreferences under KEY_CONFIG. getInstance
 * creates the instance lazily and loads the cached copy, while the array loader overwrites the
 * values and writes them back through saveInstance. Both loaders do nothing until getInstance has
 * created the instance. The cache uses camelCase keys that saveInstance writes and the JSONObject
 * loader reads, while the server array uses upper-case keys, so renaming a field means editing
 * both mappings.
 */
package assist.taxiguardianpro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parameter {
	private static Parameter instance = null;

	/**
	 * The SharedPreferences key where saveInstance stores the serialized settings and from which
	 * fillParameters(Context) restores them.
	 */
	private static String KEY_CONFIG = "assist.taxiguardianpro.android.KEY_CONFIG";

	private int distanceNearToTaxi;
	private int countToSendLocations;
	private int maxMinutesToSendLocations;
	private int intervalTracking;
	private int intervalShowAlerts;
	private int intervalCheckVersion;
	private String publicURLTmpImages;
	private String publicURLUserProfilePicture;
	private int taxiSpeed;
	private int timeToSearchTaxi;
	/**
	 * Kept as the raw string received; nothing in this class splits or parses it.
	 */
	private String availableCities;
	private int timeToGetTripState;
	
	/**
	 * The instance is built at most once per process until clearParameters resets it. If the
	 * cached JSON fails to load, the stack trace is printed and the instance is still returned,
	 * holding whatever fields were set before the failing key and zero or null for the rest.
	 */
	public static synchronized Parameter getInstance(Context ctx) {
		if (instance == null) {
			instance = new Parameter();

			try {
				fillParameters(ctx);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Returns true when a cached string was found and loaded, and false when there is none.
	 * Malformed JSON throws instead, and a successful reload is not written back.
	 */
	public static boolean fillParameters(Context ctx) throws JSONException {

		boolean result = false;
		SharedPreferences keyValues = ctx.getSharedPreferences(
				ApplicationState.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String strJson = keyValues.getString(KEY_CONFIG, null);

		if (strJson != null) {
			Log.i("Parameters", "fillParameters json found: " + strJson);
			JSONObject jsonParameters = new JSONObject(strJson);
			fillParameters(ctx, jsonParameters, false);
			result = true;
		} else
			Log.i("Parameters", "fillParameters json not found");
		return result;
	}

	public static void fillParameters(Context context, JSONArray jsonArrayParams) throws JSONException {
		fillParameters(context, jsonArrayParams, true);
	}
	
	/**
	 * Builds a Key to Value map first, so a repeated key keeps its last value. A missing text key
	 * becomes the string "null" through String.valueOf, while a missing numeric key makes
	 * Integer.parseInt throw NumberFormatException, leaving earlier setters applied and nothing
	 * saved. For example, the element {Key: TAXI_SPEED, Value: 40} sets taxiSpeed to 40.
	 */
	private static void fillParameters(Context context, JSONArray jsonArrayParams, boolean saveInstance) throws JSONException {
		if (instance != null) {
			HashMap<String, String> hmParams = new HashMap<String, String>();
			
			for (int i = 0; i < jsonArrayParams.length(); i++) {
				hmParams.put(jsonArrayParams.getJSONObject(i).getString("Key"), jsonArrayParams.getJSONObject(i).getString("Value"));
			}
			
			instance.setPublicURLTmpImages(String.valueOf(hmParams.get("PUBLIC_URL_TMP_IMAGES")));
			instance.setCountToSendLocations(Integer.parseInt(hmParams.get("COUNT_TO_SEND_LOCATIONS")));
			instance.setMaxMinutesToSendLocations(Integer.parseInt(hmParams.get("MAX_MINUTES_TO_SEND_LOCATIONS")));
			instance.setIntervalTracking(Integer.parseInt(hmParams.get("INTERVAL_TRACKING")));
			instance.setIntervalShowAlerts(Integer.parseInt(hmParams.get("INTERVAL_SHOW_ALERTS")));
			instance.setIntervalCheckVersion(Integer.parseInt(hmParams.get("INTERVAL_CHECK_VERSION")));
			instance.setPublicURLUserProfilePicture(String.valueOf(hmParams.get("PUBLIC_URL_USER_PROFILE_PICTURES")));
			instance.setDistanceNearToTaxi(Integer.parseInt(hmParams.get("DISTANCE_NEAR_TO_TAXI")));
			instance.setTimeToSearchTaxi(Integer.parseInt(hmParams.get("TIME_TO_SEARCH_TAXI")));
			instance.setTaxiSpeed(Integer.parseInt(hmParams.get("TAXI_SPEED")));
			instance.setAvailableCities(String.valueOf(hmParams.get("AVAILABLE_CITIES")));
			instance.setTimeToGetTripState(Integer.parseInt(hmParams.get("TIME_TO_GET_TRIP_STATE")));
			
			// save in cache
			if (saveInstance)
				saveInstance(context);
		}
	}
	
	/**
	 * Reads the camelCase keys written by saveInstance. getString and getInt throw JSONException
	 * for a missing key, so an incomplete cache fails partway with the earlier values already set.
	 */
	private static void fillParameters(Context ctx, JSONObject jsonParameters, boolean saveInstance) throws JSONException {
		if (instance != null) {
			instance.setPublicURLTmpImages(jsonParameters.getString("publicURLTmpImages"));
			instance.setCountToSendLocations(jsonParameters.getInt("countToSendLocations"));
			instance.setMaxMinutesToSendLocations(jsonParameters.getInt("maxMinutesToSendLocations"));
			instance.setIntervalTracking(jsonParameters.getInt("intervalTracking"));
			instance.setIntervalShowAlerts(jsonParameters.getInt("intervalShowAlerts"));
			instance.setIntervalCheckVersion(jsonParameters.getInt("intervalCheckVersion"));
			instance.setPublicURLUserProfilePicture(jsonParameters.getString("publicURLUserProfilePicture"));
			instance.setDistanceNearToTaxi(jsonParameters.getInt("distanceNearToTaxi"));
			instance.setTimeToSearchTaxi(jsonParameters.getInt("timeToSearchTaxi"));
			instance.setTaxiSpeed(jsonParameters.getInt("taxiSpeed"));
			instance.setAvailableCities(jsonParameters.getString("availableCities"));
			instance.setTimeToGetTripState(jsonParameters.getInt("timeToGetTripState"));

			// save in cache
			if (saveInstance)
				saveInstance(ctx);
		}
	}

	/**
	 * Remove the parameters from cache
	 */
	public static void clearParameters(Context ctx) {
		// The cast requires the application context: any other Context would throw
		// ClassCastException here, and the same holds in isParametersCached and saveInstance.
		ApplicationState appState = ((ApplicationState) ctx);
		SharedPreferences keyValues = ctx.getSharedPreferences(appState.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = keyValues.edit();
		// Writing null removes the key in SharedPreferences, so isParametersCached returns false
		// afterwards. Resetting instance makes the next getInstance build a fresh object that
		// finds no cache and keeps its defaults.
		prefEditor.putString(KEY_CONFIG, null);
		prefEditor.commit();
		instance = null;

		Log.i("Parameter", "clearParameters");
	}

	/**
	 * Checks only that a cached string exists, not that it holds every key the loader needs.
	 */
	public static boolean isParametersCached(Context ctx) {
		boolean result = false;
		ApplicationState appState = ((ApplicationState) ctx);
		SharedPreferences keyValues = ctx.getSharedPreferences(appState.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String strJson = keyValues.getString(KEY_CONFIG, null);

		if (strJson != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Serializes all twelve fields under the camelCase keys the JSONObject loader reads, then
	 * commits them synchronously; it does nothing when no instance exists. A null text field is
	 * dropped by put, so a later reload of that cache fails on getString for that key.
	 */
	public static void saveInstance(Context ctx) throws JSONException {
		if (instance != null) {
			JSONObject jsonParameters = new JSONObject();
			jsonParameters.put("publicURLTmpImages", instance.publicURLTmpImages);
			jsonParameters.put("publicURLUserProfilePicture", instance.publicURLUserProfilePicture);
			jsonParameters.put("countToSendLocations", instance.countToSendLocations);
			jsonParameters.put("maxMinutesToSendLocations", instance.maxMinutesToSendLocations);
			jsonParameters.put("intervalTracking", instance.intervalTracking);
			jsonParameters.put("intervalShowAlerts", instance.intervalShowAlerts);
			jsonParameters.put("intervalCheckVersion", instance.intervalCheckVersion);
			jsonParameters.put("distanceNearToTaxi", instance.distanceNearToTaxi);
			jsonParameters.put("timeToSearchTaxi", instance.timeToSearchTaxi);
			jsonParameters.put("taxiSpeed", instance.taxiSpeed);
			jsonParameters.put("availableCities", instance.availableCities);
			jsonParameters.put("timeToGetTripState", instance.timeToGetTripState);
			
			ApplicationState appState = ((ApplicationState) ctx);
			SharedPreferences keyValues = ctx.getSharedPreferences(appState.SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = keyValues.edit();
			prefEditor.putString(KEY_CONFIG, jsonParameters.toString());
			prefEditor.commit();
			Log.i("Parameter", "saveParameters");
		}
	}
	
	public int getDistanceNearToTaxi() {
		return distanceNearToTaxi;
	}

	/**
	 * @param distanceNearToTaxi
	 *            the distanceNearToTaxi to set
	 */
	public void setDistanceNearToTaxi(int distanceNearToTaxi) {
		this.distanceNearToTaxi = distanceNearToTaxi;
	}

	public String getPublicURLUserProfilePicture() {
		return publicURLUserProfilePicture;
	}

	public void setPublicURLUserProfilePicture(String publicURLUserProfilePic) {
		this.publicURLUserProfilePicture = publicURLUserProfilePic;
	}

	public String getPublicURLTmpImages() {
		return publicURLTmpImages;
	}

	public void setPublicURLTmpImages(String publicURLTmpImages) {
		this.publicURLTmpImages = publicURLTmpImages;
	}

	public int getCountToSendLocations() {
		return countToSendLocations;
	}

	public void setCountToSendLocations(int countToSendLocations) {
		this.countToSendLocations = countToSendLocations;
	}

	public int getMaxMinutesToSendLocations() {
		return maxMinutesToSendLocations;
	}

	public void setMaxMinutesToSendLocations(int maxMinutesToSendLocations) {
		this.maxMinutesToSendLocations = maxMinutesToSendLocations;
	}

	public int getIntervalTracking() {
		return intervalTracking;
	}

	public void setIntervalTracking(int intervalTracking) {
		this.intervalTracking = intervalTracking;
	}

	public int getIntervalShowAlerts() {
		return intervalShowAlerts;
	}

	public void setIntervalShowAlerts(int intervalShowAlerts) {
		this.intervalShowAlerts = intervalShowAlerts;
	}

	public int getIntervalCheckVersion() {
		return intervalCheckVersion;
	}

	public void setIntervalCheckVersion(int intervalCheckVersion) {
		this.intervalCheckVersion = intervalCheckVersion;
	}

	public int getTaxiSpeed() {
		return taxiSpeed;
	}

	public void setTaxiSpeed(int taxiSpeed) {
		this.taxiSpeed = taxiSpeed;
	}

	public int getTimeToSearchTaxi() {
		return timeToSearchTaxi;
	}

	public void setTimeToSearchTaxi(int timeToSearchTaxi) {
		this.timeToSearchTaxi = timeToSearchTaxi;
	}

	public String getAvailableCities() {
		return availableCities;
	}

	public void setAvailableCities(String availableCities) {
		this.availableCities = availableCities;
	}

	public int getTimeToGetTripState() {
		return timeToGetTripState;
	}

	public void setTimeToGetTripState(int timeToGetTripState) {
		this.timeToGetTripState = timeToGetTripState;
	}
}
