/*
 * Tests the login screen: its first state, how connectivity broadcasts start a login or show a
 * failure note, choosing a debug server through the hidden corners, sign-in with stored
 * credentials and which screens open afterwards, a refused login, and back-key and link handling
 * in the login WebView. Each test starts with freshProcess. started drains every intent an
 * activity started into a map keyed by class name, and connectivityChanged sends a plain
 * CONNECTIVITY_ACTION broadcast and idles so the receivers run.
 */
package com.calladex.calladex;

import static com.calladex.calladex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.calladex.server.CallaDexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void newProcess() {
		freshProcess();
	}

	private static WebView web(LoginViewActivity login) {
		return (WebView) login.findViewById(R.id.GenericWebViewContent);
	}

	/** The screens the activity started, by class name. */
	static java.util.Map<String, Intent> started(ShadowActivity activity) {
		java.util.Map<String, Intent> all = new java.util.HashMap<>();
		for (Intent next; (next = activity.getNextStartedActivity()) != null;)
			all.put(next.getComponent().getClassName(), next);
		return all;
	}

	private static void connectivityChanged() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void launcherShowsLoginScreenConnecting() {
		LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();

		assertNotNull(shadowOf(web(login)).getJavascriptInterface("login"));
		assertNotNull(login.findViewById(R.id.leftLoginHiddenButton));
		assertNotNull(login.findViewById(R.id.rightLoginHiddenButton));
		// Before any connectivity broadcast, the progress dialog reads "Connecting".
		assertEquals("Connecting", login.progressDialog.mText.getText().toString());
	}

	@Test
	public void routeToServerStartsTheLogin() throws Exception {
		LoginViewActivity login = loginAgainstLocalServer();
		// Loading about:blank first means that a later index URL proves the broadcast started the
		// login.
		web(login).loadUrl("about:blank");

		connectivityChanged();
		waitFor(() -> shadowOf(web(login)).getLastLoadedUrl().startsWith(WebSessionController.kIndexURL));
		assertTrue(((CallaDexApplication) login.getApplication()).callaDexConnectionAvailability);
		// Passes only when the latest dialog is not showing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog().isShowing() ? "a note" : null);
	}

	@Test
	public void noRouteShowsTheNoteAndOkCloses() throws Exception {
		server();
		onWifi();
		prefs().edit().putString("debugServerName", "localhost").commit();
		LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
		// Declining the debug dialog resets the web prefix and socket name to their defaults,
		// removes debugServerName and blanks the server text.
		answerDebugDialog(holdHiddenCorners(login), null, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(WebSessionController.kDefaultWEBPREFIX, WebSessionController.kWEBPREFIX);
		assertEquals(WebSessionController.kDefaultSOCKETNAME, WebSessionController.kSOCKETNAME);
		assertNull(prefs().getString("debugServerName", null));
		assertEquals("", ((TextView) login.findViewById(R.id.loginServerText)).getText().toString());

		// With the default server unreachable, the broadcast leads to a "Could not connect" note,
		// and OK finishes the login screen.
		connectivityChanged();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Could not connect"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(login.isFinishing());
	}

	/** Sends a loss of the network and answers the note that shows; returns the note's text. */
	private static String noteOnNetworkLoss() {
		// Kept so the new note can be told apart from any dialog that was shown earlier.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// EXTRA_NO_CONNECTIVITY true marks the broadcast as a loss of the network.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		idle();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, note);
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(note).getMessage().toString();
	}

	@Test
	public void theScreenInFrontShowsEveryNetworkLoss() throws Exception {
		signIn("ana", "ana-pass");
		ActivityController<PlaybackViewActivity> playback = openPlayback("1", "http://streams.example/1", "0");
		String lost = playback.get().getString(R.string.NoInternetNow);
		ActivityController<GenericWebViewActivity> page = Robolectric.buildActivity(GenericWebViewActivity.class,
				new Intent().putExtra("WEBVIEW_URL", "http://localhost/i-news.php"));
		// The generic page is set up between playback's pause and stop, so it is in front when the
		// first two losses arrive.
		playback.pause();
		page.setup();
		playback.stop();
		assertEquals(lost, noteOnNetworkLoss());
		assertEquals(lost, noteOnNetworkLoss());

		// Playback is brought back to the front and the page destroyed; losses must still show the
		// NoInternetNow note, each time.
		page.pause();
		playback.restart().start().resume();
		page.stop().destroy();
		assertEquals(lost, noteOnNetworkLoss());
		assertEquals(lost, noteOnNetworkLoss());
	}

	@Test
	public void debugServerIsStoredShownAndUsed() throws Exception {
		LoginViewActivity login = loginAgainstLocalServer();

		assertEquals("localhost", prefs().getString("debugServerName", null));
		assertEquals("http://localhost/", ((TextView) login.findViewById(R.id.loginServerText)).getText().toString());
		assertTrue(shadowOf(web(login)).getLastLoadedUrl().startsWith(WebSessionController.kIndexURL));
	}

	@Test
	public void storedCredentialsSignInAndOpenTheFriendsWizardFirst() throws Exception {
		LoginViewActivity login = signIn("ana", "ana-pass");

		CallaDexServer.Session session = server().sessions.get(WebSessionController.sessionID);
		assertEquals("ana", session.user.name);
		assertEquals("101", WebSessionController.userID);
		assertTrue(WebSessionController.userIsLoggedIn);
		// First sign-in: times becomes 1, lastUser is ana's id 101, and the session cookie is set
		// for the web prefix.
		assertEquals(1, prefs().getInt("times", 0));
		assertEquals("101", prefs().getString("lastUser", null));
		assertFalse(prefs().getBoolean("isDummy", true));
		assertTrue(CookieManager.getInstance().getCookie(WebSessionController.kWEBPREFIX).contains("PHPSESSID=" + session.sid));
		assertEquals(java.util.List.of(), sentFromMainThread);
		assertEquals("Welcome to CallaDex", login.progressDialog.mText.getText().toString());

		// After the 3 s delay the login screen starts playback plus the friends wizard, then
		// finishes.
		idleFor(3000);
		assertEquals(java.util.Set.of(PlaybackViewActivity.class.getName(), WizardFriendsViewActivity.class.getName()),
				started(shadowOf(login)).keySet());
		assertTrue(login.isFinishing());
	}

	@Test
	public void laterSignInShowsTipsAndEvenSignInWithAdsTriesAnInterstitial() throws Exception {
		// With times preset to 2, this sign-in is the third run and opens the tutorial with
		// times_ran=3.
		prefs().edit().putInt("times", 2).commit();
		LoginViewActivity login = signIn("ana", "ana-pass");
		idleFor(3000);
		java.util.Map<String, Intent> screens = started(shadowOf(login));
		assertEquals(java.util.Set.of(PlaybackViewActivity.class.getName(), BeforePlaybackViewActivity.class.getName()), screens.keySet());
		assertTrue(screens.get(BeforePlaybackViewActivity.class.getName()).getStringExtra("URL").startsWith("http://localhost/i-tutorial.php?times_ran=3"));

		freshProcess();
		login = signIn("ben", "ben-pass");
		idleFor(3000);
		// The counter continues after freshProcess: ben's sign-in is run 4, with adsDisplay 1, and
		// only playback opens.
		assertEquals(4, WebSessionController.times);
		assertEquals(1, WebSessionController.adsDisplay);
		assertEquals(java.util.Set.of(PlaybackViewActivity.class.getName()), started(shadowOf(login)).keySet());
	}

	@Test
	public void refusedIndexLoginForgetsCredentialsAndShowsThePageAgain() throws Exception {
		// A stale password is stored first, so the login posted below is refused.
		prefs().edit().putString("callaDexUserName", "ana").putString("callaDexUserPassword", "old").commit();
		LoginViewActivity login = loginAgainstLocalServer();
		assertTrue(shadowOf(web(login)).getLastLoadedUrl().startsWith(WebSessionController.kIndexURL));

		playLoginPage(login, post("i-login.php", "username=ana&password=wrong&remember=1"));

		// The refused login clears both stored credentials and auto sign-in, and shows the page
		// again.
		assertNull(prefs().getString("callaDexUserName", null));
		assertNull(prefs().getString("callaDexUserPassword", null));
		assertFalse(prefs().getBoolean("callaDex_auto_sign_in", true));
		assertFalse(WebSessionController.userIsLoggedIn);
		assertTrue(web(login).isShown());

		// A successful login with remember=1 stores the user name and turns auto sign-in back on.
		playLoginPage(login, post("i-login.php", "username=cleo&password=cleo-pass&remember=1"));
		assertTrue(WebSessionController.userIsLoggedIn);
		assertEquals("cleo", prefs().getString("callaDexUserName", null));
		assertTrue(prefs().getBoolean("callaDex_auto_sign_in", false));

		SocialManager.getInstance().getTwitterFollowers();
		waitFor(() -> SocialManager.getInstance().getFriends().stream().anyMatch(f -> f.getUserName().equals("ana")));
	}

	@Test
	public void backWalksSignUpPagesToTheIndexAndForgotPasswordOpensAWebView() throws Exception {
		LoginViewActivity login = loginAgainstLocalServer();
		WebView web = web(login);
		// onPageStarted comes before loadUrl so the activity sees the sign-up page as the current
		// one.
		shadowOf(web).getWebViewClient().onPageStarted(web, WebSessionController.kWEBPREFIX + "i-signup.php", null);
		web.loadUrl(WebSessionController.kWEBPREFIX + "i-signup.php");

		// Back from a sign-up page returns to the index instead of finishing the screen.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(WebSessionController.kIndexURL));
		assertFalse(login.isFinishing());

		// An outside link opens elsewhere, and the WebView stays on the index.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/terms");
		assertEquals("http://elsewhere.example/terms", shadowOf(login).getNextStartedActivity().getDataString());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(WebSessionController.kIndexURL));

		// The forgot-password URL is derived from the index URL by replacing i-index with
		// i-forgot_pswd.
		String forgot = WebSessionController.kIndexURL.replace("i-index", "i-forgot_pswd");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, forgot);
		Intent opened = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgotPasswordViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(forgot, opened.getStringExtra("WEBVIEW_URL"));

		ForgotPasswordViewActivity reset = Robolectric.buildActivity(ForgotPasswordViewActivity.class, opened).setup().get();
		WebView resetPage = (WebView) reset.findViewById(R.id.GenericWebViewContent);
		String back = WebSessionController.kIndexURL + "?reset=1";
		// An index link on the reset page finishes it; when its result is handed back, the login
		// WebView loads that same URL.
		shadowOf(resetPage).getWebViewClient().shouldOverrideUrlLoading(resetPage, back);
		assertTrue(reset.isFinishing());
		shadowOf(login).receiveResult(opened, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
		assertEquals(back, shadowOf(web).getLastLoadedUrl());
	}
}
