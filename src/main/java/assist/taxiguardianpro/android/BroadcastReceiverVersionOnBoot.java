/*
 * Re-registers the repeating version-check alarm through Alarms, with its interval taken from
 * Parameter's check-version setting.
 */
package assist.taxiguardianpro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiverVersionOnBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Alarms.getAplicacion().programarVersionAlarmas(context);
	}
}
