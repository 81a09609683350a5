/*
 * Static helpers for API-level checks, window sizing, device identity, chat notifications and a
 * WebView alert client. The two SDK checks at the bottom steer the branches above: isXlargeDevice
 * rules out API 8 through is8versionSDK, and setAlphaToButtonSupportApis picks its setAlpha
 * overload through isMoreThan11versionSDK. sendNotification builds a private-chat URL from
 * WebSessionController's current user state, and forceDialogTantPercent takes its width fraction
 * from CallaDexApplication.
 */
package com.calladex.calladex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CallaDexUtilities {

	public static boolean isXlargeDevice(Context context) {
		Configuration tmp = context.getResources().getConfiguration();

		// Masking keeps only the size bits of screenLayout, so the result can be compared directly
		// with SCREENLAYOUT_SIZE_XLARGE.
		int screenLayoutSize = tmp.screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		// API 8 always returns false, even on an xlarge screen.
		if (!is8versionSDK() && screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			return true;

		return false;
	}
	
	public static void setAlphaToButtonSupportApis(ImageButton mIButton,
			float value) {
		Method method;
		// The method is looked up by reflection so the same code runs whichever overload the
		// platform has; any lookup or invoke failure is only printed, and the button's alpha is
		// left as it was.
		try {
			// newer APIs take a float alpha, older ones an int
			method = mIButton.getClass().getMethod("setAlpha",
					isMoreThan11versionSDK() ? float.class : int.class);
			try {
				if (isMoreThan11versionSDK()) {
					// The float path passes the value unchanged, while the int path truncates it,
					// e.g. 127.9f becomes 127.
					method.invoke(mIButton, value);
				} else
					method.invoke(mIButton, (int) value);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
	}
	
	/* Return the UDID (IMEI). */
	public static String getUdid(Context mContext) {

		final TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The result can be null when the device has no ID to report, so callers should not assume
		// a string.
		return tm.getDeviceId();
	}
	
	public static void sendNotification(Context context, String message, String user, String userUid, String extraMessage)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

		int icon = R.drawable.icon;        // icon from resources
		CharSequence tickerText = "callaDex, message from " + user;              // ticker-text
		long when = System.currentTimeMillis();         // notification time
		CharSequence contentTitle = user;  // message title
		CharSequence contentText = message;      // message text

		Intent notificationIntent = new Intent(context, LoginViewActivity.class);

		
		// need to load up private chat here
		Intent intent = new Intent(context, PrivateChatViewActivity.class);
		intent.putExtra("WEBVIEW_SHOWTITLE", true);
		intent.putExtra("WEBVIEW_TITLE", context.getString(R.string.titlePrivateChat));
		// The mate name is URI-encoded so spaces or ampersands in it cannot split the query
		// string; uid and mate_uid are appended exactly as given.
		intent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_PRIVATE_CHAT) +
						"?uid=" + WebSessionController.userID + "&mate_uid=" + userUid + "&mate_name="+Uri.encode(user));
		intent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);

		// build the pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Notification notification = new Notification(icon, tickerText, when);

		// Tapping the notification fires contentIntent, which opens PrivateChatViewActivity with
		// the extras set above; FLAG_UPDATE_CURRENT makes a later notification overwrite those
		// extras in the existing pending intent.
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		// if we set this, then we auto cancel the notification
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// Because the id is fixed, each new message replaces the previous notification instead of
		// adding another, so only the latest sender is shown.
		final int HELLO_ID = 1;

		mNotificationManager.notify(HELLO_ID, notification);
	}

	public static void forceDialogTantPercent(Context mContext) {

		// mContext must be an Activity, since its window is taken by a cast at the end; any other
		// context throws ClassCastException.
		DisplayMetrics metrics = new DisplayMetrics();
		LayoutParams lp = new WindowManager.LayoutParams();
		Display display = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);
		// Width is a fraction of the display width, e.g. 1200 px × 0.666 = 799.2, truncated to 799
		// px, while the height fills the parent.
		lp.width = (int) (metrics.widthPixels * CallaDexApplication.widthTantPercentDialogTablets);
		lp.height = LayoutParams.MATCH_PARENT;
		((Activity) mContext).getWindow().setAttributes(lp);
	}

	public static void fillWindow(Dialog dialog) {
		LayoutParams lp = new WindowManager.LayoutParams();
		// Copying the dialog's current attributes first keeps its width, gravity and flags, so
		// only the height changes.
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
	}
	
	public static class AlertHelperWebChromeClient extends WebChromeClient {

		private Context mContext;

		public AlertHelperWebChromeClient(Context context) {
			mContext = context;
		}

		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Returning true means the WebView shows no alert of its own. The page stays blocked
			// until result.confirm() runs from the OK button, or result.cancel() when the dialog
			// is cancelled.
			new AlertDialog.Builder(mContext)
					.setMessage(message)
					.setTitle("Note")
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									result.confirm();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					}).create().show();
			return true;
		}
	}
	
	public static boolean is8versionSDK() {
		boolean result = false;
		// Only an exact match with API 8 counts; API 7 or 9 both return false.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
			result = true;
		return result;
	}
	
	public static boolean isMoreThan11versionSDK() {
		// True only from API 12 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			return true;
		} else
			return false;
	}
}
