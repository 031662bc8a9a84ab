package assist.taxiguardianpro.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

/**
 * Singleton that schedules and cancels the app's repeating alarms and turns its boot receivers on
 * or off.
 */
public class Alarms {
	private static Alarms app = new Alarms ( );
	  
	private Alarms( ) {}

  public static Alarms getAplicacion( ) {
	  return app;
  }
  
  //Programar emisión de la ubicación del usuario cada 60 seg.
  public void programarAlarmas(Context context) {
	  AlarmManager am = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
	  Intent i = new Intent( "assist.taxiguardianpro.android.alarma" );
	  // Fires right away, then every 60000 ms (60 s), and wakes the device if it is asleep.
	  am.setRepeating( 
			  AlarmManager.ELAPSED_REALTIME_WAKEUP,
		      SystemClock.elapsedRealtime( ), 60000L, 
		      PendingIntent.getBroadcast( context, 0, i, 0));
  }
  
  //Cancelar emisión de la ubicación del usuario
  public void cancelarAlarmas(Context context) {
	  AlarmManager am = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
	  // Cancelling only finds the alarm if the PendingIntent matches the scheduled one, so the
	  // action and request code 0 must stay identical to programarAlarmas.
	  am.cancel(PendingIntent.getBroadcast(context, 0, new Intent("assist.taxiguardianpro.android.alarma"), 0));
  }
  
  //Programar la ejecución de la alarma solo luego del un reinicio de dispositivo
  //para programar cada minuto el envio de la ubicación del usuario 
  public void programarBoot(Context context, boolean habilitar) {
    ComponentName receiver = new ComponentName(context, BroadcastReceiverOnBoot.class);
    PackageManager pm = context.getPackageManager();

    // The enabled state persists across reboots. DONT_KILL_APP keeps the running process alive
    // while the setting changes.
    pm.setComponentEnabledSetting(receiver,
        habilitar ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
  }
  
  //Programar la alarma para la consulta de la nueva versión de la aplicación
  public void programarVersionAlarmas(Context context) {
	  AlarmManager am = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
	  Intent i = new Intent( "assist.taxiguardianpro.android.versionalarma" );
	  // The interval is the parameter times 6*60*1000, so a value of 1 gives 360000 ms (6
	  // minutes).
	  am.setRepeating( 
			  AlarmManager.ELAPSED_REALTIME_WAKEUP,
		      SystemClock.elapsedRealtime( ), Parameter.getInstance(context).getIntervalCheckVersion()*6*60*1000, 
		      PendingIntent.getBroadcast( context, 0, i, 0));
  }
  
  //Cancelar actualización de la aplicación de acuerdo con la versión
  public void cancelarVersionAlarmas(Context context) {
	  AlarmManager am = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
	  // Must use the same action and request code as programarVersionAlarmas, or nothing is
	  // cancelled.
	  am.cancel(PendingIntent.getBroadcast(context, 0, new Intent("assist.taxiguardianpro.android.versionalarma"), 0));
  }
  
  //Programar la ejecución de la alarma de versión solo luego del un reinicio de dispositivo
  public void programarVersionBoot(Context context, boolean habilitar) {
    ComponentName receiver = new ComponentName(context, BroadcastReceiverVersionOnBoot.class);
    PackageManager pm = context.getPackageManager();

    pm.setComponentEnabledSetting(receiver,
        habilitar ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
  }

  //Programar en el Alarm Manager para chequear el estado del viaje desde el servicio checktripstateservice
  public void programarAlarmaGetTripService(Context context) {
	  AlarmManager am = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
	  Intent i = new Intent( "assist.taxiguardianpro.android.checktrip" );
	  // getTimeToGetTripState() is passed straight through as the repeat interval in milliseconds.
	  am.setRepeating( 
			  AlarmManager.ELAPSED_REALTIME_WAKEUP,
		      SystemClock.elapsedRealtime(), Parameter.getInstance(context).getTimeToGetTripState(), 
		      PendingIntent.getBroadcast(context, 0, i, 0));	  
	  
  }
  
  //Programar a través del RECEIVE_BOOT_COMPLETED para chequear el estado del viaje desde 
  //el servicio checktripstateservice
  public void programarGetTripBoot(Context context, boolean habilitar) {
	    ComponentName receiver = new ComponentName(context, BroadcastReceiverCheckTripStateOnBoot.class);
	    PackageManager pm = context.getPackageManager();

	    pm.setComponentEnabledSetting(receiver,
	        habilitar ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
	            PackageManager.DONT_KILL_APP);
	  }
  
  //Cancelar Alarm Manager para chequear el estado del viaje desde el servicio checktripstateservice
  public void cancelarAlarmaGetTripService(Context context) {
	  AlarmManager am = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
	  // Must use the same action and request code as programarAlarmaGetTripService, or nothing is
	  // cancelled.
	  am.cancel(PendingIntent.getBroadcast(context, 0, new Intent("assist.taxiguardianpro.android.checktrip"), 0));
  }
}
