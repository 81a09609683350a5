package com.calladex.calladex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.calladex.calladex.WebSessionController.Http_Query_Types;

/**
 * Push messages (C2DM). Asks the push service for a registration, hands the registration id it
 * broadcasts to the server, and turns each pushed message into a notification.
 */
public class ReceiverC2DM extends BroadcastReceiver {

	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	static final String SENDER = "push@tvservice.example";

	/**
	 * True while the playback screen is running.
	 */
	static boolean isAppRunning = false;

	/**
	 * Asks the push service for a registration id; it answers with a REGISTRATION broadcast.
	 */
	static void checkC2dmToken(Context context) {
		Intent registrationIntent = new Intent(ACTION_REGISTER);
		registrationIntent.setPackage(PUSH_SERVICE_PACKAGE);
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", SENDER);
		context.startService(registrationIntent);
	}

	/**
	 * Tells the server to forget this device's token.
	 */
	static void deleteC2dmToken(Context context) {
		HTTPRequest req = HTTPLibrary.getInstance().createRequest();
		req.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_DELETE_C2DM_TOKEN));
		req.setMethod("GET");
		req.executeAsynchronous(null, 0);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String token = intent.getStringExtra("registration_id");
			if (intent.getStringExtra("error") != null) {
				Log.w("calladex", "C2DM registration failed: " + intent.getStringExtra("error"));
			} else if (intent.getStringExtra("unregistered") != null) {
				deleteC2dmToken(context);
			} else if (token != null) {
				HTTPRequest req = HTTPLibrary.getInstance().createRequest();
				// The query already has its parameters, so the token joins them
				req.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_SET_C2DM_TOKEN) + "&token=" + Uri.encode(token));
				req.setMethod("GET");
				req.executeAsynchronous(null, 0);
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			CallaDexUtilities.sendNotification(context, intent.getStringExtra("message"),
					intent.getStringExtra("user"), intent.getStringExtra("uid"), intent.getStringExtra("extra"));
		}
	}
}
