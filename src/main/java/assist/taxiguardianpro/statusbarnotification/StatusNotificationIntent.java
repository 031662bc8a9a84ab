/*
 * Builds the Notification objects that StatusBarNotification posts, using the Notification
 * constructor and setLatestEventInfo. Each builder sets the launcher icon, title and text, and
 * attaches a PendingIntent that opens one of the app's screens with trip data in its extras.
 */
package assist.taxiguardianpro.statusbarnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import assist.taxiguardianpro.android.Login;
import assist.taxiguardianpro.android.MainActivity;
import assist.taxiguardianpro.android.R;
import assist.taxiguardianpro.android.SearchTaxi;
import assist.taxiguardianpro.android.TaxiWay;

public class StatusNotificationIntent {

	public static Notification buildNotification(Context context,
			CharSequence contentTitle, CharSequence contentText, int count,
			int tripID, int activity) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();

		Notification noti = new Notification(icon, contentTitle, when);

		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.defaults |= Notification.DEFAULT_VIBRATE;

		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent;
		// activity 1 opens MainActivity, and any other value, for example 2, opens TaxiWay.
		if (activity == 1) {
			notificationIntent = new Intent(context, MainActivity.class);
		} else {
			notificationIntent = new Intent(context, TaxiWay.class);	
		}
		// The extra key is "TripID" here but "tripID" in buildSearchNotification, so each
		// receiving screen must read its own spelling.
		notificationIntent.putExtra("TripID", tripID);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Using tripID as the request code keeps PendingIntents for different trips apart. With
		// flags 0, an existing one with the same code and an equal intent is reused, and its
		// extras stay as first set.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				tripID, notificationIntent, 0);

		noti.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		return noti;
}

	public static Notification buildSearchNotification(Context context,
			CharSequence contentTitle, CharSequence contentText, int tripID, double lat, double lng) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();

		Notification noti = new Notification(icon, contentTitle, when);

		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.defaults |= Notification.DEFAULT_VIBRATE;

		noti.flags |= Notification.FLAG_AUTO_CANCEL;

	    // REORDER_TO_FRONT brings an already running SearchTaxi to the front of its task instead
	    // of creating another instance.
	    Intent intent = new Intent(context, SearchTaxi.class);  
	    intent.setAction(Intent.ACTION_MAIN); 
	    intent.addCategory(Intent.CATEGORY_LAUNCHER); 

	    intent.putExtra("tripID", tripID);
	    // Coordinates are stored as double extras, so the receiver must read them with
	    // getDoubleExtra.
	    intent.putExtra("startLatitude", lat); 
	    intent.putExtra("startLongitude", lng);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
	    
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				tripID, intent, 0);

		noti.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		return noti;
}

	public static Notification buildNotificationService(Context context) {
		int icon = R.drawable.ic_launcher;
		// A when of 0 and no sound or vibrate defaults keep this entry silent.
		Notification noti = new Notification(icon, "TaxiGuardian", 0);

		// The user cannot dismiss an ongoing entry, so it is removed only by cancel calls such as
		// clearNotificationService.
		noti.flags |= Notification.FLAG_ONGOING_EVENT;

		Intent notificationIntent = new Intent(context, Login.class); // Login
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		noti.setLatestEventInfo(context, "TaxiGuardian", "Activado", contentIntent);
		return noti;
	} 

}
