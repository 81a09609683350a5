package com.calladex.calladex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.calladex.server.CallaDexServer;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Drives the app as a user and the pages' scripts would, against the server replacement, which
 * runs on port 80 of this machine for the whole test run.
 */
final class AppDriver {
	private static CallaDexServer server;

	/** The requests that the app's HTTP client sent from the main thread, where they freeze the screen. */
	static final java.util.List<String> sentFromMainThread = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

	static synchronized CallaDexServer server() throws IOException {
		if (server == null) {
			server = new CallaDexServer(80, "stubs/server/users.txt");
			server.start();
			HTTPLibrary.getInstance().httpClient.addRequestInterceptor((request, context) -> {
				if (Looper.getMainLooper().isCurrentThread())
					sentFromMainThread.add(request.getRequestLine().getUri());
			});
		}
		return server;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(CallaDexApplication.PREFS_NAME, 0);
	}

	static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Two fingers on the hidden corners of the login screen; returns the dialog that opens. */
	static AlertDialog holdHiddenCorners(LoginViewActivity login) {
		WebView web = (WebView) login.findViewById(R.id.GenericWebViewContent);
		Rect left = new Rect(), right = new Rect();
		login.findViewById(R.id.leftLoginHiddenButton).getHitRect(left);
		login.findViewById(R.id.rightLoginHiddenButton).getHitRect(right);
		long t = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, left));
		web.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), left, right));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static MotionEvent touch(long t, int action, Rect... fingers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers[i].exactCenterX();
			coords[i].y = fingers[i].exactCenterY();
		}
		return MotionEvent.obtain(t, t, action, fingers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Enters the address in the debug-server dialog and presses its button. */
	static void answerDebugDialog(AlertDialog dialog, String address, int button) {
		if (address != null)
			((EditText) shadowOf(dialog).getView()).setText(address);
		dialog.getButton(button).performClick();
		idle();
	}

	/** The launcher, pointed at the server replacement through its debug-server setting. */
	static LoginViewActivity loginAgainstLocalServer() throws IOException {
		server();
		onWifi();
		LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
		answerDebugDialog(holdHiddenCorners(login), "localhost", DialogInterface.BUTTON_POSITIVE);
		return login;
	}

	private static final Pattern LOGIN_CALL = Pattern.compile("login\\.AndroidGetElementById\\('([^']*)', '([^']*)'\\)");

	/** Plays the script of a login page the server answered: its call of the login interface. */
	static void playLoginPage(LoginViewActivity login, String page) {
		Matcher m = LOGIN_CALL.matcher(page);
		if (!m.find())
			throw new AssertionError("no login call in " + page);
		WebView web = (WebView) login.findViewById(R.id.GenericWebViewContent);
		((LoginViewActivity.LoginJavaScriptInterface) shadowOf(web).getJavascriptInterface("login"))
				.AndroidGetElementById(m.group(1), m.group(2));
		idle();
	}

	/** A new process: the session state the app keeps in static fields starts empty. */
	static void freshProcess() {
		WebSessionController.userIsLoggedIn = false;
		WebSessionController.rememberCredentials = false;
		WebSessionController.userIsDummy = false;
		WebSessionController.sessionID = null;
		WebSessionController.times = 0;
		setStatic(PlaybackViewFragment.class, "currentChannel", null);
		setStatic(PlaybackViewFragment.class, "zappingChannelsList", null);
		setStatic(PlaybackViewFragment.class, "zappingListIndex", 0);
		setStatic(PlaybackViewFragment.class, "zappingPositionInList", 0);
		setStatic(PlaybackViewFragment.class, "playingState", PlaybackViewFragment.INITIAL_STATE);
		setStatic(PlaybackViewFragment.class, "playingChannelID", 0);
		setStatic(PlaybackViewFragment.class, "_instance_index", 0);
		setStatic(PlaybackViewFragment.class, "skipNotPlayingState", true);
		setStatic(PlaybackViewActivity.class, "mCurrentChannel", null);
		setStatic(PlaybackViewActivity.class, "mSocialFragment", null);
		setStatic(TVListViewActivity.class, "debugMode", false);
		setStatic(SocialManager.class, "instance", null);
		ReceiverC2DM.isAppRunning = false;
		sentFromMainThread.clear();
	}

	private static void setStatic(Class<?> c, String name, Object value) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Signs in with stored credentials through the launcher, as a start of the app would. */
	static LoginViewActivity signIn(String user, String password) throws Exception {
		prefs().edit().putString("callaDexUserName", user).putString("callaDexUserPassword", password)
				.putBoolean("callaDex_auto_sign_in", true).putBoolean("isDummy", false).commit();
		LoginViewActivity login = loginAgainstLocalServer();
		WebView web = (WebView) login.findViewById(R.id.GenericWebViewContent);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		playLoginPage(login, shadowOf(web).getLastLoadDataWithBaseURL().data);
		return login;
	}

	/** What a page's form sends to the server: a POST to the given path; the web view keeps the cookie it sets. */
	static String post(String path, String form) throws IOException {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		String answer = new String(c.getInputStream().readAllBytes(), "UTF-8");
		if (c.getHeaderField("Set-Cookie") != null)
			android.webkit.CookieManager.getInstance().setCookie("http://localhost/", c.getHeaderField("Set-Cookie"));
		return answer;
	}

	/** Opens the playback screen and plays the zapping page: channels as (cid, stream, favorite). */
	static ActivityController<PlaybackViewActivity> openPlayback(String... channels) {
		ActivityController<PlaybackViewActivity> c = Robolectric.buildActivity(PlaybackViewActivity.class).setup();
		PlaybackViewFragment fragment = (PlaybackViewFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.playbackview_fragment);
		PlaybackViewFragment.zappingWebViewJavaScriptInterface zapping =
				(PlaybackViewFragment.zappingWebViewJavaScriptInterface) shadowOf(fragment.zappingWebView).getJavascriptInterface("zapping");
		zapping.setNumberZapping(Integer.toString(channels.length / 3));
		for (int i = 0; i < channels.length; i += 3)
			zapping.setZappingChannels(channels[i], channels[i + 1], "i-info_small.php?cid=" + channels[i] + "&tag1=x",
					"i-info.php?cid=" + channels[i], "Channel " + channels[i], channels[i + 2]);
		idle();
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Idles the main looper until the condition holds, for work done on other threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			idle();
		}
	}
}
