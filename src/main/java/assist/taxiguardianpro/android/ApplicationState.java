package assist.taxiguardianpro.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.os.Environment;

import assist.taxiguardianpro.android.utils.Utililities;

/**
 * Application object of the app: every screen and service casts getApplicationContext() to it.
 * It holds the in-memory state shared by the screens; the current trip itself is stored through
 * Utililities.storeCurrentTrip, and the login under the LOGIN_* keys that Utililities.getUserLogin
 * reads.
 */
public class ApplicationState extends Application {

	/**
	 * Name of the preferences file that holds the login keys below; the tests read and write the
	 * same file, so a new name leaves every stored login behind.
	 */
	public static final String SHARED_PREFERENCES = "assist.taxiguardianpro.android.SHARED_PREFERENCES";
	/**
	 * These are key names, not values. Login.storeUserLogin writes all three after an OK sign-in,
	 * so renaming one leaves a stored login unread.
	 */
	public static final String LOGIN_PREFIX = "assist.taxiguardianpro.android.LOGIN_PREFIX";
	public static final String LOGIN_MOBILE = "assist.taxiguardianpro.android.LOGIN_MOBILE";
	public static final String LOGIN_PASSWORD = "assist.taxiguardianpro.android.LOGIN_PASSWORD";

	/**
	 * These flags live only in memory: a new process starts neither logged nor closing, whatever
	 * session is stored.
	 */
	private boolean logged = false;
	private boolean closing = false;
	private boolean debugMode = false;
	private boolean externalStorageEnabled = false;
	/**
	 * True while no screen of the app is in the foreground, so services post status-bar
	 * notifications; the screens clear it in onResume and set it again in onPause.
	 */
	private boolean notificatioVisible = true;
	private boolean notificationOn = false;
	private boolean oldVersion = false;
	private boolean scheduledTrip = false;
	private int currentTripID = 0;
	private int currentTripStateID = 0;
	/**
	 * These start empty rather than null, so they can be read as strings before any setter runs.
	 */
	private String startDir = "";
	private String externalTaxiInfo = "";
	/** Milliseconds CurrentLocationService waits for a GPS fix before it tries the network. */
	private int timeToGPSFix = 15000;

	@Override
	public void onCreate() {
		super.onCreate();
		// Debug mode (toasts with the internal error, logcat) only in a debuggable build;
		// otherwise errors go to the log file.
		debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// Read once at start, so a card mounted or removed later is not seen. Without the card the
		// log file is never configured.
		externalStorageEnabled = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageEnabled)
			Utililities.configureLog();
	}

	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	public boolean isClosing() {
		return closing;
	}

	public void setClosing(boolean closing) {
		this.closing = closing;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public boolean isExternalStorageEnabled() {
		return externalStorageEnabled;
	}

	/** True when any location provider (GPS or network) is switched on. */
	public boolean isGeolocationEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Checks the GPS provider only; isGeolocationEnabled also accepts the network provider.
	 */
	public boolean isGPSEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNotificatioVisible() {
		return notificatioVisible;
	}

	public void setNotificatioVisible(boolean notificatioVisible) {
		this.notificatioVisible = notificatioVisible;
	}

	public boolean isNotificationOn() {
		return notificationOn;
	}

	public void setNotificationOn(boolean notificationOn) {
		this.notificationOn = notificationOn;
	}

	public boolean isOldVersion() {
		return oldVersion;
	}

	public void setOldVersion(boolean oldVersion) {
		this.oldVersion = oldVersion;
	}

	public boolean isScheduledTrip() {
		return scheduledTrip;
	}

	public void setScheduledTrip(boolean scheduledTrip) {
		this.scheduledTrip = scheduledTrip;
	}

	public void setCurrentTripID(int currentTripID) {
		this.currentTripID = currentTripID;
	}

	public void setCurrentTripStateID(int currentTripStateID) {
		this.currentTripStateID = currentTripStateID;
	}

	public String getStartDir() {
		return startDir;
	}

	public void setStartDir(String startDir) {
		this.startDir = startDir;
	}

	public String getExternalTaxiInfo() {
		return externalTaxiInfo;
	}

	public void setExternalTaxiInfo(String externalTaxiInfo) {
		this.externalTaxiInfo = externalTaxiInfo;
	}

	public int getTimeToGPSFix() {
		return timeToGPSFix;
	}

	/**
	 * The value is not stored, so a new process is back at 15000 ms (15 s).
	 */
	public void setTimeToGPSFix(int timeToGPSFix) {
		this.timeToGPSFix = timeToGPSFix;
	}
}
