/*
 * Runs as a started service that reports the device, the Android release, the stored login, the
 * push registration ID and the app's versionCode to "/CheckVersionPro". From the reply it records
 * in the application state whether the installed version is outdated. Each start keeps its intent,
 * so that BroadcastReceiverVersionAlarma's wake lock for that start is released on the next start
 * or in onDestroy. onFinish calls stopSelf after either outcome, which leads to onDestroy.
 */
package assist.taxiguardianpro.android;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.restclient.WcfClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionService extends Service {

    /**
     * Intent of the most recent start, kept only so its wake lock can be released.
     */
    Intent i;
    private String TAG = getClass().getSimpleName();
    private ApplicationState appState;

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported, so the service can only be started.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        appState = ((ApplicationState) getApplicationContext());
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Kept so onDestroy can release the wake lock taken by BroadcastReceiverVersionAlarma for
        // this start; the lock of an earlier start still running is released now.
        if (i != null)
            BroadcastReceiverVersionAlarma.completeWakefulIntent(i);
        i = intent;
        try {
            CheckVersion();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // START_STICKY can restart the service with a null intent, which holds no wake lock.
        return START_STICKY;

    }

    /**
     * getUserLogin is read once for each of the three login keys. A missing key throws
     * JSONException, which onStartCommand catches, and then no request is sent.
     */
    private void CheckVersion() throws JSONException {

        JSONObject jsonParams = new JSONObject();

        jsonParams.put("device", getDeviceName());
        jsonParams.put("vAndroid", Build.VERSION.RELEASE);
        jsonParams.put("prefix", Utililities.getUserLogin(getApplicationContext()).getString("prefix"));
        jsonParams.put("mobile", Utililities.getUserLogin(getApplicationContext()).getString("mobile"));
        jsonParams.put("userPassword", Utililities.getUserLogin(getApplicationContext()).getString("password"));

        jsonParams.put("pushDeviceRegistrationID", Utililities.getRegistrationId(getApplicationContext()));
        try {
            // If the package lookup fails, the error is only printed and the version key is left
            // out of the request.
            jsonParams.put("vOndaVerde", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }


        // The post is asynchronous, so onStartCommand returns before any of the callbacks below
        // run.
        WcfClient.post(getApplicationContext(), "/CheckVersionPro", jsonParams, UserInfo.getInstance(getApplicationContext()),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Log.i(TAG, "CheckVersion.onSuccess");
                        try {
                            // Status 0 means current and 1 means outdated. Any other value is an
                            // error, and its message is shown only in debug mode.
                            int status = result.getJSONObject("status").getInt("status");
                            switch (status) {
                                case 0:
                                    Log.i(TAG, "VERSION OK");
                                    appState.setOldVersion(false);
                                    break;
                                case 1:
                                    Log.i(TAG, "OLD VERSION");
                                    appState.setOldVersion(true);

                                    break;
                                default:
                                    if (appState.isDebugMode()) {
                                        Utililities.handleError(getApplicationContext(), "CheckVersion",
                                                result.getJSONObject("status").getString("errorMessage"), getResources().getString(R.string.ErrorCheckVersion));
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            if (appState.isDebugMode())
                                Utililities.handleError(getApplicationContext(), "CheckVersion", e, getResources().getString(R.string.ErrorCheckVersion));
                        }
                    }



                    @Override
                    public void onFailure(Throwable e, String response) {
                        Log.i(TAG, "CheckVersion.onFailure");
                        if (appState.isDebugMode())
                            Utililities.handleError(getApplicationContext(), "CheckVersion", e, getResources().getString(R.string.ErrorCheckVersion));

                    }
                    @Override
                    public void onFinish() {
                        Log.i(TAG, "CheckVersion.onFinish");
                        // Runs after both success and failure, so the service always stops once a
                        // reply or error arrives, and onDestroy then releases the wake lock.
                        stopSelf();
                    }

                });



    }

    /**
     * For manufacturer "samsung" and model "SM-G900" this gives "Samsung SM-G900". For
     * manufacturer "LGE" and model "LGE-X" it gives only "LGE-X". The prefix test is
     * case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input and upper-cases only the first character, so "htc"
     * becomes "Htc" and "HTC" is left as it is.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    @Override
    public void onDestroy() {

        // The intent can be null after a sticky restart, and in that case there is no wake lock to
        // release.
        if (i != null)
            BroadcastReceiverVersionAlarma.completeWakefulIntent(i);
        super.onDestroy();
    }

}
