/*
 * Checks the standalone web screens: the tips page before playback, a generic titled page, and the
 * sign-up and forgot-password pages. Each screen is built from an explicit intent. Page events are
 * triggered by calling the web view client directly, and the looper clock is advanced to test
 * timed transitions.
 */
package com.calladex.calladex;

import static com.calladex.calladex.AppDriver.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// The class name is set on the intent, so the activity receives its own component, as it
		// would from a real start.
		return Robolectric.buildActivity(screen, intent.setClassName("com.calladex.calladex", screen.getName())).setup().get();
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.GenericWebViewContent);
	}

	@Test
	public void tipsPageShowsFiveSecondsThenPlayback() {
		String tips = WebSessionController.kWEBPREFIX + "i-tutorial.php?times_ran=2";
		BeforePlaybackViewActivity page = open(BeforePlaybackViewActivity.class, new Intent().putExtra("URL", tips));
		assertEquals(tips, shadowOf(web(page)).getLastLoadedUrl());

		// The page-finished callback is triggered by hand; the five-second timer is expected to be
		// counted from this point.
		shadowOf(web(page)).getWebViewClient().onPageFinished(web(page), tips);
		// At 4900 ms nothing has started yet, and the final 100 ms triggers playback and finishes
		// the tips page.
		idleFor(4900);
		assertEquals(null, shadowOf(page).getNextStartedActivity());
		idleFor(100);
		assertEquals(PlaybackViewActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void tipsPageBackGoesToPlaybackAndMarketLinkOpensTheStore() {
		BeforePlaybackViewActivity page = open(BeforePlaybackViewActivity.class, new Intent().putExtra("URL", "http://localhost/tips"));
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(PlaybackViewActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		page = open(BeforePlaybackViewActivity.class, new Intent().putExtra("URL", "http://localhost/tips"));
		// A market link is handed to the store through ACTION_VIEW, and the tips page then
		// finishes.
		shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "market://details?id=com.calladex.calladex");
		Intent store = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.calladex.calladex", store.getDataString());
		assertTrue(page.isFinishing());
	}

	@Test
	public void genericPageShowsItsTitleAndLoadsItsUrl() {
		GenericWebViewActivity page = open(GenericWebViewActivity.class,
				new Intent().putExtra("WEBVIEW_URL", "http://localhost/i-news.php").putExtra("WEBVIEW_TITLE", "News"));
		assertEquals("News", ((TextView) page.findViewById(R.id.GenericWebViewTitle)).getText().toString());
		assertEquals("http://localhost/i-news.php", shadowOf(web(page)).getLastLoadedUrl());
	}

	@Test
	public void signUpAndPasswordPagesReturnTheIndexUrl() {
		String index = WebSessionController.kIndexURL + "?signed=1";
		// Both screens share GenericWebViewActivity handling, so the same checks run for each.
		for (Class<? extends GenericWebViewActivity> screen : java.util.List.of(SignupViewActivity.class, ForgotPasswordViewActivity.class)) {
			GenericWebViewActivity page = open(screen, new Intent().putExtra("WEBVIEW_URL", "http://localhost/i-signup.php"));
			// Links other than the index URL load in the page itself.
			shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "http://localhost/i-step2.php");
			assertEquals("http://localhost/i-step2.php", shadowOf(web(page)).getLastLoadedUrl());

			// Reaching the index URL, with its query, ends the screen with RESULT_OK and returns
			// that URL in WEBVIEW_URL.
			shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), index);
			ShadowActivity shadow = shadowOf(page);
			assertEquals(Activity.RESULT_OK, shadow.getResultCode());
			assertEquals(index, shadow.getResultIntent().getStringExtra("WEBVIEW_URL"));
			assertTrue(page.isFinishing());
		}
	}
}
