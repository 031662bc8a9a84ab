package assist.taxiguardianpro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Receiver para el inicio del dispositivo y activación
//de la alarma para chequear el estado del viaje
public class BroadcastReceiverCheckTripStateOnBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Alarms are cleared on reboot, so the trip state check alarm has to be scheduled again
		// here.
		Alarms.getAplicacion().programarAlarmaGetTripService(context);
	}
}
