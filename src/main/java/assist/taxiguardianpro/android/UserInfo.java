/*
 * Keeps the signed-in user's profile in one process-wide instance and stores it as a single JSON
 * string in private SharedPreferences under KEY_GEO_USER_INFO. getInstance creates that instance
 * on first use and loads it from the stored JSON at once. The public two-argument fillUserInfo
 * copies server JSON into the instance and saves it. saveInstance turns the fields back into JSON.
 * The instance must exist before any fill has an effect, and clearUserInfo removes both the stored
 * JSON and the instance, so the next getInstance starts from defaults.
 */
package assist.taxiguardianpro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	/**
	 * hasSessionID reads this field, and saveInstance writes nothing while it is null.
	 */
	private String sessionID;
	private String firstName;
	private String lastName;
	private String email;
	private String prefixMobilePhone;
	private String mobilePhone;
	/**
	 * Neither the picture fields nor bmpPicture are put in the saved JSON, so an instance rebuilt
	 * from storage has them unset.
	 */
	private String profilePicture;
	private String pictureTimeStamp;
	/**
	 * Saved and loaded under the JSON key "unreadCount", not under this field's name.
	 */
	private int unreadMessagesCount;
	/**
	 * Saved as "lat"/"lng", and filled from them only while this field is still null.
	 */
	private Location currentLocation;
	private String address;
	private String dni;
    private Bitmap bmpPicture;
	private int userID;
	private int userTypeID;
	private String contactName;
	private String contactNumber;


	private boolean trackingEnabled;
    /**
     * saveInstance writes each entry followed by a comma and loading splits on commas, so an entry
     * must not contain a comma or it comes back as two.
     */
    private String[] favorite;

    public String[] getFavorite() {
        return favorite;
    }

    public void setFavorite(String[] favorite) {
        this.favorite = favorite;
    }

    public String getDni() {
        return dni;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Only tests for null, so an empty session string still counts as having a session.
	 */
	public boolean hasSessionID()
	{
		boolean result = false;
		if (this.sessionID != null)
			result = true;
		return result;
	}

	public int getUserTypeID() {
		return userTypeID;
	}


	public void setUserTypeID(int userTypeID) {
		this.userTypeID = userTypeID;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPrefixMobilePhone() {
		return prefixMobilePhone;
	}

	public void setPrefixMobilePhone(String prefixMobilePhone) {
		this.prefixMobilePhone = prefixMobilePhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(String profilePicture) {
		this.profilePicture = profilePicture;
	}

	public int getUnreadMessagesCount() {
		return unreadMessagesCount;
	}

	public void setUnreadMessagesCount(int unreadMessagesCount) {
		this.unreadMessagesCount = unreadMessagesCount;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	public Location getCityLocation() {
		return cityLocation;
	}

	public void setCityLocation(Location cityLocation) {
		this.cityLocation = cityLocation;
	}

	/**
	 * Saved as "latCity"/"lngCity" and restored from them only while null.
	 */
	private Location cityLocation;
	/**
	 * Null until the first getInstance and set back to null by clearUserInfo.
	 */
	private static UserInfo instance = null;
	/**
	 * One key holds the whole profile, so every save replaces all stored fields together.
	 */
	private static String KEY_GEO_USER_INFO = "assist.taxiguardianpro.android.KEY_GEO_USER_INFO";

	/**
	 * Synchronized so that two threads cannot each create an instance. The static field is
	 * assigned before filling because fillUserInfo writes through it and does nothing while it is
	 * null. If the stored JSON lacks a later key, the fields set before it stay filled and the
	 * exception is only printed.
	 */
	public static synchronized UserInfo getInstance(Context appContext) {
		if (instance == null) {
			instance = new UserInfo();
			try {
				fillUserInfo(appContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	
	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}


	public void setTrackingEnabled(boolean trackingEnabled) {
		this.trackingEnabled = trackingEnabled;
	}


	/**
	 * Returns true when stored JSON was found and parsed. It does not write back, since the data
	 * came from storage. It does nothing to the fields when getInstance has not yet been called.
	 */
	public static boolean fillUserInfo(Context appContext) throws JSONException {
		boolean result = false;
		ApplicationState appState = (ApplicationState) appContext;
		// clearUserInfo, isUserInfoCached and saveInstance use the same preferences file name, so
		// all of them see the same stored profile.
		SharedPreferences sp = appContext.getSharedPreferences("assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		
		String stringUIJson = sp.getString(KEY_GEO_USER_INFO, null);
		JSONObject jsonUserData;
		if (stringUIJson != null) {
			Log.i("UserInfo", "fillUserInfo json found");
			// Malformed stored text makes this constructor throw JSONException, which goes up to
			// the caller.
			jsonUserData = new JSONObject(stringUIJson);
			fillUserInfo(appContext, jsonUserData, false);
			result = true;
		}
		else
			Log.i("UserInfo", "fillUserInfo json not found");

		return result;

	}

	public static void fillUserInfo(Context appContext, JSONObject jsonUserData) throws JSONException {
		fillUserInfo(appContext, jsonUserData, true);
	}
	
	/**
	 * getString and getInt throw JSONException when a key is missing. The fields are set in order,
	 * so a missing key stops filling at that point and the save step is skipped.
	 */
	private static void fillUserInfo(Context appContext, JSONObject jsonUserData, boolean saveInstance) throws JSONException {
		if (instance != null) {
			instance.setSessionID(jsonUserData.getString("sessionID"));
			instance.setFirstName(jsonUserData.getString("firstName"));
			instance.setLastName(jsonUserData.getString("lastName"));
			instance.setEmail(jsonUserData.getString("email"));
			instance.setPrefixMobilePhone(jsonUserData.getString("prefixMobilePhone"));
			instance.setMobilePhone(jsonUserData.getString("mobilePhone"));
			instance.setAddress(jsonUserData.getString("address"));
			instance.setContactName(jsonUserData.getString("contactName"));
			instance.setContactNumber(jsonUserData.getString("contactNumber"));
			instance.setDni(jsonUserData.getString("dni"));

			// A location already held in memory is kept, so stored coordinates never overwrite a
			// newer fix. isNull is true both for a missing key and for a JSON null.
			if (instance.currentLocation == null) {
				Log.i("UserInfo", "currentLocation is null -> we use coordinates in json");
				if (!jsonUserData.isNull("lat") && !jsonUserData.isNull("lng")){
					Location location = new Location("");
					location.setLatitude(jsonUserData.getDouble("lat"));
					location.setLongitude(jsonUserData.getDouble("lng"));
					instance.setCurrentLocation(location);
				}
			}

			if(instance.cityLocation == null){
				if (!jsonUserData.isNull("latCity") && !jsonUserData.isNull("lngCity")){
					Location location = new Location("");
					location.setLatitude(jsonUserData.getDouble("latCity"));
					location.setLongitude(jsonUserData.getDouble("lngCity"));
					instance.setCityLocation(location);
				}
			}

			// Unlike the coordinates and favorites, "userID" and "unreadCount" are required,
			// because getInt throws when either is absent.
			instance.setUserID(jsonUserData.getInt("userID"));
			instance.setUnreadMessagesCount(jsonUserData.getInt("unreadCount"));

            // This splits the saved form "a,b," into ["a","b"], because split drops trailing empty
            // strings; an empty string gives no favorites. A missing key leaves the previous
            // favorites in place.
            if (jsonUserData.has("favorites"))
                instance.favorite = jsonUserData.getString("favorites").isEmpty() ? new String[0] : jsonUserData.getString("favorites").split(",");

			// False when the data came from preferences, so it is not written straight back.
			if (saveInstance)
				saveInstance(appContext);
		}
	}

	public static void clearUserInfo(Context appContext) {
		
		ApplicationState appState = (ApplicationState) appContext;
		SharedPreferences sp = appContext.getSharedPreferences("assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sp.edit();
		// SharedPreferences treats putting null as removing the key. commit then writes it before
		// the read-back below.
		prefsEditor.putString(KEY_GEO_USER_INFO, null);
		prefsEditor.commit();
		String stringUIJson = sp.getString(KEY_GEO_USER_INFO, null);
		if (stringUIJson != null) {
			Log.i("UserInfo", "fillUserInfo json found");
		}
		else
			Log.i("UserInfo", "NULL");
		// Callers that already hold the old object keep it. The next getInstance builds a new one
		// and finds no stored JSON.
		instance = null;

		Log.i("UserInfo", "clearUserInfo");
	}

	/**
	 * Checks storage only, so it can be true before any instance exists.
	 */
	public static boolean isUserInfoCached(Context appContext) {
		ApplicationState appState = (ApplicationState) appContext;
		SharedPreferences sp = appContext.getSharedPreferences("assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		return sp.getString(KEY_GEO_USER_INFO, null) != null;
	}

	/**
	 * Does nothing without an instance or a sessionID, so a profile that has no session is never
	 * stored.
	 */
	public static void saveInstance(Context appContext) throws JSONException {
		if (instance != null
				&& instance.sessionID != null) {
			JSONObject jsonUserData = new JSONObject();
			jsonUserData.put("sessionID", instance.sessionID);
			jsonUserData.put("firstName", instance.firstName);
			jsonUserData.put("lastName", instance.lastName);
			jsonUserData.put("email", instance.email);
			jsonUserData.put("prefixMobilePhone",
					instance.prefixMobilePhone);
			jsonUserData.put("mobilePhone", instance.mobilePhone);
			jsonUserData.put("address", instance.address);
			jsonUserData.put("contactName", instance.contactName);
			jsonUserData.put("contactNumber", instance.contactNumber);
			jsonUserData.put("dni", instance.dni);

			// The coordinates are left out when there is no location, and the loader's isNull
			// checks accept that.
			if (instance.currentLocation != null) {
				jsonUserData.put("lat", instance.currentLocation.getLatitude());
				jsonUserData.put("lng", instance.currentLocation.getLongitude());
			}
			jsonUserData.put("userID", instance.userID);
			jsonUserData.put("unreadCount", instance.unreadMessagesCount);

			if(instance.cityLocation != null) {
				jsonUserData.put("latCity", instance.cityLocation.getLatitude());
				jsonUserData.put("lngCity", instance.cityLocation.getLongitude());
			}

            String[] favs = instance.favorite;
            // favorites are optional in the server data
            if (favs != null) {
                StringBuilder favoriteBuilder= new StringBuilder();
                // For ["a","b"] this builds "a,b,". An empty array builds "", which loads back as
                // an empty array.
                for (int k=0; k<favs.length;k++) {
                    favoriteBuilder.append(favs[k]).append(",");
                }
                jsonUserData.put("favorites", favoriteBuilder.toString());
            }

			ApplicationState appState = (ApplicationState) appContext;
			SharedPreferences sp = appContext.getSharedPreferences("assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = sp.edit();
			prefsEditor.putString(KEY_GEO_USER_INFO, jsonUserData.toString());
			// commit writes synchronously on the calling thread and returns only after the write
			// finishes.
			prefsEditor.commit();

			Log.i("UserInfo", "saveInstance");
		}
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getPictureTimeStamp() {
		return pictureTimeStamp;
	}

	public void setPictureTimeStamp(String pictureTimeStamp) {
		this.pictureTimeStamp = pictureTimeStamp;
	}

	/**
	 * For userID 42 and timestamp "170" this gives "42_170.jpg". A null timestamp appears as
	 * "null" in the name.
	 */
	private String getPictureLocalPath() {
		return userID + "_" + pictureTimeStamp + ".jpg";
	}
}
