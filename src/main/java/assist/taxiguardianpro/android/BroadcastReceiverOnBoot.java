/*
 * On each broadcast, reschedules the 60-second repeating location alarm through the Alarms
 * singleton, then constructs a StatusBarNotification.
 */
package assist.taxiguardianpro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import assist.taxiguardianpro.statusbarnotification.StatusBarNotification;

public class BroadcastReceiverOnBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Alarms.getAplicacion().programarAlarmas(context);
		
	    new StatusBarNotification();
	}
}
