/*
 * Starts CheckTripStateService on each broadcast it receives, using startWakefulService so a wake
 * lock is held while the service starts.
 */
package assist.taxiguardianpro.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BroadcastReceiverCheckTripState extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, new Intent(context, CheckTripStateService.class));
	}
}
