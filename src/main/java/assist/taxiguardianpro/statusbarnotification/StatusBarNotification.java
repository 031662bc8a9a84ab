/*
 * Posts and removes the app's status-bar notifications through the system NotificationManager, and
 * StatusNotificationIntent builds them. The ID given to notify is also the handle for later cancel
 * calls: messageID for messages, tripID for searches, and a fixed constant for the ongoing service
 * entry.
 */
package assist.taxiguardianpro.statusbarnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class StatusBarNotification {
	private NotificationManager mNotificationManager;
	/**
	 * Incremented before each showNotification call and passed to the builder. It is never reset.
	 */
	private int count = 0;
	private final int NotificationServiceID;
	
	public StatusBarNotification() {
		// Fixed ID shared by showNotificationService and clearNotificationService, so the service
		// entry is replaced rather than duplicated.
		NotificationServiceID = -404; 
	}

	public void showNotification(Context context, CharSequence contentTitle,
			CharSequence contentText, int messageID, int activity) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = StatusNotificationIntent.buildNotification(context,
				contentTitle, contentText, ++count, messageID, activity);
		// Posting again with the same messageID replaces the earlier notification instead of
		// adding a second one.
		mNotificationManager.notify(messageID, noti);
	}
	
	public void showSearchNotification(Context context, CharSequence contentTitle,
			CharSequence contentText, int tripID, double lat, double lng) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = StatusNotificationIntent.buildSearchNotification(context,
				contentTitle, contentText, tripID, lat, lng);
		mNotificationManager.notify(tripID, noti);
	}
	
	 public void showNotificationService(Context context) {
	        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
	        Notification noti = StatusNotificationIntent.buildNotificationService(context); 
	        mNotificationManager.notify(NotificationServiceID, noti);
	 } 

	public void clearNotification(Context context, int notificationID) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationID must be the same ID that was passed to notify.
		mNotificationManager.cancel(notificationID);
	}
	
	public void clearAllNotification(Context context) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted, including the service entry.
		mNotificationManager.cancelAll();
	}

	 public void clearNotificationService(Context context){
         mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         mNotificationManager.cancel(NotificationServiceID);
 }
	
}
