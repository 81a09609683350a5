/*
 * Covers the social and web screens: the profile tabs, the share links, the profile settings page,
 * the private chat button and push messaging. Every test starts from a fresh process with the
 * device id set to device-7, which the server later uses as the key for registered push tokens.
 * Most screens are built straight from a WEBVIEW_URL extra. Link handling is exercised by calling
 * the web view client's shouldOverrideUrlLoading directly, since no page actually loads. The push
 * test runs the whole path: registration, token upload, notifications and token removal after
 * another user signs in.
 */
package com.calladex.calladex;

import static com.calladex.calladex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.calladex.server.CallaDexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
	private CallaDexServer server;

	@Before
	public void newProcess() throws Exception {
		freshProcess();
		server = server();
		// The fixed device id is what keys the token map checked in the push test.
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("device-7");
	}

	/**
	 * Builds a screen through its full setup, with only the WEBVIEW_URL extra set.
	 */
	private static <T extends Activity> T open(Class<T> screen, String url) {
		return Robolectric.buildActivity(screen, new Intent().putExtra("WEBVIEW_URL", url)).setup().get();
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.GenericWebViewContent);
	}

	/**
	 * Returns true when the screen handles the URL itself, and false when the web view should load
	 * it.
	 */
	private static boolean follow(Activity a, String url) {
		WebViewClient client = shadowOf(web(a)).getWebViewClient();
		return client.shouldOverrideUrlLoading(web(a), url);
	}

	private static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void profileButtonOpensFriendsShareAndProfileTabs() throws Exception {
		signIn("ana", "ana-pass");
		PlaybackViewActivity playback = openPlayback("1", "http://streams.example/1", "0").get();
		playback.findViewById(R.id.ProfileButton).performClick();
		// The social tab screen is built from the intent that the profile button started, so any
		// extras it carries take effect.
		TabActivity social = (TabActivity) Robolectric.buildActivity(SocialWebActivity.class,
				shadowOf(playback).getNextStartedActivity()).setup().get();
		org.robolectric.shadows.ShadowTabHost tabs = shadowOf(social.getTabHost());
		assertEquals(FriendsActivity.class.getName(), shadowOf(tabs.getSpecByTag("friends")).getContentAsIntent().getComponent().getClassName());
		assertEquals("http://localhost/i-share.php", shadowOf(tabs.getSpecByTag("share")).getContentAsIntent().getStringExtra("WEBVIEW_URL"));
		// The news tab's profile URL must carry the current session id.
		assertEquals("http://localhost/i-profile.php?sid=" + WebSessionController.sessionID,
				shadowOf(tabs.getSpecByTag("news")).getContentAsIntent().getStringExtra("WEBVIEW_URL"));
		assertEquals("friends", social.getTabHost().getCurrentTabTag());

		// For a dummy user, a newly built tab screen is expected to open on news instead of
		// friends.
		WebSessionController.userIsDummy = true;
		social = (TabActivity) Robolectric.buildActivity(SocialWebActivity.class).setup().get();
		assertEquals("news", social.getTabHost().getCurrentTabTag());
	}

	@Test
	public void shareBySmsMailAndNetworkPagesWithBack() {
		// The user name is set directly, because the invite text is built from it.
		WebSessionController.userName = "ana";
		ShareViewActivity share = open(ShareViewActivity.class, "http://localhost/i-share.php");
		// Without the telephony feature, the SMS link is handled with a dialog titled SMS instead
		// of an SMS intent.
		assertTrue(follow(share, "http://localhost/i-sms.php"));
		assertEquals("SMS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		shadowOf(share.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		follow(share, "http://localhost/i-sms.php");
		Intent sms = shadowOf(share).getNextStartedActivity();
		assertEquals("ana invites you to watch TV on CallaDex.", sms.getStringExtra("sms_body"));

		follow(share, "http://localhost/i-mail.php");
		// The mail link starts a chooser, whose wrapped intent carries the rfc822 type and the
		// invite text.
		Intent mail = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("ana invites you to watch TV on CallaDex.", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// The Facebook share link is left to the web view, so it is loaded by hand. Back must then
		// reload the share page and keep the activity open.
		assertFalse(follow(share, "http://localhost/i-share_fb.php"));
		web(share).loadUrl("http://localhost/i-share_fb.php");
		back(share);
		assertEquals("http://localhost/i-share.php", shadowOf(web(share)).getLastLoadedUrl());
		assertFalse(share.isFinishing());
	}

	@Test
	public void profilePageStoresTheSettingsForTheNextStart() {
		ProfileViewActivity profile = open(ProfileViewActivity.class, "http://localhost/i-profile.php?sid=1");
		ProfileViewActivity.ProfileJavaScriptInterface page =
				(ProfileViewActivity.ProfileJavaScriptInterface) shadowOf(web(profile)).getJavascriptInterface("profile");
		// The two "1" flags, together with a password, turn on stored password, auto sign-in and
		// callaDexUserRandom in preferences.
		page.profileResponse("profile", "ana", "ana@mail.example", "1", "1", "new-pass");
		page.twitterStatus("ana_tw", "secret");
		page.fbStatus("fb-ana");
		assertEquals("new-pass", prefs().getString("callaDexUserPassword", null));
		assertTrue(prefs().getBoolean("callaDex_auto_sign_in", false));
		assertTrue(prefs().getBoolean("callaDexUserRandom", false));
		assertEquals("ana_tw", prefs().getString("callaDexTwitterUsername", null));
		assertEquals("fb-ana", prefs().getString("callaDexFacebookID", null));

		// With both flags "0" and the Twitter and Facebook values empty, the stored password, auto
		// sign-in and the Twitter and Facebook entries are expected to be cleared.
		page.profileResponse("profile", "ana", "ana@mail.example", "0", "0", "new-pass");
		page.twitterStatus("", "");
		page.fbStatus("");
		assertNull(prefs().getString("callaDexUserPassword", null));
		assertFalse(prefs().getBoolean("callaDex_auto_sign_in", true));
		assertNull(prefs().getString("callaDexTwitterUsername", null));
		assertNull(prefs().getString("callaDexFacebookID", null));

		// A non-localhost link is expected to start an external viewing activity, while a
		// localhost link loads in the page itself.
		follow(profile, "http://social.example/page");
		assertEquals("http://social.example/page", shadowOf(profile).getNextStartedActivity().getDataString());
		follow(profile, "http://localhost/i-legal.php");
		assertEquals("http://localhost/i-legal.php", shadowOf(web(profile)).getLastLoadedUrl());
		// Back returns the web view to the URL the screen was opened with.
		back(profile);
		assertEquals("http://localhost/i-profile.php?sid=1", shadowOf(web(profile)).getLastLoadedUrl());
	}

	@Test
	public void privateChatButtonGoesBackOrOpensTheApp() {
		// The button's label and action depend on this static flag, read when the chat screen is
		// built.
		ReceiverC2DM.isAppRunning = true;
		PrivateChatViewActivity chat = open(PrivateChatViewActivity.class, "http://localhost/i-chat.php?uid=101&mate_uid=102");
		Button button = (Button) chat.findViewById(R.id.goBackButton);
		assertEquals("Back", button.getText().toString());
		button.performClick();
		assertTrue(chat.isFinishing());
		assertNull(shadowOf(chat).getNextStartedActivity());

		// When the app is not running, the button offers to open CallaDex and starts the login
		// screen, instead of only finishing.
		ReceiverC2DM.isAppRunning = false;
		chat = open(PrivateChatViewActivity.class, "http://localhost/i-chat.php?uid=101&mate_uid=102");
		button = (Button) chat.findViewById(R.id.goBackButton);
		assertEquals("Go to CallaDex", button.getText().toString());
		button.performClick();
		assertEquals(LoginViewActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushTokenIsRegisteredAndAMessageOpensThePrivateChat() throws Exception {
		signIn("ana", "ana-pass");
		org.robolectric.android.controller.ActivityController<PlaybackViewActivity> playback = openPlayback("1", "http://streams.example/1", "0");
		// Opening playback is expected to start the push registration service.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());

		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
				.putExtra("registration_id", "token-1"));
		idle();
		// The server stores the token against the device id as the user id and token joined by a
		// bar.
		waitFor(() -> "101|token-1".equals(server.tokens.get("device-7")));

		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "Watching?").putExtra("user", "ben").putExtra("uid", "102"));
		idle();
		// A push message posts a notification whose content intent opens the private chat with the
		// sender's uid and name.
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		Intent chat = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(PrivateChatViewActivity.class.getName(), chat.getComponent().getClassName());
		assertTrue(chat.getStringExtra("WEBVIEW_URL").endsWith("i-chat.php?uid=101&mate_uid=102&mate_name=ben"));

		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "Hi!").putExtra("user", "cleo").putExtra("uid", "103"));
		idle();
		// Reading index 0 again expects the notification to now point at the newer sender, cleo.
		note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		chat = shadowOf(note.contentIntent).getSavedIntent();
		assertTrue(chat.getStringExtra("WEBVIEW_URL").endsWith("i-chat.php?uid=101&mate_uid=103&mate_name=cleo"));

		// With playback resumed, the chat screen opened from the notification offers Back, because
		// the app counts as running.
		playback.pause().stop().restart().resume();
		PrivateChatViewActivity chatScreen = Robolectric.buildActivity(PrivateChatViewActivity.class, chat).setup().get();
		assertEquals("Back", ((Button) chatScreen.findViewById(R.id.goBackButton)).getText().toString());

		playback.pause().stop().destroy();
		freshProcess();
		signIn("guest", "guest-pass");
		openPlayback("1", "http://streams.example/1", "0");
		// After a fresh process and a sign-in as guest, the device's token is expected to be
		// removed from the server.
		waitFor(() -> !server.tokens.containsKey("device-7"));
	}
}
