// Stand-in for the Google Play services GCM client (not served by any registry): register()
// answers a registration ID made of the package name and a random id kept for this install in
// the stand-in's own shared preferences; getMessageType() reads the "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * Made locally and never throws here; the real client asks the GCM servers.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.gcm.standin", Context.MODE_PRIVATE);
		String id = prefs.getString("installation_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("installation_id", id).commit();
		}
		return context.getPackageName() + ":" + id;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
